/*
 * Drives the review screen through files, URLs and picked URIs as the web layer opens them, and
 * then exercises stepping, analysis, counting, marks, editing, saving and sharing. Shared helpers
 * run the host's looper in short steps while they wait, press dialog buttons and read the
 * highlighted node of the move tree. The analysis tests wait on the variation list or on node
 * values that the engine fills in asynchronously. Both this class and PlayJobsTest reuse static
 * helpers such as press, until, dialog and numberAllMoves.
 */
package cn.garlavik.aq.appcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.garlavik.aq.appcloud.common.Settings;
import cn.garlavik.aq.appcloud.common.WinningRateChart;
import cn.garlavik.lib.go.analyser.AnalyseMove;
import cn.garlavik.lib.go.analyser.IAnalyser;
import cn.garlavik.lib.go.board.BoardView;
import cn.garlavik.lib.go.board.BoardViewTest;
import cn.garlavik.lib.go.sgf.Sgf;
import cn.garlavik.lib.go.sgf.SgfGame;
import cn.garlavik.lib.go.sgf.SgfNode;
import cn.garlavik.lib.go.tree.MoveTreeView;
import cn.garlavik.lib.go.view.HeatMapView;

import com.kyleduo.switchbutton.SwitchButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.StandInServer;

/**
 * Review (A1-A3) and the review screen's own controls, started as the web layer starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class ReviewJobsTest {

    /**
     * Three main-line moves with a comment on move 3, then two branches: W[dd] B[fq] W[cn] as the
     * main line and W[dc] as the variation. So the last node is W[cn], move 6.
     */
    static final String GAME = "(;GM[1]FF[4]SZ[19]KM[7.5]PB[Alice]PW[Bob]C[root comment]"
            + ";B[pd];W[dp];B[pp]C[a comment on move 3](;W[dd];B[fq];W[cn])(;W[dc]))";

    /**
     * Writes the text as UTF-8 into the emulated external storage, replacing any file of that
     * name.
     */
    static File write(String name, String text) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Returns the latest dialog Robolectric has seen, which may already be dismissed; callers test
     * isShowing where that matters.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the dialog on top and lets its listener run. */
    static void press(Host host, int which) throws Exception {
        dialog().getButton(which).performClick();
        // 100 ms of looper time lets the listener's posted work run before the next step.
        host.run(100);
    }

    /** Runs the looper until the condition holds, at most the given time. */
    static void until(Host host, long millis, BooleanSupplier condition) throws Exception {
        // The limit is in wall-clock time, while each pass advances the host by 200 ms.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            host.run(200);
        }
        // The condition is checked once more after the loop, so a timeout fails with an assertion
        // instead of returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Same pixel mapping as PlayJobsTest.tap: 20 squares across, intersection n at (n + 1)
     * squares.
     */
    static void tap(BoardView board, int x, int y) {
        float square = board.getWidth() / 20f;
        long t = SystemClock.uptimeMillis();
        board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, square * (x + 1), square * (y + 1), 0));
        board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, square * (x + 1), square * (y + 1), 0));
    }

    static SgfNode node(Activity review) {
        MoveTreeView tree = review.findViewById(R.id.sgf_tree);
        // The highlighted row of the move tree is the node the board currently shows.
        return tree.findNode(tree.getHighlightIndex());
    }

    static int rows(Activity review) {
        // The variation list stays empty until the engine sends candidates, so a count above zero
        // means analysis has begun.
        return ((RecyclerView) review.findViewById(R.id.variation_list)).getAdapter().getItemCount();
    }

    /**
     * Opens the screen's settings, numbers all moves and comes back: the board now numbers the
     * stone at (x, y), which it did not before.
     */
    static void numberAllMoves(Host host, Activity screen, int x, int y, int number) throws Exception {
        BoardView board = screen.findViewById(R.id.board);
        // Checked first so the later assertion proves the setting changed the drawing.
        assertFalse(numbered(board, x, y, number));
        click(screen, R.id.settings);
        host.run(300);
        Activity settings = host.top();
        assertTrue(settings instanceof SettingsActivity);
        ((RadioGroup) settings.findViewById(R.id.move_number)).check(R.id.move_number_all);
        // Finishing the settings screen returns to the caller, which must pick up the new
        // numbering when it comes back.
        settings.finish();
        host.run(300);
        assertTrue(numbered(board, x, y, number));
    }

    private static boolean numbered(BoardView board, int x, int y, int number) {
        // The board draws into a recording canvas, and the number's text is looked up at the
        // centre of the intersection.
        BoardViewTest.Recorder canvas = new BoardViewTest.Recorder();
        board.draw(canvas);
        float square = board.getWidth() / 20f;
        return canvas.has(String.valueOf(number), square * (x + 1), square * (y + 1), 0);
    }

    /** Turns the analysis switch on and confirms the engine at the given spinner position. */
    static void analyse(Host host, Activity review, int engine) throws Exception {
        click(review, R.id.state);
        ((Spinner) dialog().findViewById(R.id.engine)).setSelection(engine);
        press(host, AlertDialog.BUTTON_POSITIVE);
        // Up to 60 seconds, because the engine's first candidates can take a while.
        until(host, 60000, () -> rows(review) > 0);
    }

    /** Opens the file as the web layer does, and waits for its game (Alice's) to show. */
    static void review(Host host, File game) throws Exception {
        host.call("review", "{\"SgfPath\":\"" + game + "\"}");
        // Waiting for Black's name also proves the file was parsed, not only that the screen
        // opened.
        until(host, 10000, () -> host.top() instanceof ReviewActivity && host.texts().contains("Alice"));
    }

    @Test
    public void reviewFileStepAnalyseMarkCommentSaveAndReopen() throws Exception {
        File game = write("game.sgf", GAME);
        Host host = new Host("AhQModule");
        review(host, game);
        Activity review = host.top();
        assertTrue(host.texts().containsAll(List.of("Bob", "root comment")));

        // The move tree's second row is the variation: tapping its move goes there.
        ((ViewGroup) ((RecyclerView) review.findViewById(R.id.sgf_tree)).getChildAt(1).findViewById(R.id.row))
                .getChildAt(4).performClick();
        assertEquals("dc", node(review).getProperty("W"));
        // From the variation, first and then last lead to W[cn], the main line's end.
        click(review, R.id.first);
        click(review, R.id.last);
        assertEquals("cn", node(review).getProperty("W"));
        click(review, R.id.prev);
        click(review, R.id.prev);
        // Three steps back from move 6 land on move 3, the node that has a comment.
        click(review, R.id.prev);
        assertTrue(host.texts().contains("a comment on move 3"));

        // Analysis on: candidate moves on the heat map and in the list, the win rate on the nodes.
        analyse(host, review, 0);
        assertEquals(View.VISIBLE, review.findViewById(R.id.variation_list_header).getVisibility());
        // The candidates are those of the side to move, White after move 3.
        List<AnalyseMove> candidates = ((IAnalyser) PlayJobsTest.field(review, "mAnalyser")).getHeatMap();
        assertFalse(candidates.isEmpty());
        for (AnalyseMove move : candidates) {
            assertTrue(move.isWhite());
        }
        assertTrue(((HeatMapView) review.findViewById(R.id.heat_map)).getHighlightPosition() >= 0);
        // Two steps forward reach moves 4 and 5; each waits until the engine has given the node a
        // value.
        for (int i = 0; i < 2; i++) {
            click(review, R.id.next);
            SgfNode next = node(review);
            until(host, 30000, () -> next.getValue() >= 0);
        }
        WinningRateChart chart = review.findViewById(R.id.winning_rate_chart);
        // At least moves 3, 4 and 5 have win rates on the chart.
        assertTrue(chart.getData().getEntryCount() >= 3);
        // Each side's analysis time counts up.
        assertTrue(((TextView) review.findViewById(R.id.white_time)).getText().length() > 0);
        // The count (点目) from the engine's ownership.
        click(review, R.id.score);
        press(host, AlertDialog.BUTTON_NEGATIVE);
        TextView info = review.findViewById(R.id.info);
        until(host, 30000, () -> info.getText().toString().startsWith("黑棋:"));

        // The count stops the analysis; the switch turns it on again, then off: the next node is not analysed.
        SwitchButton state = review.findViewById(R.id.state);
        // Counting switches the analysis off by itself; the wait confirms that before the switch
        // is used.
        until(host, 30000, () -> !state.isChecked());
        click(review, R.id.state);
        until(host, 30000, state::isChecked);
        click(review, R.id.state);
        assertFalse(state.isChecked());
        click(review, R.id.next);
        // 2.5 seconds of looper time: with analysis off, the new node must keep a value below
        // zero.
        host.run(2500);
        assertTrue(node(review).getValue() < 0);

        click(review, R.id.mark_triangle);
        // The node is move 6, and (9, 9) is "jj" in SGF coordinates, where a is 0.
        tap(review.findViewById(R.id.board), 9, 9);
        click(review, R.id.edit_comment);
        ((EditText) dialog().findViewById(R.id.comment_edit)).setText("my comment");
        press(host, AlertDialog.BUTTON_POSITIVE);
        assertTrue(host.texts().contains("my comment"));

        File saved = new File(Environment.getExternalStorageDirectory(), "saved.sgf");
        // The path field replaces the suggested file name, so the test knows where to reopen it.
        click(review, R.id.save);
        ((EditText) dialog().findViewById(R.id.path)).setText(saved.getPath());
        press(host, AlertDialog.BUTTON_POSITIVE);
        click(review, R.id.share);
        host.run(100);
        // Share starts a chooser intent, as recorded by the host.
        assertTrue(host.external().contains(Intent.ACTION_CHOOSER + " null"));
        review.finish();
        host.run(300);

        review(host, saved);
        Activity reopened = host.top();
        click(reopened, R.id.last);
        assertTrue(host.texts().contains("my comment"));
        // The reopened file keeps the triangle and the comment on the last node.
        assertEquals("jj", node(reopened).getProperty("TR"));
    }

    @Test
    public void reviewFromUrlAndFromPickedUri() throws Exception {
        // The game file is served over HTTP so reviewUrl can fetch it.
        StandInServer server = new StandInServer(0, write("game.sgf", GAME));
        server.start();
        try {
            Host host = new Host("AhQModule");
            host.call("reviewUrl", "{\"SgfUrl\":\"" + server.base() + "/sgf/game.sgf\"}");
            until(host, 10000, () -> host.top() instanceof ReviewActivity && host.texts().contains("Alice"));
            // The fetched game is cached as a file, which share hands on.
            click(host.top(), R.id.share);
            host.run(100);
            assertTrue(host.external().contains(Intent.ACTION_CHOOSER + " null"));

            // A picker hands back a content URI that only the resolver can open.
            Uri uri = Uri.parse("content://com.android.providers.downloads.documents/document/7");
            // The content resolver serves the same game with Black renamed Carol, so the loaded
            // game can be told apart.
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri,
                    () -> new ByteArrayInputStream(GAME.replace("Alice", "Carol").getBytes(StandardCharsets.UTF_8)));
            // The next pick made by the screen returns this URI.
            host.setPickResult(uri);
            // Loaded over the fetched game, the picked game is the one that share hands on.
            Activity review = host.top();
            click(review, R.id.load);
            press(host, AlertDialog.BUTTON_POSITIVE);
            until(host, 10000, () -> host.texts().contains("Carol"));
            click(review, R.id.share);
            Intent chooser = shadowOf(review).peekNextStartedActivity();
            // The chooser wraps the send intent, whose stream must be the picked URI rather than
            // the cached download.
            assertEquals(uri, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
            review.finish();
            host.run(300);

            // Starting a review with no arguments brings back the most recently loaded game, the
            // picked one.
            host.call("startReview", "{}");
            until(host, 10000, () -> host.top() instanceof ReviewActivity && host.texts().contains("Carol"));
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void autoPlayEditStonesMarksAndLabelsPassRetractThenClearAndLoad() throws Exception {
        File game = write("game.sgf", GAME);
        Host host = new Host("AhQModule");
        review(host, game);
        Activity review = host.top();
        BoardView board = review.findViewById(R.id.board);
        click(review, R.id.auto_play);
        ((EditText) dialog().findViewById(R.id.interval_edit)).setText("1");
        press(host, AlertDialog.BUTTON_POSITIVE);
        until(host, 10000, () -> "dp".equals(node(review).getProperty("W")));
        // A second click on auto play stops it, so the edits below land after move 2.
        click(review, R.id.auto_play);

        // Stones set up, one taken off again, and marks: all on one new node after move 2.
        int[][] edits = {{R.id.black, 0, 0}, {R.id.white, 1, 0}, {R.id.eraser, 0, 0}, {R.id.mark_rect, 2, 2},
                {R.id.mark_circle, 3, 2}, {R.id.mark_fork, 4, 2}, {R.id.mark_label, 5, 2}, {R.id.mark_label, 6, 2},
                {R.id.eraser, 3, 2}};
        // Each tool is chosen and then one intersection tapped. The eraser removes the black stone
        // at (0, 0) and the circle at (3, 2), which leaves AB and CR empty.
        for (int[] edit : edits) {
            click(review, edit[0]);
            tap(board, edit[1], edit[2]);
        }
        SgfNode setup = node(review);
        // The edits form one new node whose parent is move 2.
        assertEquals("dp", setup.getPrevStep().getProperty("W"));
        assertEquals("", setup.getProperty("AB"));
        assertEquals("ba", setup.getProperty("AW"));
        assertEquals("cc", setup.getProperty("SQ"));
        assertEquals("", setup.getProperty("CR"));
        assertEquals("ec", setup.getProperty("MA"));
        // Two labels, lettered A and B in the order they were placed, at "fc" and "gc".
        assertEquals("fc:A][gc:B", setup.getProperty("LB"));

        // Back to alternate play: Black moves, White passes, and retract takes the pass back.
        click(review, R.id.black_white);
        tap(board, 9, 9);
        click(review, R.id.pass);
        // A pass is stored as an empty White move.
        assertEquals("", node(review).getProperty("W"));
        click(review, R.id.retract);
        // Retract removes the pass node, leaving Black's move at "jj" highlighted.
        assertEquals("jj", node(review).getProperty("B"));

        click(review, R.id.clear);
        press(host, AlertDialog.BUTTON_POSITIVE);
        // Clearing empties the game, so the earlier names no longer show.
        assertTrue(PlayJobsTest.game(review).isEmpty());
        assertFalse(host.texts().contains("Alice"));
        // The file is loaded again through the picker, this time as a file URI.
        host.setPickResult(Uri.fromFile(game));
        click(review, R.id.load);
        press(host, AlertDialog.BUTTON_POSITIVE);
        until(host, 10000, () -> host.texts().contains("Alice"));

        // Closing the screen ends its auto play.
        click(review, R.id.auto_play);
        // Auto play is running again when the screen closes.
        press(host, AlertDialog.BUTTON_POSITIVE);
        review.finish();
        host.run(300);
        // The handler must hold no pending auto-play step after the screen is destroyed.
        assertFalse(((Handler) PlayJobsTest.field(review, "mAutoPlayHandler"))
                .hasCallbacks((Runnable) PlayJobsTest.field(review, "mAutoPlayRunnable")));
    }

    @Test
    public void saveDialogFiltersTheFileName() throws Exception {
        // Black's name has a colon, quotes and a question mark, which the suggested file name must
        // not keep.
        SgfGame game = Sgf.createFromString(GAME.replace("Alice", "Li: \"Tiger?\""));
        String[] saved = new String[1];
        SgfSaveHelper.showSaveDialog(Robolectric.setupActivity(Activity.class), game, new SgfSaveHelper.OnSgfSaveListener() {
            @Override
            public void onSave(String path, boolean uploadToServer) {
                saved[0] = path;
            }

            @Override
            public void onCancel() {
            }
        });
        // The default path is accepted without changes, so the listener gets the suggested name.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        File file = new File(saved[0]);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "星空弈赛"), file.getParentFile());
        // Each of ':', '"' and '?' becomes '_', the space stays, and "VS" plus White's name
        // follows: "Li: \"Tiger?\"" gives "Li_ _Tiger__VSBob-".
        assertTrue(file.getName().startsWith("Li_ _Tiger__VSBob-"));
        // Saving writes the file before the listener is told the path.
        assertTrue(file.length() > 0);
    }

    @Test
    public void missingFileClosesTheScreen() throws Exception {
        Host host = new Host("AhQModule");
        host.call("review", "{\"SgfPath\":\"/no/such/game.sgf\"}");
        // The screen closes itself when it cannot read the file.
        until(host, 10000, () -> !(host.top() instanceof ReviewActivity));
    }

    @Test
    public void leelaVariationAndSettings() throws Exception {
        File game = write("game.sgf", GAME);
        Host host = new Host("AhQModule");
        review(host, game);
        Activity review = host.top();
        // Spinner position 1 picks the second engine, whose candidates can be opened as a
        // variation.
        analyse(host, review, 1);

        RecyclerView list = review.findViewById(R.id.variation_list);
        // The list is laid out 320 pixels wide with an unspecified height, so its rows exist as
        // children to be read and clicked.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), 0);
        list.layout(0, 0, 320, list.getMeasuredHeight());
        String move = ((TextView) list.getChildAt(0).findViewById(R.id.position)).getText().toString();
        list.getChildAt(0).performClick();
        host.run(300);
        assertTrue(host.top() instanceof VariationActivity);
        // The variation screen shows the move it was opened for.
        assertTrue(host.texts().contains(move));
        // After the process was killed, the screen comes back from its saved state alone.
        Bundle state = new Bundle();
        // The state is saved by reflection because onSaveInstanceState is protected.
        ReflectionHelpers.callInstanceMethod(host.top(), "onSaveInstanceState", ClassParameter.from(Bundle.class, state));
        // Clearing the static game forces the rebuilt screen to use the bundle alone.
        ReflectionHelpers.setStaticField(VariationActivity.class, "sVariationGame", null);
        Activity restored = Robolectric.buildActivity(VariationActivity.class).setup(state).get();
        assertEquals(move, ((TextView) restored.findViewById(R.id.title)).getText().toString());
        // The game is rebuilt from the saved state, not left empty.
        assertFalse(PlayJobsTest.game(restored).isEmpty());
        host.top().finish();
        host.run(300);

        // The confirm button stays hidden until the confirm-button move type is chosen.
        assertEquals(View.GONE, review.findViewById(R.id.ok).getVisibility());
        click(review, R.id.settings);
        host.run(300);
        Activity settings = host.top();
        assertTrue(settings instanceof SettingsActivity);
        ((RadioGroup) settings.findViewById(R.id.move_type)).check(R.id.move_type_confirm_button);
        ((RadioGroup) settings.findViewById(R.id.move_number)).check(R.id.move_number_none);
        // The sound effect setting is toggled by a click.
        settings.findViewById(R.id.sound_effect).performClick();
        settings.finish();
        host.run(300);
        // Returning to the review screen resumes it, which reads the settings again.
        assertEquals(View.VISIBLE, review.findViewById(R.id.ok).getVisibility());
        assertFalse(Settings.isSoundEffectOn(review));
        // The "none" numbering choice is stored as 0.
        assertEquals(0, Settings.getMoveNumber(review));
    }
}
