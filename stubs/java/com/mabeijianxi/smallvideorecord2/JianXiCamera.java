/*
 * Stand-in for the small-video-record2 library (com.mabeijianxi.smallvideorecord2), a camera
 * recorder that no registry serves: only the members this project calls, written for it. Holds
 * the folder that recordings are written to.
 */
package com.mabeijianxi.smallvideorecord2;

public class JianXiCamera {

    private static String sVideoCachePath;

    private JianXiCamera() {

    }

    public static void setVideoCachePath(String path) {
        sVideoCachePath = path;
    }

    public static String getVideoCachePath() {
        return sVideoCachePath;
    }

    /**
     * The stand-in has no debug log, so there is nothing to set up; the recorder screen makes the
     * cache folder when it writes.
     */
    public static void initialize(boolean debug, String logPath) {
    }
}
