/*
 * Common base for the app's activities. On creation it sets up the shared Universal Image Loader
 * singleton with its default configuration, and it offers dialog helpers and a storage permission
 * check to subclasses. The confirm and message helpers chain their overloads down to one builder
 * method each, filling in OK and Cancel texts from resources. Each returns the dialog already
 * shown, so callers can dismiss it.
 */
package cn.garlavik.aq.appcloud;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class BaseActivity extends Activity {

    /**
     * The two storage permissions checked by availableStorage; all of them must be granted for it
     * to return true.
     */
    public static final String[] STORAGE = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ImageLoaderConfiguration config = ImageLoaderConfiguration.createDefault(this);

        // ImageLoader is process-wide, so every activity built on this base shares the one loader
        // initialised here.
        ImageLoader.getInstance().init(config);
    }

    public AlertDialog showConfirmDialog(String message, DialogInterface.OnClickListener listener) {
        return showConfirmDialog(message, getString(R.string.aq_dialog_ok), getString(R.string.aq_dialog_cancel), listener);
    }

    public AlertDialog showConfirmDialog(String message, String positiveText, String negativeText, DialogInterface.OnClickListener listener) {
        return showConfirmDialog(message, positiveText, negativeText, null, listener);
    }

    /**
     * The positive button is always added; neutral and negative appear only for non-empty text.
     * Every button goes to the same listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE, BUTTON_NEUTRAL or BUTTON_NEGATIVE), and a null listener makes each button
     * just close the dialog.
     */
    public AlertDialog showConfirmDialog(String message, String positiveText, String negativeText, String neutralText, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onClick(dialog, which);
                }
            }
        });
        if (!TextUtils.isEmpty(neutralText)) {
            builder.setNeutralButton(neutralText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    }
                }
            });
        }
        if (!TextUtils.isEmpty(negativeText)) {
            builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    }
                }
            });
        }
        return builder.show();
    }

    public AlertDialog showMessageDialog(String message) {
        return showMessageDialog(message, getString(R.string.aq_dialog_ok));
    }

    public AlertDialog showMessageDialog(String message, String positiveText) {
        return showMessageDialog(message, positiveText, null);
    }

    /**
     * A null listener is passed straight to the builder; the single button then only dismisses the
     * dialog.
     */
    public AlertDialog showMessageDialog(String message, String positiveText, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(positiveText, listener);
        return builder.show();
    }

    /**
     * Checks the given context rather than this activity, and returns false at the first
     * permission not granted.
     */
    public boolean availableStorage(Context context) {
        for (String permission : STORAGE) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
