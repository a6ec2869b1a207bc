/*
 * Checks two parts of the analysis path. The first is how AhQAnalyseMessageParser splits an
 * engine's info line into candidate moves and an ownership list. The second is how AhQAnalyser
 * handles a start and a stop that are queued while the engine is busy. That test swaps in a
 * GtpClient that logs each command and can hold the sending thread, so the test controls when the
 * queue moves on.
 */
package cn.garlavik.lib.go.analyser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.garlavik.lib.go.gtp.GtpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AhQAnalyserTest {

    /**
     * Polls the condition every 10 ms and fails the test if it is still false after 10 seconds.
     */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < end);
        }
    }

    @Test
    public void ownershipAfterTheLastCandidateIsNotPartOfItsVariation() {
        AhQAnalyseMessageParser parser = new AhQAnalyseMessageParser();
        parser.startParse((byte) -1);
        parser.parse("info move D4 visits 9 winrate 0.5 order 0 pv D4 Q16"
                + " info move Q4 visits 3 winrate 0.4 order 1 pv Q4 C3 ownership 0.5 -0.25");
        List<AnalyseMove> moves = parser.getHeatMap();
        assertEquals(2, moves.size());
        assertArrayEquals(new String[]{"Q4", "C3"}, moves.get(1).mVariations);
        // Ownership comes back as the raw number strings, in the order given.
        assertArrayEquals(new String[]{"0.5", "-0.25"}, parser.getTerritory());
    }

    @Test
    public void aStopDropsAStartStillQueued() throws Exception {
        List<String> sent = new CopyOnWriteArrayList<>();
        Semaphore release = new Semaphore(0);
        AhQAnalyser analyser = new AhQAnalyser();
        analyser.setEngine(new GtpClient() {
            @Override
            public String send(String cmd) {
                sent.add(cmd);
                if (cmd.equals("block")) {
                    // The sending thread stays inside send until the test releases the semaphore,
                    // so later commands wait behind block.
                    release.acquireUninterruptibly();
                }
                return super.send(cmd);
            }
        });
        // Connecting after prepare() uses the thread prepare() started.
        analyser.prepare();
        analyser.connect();
        until(analyser::isStarted);
        // While the engine is busy, a start is queued and then the analysis is switched off.
        analyser.cmd("block");
        until(() -> sent.contains("block"));
        // The start is queued behind block, and the stop follows before block returns.
        analyser.startAnalyse((byte) 1);
        analyser.stopAnalyse(false);
        release.release();
        // end is queued last, so once it has been sent, the start and the stop ahead of it have
        // both been handled.
        analyser.cmd("end");
        until(() -> sent.contains("end"));
        assertFalse(analyser.isAnalysing());
        analyser.disconnect();
    }
}
