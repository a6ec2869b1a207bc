/*
 * Checks SGF reading and writing through Sgf, SgfGame and SgfNode: round trips of variations,
 * setup stones, escaped text and passes, and the move, node and depth numbering of nodes. It also
 * covers SgfGameEditor playing and undoing moves on a board, and charset detection when reading
 * and writing files.
 */
package cn.garlavik.lib.go.sgf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.garlavik.lib.go.Intersection;
import cn.garlavik.lib.go.logic.SgfGameEditor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SgfTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * In SGF the comment is written root \] note \\, an escaped bracket and an escaped backslash
     * that read back as ] and \; the properties are listed in name order so the generated text can
     * match the input exactly.
     */
    private static final String SGF = "(;AB[dd][pp]C[root \\] note \\\\]HA[2]KM[0.5]PB[Lee]SZ[19]"
            + ";W[qd]C[first](;B[]LB[aa:A][bb:B];W[cc])(;B[dp]CR[jj])(;AW[qq];B[cd]))";

    @Test
    public void variationsSetupCommentsAndPassReadBackUnchanged() {
        SgfGame game = Sgf.createFromString(SGF);
        assertEquals(SGF, game.getGeneratedSgf());
        assertEquals("dd,pp", game.getProperty("AB"));
        assertEquals("root ] note \\", game.getComment());
        assertEquals(2, game.getHandicap());

        SgfNode root = game.getRootNode();
        // Root properties are held by the game, which leaves the root node's own set empty.
        assertTrue(root.getProperties().isEmpty());
        SgfNode w1 = root.getNextNode();
        // "qd" reads as column q = 16 and row d = 3.
        assertArrayEquals(new int[]{16, 3}, w1.getCoordinate());
        SgfNode pass = w1.getNextNode();
        assertTrue(pass.isPass());
        assertArrayEquals(new int[]{-1, -1}, pass.getCoordinate());
        // LB keeps its values joined by "][" as written, while AB above joins its values with
        // commas.
        assertEquals("aa:A][bb:B", pass.getProperty("LB"));
        assertEquals(3, pass.getNextNode().getMoveNo());

        // getChildren holds only the side variations, not the main next node: here B[dp] and the
        // AW setup branch.
        List<SgfNode> variations = new ArrayList<>(w1.getChildren());
        assertEquals(2, variations.size());
        assertNull(variations.get(0).getPrevNode());
        assertSame(w1, variations.get(0).getPrevStep());
        assertEquals(2, variations.get(0).getMoveNo());
        assertEquals(1, variations.get(0).getVisualDepth());
        SgfNode setup = variations.get(1);
        assertTrue(setup.isPlacementMove());
        // A setup node has no move number (-1), and the move after it is counted as 1 again.
        assertEquals(-1, setup.getMoveNo());
        assertEquals(2, setup.getVisualDepth());
        assertEquals(1, setup.getNextNode().getMoveNo());
        assertEquals(3, setup.getNextNode().getNodeNo());
        assertEquals(3, game.getMoveNos());

        // Removing the main continuation promotes the first variation.
        w1.removeChild(pass);
        assertEquals("B[dp]", w1.getNextNode().getMoveString());
    }

    @Test
    public void editorPlaysCapturesAndPassesRoundTrip() {
        SgfGame game = Sgf.createFromString("(;SZ[9]KM[7.5])");
        SgfGameEditor editor = new SgfGameEditor(game);
        // On 9x9 the moves are B ba, W aa, B ee, W ii, then B ab, which closes the last liberty of
        // the white stone at aa and captures it.
        int[][] moves = {{1, 0}, {0, 0}, {4, 4}, {8, 8}, {0, 1}};
        for (int[] p : moves) {
            assertTrue(editor.play(new Intersection(p[0], p[1])));
        }
        assertEquals(1, editor.getGoGame().getBlacksCaptures());
        editor.pass();
        assertEquals(6, editor.getSgfNode().getMoveNo());
        // KM comes out before SZ, although the input had them the other way round.
        assertEquals("(;KM[7.5]SZ[9];B[ba];W[aa];B[ee];W[ii];B[ab];W[])", game.getGeneratedSgf());

        editor.prev();
        editor.prev();
        // Two steps back undo B ab, so the white stone at aa is back (read as -1) and the capture
        // count is 0 again.
        assertEquals(-1, editor.getGoGame().getColor(new Intersection(0, 0)));
        assertEquals(0, editor.getGoGame().getBlacksCaptures());
        // A different move here becomes a variation beside the capture.
        assertTrue(editor.play(new Intersection(2, 2)));
        SgfGame reread = Sgf.createFromString(game.getGeneratedSgf());
        assertEquals(game, reread);
        // The new move hangs as the only side child of the fourth move's node, and the reread text
        // rebuilds an equal game.
        assertEquals(1, reread.getRootNode().getNextNode().getNextNode().getNextNode().getNextNode()
                .getChildren().size());

        // Switching to another game shows that game's empty board.
        editor.setSgfGame(Sgf.createFromString("(;SZ[19]KM[6.5])"));
        assertEquals(19, editor.getGoGame().getBoardSize());
        assertEquals(6.5f, editor.getGoGame().getKomi(), 0);
        assertEquals(0, editor.getGoGame().getColor(new Intersection(1, 0)));
    }

    @Test
    public void charsetsAreDetectedAndFilesWrittenAsUtf8() throws Exception {
        byte[] gbk = "(;CA[GB2312]PB[聂卫平];B[tt])".getBytes(Charset.forName("GBK"));
        // getCharset returns the GB2312 named by CA, although the bytes are encoded as GBK.
        assertEquals("GB2312", Sgf.getCharset(new ByteArrayInputStream(gbk)));
        SgfGame game = Sgf.createFromInputStream(new ByteArrayInputStream(gbk));
        assertEquals("聂卫平", game.getBlackName());
        // B[tt] on a 19 board reads as a pass.
        assertTrue(game.getRootNode().getNextNode().isPass());

        File file = mFolder.newFile("game.sgf");
        Sgf.writeToFile(game, file);
        assertEquals("UTF-8", Sgf.getCharset(new java.io.FileInputStream(file)));
        SgfGame reread = Sgf.createFromFile(file.getPath());
        assertEquals("聂卫平", reread.getBlackName());
        // Writing sets CA to UTF-8 and writes the pass as B[].
        assertEquals("(;CA[UTF-8]PB[聂卫平];B[])", new String(
                java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

        // The long name AddBlack is read as AB, and the range aa:bb expands to its four points.
        assertEquals("aa,ab,ba,bb", Sgf.createFromString("(;AddBlack[aa:bb])").getProperty("AB"));
        assertNull(Sgf.createFromString("no game here"));
        // Text without a game, or with an unclosed value, gives null instead of a partial game.
        assertNull(Sgf.createFromString("(;C[unterminated"));
    }
}
