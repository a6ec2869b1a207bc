/*
 * Turns a board photo into an SGF game record, either through a remote recogniser given a path or
 * through a local one given a content Uri. Each call resets a shared cancel flag, shows a
 * cancellable progress dialog and runs recognition on a new thread. Recogniser states are posted
 * to the UI thread to change the dialog's message or dismiss it. After recognition, the result is
 * dropped if the user cancelled or the activity is finishing or destroyed. Otherwise it is written
 * to the external cache and passed on. The local path then opens either the review screen or, in
 * referee mode, a preview screen whose result onActivityResult returns to the module context as
 * JSON.
 */
package cn.garlavik.aq.appcloud;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import cn.garlavik.aq.appcloud.common.Utils;
import cn.garlavik.lib.go.kifusnap.IKifuSnapCallback;
import cn.garlavik.lib.go.kifusnap.LocalKifuSnap;
import cn.garlavik.lib.go.kifusnap.RemoteKifuSnap;
import cn.garlavik.lib.go.sgf.Sgf;
import cn.garlavik.lib.go.sgf.SgfGame;

import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class KifuSnapHelper {

    /**
     * Matched in onActivityResult to pick out the referee preview's result; that screen is started
     * through mModule.
     */
    private static final int REQUEST_CODE_KIFU_SNAP_PREVIEW = 20002;

    /**
     * Only the one-argument constructor sets this; without it, referee mode falls back to opening
     * the review screen.
     */
    private UZModule mModule;
    /**
     * volatile because the cancel listener writes it on the UI thread and the worker thread reads
     * it. It is reset at the start of every call, so one helper instance tracks only its latest
     * request.
     */
    private volatile boolean mIsCancel;

    public KifuSnapHelper() {
    }

    public KifuSnapHelper(UZModule module) {
        mModule = module;
    }

    public void kifuSnapByRemote(final Activity activity, final String path, final OnKifuSnapCallback callback) {
        // A null path returns at once, with no dialog and no callback.
        if (path == null) {
            return;
        }
        mIsCancel = false;
        // The dialog is cancellable by the back key, which only raises mIsCancel; recognition
        // keeps running, and its outcome is discarded afterwards.
        final ProgressDialog progressDialog = ProgressDialog.show(activity, "", "", false, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mIsCancel = true;
            }
        });
        // Touches outside the dialog do not cancel it, so only the back key raises the cancel
        // flag.
        progressDialog.setCanceledOnTouchOutside(false);
        new Thread() {
            @Override
            public void run() {
                RemoteKifuSnap kifuSnap = new RemoteKifuSnap();
                try {
                    SgfGame game = kifuSnap.recognise(path, new IKifuSnapCallback() {
                        @Override
                        public void onStateChanged(final int state) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // State updates that arrive after a cancel, or once the
                                    // activity is going away, are dropped so the dialog and window
                                    // are left alone.
                                    if (activity.isFinishing() || activity.isDestroyed() || mIsCancel) {
                                        return;
                                    }
                                    // Progress states reported by the recogniser
                                    switch (state) {
                                        // Encoding, uploading and recognising each set a message;
                                        // fail and success both dismiss the dialog; any other
                                        // state is ignored.
                                        case IKifuSnapCallback.STATE_ENCODING:
                                            progressDialog.setMessage("图片编码中...");
                                            break;
                                        case IKifuSnapCallback.STATE_UPLOADING:
                                            progressDialog.setMessage("图片上传中...");
                                            break;
                                        case IKifuSnapCallback.STATE_RECOGNISING:
                                            progressDialog.setMessage("图片识别中...");
                                            break;
                                        case IKifuSnapCallback.STATE_FAIL:
                                        case IKifuSnapCallback.STATE_SUCCESS:
                                            progressDialog.dismiss();
                                            break;
                                    }
                                }
                            });
                        }
                    });
                    // Checked again once recognise returns: a cancelled or dead activity gets no
                    // file and no callback.
                    if (activity.isFinishing() || activity.isDestroyed() || mIsCancel) {
                        return;
                    }
                    if (game != null) {
                        // The current time in milliseconds names the file, so each remote call
                        // writes a new SGF in the cache.
                        final File sgfFile = new File(activity.getExternalCacheDir(), System.currentTimeMillis() + ".sgf");
                        Sgf.writeToFile(game, sgfFile);
                        // The callback runs on this worker thread, not the UI thread. A null game
                        // produces no file and no callback.
                        callback.onKifuSnap(sgfFile);
                    }
                } catch (Exception e) {
                    // Any exception, including one thrown by the callback, only dismisses the
                    // dialog; the caller is not told.
                    e.printStackTrace();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                        }
                    });
                }
            }
        }.start();
    }

    public void kifuSnap(final Activity activity, final Uri uri) {
        // The short form passes refereeMode false and null names, so the result opens in the
        // review screen.
        kifuSnap(activity, uri, false, null, null, null);
    }

    public void kifuSnap(final Activity activity, final Uri uri, final boolean refereeMode, final String matchName, final String blackName, final String whiteName) {
        if (uri == null) {
            return;
        }
        mIsCancel = false;
        final ProgressDialog progressDialog = ProgressDialog.show(activity, "", "", false, true, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mIsCancel = true;
            }
        });
        progressDialog.setCanceledOnTouchOutside(false);
        new Thread() {
            @Override
            public void run() {
                LocalKifuSnap kifuSnap = new LocalKifuSnap(activity);
                try {
                    // File names come from the Uri's hash code, so the same Uri reuses and
                    // overwrites the same .jpg and .sgf in the cache.
                    String name = String.valueOf(uri.hashCode());
                    final File imgFile = new File(activity.getExternalCacheDir(), name + ".jpg");
                    // The picked image is copied to a cache file first because the recogniser
                    // takes a file path, not a Uri.
                    InputStream in = activity.getContentResolver().openInputStream(uri);
                    Utils.copyStreamToFile(in, imgFile);
                    SgfGame game = kifuSnap.recognise(imgFile.getAbsolutePath(), new IKifuSnapCallback() {
                        @Override
                        public void onStateChanged(final int state) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (activity.isFinishing() || activity.isDestroyed() || mIsCancel) {
                                        return;
                                    }
                                    // Progress states reported by the recogniser
                                    switch (state) {
                                        case IKifuSnapCallback.STATE_ENCODING:
                                            progressDialog.setMessage("图片编码中...");
                                            break;
                                        case IKifuSnapCallback.STATE_UPLOADING:
                                            progressDialog.setMessage("图片上传中...");
                                            break;
                                        case IKifuSnapCallback.STATE_RECOGNISING:
                                            progressDialog.setMessage("图片识别中...");
                                            break;
                                        case IKifuSnapCallback.STATE_FAIL:
                                        case IKifuSnapCallback.STATE_SUCCESS:
                                            progressDialog.dismiss();
                                            break;
                                    }
                                }
                            });
                        }
                    });
                    if (activity.isFinishing() || activity.isDestroyed() || mIsCancel) {
                        return;
                    }
                    if (game != null) {
                        // The names are set even when null; the short overload passes null for all
                        // three.
                        game.setGameName(matchName);
                        game.setBlackName(blackName);
                        game.setWhiteName(whiteName);
                        final File sgfFile = new File(activity.getExternalCacheDir(), name + ".sgf");
                        Sgf.writeToFile(game, sgfFile);
                        // The preview screen is used only when referee mode is on and a module is
                        // present; in all other cases the review screen opens at the last move.
                        if (refereeMode && mModule != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(activity, KifuSnapPreviewActivity.class);
                                    intent.putExtra("KEY_IMG_PATH", imgFile.getAbsolutePath());
                                    intent.putExtra("KEY_SGF_PATH", sgfFile.getAbsolutePath());
                                    // Started through the module, so the result goes back through
                                    // the module rather than the activity.
                                    mModule.startActivityForResult(intent, REQUEST_CODE_KIFU_SNAP_PREVIEW);
                                }
                            });
                        } else {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent(activity, ReviewActivity.class);
                                    intent.putExtra("KEY_SGF_PATH", sgfFile.getAbsolutePath());
                                    intent.putExtra("KEY_TO_LAST", true);
                                    activity.startActivity(intent);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                        }
                    });
                }
            }
        }.start();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data, UZModuleContext moduleContext) {
        // Non-OK results are ignored, and so is a missing module context, so the script side gets
        // no reply in those cases.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_CODE_KIFU_SNAP_PREVIEW) {
            if (moduleContext != null) {
                try {
                    String imgPath = data.getStringExtra("KEY_IMG_PATH");
                    String sgfPath = data.getStringExtra("KEY_SGF_PATH");
                    String result = data.getStringExtra("KEY_RESULT");

                    // The preview's extras are copied under the keys ImgPath, SgfPath and Result;
                    // org.json's put drops a key whose value is null.
                    JSONObject ret = new JSONObject();
                    ret.put("ImgPath", imgPath);
                    ret.put("SgfPath", sgfPath);
                    ret.put("Result", result);
                    moduleContext.success(ret, true);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Receives the SGF file written to the external cache; kifuSnapByRemote calls it from its
     * worker thread.
     */
    public interface OnKifuSnapCallback {
        void onKifuSnap(File sgfFile);
    }
}
