/*
 * Stand-in for the small-video-record2 library (com.mabeijianxi.smallvideorecord2), a camera
 * recorder that no registry serves: only the members this project calls, written for it. Holds
 * the folder that recordings are written to.
 */
package com.mabeijianxi.smallvideorecord2;

import java.io.File;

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
     * Makes sure the cache folder exists. The stand-in has no debug log, so both arguments are
     * ignored.
     */
    public static void initialize(boolean debug, String logPath) {
        if (sVideoCachePath != null) {
            new File(sVideoCachePath).mkdirs();
        }
    }
}
