/*
 * Holds the serializable settings for one analysis task: an engine configuration, a visit count
 * (1600 by default) and a byoyomi value (15 by default).
 */
package cn.garlavik.aq.appcloud;

import cn.garlavik.lib.go.engine.IEngineConfig;

import java.io.Serializable;
import java.util.Objects;

public class HawkEyeTaskConfig implements Serializable {
    /**
     * A fixed serialVersionUID keeps earlier serialized configs readable as long as the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 42L;

    private IEngineConfig mEngineConfig;
    private int mVisit = 1600;
    private int mByoyomi = 15;

    public IEngineConfig getEngineConfig() {
        return mEngineConfig;
    }

    public void setEngineConfig(IEngineConfig engineConfig) {
        mEngineConfig = engineConfig;
    }

    public int getVisit() {
        return mVisit;
    }

    public void setVisit(int visit) {
        mVisit = visit;
    }

    public int getByoyomi() {
        return mByoyomi;
    }

    public void setByoyomi(int byoyomi) {
        mByoyomi = byoyomi;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HawkEyeTaskConfig config = (HawkEyeTaskConfig) o;
        // Two configs are equal only when all three settings match, and hashCode uses the same
        // three, so equal configs hash alike.
        return mVisit == config.mVisit &&
                mByoyomi == config.mByoyomi &&
                Objects.equals(mEngineConfig, config.mEngineConfig);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mEngineConfig, mVisit, mByoyomi);
    }
}
