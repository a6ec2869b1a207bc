/*
 * Resolves picker Uris to filesystem paths in three tiers: a file Uri as it is, a content Uri
 * through its DATA column when that file is writable, and otherwise a timestamped copy in the
 * app's files/documents folder. query reads single columns for the path and the display name, and
 * Utils.copyStreamToFile makes the copy.
 */
package cn.garlavik.aq.appcloud.common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Turns a Uri from a picker into a path of a file the app can read and write.
 */
public class UriUtil {

    private static final String COPY_DIR = "documents";

    private UriUtil() {

    }

    /**
     * A file Uri gives its path. A content Uri gives the provider's real file when it is writable,
     * otherwise its content is copied into the app's files and that copy's path is returned. For
     * example, content://…/document/primary%3Agame.sgf without a usable file becomes
     * files/documents/&lt;millis&gt;_game.sgf. Never returns null; if the copy fails the path
     * names a file that does not exist.
     */
    public static String getPath(Context context, Uri uri) {
        // A file Uri needs no provider query.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        String data = query(context, uri, MediaStore.MediaColumns.DATA);
        // A DATA file that is readable but not writable is copied instead, so the caller always
        // gets a path it can write.
        if (!TextUtils.isEmpty(data) && new File(data).canWrite()) {
            return data;
        }
        String name = query(context, uri, OpenableColumns.DISPLAY_NAME);
        if (TextUtils.isEmpty(name)) {
            // Without a display name, the Uri's decoded last segment is used, e.g.
            // "primary:game.sgf" from primary%3Agame.sgf.
            name = uri.getLastPathSegment();
        }
        // The time prefix keeps two picked files with the same name apart.
        name = System.currentTimeMillis() + "_" + (TextUtils.isEmpty(name) ? "file" : new File(name).getName());
        File dir = new File(context.getFilesDir(), COPY_DIR);
        // The result of mkdirs is not checked; a folder that already exists is fine.
        dir.mkdirs();
        File copy = new File(dir, name);
        try {
            // openInputStream can also return null, which copyStreamToFile only logs.
            Utils.copyStreamToFile(context.getContentResolver().openInputStream(uri), copy);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return copy.getAbsolutePath();
    }

    /**
     * One string column of the Uri's row, or null when the provider lacks it or fails.
     */
    private static String query(Context context, Uri uri, String column) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, null, null, null);
            // Only the first row is read; an empty cursor gives null.
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            // Any exception from the provider, such as one for an unsupported column, is logged
            // and leads to null.
            e.printStackTrace();
        } finally {
            // Closed on every path, including the early return inside the try.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
