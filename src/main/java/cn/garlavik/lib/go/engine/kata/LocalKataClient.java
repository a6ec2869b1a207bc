/*
 * Runs a bundled KataGo binary as a local GTP engine. On first use the constructor copies the
 * binary and its GTP config from raw resources into the app's private engines directory. connect
 * then launches the binary with the model path, that config file and overrides taken from
 * LocalKataConfig. send filters out repeated analysis commands before handing off to GtpProgram.
 */
package cn.garlavik.lib.go.engine.kata;

import android.content.Context;

import cn.garlavik.aq.appcloud.R;
import cn.garlavik.aq.appcloud.common.CPUUtil;
import cn.garlavik.aq.appcloud.common.Utils;
import cn.garlavik.lib.go.analyser.ExtendedGtpCommand;
import cn.garlavik.lib.go.gtp.ConnectResult;
import cn.garlavik.lib.go.gtp.GtpProgram;
import cn.garlavik.lib.go.gtp.OnSuspendListener;

import java.io.File;

public class LocalKataClient extends GtpProgram {

    @SuppressWarnings("unused")
    private static final String TAG = "LocalKataClient";

    private final File mKataGo;
    private final File mKataGtp;

    private final LocalKataConfig mConfig;

    public LocalKataClient(Context context, LocalKataConfig config, OnSuspendListener listener) {
        mConfig = config;
        mOnSuspendListener = listener;
        // The binary is copied only when the file is absent, so an existing copy is reused as is;
        // the ARM64 check picks which raw resource gets written.
        mKataGo = new File(context.getDir("engines", Context.MODE_PRIVATE), "libkatago.so");
        if (!mKataGo.exists()) {
            Utils.copyStreamToFile(
                    context.getResources().openRawResource(
                            CPUUtil.isARM64Support() ? R.raw.libkatago : R.raw.libkatago_v7
                    ),
                    mKataGo);
            try {
                // The permission change runs only right after a fresh copy and waits for chmod to
                // finish; any failure is only printed and the constructor carries on.
                Process process = new ProcessBuilder("chmod", "777", mKataGo.getAbsolutePath()).start();
                process.waitFor();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        mKataGtp = new File(context.getDir("engines", Context.MODE_PRIVATE), "gtp.cfg");
        if (!mKataGtp.exists()) {
            Utils.copyStreamToFile(context.getResources().openRawResource(R.raw.katagtp), mKataGtp);
        }
    }

    public LocalKataConfig getConfig() {
        return mConfig;
    }

    @Override
    public File getExecutableFile() {
        return mKataGo;
    }

    @Override
    public ConnectResult connect(String... options) {
        // Without a config there is no model or limit to pass, so this returns code 1 instead of
        // starting the process.
        if (mConfig == null) {
            return new ConnectResult(1, "Engine config is null!");
        }

        // Threads are raised to at least 1 and PDA is clamped to [-3, 3], so mPDA 5 becomes 3.0
        // and mThread 0 becomes 1; the default mVisit gives maxVisits=2147483647.
        return super.connect("gtp",
                "-model", mConfig.mWeight,
                "-config", mKataGtp.getAbsolutePath(),
                "-override-config", "numSearchThreads=" + Math.max(1, mConfig.mThread) + ", playoutDoublingAdvantage=" + Math.min(Math.max(mConfig.mPDA, -3f), 3f) + ", maxVisits=" + mConfig.mVisit);
    }

    @Override
    public String send(String cmd) {
        boolean analyze = cmd.startsWith(ExtendedGtpCommand.KATA_ANALYZE.build());
        boolean genmoveAnalyze = cmd.startsWith(ExtendedGtpCommand.KATA_GENMOVE_ANALYZE.build());
        // A kata analyze command identical to the previous one is answered with "= " without
        // calling super.send.
        if ((analyze || genmoveAnalyze) && cmd.equals(mLastCommand)) {
            return "= ";
        }
        return super.send(cmd);
    }

    @Override
    public String toString() {
        return "LocalKataClient{" +
                "mConfig=" + mConfig +
                '}';
    }
}
