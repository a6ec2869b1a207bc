package cn.garlavik.lib.go.logic.hawkeye;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.garlavik.lib.go.sgf.Sgf;
import cn.garlavik.lib.go.sgf.SgfGame;
import cn.garlavik.lib.go.sgf.SgfNode;
import cn.garlavik.lib.go.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HawkEyeReportParserTest {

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

    private static String info(String move, double winrate, double lead, int order) {
        return "info move " + move + " visits " + (9 - order) + " winrate " + winrate + " scoreLead " + lead
                + " prior 0.1 order " + order + " pv " + move;
    }

    private static List<SgfNode> mainLine(SgfGame game) {
        List<SgfNode> nodes = new ArrayList<>();
        for (SgfNode node = game.getRootNode(); node != null; node = node.getNextStep()) {
            nodes.add(node);
        }
        return nodes;
    }

    @Test
    public void slipsAndTesujisCompareThePlayedMoveWithTheFirstChoice() {
        SgfGame game = Sgf.createFromString(ANALYSED_GAME);
        List<SgfNode> nodes = mainLine(game);
        HawkEyeReportParser parser = new HawkEyeReportParser(game);
        parser.parse();

        ArrayList<HawkEyeSlipMove> slips = parser.getSlipMoves();
        assertEquals(2, slips.size());
        // Lead rule: the win rate drops only 2%, but the lead drops 6 points. The first move's
        // position is the game itself, so it has no node.
        assertEquals(1, slips.get(0).mNumber);
        assertEquals("Q16", slips.get(0).mCoordinate);
        assertEquals(1, slips.get(0).mColor);
        assertEquals(-6f, slips.get(0).mLead, 1e-4);
        assertNull(slips.get(0).mNode);
        // Value rule, found at the position before move 5; the reply's view of the same move
        // (0.45 against 0.58) is not listed twice.
        assertEquals(5, slips.get(1).mNumber);
        assertEquals("C3", slips.get(1).mCoordinate);
        assertEquals(-0.08f, slips.get(1).mValue, 1e-4);
        assertSame(nodes.get(4), slips.get(1).mNode);

        ArrayList<HawkEyeTesujiMove> tesujis = parser.getTesujiMoves();
        assertEquals(1, tesujis.size());
        assertEquals(4, tesujis.get(0).mNumber);
        assertEquals("D16", tesujis.get(0).mCoordinate);
        assertEquals(-1, tesujis.get(0).mColor);
        assertEquals(0.07f, tesujis.get(0).mValue, 1e-4);
        assertSame(nodes.get(3), tesujis.get(0).mNode);

        // Parsing again starts from scratch.
        parser.parse();
        assertEquals(2, parser.getSlipMoves().size());
    }

    @Test
    public void reportsHoldTheCandidatesWinRateAndCoincidenceOfEachPosition() {
        SgfGame game = Sgf.createFromString(ANALYSED_GAME);
        List<SgfNode> nodes = mainLine(game);
        HawkEyeReportParser parser = new HawkEyeReportParser(game);
        parser.parse();

        // The root node reads the game's own report: D4 first, both candidates in the maps.
        HawkEyeReport start = parser.get(nodes.get(0));
        assertEquals(2, start.mVariations.size());
        int d4 = 3 + 15 * 19;
        assertEquals(d4, start.mBestPos);
        assertEquals(0.5f, start.mValueMap[d4], 1e-4);
        assertEquals(-1f, start.mValueMap[0], 1e-4);
        assertEquals(0f, start.mCoincidence, 1e-4);

        // Win rate of the side that just moved: one minus the best reply's.
        float[] bestValues = {0.5f, 0.52f, 0.45f, 0.55f, 0.42f, 0.45f, 0.5f};
        // Share of the side's moves that were the first choice (2 points) or in the first three
        // (1 point): Black 1+2+1 points over moves 1, 3, 5; White 2+1+2 over moves 2, 4, 6.
        float[] coincidence = {0f, 1 / 2f, 2 / 2f, 3 / 4f, 3 / 4f, 4 / 6f, 5 / 6f};
        for (int i = 0; i < nodes.size(); i++) {
            HawkEyeReport report = parser.get(nodes.get(i));
            assertEquals("value at move " + i, bestValues[i], report.mBestValue, 1e-4);
            assertEquals("coincidence at move " + i, coincidence[i], report.mCoincidence, 1e-4);
        }
    }

    @Test
    public void aTaskResumesAtTheFirstPositionWithoutAnalysis() {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "partial.sgf");
        // The analysis of moves 3 to 6 is missing.
        String partial = ANALYSED_GAME.replaceAll("(;B\\[pp\\]|;W\\[dd\\]|;B\\[cq\\]|;W\\[dq\\])LZ\\[[^\\]]*\\]", "$1");
        Util.writeFile(file.getAbsolutePath(), new ByteArrayInputStream(partial.getBytes()));
        HawkEyeTask task = new HawkEyeTask();
        task.mFile = file.getAbsolutePath();

        HawkEyeTaskAnalyser analyser = new HawkEyeTaskAnalyser(task);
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
}
