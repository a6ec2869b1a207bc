/*
 * Holds the settings LocalKataClient turns into KataGo launch arguments: model path, search
 * threads, playout doubling advantage and visit limit, with equality and hashing over all four
 * values.
 */
package cn.garlavik.lib.go.engine.kata;

import cn.garlavik.lib.go.engine.IEngineConfig;

import java.util.Objects;

public class LocalKataConfig implements IEngineConfig {

    private static final long serialVersionUID = 43L;

    public String mWeight;

    public int mThread = 4;
    public float mPDA;
    /**
     * Defaults to Integer.MAX_VALUE, which is passed through unchanged as maxVisits.
     */
    public int mVisit = Integer.MAX_VALUE;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LocalKataConfig that = (LocalKataConfig) o;
        // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
        return mThread == that.mThread &&
                Float.compare(that.mPDA, mPDA) == 0 &&
                mVisit == that.mVisit &&
                Objects.equals(mWeight, that.mWeight);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mWeight, mThread, mPDA, mVisit);
    }

    @Override
    public String toString() {
        return "LocalKataConfig{" +
                "mWeight='" + mWeight + '\'' +
                ", mThread=" + mThread +
                ", mPDA=" + mPDA +
                ", mVisit=" + mVisit +
                '}';
    }
}
