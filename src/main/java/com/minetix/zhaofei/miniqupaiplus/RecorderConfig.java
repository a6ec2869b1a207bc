/*
 * Mutable static fields shared by the code that starts a recording and the screen that runs it;
 * nothing shown resets them, so each caller sets every value it cares about.
 */
package com.minetix.zhaofei.miniqupaiplus;

/**
 * Settings for the next recording. MiniQuPaiModule writes them before starting the recorder
 * activity, which reads them; they are static, so they stay until the next record call.
 */
public class RecorderConfig {

    /**
     * Private because the class only holds static fields.
     */
    private RecorderConfig() {

    }

    /**
     * Video size in pixels. A height of 0 means it is derived from the width and the screen.
     */
    public static int SMALL_VIDEO_HEIGHT = 0;
    public static int SMALL_VIDEO_WIDTH = 480;

    /**
     * Longest and shortest recording, in milliseconds.
     */
    public static int RECORD_TIME_MAX = 8 * 1000;
    public static int RECORD_TIME_MIN = 2 * 1000;

    public static int MAX_FRAME_RATE = 20;
    public static int VIDEO_BITRATE = 580000;

    /**
     * Second of the video whose frame becomes the thumbnail.
     */
    public static int captureThumbnailsTime = 1;

    /**
     * The recording starts on the back camera with a full-screen preview unless these are changed
     * first.
     */
    public static boolean isBackCamera = true;
    public static boolean isFullScreen = true;

    /**
     * Texts shown on the recorder screen and in its dialogs, replaceable before each recording
     * like the numbers above.
     */
    public static String flashText = "闪光灯";
    public static String cameraText = "翻转";
    public static String recordText = "按住拍";
    public static String recordHint = "提示";
    public static String exitDialogMessage = "是否放弃这段视频？";
    public static String dialogYes = "确定";
    public static String dialogNo = "取消";
    public static String progressMessage = "准备中…";
}
