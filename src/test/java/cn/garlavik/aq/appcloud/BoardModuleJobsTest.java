/*
 * Robolectric test that drives the board module the way the page does: it opens a board from SGF
 * text, taps and confirms moves, relays the opponent's moves, and runs undo, pass, estimate,
 * scoring with dead chains, and close. Results are read from the callbacks recorded on the
 * openBoard and score calls, and from the module's private fields through the imported helpers.
 * Moves and analysis run off the test thread, so the waits poll the shared Host until the game or
 * the engine reaches a state.
 */
package cn.garlavik.aq.appcloud;

import static cn.garlavik.aq.appcloud.PlayJobsTest.field;
import static cn.garlavik.aq.appcloud.PlayJobsTest.game;
import static cn.garlavik.aq.appcloud.PlayJobsTest.tap;
import static cn.garlavik.aq.appcloud.ReviewJobsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import cn.garlavik.lib.go.Game;
import cn.garlavik.lib.go.Intersection;
import cn.garlavik.lib.go.analyser.AhQAnalyser;
import cn.garlavik.lib.go.view.TerrainMapView;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The board over the page (B1-B4), driven by the page's calls and taps. */
@RunWith(RobolectricTestRunner.class)
public class BoardModuleJobsTest {

    private static JSONObject last(UZModuleContext call) throws Exception {
        // Each callback is "success " followed by JSON; the last one is the newest result.
        List<String> callbacks = call.getCallbacks();
        return new JSONObject(callbacks.get(callbacks.size() - 1).substring("success ".length()));
    }

    /**
     * Waits, as the page does, until the game has the given moves and the next genmove has started:
     * the opponent's when {@code otherThinking}, else the player's. The last move's board update,
     * posted before that genmove, is then run.
     */
    private static void untilTurn(Host host, BoardModule module, int moves, boolean otherThinking) throws Exception {
        until(host, 10000, () -> game(module).getHistory().size() == moves
                && (Boolean) field(module, "mIsOtherThinking") == otherThinking);
        host.run(0);
    }

