/*
 * Plays a whole game with a GtpHuman as Black against a local engine as White, run by GtpGame, and
 * separately checks how the human handles genmove. The human has no moves of its own. Its command
 * listener answers each genmove as it starts by calling playMove. It also reads completed play
 * commands to collect White's moves relayed to it. GtpGame connects both clients, reports through
 * GtpGameListener, and stops when a side resigns.
 */
package cn.garlavik.lib.go.gtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.garlavik.aq.appcloud.common.EngineFactory;
import cn.garlavik.aq.appcloud.common.EngineManager;
import cn.garlavik.lib.go.Go;
import cn.garlavik.lib.go.Intersection;
import cn.garlavik.lib.go.engine.IEngineConfig;
import cn.garlavik.lib.go.engine.kata.LocalKataConfig;
import cn.garlavik.lib.go.engine.leela.LocalLeelaConfig;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GtpGameTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Black is the human, who answers each genmove at once; the engine's replies come back to the
     * human as relayed plays of White. Dan levels are KataGo, kyu levels Leela Zero.
     */
    @Test
    public void humanPlaysThreeMovesAgainstTheEngineThenResigns() throws Exception {
        // Engine configs are fetched by level index: 0 gives a KataGo config and 26 a Leela Zero
        // one.
        assertTrue(EngineManager.getEngineConfig(mContext, 0) instanceof LocalKataConfig);
        IEngineConfig config = EngineManager.getEngineConfig(mContext, 26);
        assertTrue(config instanceof LocalLeelaConfig);
        // No suspension callback is passed for this engine.
        final GtpClient engine = EngineFactory.create(mContext, config, null);
        final GtpHuman human = new GtpHuman();
        final List<Intersection> humanMoves = Arrays.asList(
                new Intersection(3, 15), new Intersection(15, 3), new Intersection(3, 3), Go.resign());
        final List<String> engineMoves = new CopyOnWriteArrayList<>();
        human.setGtpCommandListener(new GtpCommandListener() {
            // Index of the next scripted move; the fourth and last is a resignation.
            private int mNext;

            @Override
            public void onCommandStart(GtpClient client, String command) {
                if (GtpCommand.GEN_MOVE.belongsTo(command)) {
                    // Each genmove sent to the human is answered with the next scripted move, in
                    // order.
                    human.playMove(humanMoves.get(mNext++), true);
                }
            }

            @Override
            public void onCommandComplete(GtpClient client, String command, String response) {
                // decompose runs on every completed command, but params is read only after
                // belongsTo has confirmed a play.
                List<String> params = GtpCommand.PLAY.decompose(command);
                if (GtpCommand.PLAY.belongsTo(command) && params.get(1).equals("w")) {
                    engineMoves.add(params.get(2));
                }
            }
        });
        final CountDownLatch stopped = new CountDownLatch(1);
        final List<Boolean> resigned = new CopyOnWriteArrayList<>();
        GtpGame game = new GtpGame(human, engine, true);
        game.setGtpGameListener(new GtpGameListener() {
            @Override
            public void onConnectSuccess(GtpClient client, boolean first) {
                // first is true exactly for the human, so the human is the first client to
                // connect.
                assertEquals(client == human, first);
                // Each client is set to a 19x19 board and cleared as soon as it connects.
                client.sendBoardSize(19);
                client.clearBoard();
            }

            @Override
            public void onConnectFail(GtpClient client, boolean first) {
            }

            @Override
            public void onGameStart() {
            }

            @Override
            public void onGameStop() {
                stopped.countDown();
            }

            @Override
            public void onGameScore() {
            }

            @Override
            public void onGamePass(boolean isBlack) {
            }

            @Override
            public void onGameResign(boolean isBlack) {
                resigned.add(isBlack);
            }

            @Override
            public void onGamePause() {
            }

            @Override
            public void onGameResume() {
            }
        });
        game.start();

        assertTrue(stopped.await(120, TimeUnit.SECONDS));
        // Exactly one resignation, and it is Black's.
        assertEquals(Arrays.asList(true), resigned);
        // Black placed three stones before resigning, and White answered each of them.
        assertEquals(3, engineMoves.size());
        Set<Intersection> occupied = new HashSet<>(humanMoves);
        for (String vertex : engineMoves) {
            Intersection p = GtpUtil.coordinate2Point(vertex, 19);
            assertFalse(vertex, Go.isPass(p));
            // add returns false for a point already taken, so no engine move may repeat a human
            // move or an earlier engine move.
            assertTrue(vertex, occupied.add(p));
        }
        // Stopping the game stopped the engine process too.
        assertEquals("", engine.send(GtpCommand.NAME.build()));
    }

    @Test
    public void humanAnswersOnlyItsOwnPendingGenmove() throws Exception {
        final GtpHuman human = new GtpHuman();
        human.connect();
        human.setGtpCommandListener(new GtpCommandListener() {
            @Override
            public void onCommandStart(GtpClient client, String command) {
                // Only Black's genmove is answered here; a genmove for White gets no reply from
                // this listener.
                if (command.equals("genmove b")) {
                    // A relayed white move must not answer Black's genmove.
                    human.playMove(new Intersection(15, 3), false);
                    human.playMove(new Intersection(3, 15), true);
                }
            }

            @Override
            public void onCommandComplete(GtpClient client, String command, String response) {
            }
        });
        // Black's genmove returns the second play, so the relayed White move was not taken as its
        // answer.
        assertEquals(new Intersection(3, 15), human.genMove(true));

        // A play with no genmove waiting is not kept for a later one; disconnect ends the wait.
        human.playMove(new Intersection(2, 2), false);
        final List<Intersection> answer = new CopyOnWriteArrayList<>();
        Thread waiting = new Thread() {
            @Override
            public void run() {
                answer.add(human.genMove(false));
            }
        };
        waiting.start();
        // The pause gives the waiting thread time to ask for its move. It must still be blocked,
        // because the earlier White play was not stored.
        Thread.sleep(300);
        assertTrue(answer.isEmpty());
        human.disconnect();
        // The join is bounded, so a genmove that never returns leaves the list empty and fails the
        // assertion instead of hanging the test.
        waiting.join(30000);
        assertEquals(Arrays.asList(Go.pass()), answer);
    }
}
