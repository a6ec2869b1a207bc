/*
 * Holds the engine configuration chosen for analysis. Equality and hash depend on that
 * configuration alone, so two holders with equal configs compare as the same settings.
 */
package cn.garlavik.aq.appcloud;

import cn.garlavik.lib.go.engine.IEngineConfig;

import java.io.Serializable;
import java.util.Objects;

public class AnalyseConfig implements Serializable {

    /**
     * A fixed version id keeps serialized instances readable while the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = 42L;

    private IEngineConfig mEngineConfig; // 引擎配置

    public IEngineConfig getEngineConfig() {
        return mEngineConfig;
    }

    public void setEngineConfig(IEngineConfig config) {
        mEngineConfig = config;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AnalyseConfig analyseConfig = (AnalyseConfig) o;
        return Objects.equals(mEngineConfig, analyseConfig.mEngineConfig);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mEngineConfig);
    }
}
