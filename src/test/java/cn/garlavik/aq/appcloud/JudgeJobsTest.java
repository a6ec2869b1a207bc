/*
 * Drives the judge screen and the home screen through Host calls made the way the web layer makes
 * them, then checks the callbacks, screen texts and files that come back. finishedGame supplies
 * one fixed 19x19 game that every test counts. untilPosted lets a test catch an engine count after
 * its worker thread has posted the result but before the main looper runs it. Each test builds its
 * own Host, and any StandInServer a test starts is stopped in a finally block.
 */
package cn.garlavik.aq.appcloud;

import static cn.garlavik.aq.appcloud.ReviewJobsTest.click;
import static cn.garlavik.aq.appcloud.ReviewJobsTest.dialog;
import static cn.garlavik.aq.appcloud.ReviewJobsTest.node;
import static cn.garlavik.aq.appcloud.ReviewJobsTest.numberAllMoves;
import static cn.garlavik.aq.appcloud.ReviewJobsTest.press;
import static cn.garlavik.aq.appcloud.ReviewJobsTest.until;
import static cn.garlavik.aq.appcloud.ReviewJobsTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import cn.garlavik.lib.go.sgf.SgfNode;
import cn.garlavik.lib.go.util.ServerAddress;
import cn.garlavik.lib.go.view.TerrainMapView;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.time.Duration;
import java.util.List;

import stubs.StandInServer;

