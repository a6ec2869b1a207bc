/*
 * Recognises a Go board photo on the device by running a bundled native img2sgf executable as a
 * child process. The constructor unpacks the two model files and the executable with its shared
 * libraries from raw resources into private app directories, choosing the 64-bit builds or the _v7
 * builds by CPU, and it must have finished before recognise runs the tool. recognise points the
 * tool at an image, waits for it to write an SGF file into the external cache, then reads that
 * file and keeps only its setup stones. Progress goes to the optional callback as RECOGNISING,
 * then SUCCESS or FAIL.
 */
package cn.garlavik.lib.go.kifusnap;

import android.content.Context;
import android.util.ArrayMap;

import cn.garlavik.aq.appcloud.R;
import cn.garlavik.aq.appcloud.common.CPUUtil;
import cn.garlavik.aq.appcloud.common.Utils;
import cn.garlavik.lib.go.sgf.Sgf;
import cn.garlavik.lib.go.sgf.SgfGame;
import cn.garlavik.lib.go.sgf.SgfNode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class LocalKifuSnap {

    private static final String TAG = "LocalKifuSnap";

    private final Context mContext;
    private final File mEngineDir;
    private final File mModelDir;

    /**
     * Path of the unpacked executable; it is also the first element of the command line built in
     * recognise.
     */
    private final File mImg2Sgf;

    /**
     * Each file is copied only when it is absent, so the first construction does the unpacking and
     * later ones reuse the files; a file left from an earlier run is never refreshed, even if the
     * resource changes.
     */
    public LocalKifuSnap(Context context) {
        mContext = context;

        mEngineDir = mContext.getDir("engines", Context.MODE_PRIVATE);
        mModelDir = mContext.getDir("models", Context.MODE_PRIVATE);

        File boardModel = new File(mModelDir, "board.tflite");
        if (!boardModel.exists()) {
            Utils.copyStreamToFile(mContext.getResources().openRawResource(R.raw.board), boardModel);
        }

        File stoneModel = new File(mModelDir, "stone.tflite");
        if (!stoneModel.exists()) {
            Utils.copyStreamToFile(mContext.getResources().openRawResource(R.raw.stone), stoneModel);
        }

        File libcpp_shared = new File(mEngineDir, "libc++_shared.so");
        if (!libcpp_shared.exists()) {
            // The CPU check picks which build of each library is copied; the same check in
            // recognise picks the matching system library directories.
            Utils.copyStreamToFile(mContext.getResources().openRawResource(CPUUtil.isARM64Support() ? R.raw.libcpp_shared : R.raw.libcpp_shared_v7), libcpp_shared);
        }

        mImg2Sgf = new File(mEngineDir, "libimg2sgf.so");
        if (!mImg2Sgf.exists()) {
            Utils.copyStreamToFile(mContext.getResources().openRawResource(CPUUtil.isARM64Support() ? R.raw.libimg2sgf : R.raw.libimg2sgf_v7), mImg2Sgf);
            // The copied file must be executable for ProcessBuilder to start it; this runs only
            // together with the first copy, and a chmod failure is only printed.
            try {
                Process chmod = new ProcessBuilder("chmod", "777", mImg2Sgf.getAbsolutePath()).start();
                chmod.waitFor();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        File libopencv_core = new File(mEngineDir, "libopencv_core.so");
        if (!libopencv_core.exists()) {
            Utils.copyStreamToFile(mContext.getResources().openRawResource(CPUUtil.isARM64Support() ? R.raw.libopencv_core : R.raw.libopencv_core_v7), libopencv_core);
        }

        File libopencv_features2d = new File(mEngineDir, "libopencv_features2d.so");
        if (!libopencv_features2d.exists()) {
            Utils.copyStreamToFile(mContext.getResources().openRawResource(CPUUtil.isARM64Support() ? R.raw.libopencv_features2d : R.raw.libopencv_features2d_v7), libopencv_features2d);
        }

        File libopencv_flann = new File(mEngineDir, "libopencv_flann.so");
        if (!libopencv_flann.exists()) {
            Utils.copyStreamToFile(mContext.getResources().openRawResource(CPUUtil.isARM64Support() ? R.raw.libopencv_flann : R.raw.libopencv_flann_v7), libopencv_flann);
        }

        File libopencv_imgcodecs = new File(mEngineDir, "libopencv_imgcodecs.so");
        if (!libopencv_imgcodecs.exists()) {
            Utils.copyStreamToFile(mContext.getResources().openRawResource(CPUUtil.isARM64Support() ? R.raw.libopencv_imgcodecs : R.raw.libopencv_imgcodecs_v7), libopencv_imgcodecs);
        }

        File libopencv_imgproc = new File(mEngineDir, "libopencv_imgproc.so");
        if (!libopencv_imgproc.exists()) {
            Utils.copyStreamToFile(mContext.getResources().openRawResource(CPUUtil.isARM64Support() ? R.raw.libopencv_imgproc : R.raw.libopencv_imgproc_v7), libopencv_imgproc);
        }

        File libtensorflowlite = new File(mEngineDir, "libtensorflowlite.so");
        if (!libtensorflowlite.exists()) {
            Utils.copyStreamToFile(mContext.getResources().openRawResource(CPUUtil.isARM64Support() ? R.raw.libtensorflowlite : R.raw.libtensorflowlite_v7), libtensorflowlite);
        }
    }

    /**
     * Blocks the calling thread until the tool exits; returns null after signalling FAIL when no
     * usable SGF appears, and throws FileNotFoundException only if the output file cannot be
     * opened after the exists check.
     */
    public SgfGame recognise(String imgFile, IKifuSnapCallback callback) throws FileNotFoundException {
        if (callback != null) {
            callback.onStateChanged(IKifuSnapCallback.STATE_RECOGNISING);
        }
        // The tool writes its result to this file, named from the current time in milliseconds; it
        // is deleted once it has been read.
        File outFile = new File(mContext.getExternalCacheDir(), System.currentTimeMillis() + ".sgf");
        Process process = null;
        try {
            ArrayMap<String, String> environment = new ArrayMap<>();
            // The engine directory comes first so the bundled libc++, OpenCV and TensorFlow Lite
            // libraries are found before any system copies; the system directory is lib64 or lib
            // to match the build unpacked in the constructor.
            if (!CPUUtil.isARM64Support()) {
                environment.put("LD_LIBRARY_PATH", mEngineDir.getAbsolutePath() + ":/vendor/lib:/system/lib");
            } else {
                environment.put("LD_LIBRARY_PATH", mEngineDir.getAbsolutePath() + ":/vendor/lib64:/system/lib64");
            }

            // Command line for the img2sgf executable: the executable path followed by its eight arguments
            String[] arguments = {
                    mImg2Sgf.getAbsolutePath(),
                    mModelDir.getAbsoluteFile() + "/",
                    imgFile,
                    outFile.getAbsolutePath(),
                    "19",
                    "19",
                    "1",
                    "1",
                    "19"
            };

            ProcessBuilder builder = new ProcessBuilder(arguments);
            builder.environment().putAll(environment);
            // The tool runs inside the engine directory, and redirectErrorStream merges stderr
            // into stdout so the single read loop below drains both.
            builder.directory(mEngineDir);
            builder.redirectErrorStream(true);

            process = builder.start();
            // The merged output is read to its end, so the tool never blocks on a full pipe.
            InputStream output = process.getInputStream();
            byte[] buffer = new byte[1024];
            while (output.read(buffer) != -1) {
            }

            process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Also reached on exceptions, so a tool still running after a failed read or wait is
            // killed.
            if (process != null) {
                process.destroy();
            }
        }
        // A missing file covers both a tool that produced nothing and a process that never
        // started.
        if (!outFile.exists()) {
            if (callback != null) {
                callback.onStateChanged(IKifuSnapCallback.STATE_FAIL);
            }
            return null;
        }
        SgfGame game = Sgf.createFromInputStream(new BufferedInputStream(new FileInputStream(outFile)));
        // An unreadable SGF is handled like no output: FAIL is signalled and the temporary file is
        // removed.
        if (game == null) {
            if (callback != null) {
                callback.onStateChanged(IKifuSnapCallback.STATE_FAIL);
            }
            outFile.delete();
            return null;
        }

        if (callback != null) {
            callback.onStateChanged(IKifuSnapCallback.STATE_SUCCESS);
        }

        // The result is rebuilt rather than returned as parsed: a fresh game with board size 19
        // whose empty root has one child holding only the AB and AW setup stones, the same shape
        // RemoteKifuSnap.parse produces; every other parsed property is dropped.
        SgfGame sgfGame = new SgfGame();
        SgfNode rootNode = new SgfNode();
        sgfGame.setRootNode(rootNode);
        sgfGame.setBoardSize(19);
        SgfNode child = new SgfNode(rootNode);
        String ab = game.getProperty("AB");
        String aw = game.getProperty("AW");
        // An empty value is skipped so the child never carries an empty AB or AW property.
        if (!ab.isEmpty()) {
            child.setProperty("AB", ab);
        }
        if (!aw.isEmpty()) {
            child.setProperty("AW", aw);
        }
        rootNode.addChild(child);
        outFile.delete();
        return sgfGame;
    }
}
