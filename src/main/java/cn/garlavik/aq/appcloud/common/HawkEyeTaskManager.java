/*
 * Tracks analysis tasks process-wide and saves each as a JSON record in a cache subfolder, with
 * the task's timestamp as the file name. load fills the task map from disk, add creates and writes
 * a new record, and attach wires an analyser's events to a single update listener. remove detaches
 * a task's analyser and deletes its record. Map values stay null until attach. attach, detach and
 * remove call the listener with no null check, so it must be set first.
 */
package cn.garlavik.aq.appcloud.common;

import android.content.Context;

import cn.garlavik.lib.go.analyser.IAnalyser;
import cn.garlavik.lib.go.analyser.IAnalyserConnectionListener;
import cn.garlavik.lib.go.analyser.IAnalyserStateListener;
import cn.garlavik.lib.go.gtp.ConnectResult;
import cn.garlavik.lib.go.gtp.GtpClient;
import cn.garlavik.lib.go.logic.hawkeye.HawkEyeTask;
import cn.garlavik.lib.go.logic.hawkeye.HawkEyeTaskAnalyser;
import cn.garlavik.lib.go.util.Util;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HawkEyeTaskManager {

    private final String DIR = "HawkEye";

    private final Gson GSON = new Gson();

    /**
     * HawkEyeTaskProxy does not override equals or hashCode, so keys match by identity. Lookups
     * need the same instances that get() returned. HashMap gives no stable key order.
     */
    private final HashMap<HawkEyeTaskProxy, HawkEyeTaskAnalyser> mTaskAnalyserMap;

    /**
     * There is only one listener; each call replaces the previous one.
     */
    private OnHawkEyeTaskUpdateListener mTaskUpdateListener;

    private HawkEyeTaskManager() {
        mTaskAnalyserMap = new HashMap<>();
    }

    private static final HawkEyeTaskManager sInstance = new HawkEyeTaskManager();

    public static HawkEyeTaskManager getInstance() {
        return sInstance;
    }

    public void setHawkEyeTaskUpdateListener(OnHawkEyeTaskUpdateListener listener) {
        mTaskUpdateListener = listener;
    }

    /**
     * Reads from disk only while the map is empty, so calling again after tasks exist does
     * nothing. The directory is created if it is missing.
     */
    public synchronized void load(Context context) {
        if (mTaskAnalyserMap.isEmpty()) {
            // 读取所有任务
            File dir = new File(context.getCacheDir(), DIR);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File[] files = dir.listFiles();
            if (files == null) {
                return;
            }
            // Each regular file is one JSON record. Subdirectories are skipped.
            for (File file : files) {
                if (file.isFile()) {
                    String content = Util.readFile(file.getAbsolutePath());
                    HawkEyeTaskProxy proxy = null;
                    try {
                        proxy = GSON.fromJson(content, HawkEyeTaskProxy.class);
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                    // An empty or cut-short file is skipped, and the other tasks still load.
                    if (proxy == null) {
                        continue;
                    }
                    // 忽略棋谱文件已不存在的任务
                    HawkEyeTask task = proxy.mTask;
                    // A task whose SGF path is null or no longer exists is left out of the map,
                    // but its record stays on disk.
                    if (task.mFile != null && new File(task.mFile).exists()) {
                        mTaskAnalyserMap.put(proxy, null);
                    }
                }
            }
        }
    }

    /**
     * The creation time becomes the record's file name. parse runs before the write, so the saved
     * record already holds the names, result and completion flag.
     */
    public synchronized HawkEyeTaskProxy add(Context context, File file) {
        HawkEyeTaskProxy proxy = new HawkEyeTaskProxy();
        proxy.mTask = new HawkEyeTask();
        proxy.mTask.mFile = file.getAbsolutePath();
        proxy.mTask.mTimestamp = System.currentTimeMillis();
        // A second add in the same millisecond takes the next free name, so no record is overwritten.
        while (new File(new File(context.getCacheDir(), DIR), proxy.mTask.mTimestamp + "").exists()) {
            proxy.mTask.mTimestamp++;
        }
        proxy.parse();
        // 写文件
        writeProxy(context, proxy);
        // 保存任务
        mTaskAnalyserMap.put(proxy, null);
        return proxy;
    }

    /**
     * Returns a copy, so editing the list does not change the map.
     */
    public synchronized List<HawkEyeTaskProxy> get() {
        return new ArrayList<>(mTaskAnalyserMap.keySet());
    }

    public synchronized HawkEyeTaskAnalyser get(HawkEyeTaskProxy proxy) {
        return mTaskAnalyserMap.get(proxy);
    }

    public synchronized void attach(Context context, HawkEyeTaskProxy proxy, IAnalyser analyser, int visit, int midgame, int endgame) {
        HawkEyeTask task = proxy.mTask;
        // With no task, nothing is attached and no update is sent.
        if (task == null) {
            return;
        }

        HawkEyeTaskAnalyser taskAnalyser = new HawkEyeTaskAnalyser(task);
        // Each state and connection event forwards the proxy to the update listener so the UI can
        // rebind its row.
        analyser.addAnalyserStateListener(new IAnalyserStateListener() {
            @Override
            public void onParseStart() {

            }

            @Override
            public void onParsing() {

            }

            @Override
            public void onParseStop() {
                mTaskUpdateListener.onHawkEyeTaskUpdated(proxy);
            }

            @Override
            public void onAnalyseStart() {
                mTaskUpdateListener.onHawkEyeTaskUpdated(proxy);
            }

            @Override
            public void onAnalyseStop() {
                mTaskUpdateListener.onHawkEyeTaskUpdated(proxy);
            }
        });
        analyser.addAnalyserConnectionListener(new IAnalyserConnectionListener() {

            @Override
            public void onConnectSuccess(GtpClient client) {
                mTaskUpdateListener.onHawkEyeTaskUpdated(proxy);
            }

            @Override
            public void onConnectFail(GtpClient client, ConnectResult result) {
                mTaskUpdateListener.onHawkEyeTaskUpdated(proxy);
            }

            @Override
            public void onDisconnect(GtpClient client) {
                mTaskUpdateListener.onHawkEyeTaskUpdated(proxy);
                // On disconnect, a finished analysis sets and saves the completion flag, so the
                // next load hides the state button.
                if (taskAnalyser.isCompleted()) {
                    proxy.mIsCompleted = true;
                    writeProxy(context, proxy);
                }
            }
        });
        taskAnalyser.attach(analyser, visit, midgame, endgame);
        // Replaces any value already stored for this proxy.
        mTaskAnalyserMap.put(proxy, taskAnalyser);
        mTaskUpdateListener.onHawkEyeTaskUpdated(proxy);
    }

    private void writeProxy(Context context, HawkEyeTaskProxy proxy) {
        File dir = new File(context.getCacheDir(), DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // Writing the same task again overwrites its one record, because the file name comes only
        // from the timestamp.
        File f = new File(dir, proxy.mTask.mTimestamp + "");
        Util.writeFile(f.getAbsolutePath(), new ByteArrayInputStream(GSON.toJson(proxy).getBytes()));
    }

    /**
     * The proxy and its analyser stay in the map; the listener is notified even when there is no
     * analyser.
     */
    public synchronized void detach(HawkEyeTaskProxy proxy) {
        HawkEyeTaskAnalyser analyser = mTaskAnalyserMap.get(proxy);
        if (analyser != null) {
            analyser.detach();
        }
        mTaskUpdateListener.onHawkEyeTaskUpdated(proxy);
    }

    public synchronized void remove(Context context, HawkEyeTaskProxy proxy) {
        HawkEyeTaskAnalyser analyser = mTaskAnalyserMap.get(proxy);
        if (analyser != null) {
            analyser.detach();
        }
        mTaskAnalyserMap.remove(proxy);
        mTaskUpdateListener.onHawkEyeTaskUpdated(proxy);

        File dir = new File(context.getCacheDir(), DIR);
        File f = new File(dir, proxy.mTask.mTimestamp + "");
        // The file name is derived the same way writeProxy names it. The result of delete is
        // ignored.
        f.delete();
    }

    public interface OnHawkEyeTaskUpdateListener {

        void onHawkEyeTaskUpdated(HawkEyeTaskProxy proxy);
    }
}