    @Test
    public void playFromThePageTapsUndoPassEstimateAndScoreWithADeadChain() throws Exception {
        Host host = new Host("BoardModule");
        BoardModule module = (BoardModule) host.module();
        // The page's game so far: Black D4, White Q16; the player is Black and moves next.
        UZModuleContext open = host.call("openBoard",
                "{\"x\":0,\"y\":0,\"w\":400,\"h\":400,\"sgf\":\"(;SZ[19]KM[7.5];B[dp];W[pd])\"}");
        // Lets the board open and load the two moves before the views are looked up.
        host.run(200);
        Game game = game(module);
        assertEquals(2, game.getHistory().size());
        View board = (View) field(module, "mBoardView");
        TerrainMapView terrain = (TerrainMapView) field(module, "mTerrainMapView");
        // The page itself is the first child; the board goes over it, the terrain over the board.
        ViewGroup page = host.top().findViewById(android.R.id.content);
        assertEquals(List.of(board, terrain), List.of(page.getChildAt(1), page.getChildAt(2)));

        // "dp" is {3, 15}, already Black's stone, so the tap is reported invalid; {15, 15} is
        // empty and valid. type is 0 for a tap and 1 once the move is confirmed.
        tap(board, 3, 15);
        assertEquals("{\"x\":3,\"y\":15,\"color\":\"B\",\"type\":0,\"valid\":false}", last(open).toString());
        tap(board, 15, 15);
        assertEquals("{\"x\":15,\"y\":15,\"color\":\"B\",\"type\":0,\"valid\":true}", last(open).toString());
        host.call("confirmPlay", "{}");
        assertEquals(1, last(open).getInt("type"));
        // Game.getColor gives 1 for Black and -1 for White, as the next assertion shows.
        until(host, 10000, () -> game.getColor(new Intersection(15, 15)) == 1);
        // The opponent's move comes from the page; each move is recorded once.
        host.call("play", "{\"x\":2,\"y\":2,\"color\":\"W\"}");
        // Four moves: the two from the SGF, Black's {15, 15} and White's {2, 2}; after that it is
        // the player's turn.
        untilTurn(host, module, 4, false);
        assertEquals(-1, game.getColor(new Intersection(2, 2)));

        host.call("undo", "{}");
        // Undo takes back both the opponent's move and the player's, leaving the two from the SGF.
        until(host, 10000, () -> game.getHistory().size() == 2);
        host.call("play", "{\"x\":16,\"y\":16,\"color\":\"B\"}");
        // A pass while the opponent thinks is dropped.
        untilTurn(host, module, 3, true);
        host.call("pass", "{}");
        host.run(200);
        // Still three moves, so the pass was dropped.
        assertEquals(3, game.getHistory().size());
        host.call("play", "{\"x\":2,\"y\":16,\"color\":\"W\"}");
        untilTurn(host, module, 4, false);
        host.call("pass", "{}");
        // Black passes as the fifth move, and the opponent is thinking again.
        untilTurn(host, module, 5, true);

        // The engine drops a request made before it has started.
        until(host, 30000, () -> ((AhQAnalyser) field(module, "mScoreAnalyser")).isStarted());
        UZModuleContext estimate = host.call("estimate", "{}");
        until(host, 30000, () -> !estimate.getCallbacks().isEmpty());
        JSONObject estimated = last(estimate);
        // Both sides own some area, and the estimate leaves a terrain map on screen until it is
        // cancelled.
        assertTrue(estimated.getDouble("blackScore") > 0 && estimated.getDouble("whiteScore") > 0);
        assertTrue(terrain.getTerrainMap() != null);
        host.call("cancelEstimate", "{}");
        assertNull(terrain.getTerrainMap());
        // A cancel after the engine's estimate is in, before the UI thread shows it, crashes nothing.
        host.call("estimate", "{}");
        JudgeJobsTest.untilPosted();
        host.call("cancelEstimate", "{}");

        UZModuleContext score = host.call("score", "{}");
        until(host, 30000, () -> !score.getCallbacks().isEmpty());
        // All four stones live, two a side, and the empty rest touches both: it is shared.
        assertEquals(2 + 357 / 2.0, last(score).getDouble("blackScore"), 0.01);
        // A tap on the player's own stone marks its chain dead: its point joins the shared region.
        tap(terrain, 16, 16);
        host.run(200);
        JSONObject toggled = last(score);
        assertEquals("[{\"x\":16,\"y\":16}]", toggled.getJSONArray("toggleDeath").toString());
        // With {16, 16} dead, Black keeps 1 stone and 358 shared points: 1 + 179 = 180 against
        // White's 2 + 179 = 181.
        assertEquals(1 + 358 / 2.0, toggled.getDouble("blackScore"), 0.01);
        assertEquals(2 + 358 / 2.0, toggled.getDouble("whiteScore"), 0.01);
        // Once the page stops the toggling, taps change nothing until it continues.
        host.call("stopToggleDeath", "{}");
        tap(terrain, 16, 16);
        host.run(200);
        assertEquals(toggled.toString(), last(score).toString());
        host.call("continueToggleDeath", "{}");
        tap(terrain, 16, 16);
        host.run(200);
        // The second tap brings the chain back to life, and Black returns to 180.5.
        assertEquals(2 + 357 / 2.0, last(score).getDouble("blackScore"), 0.01);
        // The page's own toggle, of any chain, and the agreed count redraw the map without a callback.
        int callbacks = score.getCallbacks().size();
        host.call("toggleDeath", "{\"x\":2,\"y\":16}");
        assertFalse(game.getChain(new Intersection(2, 16)).isAlive());
        host.call("cancelEstimate", "{}");
        UZModuleContext agreed = host.call("agreeScore", "{}");
        // The alive map is row-major, so 16 * 19 + 2 is the point x 2, y 16, White's stone the
        // page just toggled.
        assertFalse(terrain.getAliveMap()[16 * 19 + 2]);
        assertEquals(callbacks, score.getCallbacks().size());
        assertTrue(agreed.getCallbacks().isEmpty());

        host.call("closeBoard", "{}");
        // Closing detaches both views from the page.
        assertNull(board.getParent());
        assertNull(terrain.getParent());

        // A pass made after a resign is not played into the next board's game.
        host.call("openBoard", "{\"w\":400,\"h\":400}");
        untilTurn(host, module, 0, false);
        host.call("resign", "{}");
        // Waits for the resign to stop the running game before the stale pass is sent.
        until(host, 10000, () -> (Boolean) field(field(module, "mGtpGame"), "mIsStopped"));
        host.call("pass", "{}");
        host.call("closeBoard", "{}");
        host.call("openBoard", "{\"w\":400,\"h\":400}");
        untilTurn(host, module, 0, false);
        tap((View) field(module, "mBoardView"), 15, 15);
        host.call("confirmPlay", "{}");
        until(host, 10000, () -> game(module).getColor(new Intersection(15, 15)) == 1);
        // Only the confirmed move is in the new game, so the pass sent after the resign was not
        // replayed into it.
        assertEquals(1, game(module).getHistory().size());
    }
}
