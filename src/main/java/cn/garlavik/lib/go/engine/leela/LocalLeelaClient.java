/*
 * Runs a bundled Leela Zero binary as a local GTP engine. If the binary is missing, the
 * constructor copies the ARM64 or v7 build into the private engines directory and sets its
 * permissions. connect launches it with the visits, weight file and thread count from
 * LocalLeelaConfig, and send drops repeated lz analyze commands. parseMessage watches engine
 * output for weight-loading failures; on the first one it marks the load failed and suspends
 * through the listener.
 */
package cn.garlavik.lib.go.engine.leela;

import android.content.Context;

import cn.garlavik.aq.appcloud.R;
import cn.garlavik.aq.appcloud.common.CPUUtil;
import cn.garlavik.aq.appcloud.common.Utils;
import cn.garlavik.lib.go.analyser.ExtendedGtpCommand;
import cn.garlavik.lib.go.gtp.ConnectResult;
import cn.garlavik.lib.go.gtp.GtpProgram;
import cn.garlavik.lib.go.gtp.OnSuspendListener;

import java.io.File;

public class LocalLeelaClient extends GtpProgram {

    @SuppressWarnings("unused")
    private static final String TAG = "LocalLeelaClient";

    private final File mLeelaZ;

    private final LocalLeelaConfig mConfig;

    /**
     * Reason code passed to OnSuspendListener.onSuspend when engine output shows the weights could
     * not be loaded or evaluate to NaN.
     */
    public static final int LOCAL_WEIGHT_INCOMPATIBLE = 2;

    /**
     * NN eval=nan
     */
    private static final String NN_EVAL_NAN = "NN eval=nan";
    /**
     * root eval=nan
     */
    private static final String ROOT_EVAL_NAN = "root eval=nan";
    /**
     * Failed to decompress or read
     */
    private static final String FAILED_READ_WEIGHT = "Failed to decompress or read";
    /**
     * Weights file is the wrong version
     */
    private static final String WEIGHT_FILE_WRONG = "Weights file is the wrong version";
    /**
     * Could not open weights file
     */
    private static final String FAILED_OPEN_WEIGHT = "Could not open weights file";

    public LocalLeelaClient(Context context, LocalLeelaConfig config, OnSuspendListener listener) {
        mConfig = config;
        mOnSuspendListener = listener;
        mLeelaZ = new File(context.getDir("engines", Context.MODE_PRIVATE), "libleelaz.so");
        // The copy and chmod happen only when the file is absent, so an existing copy is kept as
        // is.
        if (!mLeelaZ.exists()) {
            Utils.copyStreamToFile(
                    context.getResources().openRawResource(
                            CPUUtil.isARM64Support() ? R.raw.libleelaz : R.raw.libleelaz_v7
                    ),
                    mLeelaZ);
            try {
                Process process = new ProcessBuilder("chmod", "777", mLeelaZ.getAbsolutePath()).start();
                process.waitFor();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public LocalLeelaConfig getConfig() {
        return mConfig;
    }

    @Override
    public File getExecutableFile() {
        return mLeelaZ;
    }

    @Override
    public ConnectResult connect(String... options) {
        if (mConfig == null) {
            return new ConnectResult(1, "Engine config is null!");
        }

        // Threads are raised to at least 1; the default mVisit is passed as -v 2147483647.
        return super.connect("-g",
                "--noponder",
                "-v", String.valueOf(mConfig.mVisit),
                "-w", mConfig.mWeight,
                "-b", String.valueOf(0),
                "-t", String.valueOf(Math.max(1, mConfig.mThread)));
    }

    @Override
    public String send(String cmd) {
        boolean analyze = cmd.startsWith(ExtendedGtpCommand.LZ_ANALYZE.build());
        boolean genmoveAnalyze = cmd.startsWith(ExtendedGtpCommand.LZ_GENMOVE_ANALYZE.build());
        // Repeating the exact previous analyze command returns "= " without calling super.send.
        if ((analyze || genmoveAnalyze) && cmd.equals(mLastCommand)) {
            return "= ";
        }
        return super.send(cmd);
    }

    @Override
    protected void parseMessage(String message) {
        // Once a failure is flagged, every later message is dropped, so the listener hears about
        // it only once and the parser sees nothing more.
        if (mIsLoadFailed) {
            return;
        }

        // Matching is by prefix only, so a line such as "NN eval=nan" followed by any trailing
        // text still triggers the suspend.
        if (message.startsWith(WEIGHT_FILE_WRONG) || message.startsWith(FAILED_READ_WEIGHT) || message.startsWith(FAILED_OPEN_WEIGHT)
                || message.startsWith(NN_EVAL_NAN) || message.startsWith(ROOT_EVAL_NAN)) {
            mIsLoadFailed = true;
            if (mOnSuspendListener != null) {
                mOnSuspendListener.onSuspend(this, LOCAL_WEIGHT_INCOMPATIBLE);
            }
        } else {
            super.parseMessage(message);
        }
    }

    @Override
    public String toString() {
        return "LocalLeelaClient{" +
                "mConfig=" + mConfig +
                '}';
    }
}
