/*
 * Creates the GTP client for an engine configuration by its runtime type: LocalLeelaConfig gives a
 * LocalLeelaClient and LocalKataConfig gives a LocalKataClient, each built with the context and
 * suspend listener.
 */
package cn.garlavik.aq.appcloud.common;

import android.content.Context;

import cn.garlavik.lib.go.engine.IEngineConfig;
import cn.garlavik.lib.go.engine.kata.LocalKataClient;
import cn.garlavik.lib.go.engine.kata.LocalKataConfig;
import cn.garlavik.lib.go.engine.leela.LocalLeelaClient;
import cn.garlavik.lib.go.engine.leela.LocalLeelaConfig;
import cn.garlavik.lib.go.gtp.GtpClient;
import cn.garlavik.lib.go.gtp.OnSuspendListener;

public class EngineFactory {

    public static GtpClient create(Context context, IEngineConfig config, OnSuspendListener listener) {
        if (config instanceof LocalLeelaConfig) {
            return new LocalLeelaClient(context, (LocalLeelaConfig) config, listener);
        } else if (config instanceof LocalKataConfig) {
            return new LocalKataClient(context, (LocalKataConfig) config, listener);
        }
        // Any other config type, or a null config, gives null, so callers must check the result.
        return null;
    }

}
