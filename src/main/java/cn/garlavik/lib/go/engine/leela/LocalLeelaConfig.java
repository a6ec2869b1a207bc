/*
 * Holds the weight path, thread count and visit limit that LocalLeelaClient passes on its command
 * line, compared and hashed by all three values.
 */
package cn.garlavik.lib.go.engine.leela;

import cn.garlavik.lib.go.engine.IEngineConfig;

import java.util.Objects;

public class LocalLeelaConfig implements IEngineConfig {

    private static final long serialVersionUID = 43L;

    public String mWeight;

    /**
     * Defaults to 4; LocalLeelaClient raises any value below 1 to 1 at launch.
     */
    public int mThread = 4;
    public int mVisit = Integer.MAX_VALUE;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LocalLeelaConfig that = (LocalLeelaConfig) o;
        return mThread == that.mThread &&
                mVisit == that.mVisit &&
                Objects.equals(mWeight, that.mWeight);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mWeight, mThread, mVisit);
    }

    @Override
    public String toString() {
        return "LocalLeelaConfig{" +
                "mWeight='" + mWeight + '\'' +
                ", mThread=" + mThread +
                ", mVisit=" + mVisit +
                '}';
    }
}