/**
 * Judge (A6) by path, URL and text, and the home screen (A12), started as the web layer starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class JudgeJobsTest {

    /** Black walls off the left side, white the right, one neutral column between: white wins by komi. */
    static String finishedGame() {
        // KM[7.5] is the komi that appears halved as 3.75 stones in the area count the tests
        // expect.
        StringBuilder sgf = new StringBuilder("(;GM[1]FF[4]SZ[19]KM[7.5]PB[Black]PW[White]");
        // Nineteen passes, rows a to s, each add a black stone on column i and a white one on
        // column k, so 38 moves leave two walls with column j empty between them.
        for (char y = 'a'; y <= 's'; y++) {
            sgf.append(";B[i").append(y).append("];W[k").append(y).append(']');
        }
        return sgf.append(')').toString();
    }

    /** Waits, with the main looper stopped, until another thread posts work to it. */
    static void untilPosted() throws Exception {
        // The main looper is paused under Robolectric, so isIdle stays true until a background
        // thread posts to it; the loop polls every 10 ms and fails the test after 30 seconds.
        for (long end = System.currentTimeMillis() + 30000; shadowOf(Looper.getMainLooper()).isIdle(); Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < end);
        }
    }

    @Test
    public void judgeByPathAndUrlReturnsResultAndComment() throws Exception {
        File game = write("end.sgf", finishedGame());
        StandInServer server = new StandInServer(0, game);
        server.start();
        try {
            Host host = new Host("AhQModule");
            // The returned context collects every callback the module sends back for this call.
            UZModuleContext call = host.call("judge", "{\"SgfPath\":\"" + game + "\"}");
            // The screen counts as loaded once the player name White from PW is among its texts.
            until(host, 10000, () -> host.top() instanceof JudgeActivity && host.texts().contains("White"));
            Activity judge = host.top();
            click(judge, R.id.edit_comment);
            ((EditText) dialog().findViewById(R.id.comment_edit)).setText("close game");
            press(host, AlertDialog.BUTTON_POSITIVE);

            click(judge, R.id.score);
            press(host, AlertDialog.BUTTON_NEGATIVE);
            // Nine columns of 19 give each side 171 points, and half of the 19-point neutral
            // column brings each to 180.5, for 361 in all; komi 7.5 is 3.75 stones, so White leads
            // by 3.75.
            until(host, 30000, () -> host.texts().contains("黑棋:180.5子 白棋:180.5子 白领先3.75子"));
            // A finished count also leaves a terrain map on the map view.
            assertNotNull(((TerrainMapView) judge.findViewById(R.id.terrain_map)).getTerrainMap());

            // Another game handed to the open screen is counted with a new engine connection.
            Intent next = new Intent(judge.getIntent()).putExtra("KEY_SGF_PATH",
                    write("next.sgf", finishedGame().replace("PB[Black]", "PB[Carol]")).getPath());
            // onNewIntent is called by reflection, the way the system delivers a second launch to
            // a screen that is already open.
            ReflectionHelpers.callInstanceMethod(judge, "onNewIntent", ClassParameter.from(Intent.class, next));
            // Waiting for mIsAIConnecting to turn false makes sure the second count starts only
            // after the new engine connection is up.
            until(host, 30000, () -> host.texts().contains("Carol") && !(Boolean) PlayJobsTest.field(judge, "mIsAIConnecting"));
            click(judge, R.id.score);
            press(host, AlertDialog.BUTTON_NEGATIVE);
            until(host, 30000, () -> host.texts().contains("黑棋:180.5子 白棋:180.5子 白领先3.75子"));

            // What Back does once a result is shown (Robolectric's Back skips the override).
            judge.finish();
            // host.run lets the finish and the module callback go through before the check.
            host.run(300);
            // Result follows from the white lead shown by the count, and Comment is the text
            // entered earlier.
            assertEquals(List.of("success {\"Result\":\"白胜\",\"Comment\":\"close game\"}"), call.getCallbacks());

            // By URL the game is fetched and judged the same way.
            call = host.call("judgeUrl", "{\"SgfUrl\":\"" + server.base() + "/sgf/end.sgf\"}");
            until(host, 10000, () -> host.top() instanceof JudgeActivity && host.texts().contains("White"));
            host.top().finish();
            host.run(300);
            // Nothing was counted on this screen, so the callback holds only an empty Comment.
            assertEquals(List.of("success {\"Comment\":\"\"}"), call.getCallbacks());
        } finally {
            server.stop();
        }
    }

    @Test
    public void judgeControlsAndMissingFile() throws Exception {
        Host host = new Host("AhQModule");
        UZModuleContext missing = host.call("judge", "{\"SgfPath\":\"/no/such/game.sgf\"}");
        // Waiting on the callbacks, not on a screen, because the call ends with a callback for a
        // file that does not exist.
        until(host, 10000, () -> !missing.getCallbacks().isEmpty());
        assertEquals(List.of("success {\"Comment\":\"\"}"), missing.getCallbacks());

        // The game given as text.
        host.call("judgeSgf", new JSONObject().put("Sgf", finishedGame()).toString());
        until(host, 10000, () -> host.top() instanceof JudgeActivity && host.texts().contains("White"));
        Activity judge = host.top();
        click(judge, R.id.score);
        press(host, AlertDialog.BUTTON_NEGATIVE);
        until(host, 30000, () -> host.texts().toString().contains("白领先"));
        // A count still on its way to the screen when the user moves on.
        click(judge, R.id.score);
        // performClick alone starts the count without running the host; one idle then lets it
        // begin, and untilPosted waits until its result is queued but not yet handled.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        untilPosted();
        // Moving to the first node while that count result is still queued is the case under test.
        click(judge, R.id.first);
        click(judge, R.id.auto_play);
        ((EditText) dialog().findViewById(R.id.interval_edit)).setText("1");
        press(host, AlertDialog.BUTTON_POSITIVE);
        // ka is White's first move in finishedGame, so reaching it shows auto play advanced from
        // the first node at the interval entered.
        until(host, 10000, () -> "ka".equals(node(judge).getProperty("W")));
        // A second click stops auto play before the moves are numbered.
        click(judge, R.id.auto_play);
        numberAllMoves(host, judge, 8, 0, 1);

        File saved = new File(judge.getExternalCacheDir(), "judged.sgf");
        click(judge, R.id.save);
        ((EditText) dialog().findViewById(R.id.path)).setText(saved.getPath());
        press(host, AlertDialog.BUTTON_POSITIVE);
        // A non-empty file shows the save dialog wrote to the path typed in.
        assertTrue(saved.length() > 0);
        click(judge, R.id.share);
        host.run(100);
        // Sharing ends in a chooser intent, which the host records among the intents sent outside
        // the app.
        assertTrue(host.external().contains(Intent.ACTION_CHOOSER + " null"));

        // Auto play still running when the screen closes stops with it.
        click(judge, R.id.first);
        click(judge, R.id.auto_play);
        press(host, AlertDialog.BUTTON_POSITIVE);
        judge.finish();
        host.run(0);
        SgfNode shown = node(judge);
        // If auto play were still stepping, three seconds of looper time would move the shown
        // node; assertSame checks that it did not.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertSame(shown, node(judge));
    }

    @Test
    public void homeScreenOpensEachMode() throws Exception {
        File game = write("end.sgf", finishedGame());
        StandInServer server = new StandInServer(0, game);
        server.start();
        System.setProperty(ServerAddress.PROPERTY, server.base());
        try {
            Host host = new Host("AhQModule");
            host.call("startMain", "{}");
            Activity main = host.top();
            assertTrue(main instanceof MainActivity);
            // Modes that ask the user to pick a file receive the finished game.
            host.setPickResult(Uri.fromFile(game));
            // entries and modes are parallel arrays: button i must open a screen of exactly class
            // modes[i].
            int[] entries = {R.id.analyse_mode, R.id.judge_mode, R.id.play_mode, R.id.match_mode,
                    R.id.cloud_kifu, R.id.hawk_eye, R.id.live_kifu};
            Class<?>[] modes = {ReviewActivity.class, JudgeActivity.class, PlayActivity.class, MatchActivity.class,
                    CloudKifuActivity.class, HawkEyeTaskActivity.class, LiveKifuActivity.class};
            // The eighth, kifu snap, is in KifuSnapJobsTest.
            for (int i = 0; i < entries.length; i++) {
                click(main, entries[i]);
                Class<?> mode = modes[i];
                until(host, 10000, () -> host.top().getClass() == mode);
                host.top().finish();
                // Each screen is closed and the home screen must be back on top before the next
                // button is tried.
                until(host, 10000, () -> host.top() == main);
            }
        } finally {
            System.clearProperty(ServerAddress.PROPERTY);
            server.stop();
        }
    }
}
