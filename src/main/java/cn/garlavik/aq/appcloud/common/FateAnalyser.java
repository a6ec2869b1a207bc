/*
 * Marks each chain of a Game alive or dead from an ownership estimate, either with a quick
 * heuristic over a 2-D grid or by a direct lookup in a flat per-point array.
 */
package cn.garlavik.aq.appcloud.common;

import cn.garlavik.lib.go.Chain;
import cn.garlavik.lib.go.Game;
import cn.garlavik.lib.go.Intersection;
import cn.garlavik.lib.go.Stone;

public class FateAnalyser {

    public static void fastFateAnalyse(Game game, float[][] fate) {
        for (Chain chain : game.getChains()) {
            if (chain.isAtari() && chain.getColor() == game.getCurrentColor()) {
                // 被打吃且轮到自己行棋的棋块视为死棋
                chain.setAlive(false);
            } else if (chain.size() > 3) {
                // 某块棋子超过3个则认为活棋
                chain.setAlive(true);
            } else {
                // For small chains not in atari, fate is read as [y][x] and liberties with a -1
                // coordinate are skipped. Multiplying by the chain color makes support for the
                // chain's owner positive: a white (-1) chain whose liberties hold -0.4 and 0.1
                // sums to 0.3 and lives, and a zero sum also lives.
                float sum = 0;
                for (Intersection intersection : chain.getLiberties()) {
                    if (intersection.x != -1 && intersection.y != -1) {
                        sum += fate[intersection.y][intersection.x] * chain.getColor();
                    }
                }
                chain.setAlive(sum >= 0);
            }
        }
    }

    public static void kataFateAnalyse(Game game, float[] fate) {
        for (Chain chain : game.getChains()) {
            Stone stone = chain.getStones().iterator().next();
            // Only the chain's first stone decides, read at index x + y * boardSize. Both branches
            // count a positive v for black and a negative v for white; they differ only at v == 0,
            // which leaves a chain dead when color 1 is to move and alive otherwise.
            float v = fate[stone.intersection.x + stone.intersection.y * game.getBoardSize()];
            if (game.getCurrentColor() == 1) {
                // kata的评分以当前行棋方为正
                chain.setAlive((chain.getColor() == 1 && v > 0) || (chain.getColor()
                    == -1 && v < 0));
            } else {
                chain.setAlive(
                    !((chain.getColor() == -1 && v > 0) || (chain.getColor()
                        == 1 && v < 0)));
            }
        }
    }
}
