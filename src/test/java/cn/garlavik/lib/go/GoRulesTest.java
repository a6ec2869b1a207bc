/*
 * Checks the core rules of Game on small 9x9 positions: capture and its undo, the ko ban, suicide,
 * and the handicap star points. Stones reach the board in two ways. addStone applies captures and
 * fills the given set with the chains it removed. forceAddStone lays out a position before play.
 * isLegal then judges a point for whichever colour getNextColor reports.
 */
package cn.garlavik.lib.go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

public class GoRulesTest {

    private static Stone stone(int x, int y, int color) {
        Stone stone = new Stone();
        stone.intersection = new Intersection(x, y);
        stone.color = (byte) color;
        return stone;
    }

    /**
     * Returns the chains the move captured, an empty set when it captured none.
     */
    private static Set<Chain> play(Game game, int x, int y, int color) {
        Set<Chain> captured = new HashSet<>();
        game.addStone(stone(x, y, color), captured);
        return captured;
    }

    @Test
    public void captureCountsAndUndoPutsTheChainBack() {
        Game game = new Game(9, 7.5f, 0);
        // White's stones at (1,1) and (2,1) end up surrounded on every side but (2,2) by the five
        // Black stones that follow.
        play(game, 1, 1, -1);
        play(game, 2, 1, -1);
        play(game, 0, 1, 1);
        play(game, 1, 0, 1);
        play(game, 2, 0, 1);
        play(game, 3, 1, 1);
        play(game, 1, 2, 1);
        Chain white = game.getChain(new Intersection(1, 1));
        assertSame(white, game.getChain(new Intersection(2, 1)));
        // (2,2) is the chain's only liberty, so the chain is in atari.
        assertTrue(white.isAtari());
        white.setAlive(false);
        // Both points resolve to the same Chain object, so marking it dead through one point shows
        // through the other.
        assertFalse(game.getChain(new Intersection(2, 1)).isAlive());

        // Filling (2,2) removes the chain as one captured set of size 2, empties both its points
        // and credits Black with 2 captures.
        Set<Chain> captured = play(game, 2, 2, 1);
        assertEquals(1, captured.size());
        assertEquals(2, captured.iterator().next().size());
        assertEquals(0, game.getColor(new Intersection(1, 1)));
        assertNull(game.getChain(new Intersection(2, 1)));
        assertEquals(2, game.getBlacksCaptures());

        // Undo returns the move taken back and restores the captured stones and the capture count.
        // It leaves the play at (1,2) as the current move, with the seven earlier plays still in
        // the history.
        Move move = game.undo();
        assertEquals(new Intersection(2, 2), move.getStone().intersection);
        assertEquals(-1, game.getColor(new Intersection(1, 1)));
        assertEquals(-1, game.getColor(new Intersection(2, 1)));
        assertEquals(0, game.getColor(new Intersection(2, 2)));
        assertEquals(0, game.getBlacksCaptures());
        assertEquals(new Intersection(1, 2), game.getCurrentMove().getStone().intersection);
        assertEquals(7, game.getHistory().size());
    }

    @Test
    public void koRecaptureIsRefusedUntilAMoveElsewhere() {
        Game game = new Game(9, 7.5f, 0);
        // Black surrounds (1,1) on all four sides, and White's three stones surround Black's (2,1)
        // on all but (1,1).
        for (int[] p : new int[][]{{1, 0}, {0, 1}, {1, 2}, {2, 1}}) {
            game.forceAddStone(stone(p[0], p[1], 1));
        }
        for (int[] p : new int[][]{{2, 0}, {3, 1}, {2, 2}}) {
            game.forceAddStone(stone(p[0], p[1], -1));
        }
        // White at (1,1) takes the single Black stone at (2,1) and keeps only (2,1) as a liberty,
        // so Black retaking there at once would repeat the position.
        assertEquals(1, play(game, 1, 1, -1).size());
        Intersection ko = new Intersection(2, 1);
        assertEquals(1, game.getNextColor());
        assertFalse(game.isLegal(ko));

        // Undoing a move elsewhere brings the ko back.
        play(game, 8, 8, 1);
        game.undo();
        assertFalse(game.isLegal(ko));

        play(game, 8, 8, 1);
        // One move by each side lifts the ban. Black's retake then captures one stone and puts the
        // same ban on White at (1,1).
        play(game, 8, 0, -1);
        assertTrue(game.isLegal(ko));
        assertEquals(1, play(game, 2, 1, 1).size());
        assertFalse(game.isLegal(new Intersection(1, 1)));
    }

    @Test
    public void suicideIsRefusedUnlessItCaptures() {
        Game game = new Game(9, 7.5f, 0);
        game.forceAddStone(stone(0, 1, 1));
        game.forceAddStone(stone(1, 0, 1));
        // Black's play makes White the side to move.
        play(game, 5, 5, 1);
        assertEquals(-1, game.getNextColor());
        // (0,0) has Black on both its neighbours, so a White stone there would have no liberty and
        // would capture nothing.
        assertFalse(game.isLegal(new Intersection(0, 0)));
        assertTrue(game.isLegal(Go.pass()));
        assertFalse(game.isLegal(Go.resign()));
        // An occupied point is refused as well.
        assertFalse(game.isLegal(new Intersection(5, 5)));

        game.forceAddStone(stone(1, 1, -1));
        game.forceAddStone(stone(0, 2, -1));
        // With White on (1,1) and (0,2), the Black stone at (0,1) has only (0,0) left, so White
        // playing there captures it and is allowed.
        assertTrue(game.isLegal(new Intersection(0, 0)));

        // A pass stone by White is recorded as the current move and hands the turn to Black.
        game.addPassStone(stone(-1, -1, -1));
        assertTrue(game.getCurrentMove().isPassMove());
        assertEquals(1, game.getNextColor());
    }

    @Test
    public void handicapStonesGoOnTheStarPoints() {
        assertTrue(HandicapManager.getHandicapIntersections(19, 0).isEmpty());
        List<Intersection> four = HandicapManager.getHandicapIntersections(19, 4);
        assertEquals(4, four.size());
        assertTrue(four.containsAll(List.of(new Intersection(3, 15), new Intersection(15, 3),
                new Intersection(15, 15), new Intersection(3, 3))));
        List<Intersection> nine = HandicapManager.getHandicapIntersections(9, 9);
        // The set size catches any point listed twice; on 9x9 the nine stones include the centre
        // (4,4).
        assertEquals(9, new HashSet<>(nine).size());
        assertTrue(nine.contains(new Intersection(4, 4)));
        assertTrue(nine.contains(new Intersection(2, 6)));
    }
}
