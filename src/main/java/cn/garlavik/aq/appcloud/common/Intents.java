/*
 * Builds implicit intents for picking an SGF file or an image. Neither names a component, so the
 * system chooses which app answers.
 */
package cn.garlavik.aq.appcloud.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Intents for the system pickers. Each result returns the chosen file as a Uri in data.
 */
public class Intents {

    private Intents() {

    }

    /**
     * SGF has no registered MIME type, so any openable file can be chosen.
     */
    public static Intent createSgfIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        // CATEGORY_OPENABLE limits the choice to files that can be opened as a stream.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

    /**
     * Lets the user pick an image or take a photo. A picked image comes back as data's Uri; the
     * camera writes to path and may return no data, so callers fall back to path.
     */
    public static Intent createImageIntent(Context context, String path) {
        Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
        pickIntent.setType("image/*");
        pickIntent.addCategory(Intent.CATEGORY_OPENABLE);

        Uri output;
        File file = new File(path);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From Android 7 a file:// Uri may not leave the app, so the camera gets a content Uri
            // from the app's FileProvider.
            output = FileProvider.getUriForFile(context, Utils.getPackageName(context) + ".fileProvider", file);
        } else {
            output = Uri.fromFile(file);
        }
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        // The grant flags give the camera app read and write access to the content Uri while it
        // captures.
        captureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // The gallery pick is the chooser's main intent and the capture intent is added as an
        // extra choice, so a single dialog offers both.
        Intent chooser = Intent.createChooser(pickIntent, "选择图片");
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{captureIntent});
        return chooser;
    }
}
