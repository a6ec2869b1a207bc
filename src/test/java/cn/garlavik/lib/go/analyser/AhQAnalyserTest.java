package cn.garlavik.lib.go.analyser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.garlavik.aq.appcloud.common.EngineFactory;
import cn.garlavik.aq.appcloud.common.EngineManager;
import cn.garlavik.lib.go.Intersection;
import cn.garlavik.lib.go.engine.IEngineConfig;
import cn.garlavik.lib.go.gtp.ConnectResult;
import cn.garlavik.lib.go.gtp.GtpClient;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AhQAnalyserTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void kataGoReportsCandidatesAndOwnership() throws Exception {
        AhQAnalyser analyser = analyseAfterBlackD4(EngineManager.getDefaultKataConfig(mContext), true);
        assertEquals(19 * 19, analyser.getTerritory().length);
        analyser.disconnect();
    }

    @Test
    public void leelaZeroReportsCandidates() throws Exception {
        AhQAnalyser analyser = analyseAfterBlackD4(EngineManager.getDefaultLeelaConfig(mContext), false);
        assertNull(analyser.getTerritory());
        analyser.disconnect();
    }

    /**
     * Connects, plays black D4 and analyses for White until the first parsed info line; the heat
     * map then holds White's candidates, none of them on D4.
     */
    private AhQAnalyser analyseAfterBlackD4(IEngineConfig config, boolean ownership) throws Exception {
        AhQAnalyser analyser = new AhQAnalyser();
        analyser.setEngine(EngineFactory.create(mContext, config, null));
        analyser.setRequestOwnership(ownership);
        final CountDownLatch connected = new CountDownLatch(1);
        final CountDownLatch parsed = new CountDownLatch(1);
        analyser.addAnalyserConnectionListener(new IAnalyserConnectionListener() {
            @Override
            public void onConnectSuccess(GtpClient client) {
                connected.countDown();
            }

            @Override
            public void onConnectFail(GtpClient client, ConnectResult result) {
            }

            @Override
            public void onDisconnect(GtpClient client) {
            }
        });
        analyser.addAnalyserStateListener(new IAnalyserStateListener() {
            @Override
            public void onParseStart() {
            }

            @Override
            public void onParsing() {
                parsed.countDown();
            }

            @Override
            public void onParseStop() {
            }

            @Override
            public void onAnalyseStart() {
            }

            @Override
            public void onAnalyseStop() {
            }
        });
        analyser.connect();
        assertTrue(connected.await(60, TimeUnit.SECONDS));
        analyser.playMove(new Intersection(3, 15), true);
        analyser.startAnalyse((byte) -1);
        assertTrue(parsed.await(60, TimeUnit.SECONDS));

        List<AnalyseMove> heatMap = analyser.getHeatMap();
        assertFalse(heatMap.isEmpty());
        for (AnalyseMove move : heatMap) {
            assertTrue(move.isWhite());
            assertFalse("D4".equals(move.mCoordinate));
        }
        return analyser;
    }
}
