/*
 * Holds the settings for one game against the engine: player colour, handicap, difficulty rank,
 * engine configuration and time control. It is Serializable, and equals and hashCode cover all
 * seven fields, so two configs match only when every field matches.
 */
package cn.garlavik.aq.appcloud;

import cn.garlavik.lib.go.engine.IEngineConfig;

import java.io.Serializable;
import java.util.Objects;

public class PlayConfig implements Serializable {

    private static final long serialVersionUID = 42L;

    /**
     * 1 means black and -1 means white, as PlaySettingsHelper writes them; a new config defaults
     * to black.
     */
    private byte mPlayerColor = 1;
    /**
     * 0 means no handicap; the settings dialog writes either 0 or a value of at least 2.
     */
    private int mHandicap;
    /**
     * Stores the difficulty spinner position as is.
     */
    private int mRank;
    /**
     * Serializing a config throws if the object held here is not Serializable.
     */
    private IEngineConfig mEngineConfig = null;

    /**
     * Defaults are no main time, byoyomi 15 and one byoyomi period; the settings dialog changes
     * only the byoyomi.
     */
    private int mMainTime = 0;
    private int mByoyomi = 15;
    private int mByoyomiCount = 1;

    public byte getPlayerColor() {
        return mPlayerColor;
    }

    public void setPlayerColor(byte playerColor) {
        mPlayerColor = playerColor;
    }

    public int getHandicap() {
        return mHandicap;
    }

    public void setHandicap(int handicap) {
        mHandicap = handicap;
    }

    public int getRank() {
        return mRank;
    }

    public void setRank(int rank) {
        mRank = rank;
    }

    public IEngineConfig getEngineConfig() {
        return mEngineConfig;
    }

    public void setEngineConfig(IEngineConfig engineConfig) {
        mEngineConfig = engineConfig;
    }

    public int getMainTime() {
        return mMainTime;
    }

    public void setMainTime(int mainTime) {
        mMainTime = mainTime;
    }

    public int getByoyomi() {
        return mByoyomi;
    }

    public void setByoyomi(int byoyomi) {
        mByoyomi = byoyomi;
    }

    public int getByoyomiCount() {
        return mByoyomiCount;
    }

    public void setByoyomiCount(int byoyomiCount) {
        mByoyomiCount = byoyomiCount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass rather than using instanceof means a subclass instance never equals a
        // PlayConfig.
        if (o == null || getClass() != o.getClass()) return false;
        PlayConfig that = (PlayConfig) o;
        return mPlayerColor == that.mPlayerColor &&
                mHandicap == that.mHandicap &&
                mRank == that.mRank &&
                mMainTime == that.mMainTime &&
                mByoyomi == that.mByoyomi &&
                mByoyomiCount == that.mByoyomiCount &&
                Objects.equals(mEngineConfig, that.mEngineConfig);
    }

    @Override
    public int hashCode() {
        // The hash uses the same fields as equals, so configs that are equal get equal hashes.
        return Objects.hash(mPlayerColor, mHandicap, mRank, mEngineConfig, mMainTime, mByoyomi, mByoyomiCount);
    }
}
