/*
 * Records what undo needs: the stone, the chains its placement removed in the order they were
 * captured, and the ko point that held before it. Game fills the captured set after construction.
 */
package cn.garlavik.lib.go;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * One entry of a game's history: the stone played and the chains it captured.
 */
public class Move {

    private final Stone mStone;

    private final Set<Chain> mCaptured = new LinkedHashSet<>();

    /** The ko point before this move, restored when the move is undone. */
    final Intersection mKoBefore;

    Move(Stone stone, Intersection koBefore) {
        mStone = stone;
        mKoBefore = koBefore;
    }

    public Stone getStone() {
        return mStone;
    }

    public Set<Chain> getCaptured() {
        return mCaptured;
    }

    public boolean isPassMove() {
        return mStone.isPassStone();
    }
}
