/*
 * Checks how GTP command lines are built and matched, and how board points convert to GTP vertices
 * and back, including pass, resign and vertices that cannot be read.
 */
package cn.garlavik.lib.go.gtp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.garlavik.lib.go.Go;
import cn.garlavik.lib.go.Intersection;
import cn.garlavik.lib.go.analyser.ExtendedGtpCommand;

import java.util.Arrays;

import org.junit.Test;

public class GtpCommandTest {

    @Test
    public void buildsAndRecognisesCommandLines() {
        assertEquals("play b D4", GtpCommand.PLAY.build("b", "D4"));
        assertEquals("time_settings 0 10 1", GtpCommand.TIME_SETTINGS.build("0", "10", "1"));
        assertEquals("kata-analyze", ExtendedGtpCommand.KATA_ANALYZE.build());
        assertTrue(GtpCommand.GEN_MOVE.belongsTo("genmove w"));
        // belongsTo matches the whole command word, so neither a longer command that contains
        // genmove nor playout counts.
        assertFalse(GtpCommand.GEN_MOVE.belongsTo("kata-genmove_analyze b 20"));
        assertFalse(GtpCommand.PLAY.belongsTo("playout 3"));
        // decompose splits on any run of whitespace and drops the trailing newline.
        assertEquals(Arrays.asList("play", "w", "Q16"), GtpCommand.PLAY.decompose("play  w Q16\n"));
    }

    @Test
    public void convertsVerticesWithoutTheLetterI() {
        // Columns run A to T without I, and rows count up from the bottom, so (3, 15) on 19 lines
        // is column D, row 19 - 15 = 4.
        assertEquals("D4", GtpUtil.point2Coordinate(new Intersection(3, 15), 19));
        assertEquals("J19", GtpUtil.point2Coordinate(new Intersection(8, 0), 19));
        assertEquals("C7", GtpUtil.point2Coordinate(new int[]{2, 2}, 9));
        // Input is trimmed and read without regard to case: j1 is column 8, row 19 - 1 = 18.
        assertEquals(new Intersection(8, 18), GtpUtil.coordinate2Point(" j1 ", 19));
        assertEquals(new Intersection(18, 0), GtpUtil.coordinate2Point("T19", 19));
    }

    @Test
    public void passResignAndUnreadableVertices() {
        assertEquals("pass", GtpUtil.point2Coordinate(Go.pass(), 19));
        assertEquals("resign", GtpUtil.point2Coordinate(Go.resign(), 19));
        assertEquals("", GtpUtil.point2Coordinate((int[]) null, 19));
        assertEquals(Go.pass(), GtpUtil.coordinate2Point("PASS", 19));
        assertEquals(Go.resign(), GtpUtil.coordinate2Point("resign", 19));
        // A vertex off the board, one with the letter I, or an empty one all come back as a pass
        // rather than an error.
        assertEquals(Go.pass(), GtpUtil.coordinate2Point("K10", 9));
        assertEquals(Go.pass(), GtpUtil.coordinate2Point("I5", 19));
        assertEquals(Go.pass(), GtpUtil.coordinate2Point("", 19));
    }
}
