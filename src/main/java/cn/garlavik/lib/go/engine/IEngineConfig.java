package cn.garlavik.lib.go.engine;

import java.io.Serializable;

/**
 * Marks the settings of one engine kind. EngineFactory picks the client by the runtime type, and
 * play configs are serialized together with it.
 */
public interface IEngineConfig extends Serializable {
}
