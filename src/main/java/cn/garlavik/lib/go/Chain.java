/*
 * Holds one group's stones and the distinct empty points next to it. Only Game's flood fill fills
 * it, through the package-private adders. The getters return those live collections, not copies,
 * so callers see the same objects Game built.
 */
package cn.garlavik.lib.go;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A maximal group of connected stones of one colour with its liberties. The alive flag is set by
 * the analysers and the user and kept until the board changes; it starts as alive.
 */
public class Chain {

    private final byte mColor;

    private final List<Stone> mStones = new ArrayList<>();

    /**
     * A set, so a liberty touching several stones of the chain is counted once, which keeps
     * isAtari right.
     */
    private final Set<Intersection> mLiberties = new HashSet<>();

    private boolean mIsAlive = true;

    Chain(byte color) {
        mColor = color;
    }

    void addStone(Stone stone) {
        mStones.add(stone);
    }

    void addLiberty(Intersection liberty) {
        mLiberties.add(liberty);
    }

    public byte getColor() {
        return mColor;
    }

    public List<Stone> getStones() {
        return mStones;
    }

    public Set<Intersection> getLiberties() {
        return mLiberties;
    }

    public boolean isAtari() {
        return mLiberties.size() == 1;
    }

    public int size() {
        return mStones.size();
    }

    public boolean isAlive() {
        return mIsAlive;
    }

    public void setAlive(boolean alive) {
        mIsAlive = alive;
    }
}
