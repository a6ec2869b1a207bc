/*
 * Checks that a Leela Zero client given a KataGo model fails to connect and reports itself through
 * the suspension callback that EngineFactory.create passes on. The callback appends the engine and
 * then the code. After its single call, the list holds exactly the client and
 * LOCAL_WEIGHT_INCOMPATIBLE, in that order.
 */
package cn.garlavik.lib.go.engine.leela;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import cn.garlavik.aq.appcloud.common.EngineFactory;
import cn.garlavik.aq.appcloud.common.EngineManager;
import cn.garlavik.lib.go.gtp.GtpClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalLeelaClientTest {

    @Test
    public void weightsLeelaCannotReadSuspendTheClient() {
        Context context = RuntimeEnvironment.getApplication();
        LocalLeelaConfig config = new LocalLeelaConfig();
        // A KataGo model is not a Leela Zero network.
        config.mWeight = EngineManager.getDefaultKataConfig(context).mWeight;
        final List<Object> suspended = new ArrayList<>();
        GtpClient client = EngineFactory.create(context, config, (engine, code) -> {
            suspended.add(engine);
            suspended.add(code);
        });

        assertFalse(client.connect().isConnected());
        assertEquals(List.of(client, LocalLeelaClient.LOCAL_WEIGHT_INCOMPATIBLE), suspended);
    }
}
