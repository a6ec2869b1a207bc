/*
 * Stand-in for the small-video-record2 library (see JianXiCamera). Measures and deletes the
 * recording folder.
 */
package com.mabeijianxi.smallvideorecord2;

import java.io.File;

public class FileUtils {

    private FileUtils() {

    }

    /**
     * Total size of the files under dir, in MB (1024 * 1024 bytes). A missing folder is 0.
     */
    public static double getDirSize(File dir) {
        return getBytes(dir) / (1024.0 * 1024.0);
    }

    private static long getBytes(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getBytes(child);
            }
        }
        return size;
    }

    /**
     * Deletes dir with everything in it.
     */
    public static void deleteDir(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        dir.delete();
    }
}
