/*
 * Exposes short-video recording to the hybrid app's scripts through a JavaScript bridge module,
 * along with a permission check and size and clearing for the recording folder. The constructor
 * prepares that folder and the recorder library. A record call stores its context, probes the
 * chosen camera for the requested width, copies its options into static RecorderConfig fields and
 * starts the recorder activity. onActivityResult later answers that stored context with the video
 * and thumbnail paths. Every reply is a JSON object carrying status, built by the successPublic
 * and errorPulbic helpers.
 */
package com.minetix.zhaofei.miniqupaiplus;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.mabeijianxi.smallvideorecord2.FileUtils;
import com.mabeijianxi.smallvideorecord2.JianXiCamera;
import com.mabeijianxi.smallvideorecord2.MediaRecorderActivity;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.annotation.UzJavascriptMethod;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MiniQuPaiModule extends UZModule {
    /**
     * Context of the latest record call, which onActivityResult answers; a second record call
     * before the first finishes replaces the one that gets the reply.
     */
    private UZModuleContext mJsCallback;
    private static final int PERMISSION_REQUEST_CODE = 1;//权限
    private static final String[] permissionManifest = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
    };
    /**
     * Static and reassigned by each constructed module; getCacheSize and clearCache read it.
     */
    public static String VIDEOPATH;
    /**
     * Tag for the recorder activity; onActivityResult ignores results carrying any other code.
     */
    static final int ACTIVITY_REQUEST_CODE_A = 100111;

    public MiniQuPaiModule(UZWebView webView) {
        super(webView);
        VIDEOPATH = makeRealPath("fs://miniqupai/");
        File file = new File(VIDEOPATH);
        if (!file.exists()) {
            file.mkdir();
        }
        JianXiCamera.setVideoCachePath(VIDEOPATH);//设置小视视频输出的地址
        JianXiCamera.initialize(false, null);//初始化拍摄
    }

    /****************
     * js接口*
     *****************************************************/
    @UzJavascriptMethod
    public void jsmethod_permissionCheck(final UZModuleContext moduleContext) {
        // Runtime permissions exist from Android 6.0 (M); earlier versions grant them at install,
        // so no request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean granted = true;
            // If either the camera or the microphone permission is missing, both are requested
            // together.
            for (String p : permissionManifest) {
                if (PermissionChecker.checkSelfPermission(moduleContext.getContext(), p) != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                }
            }
            if (!granted) {
                // The context must be an Activity or the cast throws; the request is asynchronous,
                // so the reply below goes out before the user answers.
                ActivityCompat.requestPermissions((Activity) moduleContext.getContext(), permissionManifest, PERMISSION_REQUEST_CODE);
            }
        }
        successPublic(moduleContext);//无论授权结果如何均返回成功
    }

    @UzJavascriptMethod
    public void jsmethod_record(UZModuleContext moduleContext) {
        // Stored first so that both the error path and onActivityResult reply to this call.
        mJsCallback = moduleContext;
        // Durations are in seconds and become milliseconds below; the defaults 2 and 8 give 2000
        // and 8000.
        int minDuration = moduleContext.optInt("minDuration", 2);
        int maxDuration = moduleContext.optInt("maxDuration", 8);
        // The requested width is matched against each preview size's height, not its width, so 720
        // matches a 1280 x 720 size.
        int videoWidth = moduleContext.optInt("videoWidth", 480);
        boolean isBackCamera = moduleContext.optBoolean("isBackCamera", true);
        String flashText = moduleContext.optString("flashText", "闪光灯");
        String cameraText = moduleContext.optString("cameraText", "翻转");
        String recordText = moduleContext.optString("recordText", "按住拍");
        String recordHint = moduleContext.optString("recordHint", "提示");
        String exitDialogMessage = moduleContext.optString("exitDialogMessage", "是否放弃这段视频？");
        String dialogYes = moduleContext.optString("dialogYes", "确定");
        String dialogNo = moduleContext.optString("dialogNo", "取消");
        String progressMessage = moduleContext.optString("progressMessage", "准备中…");
        boolean isFullScreen = moduleContext.optBoolean("isFullScreen", true);
        boolean supported = false;

        try {
            if (isBackCamera) {
                // Camera id 0 is opened for the back camera and id 1 for the front. Each is
                // released right after its sizes are read, so the recorder activity can open it.
                Camera backCamera = Camera.open(0);
                List<Camera.Size> supportedVideoSizes = backCamera.getParameters().getSupportedPreviewSizes();
                Iterator<Camera.Size> supportedVideoSizesIter = supportedVideoSizes.iterator();
                while (supportedVideoSizesIter.hasNext()) {
                    Camera.Size supportedVideoSize = supportedVideoSizesIter.next();
                    if (supportedVideoSize.height == videoWidth) {
                        supported = true;
                    }
                }
                backCamera.release();
            } else {
                Camera frontCamera = Camera.open(1);
                List<Camera.Size> supportedVideoSizes = frontCamera.getParameters().getSupportedPreviewSizes();
                Iterator<Camera.Size> supportedVideoSizesIter = supportedVideoSizes.iterator();
                while (supportedVideoSizesIter.hasNext()) {
                    Camera.Size supportedVideoSize = supportedVideoSizesIter.next();
                    if (supportedVideoSize.height == videoWidth) {
                        supported = true;
                    }
                }
                frontCamera.release();
            }
        } catch (RuntimeException e) {
            // Camera.open throws when the permission is denied, the camera is busy or missing.
            errorPulbic(mJsCallback, "相机不可用");
            return;
        }
        // When no size matches, the width falls back to 480 without checking it against the list.
        if (!supported) {
            videoWidth = 480;
        }
        // RecorderConfig fields are static, so each record call overwrites the settings the
        // recorder activity reads.
        RecorderConfig.SMALL_VIDEO_HEIGHT = 0;
        RecorderConfig.SMALL_VIDEO_WIDTH = videoWidth;
        RecorderConfig.RECORD_TIME_MAX = maxDuration * 1000;
        RecorderConfig.RECORD_TIME_MIN = minDuration * 1000;
        RecorderConfig.MAX_FRAME_RATE = 20;
        RecorderConfig.VIDEO_BITRATE = 580000;
        RecorderConfig.captureThumbnailsTime = 1;
        RecorderConfig.isBackCamera = isBackCamera;
        RecorderConfig.flashText = flashText;
        RecorderConfig.cameraText = cameraText;
        RecorderConfig.recordText = recordText;
        RecorderConfig.recordHint = recordHint;
        RecorderConfig.exitDialogMessage = exitDialogMessage;
        RecorderConfig.dialogYes = dialogYes;
        RecorderConfig.dialogNo = dialogNo;
        RecorderConfig.progressMessage = progressMessage;
        RecorderConfig.isFullScreen = isFullScreen;

        // The result arrives in onActivityResult under the request code above.
        Intent intent = new Intent(mJsCallback.getContext(), MediaRecorderActivity.class);
        startActivityForResult(intent, ACTIVITY_REQUEST_CODE_A);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // With no pending record call there is no context to answer.
        if (mJsCallback == null) return;
        // A cancelled recording or any other request code sends no reply, so the script callback
        // does not fire.
        if (resultCode == Activity.RESULT_OK && requestCode == ACTIVITY_REQUEST_CODE_A) {
            // Missing intent data and a missing path both report an error with an empty message.
            if (data == null) {
                errorPulbic(mJsCallback, "");
                return;
            }
            String videoPath = data.getStringExtra("videoPath");
            String thumbnailPath = data.getStringExtra("thumbnailPath");
            if (TextUtils.isEmpty(videoPath)) {
                errorPulbic(mJsCallback, "");
                return;
            }
            // 如果录制的文件存在
            if (new File(videoPath).exists()) {
                // 通知图库更新
                Uri uri = Uri.parse("file://" + videoPath);
                Intent scannerIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                scannerIntent.setData(uri);
                mJsCallback.getContext().sendBroadcast(scannerIntent);
                // Reply shape is {status: true, data: {videoPath, thumbnailPath}}; a null
                // thumbnailPath drops that key, since org.json removes a key put with null.
                JSONObject ret = new JSONObject();
                setJSONObject(ret, "videoPath", videoPath);
                setJSONObject(ret, "thumbnailPath", thumbnailPath);
                successPublic(mJsCallback, "data", ret);
            } else {
                errorPulbic(mJsCallback, "视频录制失败");
            }
        }
    }

    @UzJavascriptMethod
    public void jsmethod_getCacheSize(UZModuleContext moduleContext) {
        // The size from FileUtils.getDirSize is sent as a two-decimal string, so 1.5 becomes
        // "1.50"; its unit is whatever that helper returns.
        double size = FileUtils.getDirSize(new File(VIDEOPATH));
        DecimalFormat df = new DecimalFormat("0.00");
        successPublic(moduleContext, "cacheSize", df.format(size));
    }

    @UzJavascriptMethod
    public void jsmethod_clearCache(UZModuleContext moduleContext) {
        // Success is reported whether or not the deletion worked.
        FileUtils.deleteDir(new File(VIDEOPATH));
        successPublic(moduleContext);
    }

    /**
     * Sends {status: true}.
     */
    public void successPublic(final UZModuleContext moduleContext) {
        successPublic(moduleContext, true);
    }

    public void successPublic(final UZModuleContext moduleContext, boolean status) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // With a null context the JSON is built but nothing is sent.
        if (moduleContext != null) {
            moduleContext.success(ret, false);
        }
    }

    /**
     * Example: key "cacheSize" and value "1.50" give {status: true, cacheSize: "1.50"}; an empty
     * or null key sends only the status.
     */
    public void successPublic(final UZModuleContext moduleContext, String key, Object value) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("status", true);
            if (!TextUtils.isEmpty(key)) {
                ret.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (moduleContext != null) {
            moduleContext.success(ret, false);
        }
    }

    /**
     * Error replies carry two objects, {status: false} as the result and {msg} as the error body.
     */
    public void errorPulbic(UZModuleContext moduleContext, String msg) {
        JSONObject ret = new JSONObject();
        JSONObject err = new JSONObject();
        try {
            ret.put("status", false);
            err.put("msg", msg);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        if (moduleContext != null) {
            moduleContext.error(ret, err, false);
        }
    }

    /**
     * Same as the two-argument form, with a trace string added to the error body.
     */
    public void errorPulbic(UZModuleContext moduleContext, String msg, String trace) {
        JSONObject ret = new JSONObject();
        JSONObject err = new JSONObject();
        try {
            ret.put("status", false);
            err.put("msg", msg);
            err.put("trace", trace);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        if (moduleContext != null) {
            moduleContext.error(ret, err, false);
        }
    }

    /****************
     * 辅助方法*
     *****************************************************/
    public void setJSONObject(JSONObject jsonObject, String key, String value) {
        // Wraps put so callers need no try block; a null value removes the key instead of storing
        // it.
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
