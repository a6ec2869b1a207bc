/*
 * Drives the Play and Match screens the way the web layer starts them, and reads the outcome from
 * the first callback of the call. Each game test opens a Host, calls the module, then alternates
 * between UI actions (taps, button clicks, dialog presses) and waits on the main looper. The waits
 * last until the game history has grown and the human client is again waiting for a move. Private
 * fields are read by reflection, so the tests depend on fields such as mSgfEditor, mHumanClient
 * and mIsAIThinking keeping their names. Helpers such as field, game and tap are also reused by
 * ReviewJobsTest.
 */
package cn.garlavik.aq.appcloud;

import static cn.garlavik.aq.appcloud.ReviewJobsTest.click;
import static cn.garlavik.aq.appcloud.ReviewJobsTest.dialog;
import static cn.garlavik.aq.appcloud.ReviewJobsTest.numberAllMoves;
import static cn.garlavik.aq.appcloud.ReviewJobsTest.press;
import static cn.garlavik.aq.appcloud.ReviewJobsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import cn.garlavik.aq.appcloud.common.Settings;
import cn.garlavik.lib.go.Game;
import cn.garlavik.lib.go.Intersection;
import cn.garlavik.lib.go.analyser.AhQAnalyser;
import cn.garlavik.lib.go.board.sound.SoundManager;
import cn.garlavik.lib.go.logic.SgfGameEditor;
import cn.garlavik.lib.go.sgf.Sgf;
import cn.garlavik.lib.go.sgf.SgfGame;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Play (A4) and Match (A5) against the engines, started as the web layer starts them, and the
 * match's time settings.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayJobsTest {

    /**
     * Maps board coordinates to pixels by treating the view as 20 equal squares, so intersection 0
     * sits one square in from the edge. For example, a 400-pixel board gives squares of 20, and
     * (3, 15) becomes the point (80, 320). A down and an up event at the same spot make one tap.
     */
    static void tap(View view, int x, int y) {
        float square = view.getWidth() / 20f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, square * (x + 1), square * (y + 1), 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, square * (x + 1), square * (y + 1), 0));
    }

    /**
     * Looks the field up only on the runtime class itself, so a field declared in a superclass is
     * not found. Any reflection failure is rethrown unchecked, which fails the test at once.
     */
    static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reaches the live game through the screen's editor field; callers read its history and board
     * colours while the engine plays.
     */
    static Game game(Object owner) {
        return ((SgfGameEditor) field(owner, "mSgfEditor")).getGoGame();
    }

    /**
     * Presses a button of the dialog on top and, as Back does on a device once super.onBackPressed
     * runs (Robolectric's Back skips the override), finishes the screen through its finish().
     */
    private static void pressAndFinish(Host host, int which, Activity play) throws Exception {
        // The listener posts its work, so the main looper is idled before the finishing state is
        // checked.
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The press must already have asked the screen to finish; the explicit finish() afterwards
        // completes what Robolectric's Back would skip.
        assertTrue(play.isFinishing());
        play.finish();
        // Gives the host time to tear the screen down and deliver the call's callback, which the
        // tests read next.
        host.run(200);
    }

    private static void passAndWait(Host host, Activity play) throws Exception {
        // Counts the history before the pass, so the wait covers the player's pass and the
        // engine's answer.
        int moves = game(play).getHistory().size();
        click(play, R.id.pass);
        press(host, DialogInterface.BUTTON_POSITIVE);
        untilPlayersTurn(host, play, moves + 2);
        // When the engine also passes, a further dialog may follow; it is confirmed so the game
        // can go on to counting.
        if (dialog().isShowing()) {
            press(host, DialogInterface.BUTTON_POSITIVE);
        }
    }

    /** Plays at (x, y) and waits until the engine has answered and it is the player's turn again. */
    private static void playAndWait(Host host, Activity screen, int x, int y) throws Exception {
        int moves = game(screen).getHistory().size();
        tap(screen.findViewById(R.id.board), x, y);
        untilPlayersTurn(host, screen, moves + 2);
    }

    /**
     * Waits, as the player does, until the game has the given moves and the player's genmove has
     * started: until then a tap, pass or resign is dropped or lost.
     */
    private static void untilPlayersTurn(Host host, Activity screen, int moves) throws Exception {
        // The human client is read once, before waiting, so it must already exist when this is
        // called.
        Object human = field(screen, "mHumanClient");
        // All three conditions must hold together: a history of the right length alone can still
        // be followed by the engine's thinking flag or an unset genmove colour.
        until(host, 30000, () -> game(screen).getHistory().size() == moves
                && field(human, "mGenMoveColor") != null && !(Boolean) field(screen, "mIsAIThinking"));
    }

    /** Black surrounds the engine's first stone and takes it: the capture count shows it. */
    private static Intersection captureTheEnginesFirstStone(Host host, Activity screen) throws Exception {
        // The player's first stone goes to (3, 15); the engine's answer is then the last entry of
        // the history.
        playAndWait(host, screen, 3, 15);
        Game game = game(screen);
        Intersection first = game.getHistory().get(game.getHistory().size() - 1).getStone().intersection;
        // The four orthogonal neighbours are played in turn, each waiting for an engine reply. The
        // neighbours are not checked against the board edge or against stones already there.
        for (int[] side : new int[][]{{0, -1}, {-1, 0}, {1, 0}, {0, 1}}) {
            playAndWait(host, screen, first.x + side[0], first.y + side[1]);
        }
        // Colour 0 is an empty point, so the engine's stone has been removed.
        assertEquals(0, game.getColor(first));
        assertEquals("提1子", ((TextView) screen.findViewById(R.id.black_capture)).getText().toString());
        return first;
    }

    /** The JSON of the call's first callback, a success. */
    static JSONObject result(UZModuleContext call) throws Exception {
        // Each callback string starts with "success " followed by the JSON; only the first
        // callback is parsed.
        return new JSONObject(call.getCallbacks().get(0).substring("success ".length()));
    }

    @Test
    public void playA3DGameWithHandicapLeaveResumePassTwiceCountAndReturnIt() throws Exception {
        Host host = new Host("AhQModule");
        // The player's name goes to the SGF as Black's name, checked at the end of the test.
        UZModuleContext call = host.call("play", "{\"PlayerName\":\"Tom\",\"PlayerCompany\":\"Club\"}");
        PlayActivity play = (PlayActivity) host.top();
        // With no engine yet, a tap on the board opens the settings.
        tap(play.findViewById(R.id.board), 9, 9);
        // Lets the settings dialog that the tap opened come up before its spinners are set.
        host.run(100);
        ((Spinner) dialog().findViewById(R.id.difficulty)).setSelection(6);
        ((Spinner) dialog().findViewById(R.id.handicap)).setSelection(1);
        press(host, DialogInterface.BUTTON_POSITIVE);
        Game game = game(play);
        // Two handicap stones on Black's star points, then the engine opens as White.
        untilPlayersTurn(host, play, 3);
        assertEquals(1, game.getColor(new Intersection(3, 15)));
        assertEquals(1, game.getColor(new Intersection(15, 3)));
        assertEquals(-1, game.getHistory().get(2).getStone().color);
        // Plays on (9, 9) unless the engine has taken it, in which case (10, 10) is used.
        int x = game.getColor(new Intersection(9, 9)) == 0 ? 9 : 10;
        tap(play.findViewById(R.id.board), x, x);
        // 5 entries: 3 from before, then the player's move and the engine's answer.
        until(host, 20000, () -> game.getHistory().size() == 5);
        assertEquals(1, game.getColor(new Intersection(x, x)));

        // Leaving without saving keeps the unfinished game, and the next start offers it.
        click(play, R.id.back);
        host.run(100);
        // The negative button leaves without saving, so no callback reaches the web layer.
        pressAndFinish(host, DialogInterface.BUTTON_NEGATIVE, play);
        assertTrue(call.getCallbacks().isEmpty());
        // A fresh call without a company still finds the kept game and asks whether to continue.
        call = host.call("play", "{\"PlayerName\":\"Tom\"}");
        play = (PlayActivity) host.top();
        assertTrue(host.texts().contains("您有未下完棋盘，是否继续？"));
        press(host, DialogInterface.BUTTON_POSITIVE);
        // Resuming restores all 5 moves, and the player is to move again.
        untilPlayersTurn(host, play, 5);

        passAndWait(host, play);
        passAndWait(host, play);
        click(play, R.id.score);
        // The negative button of the score dialog starts the count, whose text starts with "黑棋:".
        press(host, DialogInterface.BUTTON_NEGATIVE);
        TextView info = play.findViewById(R.id.info);
        until(host, 20000, () -> info.getText().toString().startsWith("黑棋:"));

        click(play, R.id.back);
        host.run(100);
        assertTrue(host.texts().contains("是否保存到我的棋谱？"));
        // Saving this time sends exactly one callback, carrying the colour, rank, result and SGF
        // path.
        pressAndFinish(host, DialogInterface.BUTTON_POSITIVE, play);
        assertEquals(1, call.getCallbacks().size());
        JSONObject result = result(call);
        assertEquals("B", result.getString("PlayerColor"));
        assertEquals("3D", result.getString("Difficult"));
        String winner = result.getString("Result");
        // The winner text from the result must agree with the lead shown on the info line.
        assertTrue(winner, info.getText().toString().contains(winner.startsWith("黑") ? "黑领先" : "白领先"));
        SgfGame sgf = Sgf.createFromFile(result.getString("SgfPath"));
        assertEquals("Tom", sgf.getBlackName());
        assertEquals("3D", sgf.getWhiteName());
        assertEquals(winner, sgf.getResult());
    }

    @Test
    public void leavingWhileTheResumeQuestionShowsKeepsTheUnfinishedGame() throws Exception {
        // A stored unfinished game makes the screen ask on start whether to resume it.
        Settings.setLastPlaySgf(RuntimeEnvironment.getApplication(), "(;SZ[19];B[pd])");
        ActivityController<PlayActivity> controller = Robolectric.buildActivity(PlayActivity.class).setup();
        assertTrue(dialog().isShowing());
        // The screen is torn down while the question is still open, with no answer given.
        controller.pause().stop().saveInstanceState(new Bundle()).destroy();
        // The stored game must survive the teardown unchanged.
        assertEquals("(;SZ[19];B[pd])", Settings.getLastPlaySgf(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void aCaptureIsCountedUndoTakesItBackAndResigningGivesTheGameAway() throws Exception {
        Host host = new Host("AhQModule");
        UZModuleContext call = host.call("play", "{\"PlayerName\":\"Tom\"}");
        PlayActivity play = (PlayActivity) host.top();
        tap(play.findViewById(R.id.board), 9, 9);
        host.run(100);
        press(host, DialogInterface.BUTTON_POSITIVE);
        // With no handicap the player moves first, so the history is empty when it is the player's
        // turn.
        untilPlayersTurn(host, play, 0);
        Intersection taken = captureTheEnginesFirstStone(host, play);
        // The player's first stone, at (3, 15), must show move number 1 once all moves are
        // numbered.
        numberAllMoves(host, play, 3, 15, 1);
        // Closing the map while the engine's estimate is on its way to the screen crashes nothing.
        until(host, 30000, () -> ((AhQAnalyser) field(play, "mScoreAnalyser")).isStarted());
        click(play, R.id.score);
        // Both buttons are clicked directly, and the looper is idled in between, so the second
        // open starts from a closed dialog.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        click(play, R.id.score);
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        JudgeJobsTest.untilPosted();
        host.run(100);

        // Undo takes back the capture and the engine's answer: the stone and the count come back.
        click(play, R.id.prev);
        press(host, DialogInterface.BUTTON_POSITIVE);
        Game game = game(play);
        // The capture run left 10 moves (5 from each side); undo takes back the capture and the
        // engine's reply, leaving 8.
        until(host, 20000, () -> game.getHistory().size() == 8);
        // Colour -1 is White: the engine's stone is back on the board.
        assertEquals(-1, game.getColor(taken));
        assertEquals("提0子", ((TextView) play.findViewById(R.id.black_capture)).getText().toString());
        click(play, R.id.resign);
        press(host, DialogInterface.BUTTON_POSITIVE);
        until(host, 20000, () -> host.texts().contains("黑棋认输"));
        press(host, DialogInterface.BUTTON_POSITIVE);

        click(play, R.id.back);
        host.run(100);
        pressAndFinish(host, DialogInterface.BUTTON_POSITIVE, play);
        JSONObject result = result(call);
        assertEquals("白胜", result.getString("Result"));
        // The saved SGF has the 8 moves left after the undo; the resignation adds no move.
        assertEquals(8, Sgf.createFromFile(result.getString("SgfPath")).getMoveNos());
    }

    @Test
    public void matchCountsACaptureOpensSettingsPassesAndIsResigned() throws Exception {
        Host host = new Host("AhQModule");
        // TimeSettings gives main time, byoyomi length and period count, the order the last test
        // checks.
        UZModuleContext call = host.call("match", "{\"PlayerColor\":\"B\",\"PlayerName\":\"Tom\","
                + "\"Difficult\":\"1D\",\"TimeSettings\":\"600 30 3\"}");
        MatchActivity match = (MatchActivity) host.top();
        untilPlayersTurn(host, match, 0);
        captureTheEnginesFirstStone(host, match);
        numberAllMoves(host, match, 3, 15, 1);
        // After the capture (10 moves) the pass and the engine's answer make the 12 moves checked
        // in the SGF.
        passAndWait(host, match);
        click(match, R.id.resign);
        press(host, DialogInterface.BUTTON_POSITIVE);
        until(host, 20000, () -> host.texts().contains("黑棋认输"));
        // The same button that closes the resignation message finishes the screen.
        pressAndFinish(host, DialogInterface.BUTTON_POSITIVE, match);
        JSONObject result = result(call);
        assertEquals("白胜", result.getString("Result"));
        assertEquals(12, Sgf.createFromFile(result.getString("SgfPath")).getMoveNos());
    }

    @Test
    public void matchIsCountedWhenBothSidesPass() throws Exception {
        Host host = new Host("AhQModule");
        // With no colour given, the player is still to move first, so the wait starts at 0 moves.
        UZModuleContext call = host.call("match", "{\"PlayerName\":\"Tom\",\"Difficult\":\"18K\"}");
        MatchActivity match = (MatchActivity) host.top();
        untilPlayersTurn(host, match, 0);
        // On an empty board White wins by komi, so the engine passes back and the game is counted.
        click(match, R.id.pass);
        press(host, DialogInterface.BUTTON_POSITIVE);
        TextView info = match.findViewById(R.id.info);
        // The wait ends on the dialog that asks the player to accept the count.
        until(host, 30000, () -> host.texts().contains("同意结果"));
        assertTrue(info.getText().toString(), info.getText().toString().endsWith("白领先3.75子"));
        pressAndFinish(host, DialogInterface.BUTTON_POSITIVE, match);
        JSONObject result = result(call);
        assertEquals("白胜", result.getString("Result"));
        assertEquals("白胜", Sgf.createFromFile(result.getString("SgfPath")).getResult());
    }

    @Test
    public void matchAgainst18KRunsIntoByoyomiAndIsLostOnTime() throws Exception {
        Host host = new Host("AhQModule");
        // No main time, 5-second periods, one period: the first move already runs on byoyomi.
        UZModuleContext call = host.call("match", "{\"PlayerColor\":\"B\",\"PlayerName\":\"Tom\","
                + "\"Handicap\":0,\"Difficult\":\"18K\",\"TimeSettings\":\"0 5 1\"}");
        MatchActivity match = (MatchActivity) host.top();
        TextView clock = match.findViewById(R.id.black_time);
        untilPlayersTurn(host, match, 0);
        tap(match.findViewById(R.id.board), 3, 15);
        Game game = game(match);
        // History of 2: the player's stone and the engine's answer; the player then lets the clock
        // run out.
        until(host, 30000, () -> game.getHistory().size() == 2);
        // Byoyomi from the first second: the clock counts the period down in red.
        assertEquals(Color.RED, clock.getCurrentTextColor());
        until(host, 30000, () -> host.texts().contains("黑棋超时负"));
        // The only byoyomi period is used up when the loss on time is shown.
        assertEquals("0", ((TextView) match.findViewById(R.id.black_byoyomi_count)).getText().toString());
        Map<?, ?> cues = (Map<?, ?>) field(SoundManager.getInstance(), "mSoundIds");
        for (int cue : new int[]{R.raw.s_start, R.raw.s_b_c_1, R.raw.s_b_4, R.raw.s_b_1}) {
            assertTrue(cues.containsKey("raw://" + cue));
        }

        // After a loss on time the screen is finished directly, without the save question.
        match.finish();
        host.run(200);
        JSONObject result = result(call);
        assertEquals("白胜", result.getString("Result"));
        SgfGame sgf = Sgf.createFromFile(result.getString("SgfPath"));
        assertEquals("18K", sgf.getWhiteName());
        assertEquals("白胜", sgf.getResult());
    }

    @Test
    public void timeSettingsNeedThreeFieldsAndTheRankIsMatchedWithoutCase() throws Exception {
        // Each row is time settings, rank, then the expected "main byoyomi count rank". Settings
        // that do not have three fields fall back to 0 15 1, and "2d" is matched against the rank
        // list regardless of case.
        String[][] cases = {{"600 30 3", "2d", "600 30 3 7"}, {"10 15", "", "0 15 1 8"}, {"", "9x", "0 15 1 8"}};
        for (String[] c : cases) {
            Intent intent = new Intent().putExtra(MatchActivity.KEY_TIME_SETTINGS, c[0])
                    .putExtra(MatchActivity.KEY_DIFFICULT, c[1]);
            ActivityController<MatchActivity> controller = Robolectric.buildActivity(MatchActivity.class, intent).setup();
            // The config is read before the teardown, while the screen still holds it.
            PlayConfig config = (PlayConfig) field(controller.get(), "mPlayConfig");
            controller.pause().stop().destroy();
            assertEquals(c[2], config.getMainTime() + " " + config.getByoyomi() + " " + config.getByoyomiCount()
                    + " " + config.getRank());
        }
    }
}
