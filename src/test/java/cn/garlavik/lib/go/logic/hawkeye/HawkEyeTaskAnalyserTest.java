/*
 * Checks HawkEyeTaskAnalyser's progress and resume point, its stepping through a game driven by
 * engine callbacks, and HawkEyeReportParser's reading of lead values. The games carry per-position
 * LZ properties made of engine lines built by info. Each game is written to a file whose path is
 * set on a HawkEyeTask, and a new analyser is made after each rewrite, since the tests expect it
 * to read the file when it is constructed.
 */
package cn.garlavik.lib.go.logic.hawkeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.garlavik.lib.go.analyser.IAnalyser;
import cn.garlavik.lib.go.analyser.IAnalyserStateListener;
import cn.garlavik.lib.go.sgf.Sgf;
import cn.garlavik.lib.go.sgf.SgfGame;
import cn.garlavik.lib.go.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HawkEyeTaskAnalyserTest {

    /**
     * A six-move game as HawkEyeTaskAnalyser leaves it: each position's LZ holds the engine's
     * candidates for the side to move. Move 1 (Q16) loses 6 points of lead, move 4 (D16) is 7%
     * better than the first choice, move 5 (C3) is 8% worse, and the reply to move 5 shows it
     * again (counted once).
     */
    public static final String ANALYSED_GAME = "(;GM[1]FF[4]SZ[19]KM[7.5]PB[Alice]PW[Bob]"
            + "LZ[" + info("D4", 0.50, 0, 0) + " " + info("Q16", 0.48, -6, 1) + "]"
            + ";B[pd]LZ[" + info("D4", 0.48, 0, 0) + "]"
            + ";W[dp]LZ[" + info("Q4", 0.55, 0, 0) + "]"
            + ";B[pp]LZ[" + info("C3", 0.45, 0, 0) + " " + info("R3", 0.40, 0, 1) + " " + info("D16", 0.52, 0, 2) + "]"
            + ";W[dd]LZ[" + info("R10", 0.58, 0, 0) + " " + info("K10", 0.56, 0, 1) + " " + info("C3", 0.50, 0, 2) + "]"
            + ";B[cq]LZ[" + info("D3", 0.55, 0, 0) + "]"
            + ";W[dq]LZ[" + info("R10", 0.50, 0, 0) + "])";

    /**
     * Builds one candidate line in which visits fall with rank: 9 for order 0 and 7 for order 2.
     * For example, info("D4", 0.50, 0, 0) gives "info move D4 visits 9 winrate 0.5 scoreLead 0.0
     * prior 0.1 order 0 pv D4", with the doubles printed in Java's default form.
     */
    private static String info(String move, double winrate, double lead, int order) {
        return "info move " + move + " visits " + (9 - order) + " winrate " + winrate + " scoreLead " + lead
                + " prior 0.1 order " + order + " pv " + move;
    }

    @Test
    public void aTaskResumesAtTheFirstPositionWithoutAnalysis() {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "partial.sgf");
        // The analysis of moves 3 to 6 is missing.
        String partial = ANALYSED_GAME.replaceAll("(;B\\[pp\\]|;W\\[dd\\]|;B\\[cq\\]|;W\\[dq\\])LZ\\[[^\\]]*\\]", "$1");
        Util.writeFile(file.getAbsolutePath(), new ByteArrayInputStream(partial.getBytes()));
        HawkEyeTask task = new HawkEyeTask();
        // mFile is set directly, since the test shares HawkEyeTask's package.
        task.mFile = file.getAbsolutePath();

        HawkEyeTaskAnalyser analyser = new HawkEyeTaskAnalyser(task);
        // Only the root, B[pd] and W[dp] keep their LZ, so three of the six moves count as
        // analysed: 3/6 = 0.5.
        assertEquals(3 / 6f, analyser.getProgress(), 1e-4);
        assertFalse(analyser.isCompleted());

        Util.writeFile(file.getAbsolutePath(), new ByteArrayInputStream(ANALYSED_GAME.getBytes()));
        HawkEyeTaskAnalyser done = new HawkEyeTaskAnalyser(task);
        assertEquals(1f, done.getProgress(), 1e-4);
        assertTrue(done.isCompleted());

        // A game that was never analysed starts at the root.
        Util.writeFile(file.getAbsolutePath(), new ByteArrayInputStream(ANALYSED_GAME.replaceAll("LZ\\[[^\\]]*\\]", "").getBytes()));
        assertEquals(0f, new HawkEyeTaskAnalyser(task).getProgress(), 1e-4);
    }

    @Test
    public void aSetupNodeOnTheMainLineIsPassedThrough() {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "setup.sgf");
        // The main line is two moves with a setup node between them.
        Util.writeFile(file.getAbsolutePath(), new ByteArrayInputStream("(;SZ[19];B[pd];AB[dd];W[dp])".getBytes()));
        HawkEyeTask task = new HawkEyeTask();
        task.mFile = file.getAbsolutePath();
        List<IAnalyserStateListener> listeners = new ArrayList<>();
        // The proxy engine does nothing except keep the listeners the analyser registers, so the
        // test can fire engine events by hand; every call returns null.
        IAnalyser engine = (IAnalyser) Proxy.newProxyInstance(IAnalyser.class.getClassLoader(),
                new Class<?>[]{IAnalyser.class}, (proxy, method, args) -> {
                    if (method.getName().equals("addAnalyserStateListener")) {
                        listeners.add((IAnalyserStateListener) args[0]);
                    }
                    return null;
                });
        HawkEyeTaskAnalyser analyser = new HawkEyeTaskAnalyser(task);
        analyser.attach(engine, 1, 1, 1);
        // Each position's analysis ends with a parse stop, which steps to the next move.
        listeners.get(0).onParseStop();
        listeners.get(0).onParseStop();
        // Two stops are enough for the two moves, so the setup node between them needs no analysis
        // of its own.
        assertTrue(analyser.isCompleted());
    }

    @Test
    public void theBestLeadIsTurnedToTheSideThatMoved() {
        SgfGame game = Sgf.createFromString("(;SZ[19]LZ[" + info("D4", 0.5, 3, 0) + " "
                + info("Q16", 0.48, -6, 1) + "];B[pd])");
        HawkEyeReportParser parser = new HawkEyeReportParser(game);
        parser.parse();
        // Black's best lead of 3 from the start is White's -3 after Black's move.
        assertEquals(-3f, parser.get(game.getRootNode()).mBestLead, 1e-4);
    }
}
