package cn.garlavik.aq.appcloud.common;

import android.text.TextUtils;

import cn.garlavik.lib.go.logic.crawler.SGFCrawler;
import cn.garlavik.lib.go.logic.crawler.SGFDownloadCallback;
import cn.garlavik.lib.go.logic.crawler.SGFDownloader;
import cn.garlavik.lib.go.logic.crawler.yike.YikeListParser;
import cn.garlavik.lib.go.sgf.Sgf;
import cn.garlavik.lib.go.sgf.SgfGame;

import java.io.ByteArrayInputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Process-wide singleton that polls one live SGF URL and hands each parsed game to a listener.
 */
public class LiveKifuManager {

    public interface OnLiveSgfUpdateListener {

        void onLiveSgfUpdated(SgfGame game);
    }

    private static final LiveKifuManager sInstance = new LiveKifuManager();

    /**
     * Poll period in seconds. The first download also waits one full period: 30 * 1000 = 30000 ms.
     */
    private static final int SGF_UPDATE_INTERVAL = 30;

    private SGFDownloader mLiveSgfDownloader;

    private String mLiveSgfUrl;

    private Timer mTimer;

    private LiveKifuManager() {
        mLiveSgfDownloader = new SGFCrawler(new YikeListParser()).getSGFDownloader();
    }

    public static LiveKifuManager getInstance() {
        return sInstance;
    }

    /**
     * Replaces any earlier polling. The old timer is cancelled, so only the newest URL and
     * listener get further ticks.
     */
    public void start(String url, final OnLiveSgfUpdateListener listener) {
        mLiveSgfUrl = url;
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
        }
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            // Runs on the Timer's own thread, not the main thread.
            @Override
            public void run() {
                // The field is read once on every tick, so after stop() clears it, a tick that is
                // already queued downloads nothing, and one already past the check keeps its URL.
                final String url = mLiveSgfUrl;
                if (!TextUtils.isEmpty(url)) {
                    mLiveSgfDownloader.download(url, new SGFDownloadCallback() {
                        @Override
                        public void onResponse(String text, Object extra) {
                            // getBytes() uses the platform default charset, which is UTF-8 on
                            // Android.
                            SgfGame sgfGame = Sgf.createFromInputStream(new ByteArrayInputStream(text.getBytes()));
                            if (listener != null) {
                                listener.onLiveSgfUpdated(sgfGame);
                            }
                        }

                        @Override
                        public void onFailure() {

                        }
                    });
                }
            }
        }, SGF_UPDATE_INTERVAL * 1000, SGF_UPDATE_INTERVAL * 1000);
    }

    /**
     * May be called before start(). Clearing the URL first makes a tick that has not yet read it
     * skip its download.
     */
    public void stop() {
        mLiveSgfUrl = null;
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
        }
    }
}
