/*
 * Gives a rough territory estimate from where the living stones stand. estimate marks which points
 * are alive, puts the colors of living stones into a grid and passes it to analyse, which sums an
 * influence field from every stone via updateTerrain. The field is flattened row by row, points
 * above 0.5 count as black area and below -0.5 as white, and then points under living stones are
 * zeroed in the map.
 */
package cn.garlavik.aq.appcloud.common;

import cn.garlavik.lib.go.Chain;
import cn.garlavik.lib.go.Game;
import cn.garlavik.lib.go.Intersection;
import cn.garlavik.lib.go.Stone;

public class TerrainAnalyser {

    /**
     * Single contributions smaller than this are dropped; for a color of ±1, direct influence
     * reaches squared distance 20.
     */
    private static final float MIN_THRESHOLD = 0.05f;

    /**
     * 依据活子的分布进行简单的形势评估
     */
    public static ScoreResult estimate(Game game) {
        ScoreResult result = new ScoreResult();
        int boardSize = game.getBoardSize();
        // 活子
        result.mAliveMap = new boolean[boardSize * boardSize];
        for (int y = 0; y < boardSize; y++) {
            for (int x = 0; x < boardSize; x++) {
                Chain chain = game.getChain(new Intersection(x, y));
                // A point with no chain counts as alive, as does any stone of a living chain.
                result.mAliveMap[y * boardSize + x] = chain == null || chain.isAlive();
            }
        }
        // 统计活子领地
        byte[][] data = new byte[boardSize][boardSize];
        // Dead stones stay 0 in the grid and so add no influence.
        for (Chain chain : game.getChains()) {
            if (chain.isAlive()) {
                for (Stone stone : chain.getStones()) {
                    if (!stone.isPassStone()) {
                        data[stone.intersection.y][stone.intersection.x] = stone.color;
                    }
                }
            }
        }
        float[][] ownership = TerrainAnalyser.analyse(data);
        result.mTerrainMap = new float[boardSize * boardSize];
        for (int y = 0; y < boardSize; y++) {
            System.arraycopy(ownership[y], 0, result.mTerrainMap, y * boardSize, boardSize);
        }
        // 统计
        for (float m : result.mTerrainMap) {
            // Counted before living-stone points are zeroed, so those points add to their own
            // side's area.
            if (m * 100 < -50) {
                result.mWhiteArea++;
            } else if (m * 100 > 50) {
                result.mBlackArea++;
            }
        }
        // 排除数据
        for (int y = 0; y < boardSize; y++) {
            for (int x = 0; x < boardSize; x++) {
                // Only living stones are cleared; a dead stone's point keeps its value.
                if (game.occupied(new Intersection(x, y)) && data[y][x] != 0) {
                    result.mTerrainMap[y * boardSize + x] = 0;
                }
            }
        }
        return result;
    }

    /**
     * Rows come from data.length and columns from data[0].length, so at least one row is needed. A
     * stone's own point gets color times Float.MAX_VALUE, which outweighs what other stones add.
     */
    public static float[][] analyse(byte[][] data) {
        float[][] terrain = new float[data.length][data[0].length];
        for (int y = 0; y < data.length; y++) {
            for (int x = 0; x < data[0].length; x++) {
                if (data[y][x] != 0) {
                    terrain[y][x] = data[y][x] * Float.MAX_VALUE;
                    updateTerrain(terrain, data[y][x], x, y);
                }
            }
        }
        return terrain;
    }

    /**
     * Adds color over squared distance to every other point, then the same from mirror images of
     * the stone across the first row, last row, first column and last column, doubled by dividing
     * by 0.5. Example: a color-1 stone at row 1, column 3 gives the point at row 0, column 3 1
     * directly plus 2 from the top mirror.
     */
    private static void updateTerrain(float[][] terrain, int color, int x, int y) {
        // 直接影响
        for (int i = 0; i < terrain.length; i++) {
            for (int j = 0; j < terrain[0].length; j++) {
                int y1 = i - y;
                int x1 = j - x;
                double distance = y1 * y1 + x1 * x1;
                if (distance == 0) {
                    // 自己所在的点
                } else {
                    // For color ±1: a neighbor gets ±1, a diagonal ±0.5, and squared distance 25
                    // gives 0.04, below the threshold.
                    double v = color / distance;
                    if (Math.abs(v) >= MIN_THRESHOLD) {
                        terrain[i][j] += v;
                    }
                }
            }
        }
        // 上边
        for (int i = 0; i < terrain.length; i++) {
            for (int j = 0; j < terrain[0].length; j++) {
                int y1 = i + y;
                int x1 = j - x;
                double distance = y1 * y1 + x1 * x1;
                if (distance == 0) {
                    // 自己所在的点
                } else {
                    double v = color / distance / 0.5f;
                    if (Math.abs(v) >= MIN_THRESHOLD) {
                        terrain[i][j] += v;
                    }
                }
            }
        }
        // 下边
        for (int i = 0; i < terrain.length; i++) {
            for (int j = 0; j < terrain[0].length; j++) {
                // The stone's distance to the last row plus the point's distance to it, as if the
                // stone were reflected across that row.
                int y1 = terrain.length - 1 - y + terrain.length - 1 - i;
                int x1 = j - x;
                double distance = y1 * y1 + x1 * x1;
                if (distance == 0) {
                    // 自己所在的点
                } else {
                    double v = color / distance / 0.5f;
                    if (Math.abs(v) >= MIN_THRESHOLD) {
                        terrain[i][j] += v;
                    }
                }
            }
        }
        // 左边
        for (int i = 0; i < terrain.length; i++) {
            for (int j = 0; j < terrain[0].length; j++) {
                int y1 = i - y;
                int x1 = j + x;
                double distance = y1 * y1 + x1 * x1;
                if (distance == 0) {
                    // 自己所在的点
                } else {
                    double v = color / distance / 0.5f;
                    if (Math.abs(v) >= MIN_THRESHOLD) {
                        terrain[i][j] += v;
                    }
                }
            }
        }
        // 右边
        for (int i = 0; i < terrain.length; i++) {
            for (int j = 0; j < terrain[0].length; j++) {
                int y1 = i - y;
                int x1 = terrain[0].length - 1 - x + terrain[0].length - 1 - j;
                double distance = y1 * y1 + x1 * x1;
                if (distance == 0) {
                    // 自己所在的点
                } else {
                    double v = color / distance / 0.5f;
                    if (Math.abs(v) >= MIN_THRESHOLD) {
                        terrain[i][j] += v;
                    }
                }
            }
        }
    }
}
