/*
 * Small static helpers for files and app identity: a stream copy that renames its result into
 * place only when it is complete, the package name and label, and a cleaner for the last segment
 * of a path.
 */
package cn.garlavik.aq.appcloud.common;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Utils {

    private Utils() {

    }

    /**
     * Copies in to dst and closes it. The copy goes to a temporary file that is renamed at the
     * end, so dst never holds half a copy; callers copy only when dst is missing. Errors, a null
     * stream included, are only logged.
     */
    public static void copyStreamToFile(InputStream in, File dst) {
        // The temporary file sits next to dst, so the rename stays within one folder; a leftover
        // .tmp from an earlier attempt is truncated and overwritten.
        File tmp = new File(dst.getPath() + ".tmp");
        // try-with-resources closes both streams, and it closes the input even when opening the
        // output fails.
        try (InputStream input = in; OutputStream out = new FileOutputStream(tmp)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = input.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
            tmp.delete();
            return;
        }
        // When the rename returns false, dst stays as it was and the temporary file is removed.
        if (!tmp.renameTo(dst)) {
            new IOException("Could not rename " + tmp + " to " + dst).printStackTrace();
            tmp.delete();
        }
    }

    /**
     * The prefix of the ".fileProvider" authority in the manifest.
     */
    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Trims the path and replaces the characters a file name cannot hold (\ : * ? " < > | and
     * control characters such as line breaks) in its last segment with "_". Directory separators
     * are kept.
     */
    public static String filterFilePath(String path) {
        String trimmed = path.trim();
        // lastIndexOf gives -1 when there is no '/', so nameStart is 0 and the whole string is
        // cleaned. E.g. "a:b/c?d " becomes "a:b/c_d", with the colon in the folder part kept.
        int nameStart = trimmed.lastIndexOf('/') + 1;
        return trimmed.substring(0, nameStart)
                + trimmed.substring(nameStart).replaceAll("[\\\\:*?\"<>|\\p{Cntrl}]", "_");
    }
}
