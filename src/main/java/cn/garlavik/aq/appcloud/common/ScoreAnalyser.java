/*
 * Scores a Go position in two passes over a square board. The first pass marks each point's chain
 * as alive or not. The second runs CountingScore on the game, then counts the resulting character
 * grid into black, white and shared area and fills a terrain map. Both maps are flattened
 * row-major, so point (x, y) is at index y * size + x.
 */
package cn.garlavik.aq.appcloud.common;

import cn.garlavik.lib.go.Chain;
import cn.garlavik.lib.go.Game;
import cn.garlavik.lib.go.Intersection;

public class ScoreAnalyser {

    /**
     * Runs the counting and returns its character grid, indexed [y][x] as score reads it.
     */
    private static char[][] analyse(Game game) {
        CountingScore countingScore = new CountingScore(game);
        countingScore.counting();
        return countingScore.getCountingBoard().mBoard;
    }

    public static ScoreResult score(Game game) {
        ScoreResult result = new ScoreResult();
        int size = game.getBoardSize();

        result.mAliveMap = new boolean[size * size];
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                Chain chain = game.getChain(new Intersection(x, y));
                // Empty points have no chain and count as alive, so only stones whose chain
                // reports not alive are false. On a 19 board, (2, 3) is index 59.
                result.mAliveMap[y * size + x] = chain == null || chain.isAlive();
            }
        }
        char[][] boardMap = analyse(game);

        // The terrain map stays 0 for stones and neutral points. Black territory is set to
        // Float.MAX_VALUE and white territory to its negative.
        result.mTerrainMap = new float[size * size];
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                char dChar = boardMap[y][x];
                // Upper case marks stones, lower case marks territory; only territory goes into the terrain map
                switch (dChar) {
                    case 'B':
                        result.mBlackArea++;
                        break;
                    case 'b':
                        result.mBlackArea++;
                        result.mTerrainMap[y * size + x] = Float.MAX_VALUE;
                        break;
                    case 'W':
                        result.mWhiteArea++;
                        break;
                    case 'w':
                        result.mWhiteArea++;
                        result.mTerrainMap[y * size + x] = -Float.MAX_VALUE;
                        break;
                    // 'm' counts only toward shared area. Any other character is skipped by all
                    // three counts.
                    case 'm':
                        result.mSharedArea++;
                        break;
                }
            }
        }
        return result;
    }
}
