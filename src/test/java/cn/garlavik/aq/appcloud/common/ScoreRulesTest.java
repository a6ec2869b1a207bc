/*
 * Builds one 9x9 position with a Black wall on column 4, a White wall on column 5 and a lone White
 * stone on Black's side. It then checks how the fate pass, the area count and the estimate each
 * treat that stone. FateAnalyser.kataFateAnalyse sets each chain's alive flag from the ownership
 * array, and ScoreAnalyser.score counts areas from those flags as they stand. That is why a toggle
 * made after the fate pass changes the count. TerrainAnalyser.estimate is checked on its own, on
 * flags set by hand.
 */
package cn.garlavik.aq.appcloud.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.garlavik.lib.go.Game;
import cn.garlavik.lib.go.Intersection;
import cn.garlavik.lib.go.Stone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * Counting as Play, Match and the board module do it: the engine's ownership marks chains dead,
 * a toggle flips one, and the area count and result follow.
 */
@RunWith(RobolectricTestRunner.class)
public class ScoreRulesTest {

    private static final Intersection INVADER = new Intersection(1, 6);
    /** Row-major, as the ownership and the maps are. */
    private static final int INVADER_INDEX = 6 * 9 + 1;

    /**
     * 9x9: a black wall on column 4, a white wall on column 5 and one white stone at (1,6) inside
     * Black's side.
     */
    private static Game position() {
        Game game = new Game(9, 7.5f, 0);
        for (int y = 0; y < 9; y++) {
            // Each row gets one stone of each colour, so both walls run all nine rows and split
            // the board five columns to four.
            play(game, 4, y, 1);
            play(game, 5, y, -1);
        }
        play(game, INVADER.x, INVADER.y, -1);
        return game;
    }

    private static void play(Game game, int x, int y, int color) {
        Stone stone = new Stone();
        stone.intersection = new Intersection(x, y);
        stone.color = (byte) color;
        game.addStone(stone, new ArrayList<>());
    }

    /** Black-positive ownership: Black owns columns 0-4, White columns 5-8. */
    private static float[] ownership() {
        float[] values = new float[81];
        for (int i = 0; i < 81; i++) {
            // The index is row-major, so i % 9 is the column: columns 0-4 read +0.9 and 5-8 read
            // -0.9, and the invader's index 55 has column 1, inside Black's part.
            values[i] = i % 9 <= 4 ? 0.9f : -0.9f;
        }
        return values;
    }

    @Test
    public void theOwnershipMarksTheInvaderDeadAndTheCountGivesItsPointToBlack() {
        Game game = position();
        FateAnalyser.kataFateAnalyse(game, ownership());
        assertFalse(game.getChain(INVADER).isAlive());
        assertTrue(game.getChain(new Intersection(4, 0)).isAlive());
        assertTrue(game.getChain(new Intersection(5, 0)).isAlive());

        ScoreResult result = ScoreAnalyser.score(game);
        // 45 is columns 0-4 (5 x 9), with the dead stone's point included; 36 is columns 5-8 (4 x
        // 9).
        assertEquals(45, result.mBlackArea);
        assertEquals(36, result.mWhiteArea);
        assertEquals(0, result.mSharedArea);
        assertFalse(result.mAliveMap[INVADER_INDEX]);
        // The dead stone's point is Black territory; stones themselves are not territory.
        assertEquals(Float.MAX_VALUE, result.mTerrainMap[INVADER_INDEX], 0f);
        // Index 4 is (4,0), a Black wall stone; index 8 is (8,0), an empty point on White's side.
        assertEquals(0f, result.mTerrainMap[4], 0f);
        assertEquals(-Float.MAX_VALUE, result.mTerrainMap[8], 0f);
        assertEquals(ScoreResult.BLACK_WIN, result.getWinner(game.getKomi()));
        // The margin in stones is 45 - (81 + 7.5) / 2 = 45 - 44.25 = 0.75.
        assertEquals("黑胜0.75子", result.getResult(game.getKomi()));

        // With White to move the other branch reads the same Black-positive values.
        play(game, -1, -1, 1);
        FateAnalyser.kataFateAnalyse(game, ownership());
        assertFalse(game.getChain(INVADER).isAlive());
    }

    @Test
    public void togglingTheInvaderBackToLifeMakesTheLeftSideShared() {
        Game game = position();
        FateAnalyser.kataFateAnalyse(game, ownership());
        // Flipping the flag after the fate pass is what a toggle does, and score reads the flag as
        // it now stands.
        game.getChain(INVADER).setAlive(true);

        ScoreResult result = ScoreAnalyser.score(game);
        // Black keeps only its wall (9), and White gets columns 5-8 plus the living invader (36 +
        // 1 = 37). The other 35 points of columns 0-3 are counted as shared.
        assertEquals(9, result.mBlackArea);
        assertEquals(37, result.mWhiteArea);
        assertEquals(35, result.mSharedArea);
        // (0,0) is one of the shared points, which the terrain map marks with 0.
        assertEquals(0f, result.mTerrainMap[0], 0f);
        assertEquals(ScoreResult.WHITE_WIN, result.getWinner(game.getKomi()));

        // A resignation or a loss on time overrides the count.
        result.mChangedWinner = ScoreResult.BLACK_WIN;
        assertEquals(ScoreResult.BLACK_WIN, result.getWinner(game.getKomi()));
    }

    @Test
    public void theEstimateLeavesDeadStonesOutOfTheInfluence() {
        Game game = position();
        // The flag is set by hand with no fate pass, so the estimate is checked on the alive flags
        // alone.
        game.getChain(INVADER).setAlive(false);
        ScoreResult estimate = TerrainAnalyser.estimate(game);
        assertFalse(estimate.mAliveMap[INVADER_INDEX]);
        assertTrue(estimate.mTerrainMap[INVADER_INDEX] > 0.5f);
        // Index 61 is (7,6), on White's side of the walls in the invader's row.
        assertTrue(estimate.mTerrainMap[6 * 9 + 7] < -0.5f);
        // Living stones' own points carry no value on the map.
        assertEquals(0f, estimate.mTerrainMap[4], 0f);
        assertTrue(estimate.mBlackArea > estimate.mWhiteArea);
    }
}
