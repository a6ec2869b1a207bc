/*
 * Connects script calls from a UZWebView page to native game-record activities. Each jsmethod_
 * entry reads named options from its UZModuleContext, packs them as Intent extras and starts an
 * activity, some of them for a result. Methods that expect an answer store their context in
 * mJsCallback. onActivityResult later turns the returned extras into a JSON object and sends it
 * back through that context. The kifu snap path also keeps its photo path and match details in
 * fields across the camera round trip. Because the callback field is shared, only the most recent
 * waiting call receives a result.
 */
package cn.garlavik.aq.appcloud;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import cn.garlavik.aq.appcloud.common.Intents;
import cn.garlavik.aq.appcloud.common.PermissionHelper;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class AhQModule extends UZModule {

    /**
     * onActivityResult uses these to tell which launch a result belongs to; any code not listed
     * here is handed to mHelper, so a new launch needs its own distinct value.
     */
    private static final int REQUEST_CODE_REVIEW = 20000;
    private static final int REQUEST_CODE_KIFU_SNAP = 20001;
    private static final int REQUEST_CODE_PLAY = 20003;
    private static final int REQUEST_CODE_MATCH = 20004;
    private static final int REQUEST_CODE_JUDGE = 20005;

    /**
     * Built with this module as its argument; request codes not matched in onActivityResult are
     * forwarded to it together with the stored callback.
     */
    private final KifuSnapHelper mHelper = new KifuSnapHelper(this);

    /**
     * Where the camera is asked to write the photo; read back in onActivityResult when the
     * returned Intent carries no Uri.
     */
    private String mCameraFilePath;
    /**
     * Snap settings are copied from the script options before the activity round trip, because
     * onActivityResult receives only the request code, result code and Intent.
     */
    private boolean mIsRefereeMode;
    private String mMatchName;
    private String mBlackName;
    private String mWhiteName;

    /**
     * The single context that receives the next reply; each call that sets it overwrites the
     * previous one, and launches that expect no result leave it unchanged.
     */
    private UZModuleContext mJsCallback;

    public AhQModule(UZWebView webView) {
        super(webView);
    }

    public void jsmethod_review(UZModuleContext moduleContext) {
        Intent i = new Intent(context(), ReviewActivity.class);
        i.putExtra("KEY_SGF_PATH", moduleContext.optString("SgfPath"));
        startActivity(i);
    }

    public void jsmethod_reviewUrl(UZModuleContext moduleContext) {
        Intent i = new Intent(context(), ReviewActivity.class);
        i.putExtra("KEY_SGF_URL", moduleContext.optString("SgfUrl"));
        startActivity(i);
    }

    public void jsmethod_play(UZModuleContext moduleContext) {
        mJsCallback = moduleContext;
        Intent i = new Intent(context(), PlayActivity.class);
        i.putExtra("KEY_PLAYER_NAME", moduleContext.optString("PlayerName"));
        i.putExtra("KEY_PLAYER_COMPANY", moduleContext.optString("PlayerCompany"));
        i.putExtra("KEY_PLAYER_IMAGE", moduleContext.optString("PlayerImage"));
        startActivityForResult(i, REQUEST_CODE_PLAY);
    }

    /**
     * Handicap is read and sent as an int, while every other option goes as a string; the reply
     * carries only the SGF path and result.
     */
    public void jsmethod_match(UZModuleContext moduleContext) {
        mJsCallback = moduleContext;
        Intent i = new Intent(context(), MatchActivity.class);
        i.putExtra("KEY_PLAYER_COLOR", moduleContext.optString("PlayerColor"));
        i.putExtra("KEY_PLAYER_NAME", moduleContext.optString("PlayerName"));
        i.putExtra("KEY_PLAYER_COMPANY", moduleContext.optString("PlayerCompany"));
        i.putExtra("KEY_PLAYER_IMAGE", moduleContext.optString("PlayerImage"));
        i.putExtra("KEY_HANDICAP", moduleContext.optInt("Handicap"));
        i.putExtra("KEY_DIFFICULT", moduleContext.optString("Difficult"));
        i.putExtra("KEY_TIME_SETTINGS", moduleContext.optString("TimeSettings"));
        startActivityForResult(i, REQUEST_CODE_MATCH);
    }

    /**
     * Runs the SGF chooser only when the permission helper runs the Runnable; the chosen file is
     * opened in ReviewActivity from onActivityResult and is not reported to script.
     */
    public void jsmethod_startReview(UZModuleContext moduleContext) {
        PermissionHelper.requestStoragePermission(activity(), new Runnable() {
            @Override
            public void run() {
                startActivityForResult(Intents.createSgfIntent(), REQUEST_CODE_REVIEW);
            }
        });
    }

    /**
     * Processes an existing image directly, with no activity round trip; the options are read
     * inside the Runnable, so nothing is taken unless the permission helper runs it.
     */
    public void jsmethod_kifuSnap(UZModuleContext moduleContext) {
        mJsCallback = moduleContext;
        PermissionHelper.requestStoragePermission(activity(), new Runnable() {
            @Override
            public void run() {
                String path = moduleContext.optString("ImgPath");
                mIsRefereeMode = moduleContext.optBoolean("RefereeMode");
                mMatchName = moduleContext.optString("MatchName");
                mBlackName = moduleContext.optString("BlackName");
                mWhiteName = moduleContext.optString("WhiteName");
                mHelper.kifuSnap(activity(), Uri.fromFile(new File(path)), mIsRefereeMode, mMatchName, mBlackName, mWhiteName);
            }
        });
    }

    /**
     * Prepares a camera target under the public DCIM folder and stores the snap options, so that
     * the REQUEST_CODE_KIFU_SNAP branch can pass them to the helper once the photo is taken.
     */
    public void jsmethod_startKifuSnap(final UZModuleContext moduleContext) {
        mJsCallback = moduleContext;
        PermissionHelper.requestNeedPermission(activity(), new Runnable() {
            @Override
            public void run() {
                File cameraDataDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                File cameraPhotoDir = new File(cameraDataDir.getAbsolutePath() + File.separator + "browser-photo");
                cameraPhotoDir.mkdirs();
                // The file name is the current time in milliseconds plus .jpg, so each launch gets
                // a new path.
                mCameraFilePath = cameraPhotoDir.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
                mIsRefereeMode = moduleContext.optBoolean("RefereeMode");
                mMatchName = moduleContext.optString("MatchName");
                mBlackName = moduleContext.optString("BlackName");
                mWhiteName = moduleContext.optString("WhiteName");
                startActivityForResult(Intents.createImageIntent(context(), mCameraFilePath), REQUEST_CODE_KIFU_SNAP);
            }
        });
    }

    public void jsmethod_startCloudKifu(UZModuleContext moduleContext) {
        startActivity(new Intent(context(), CloudKifuActivity.class));
    }

    public void jsmethod_startLiveKifu(UZModuleContext moduleContext) {
        startActivity(new Intent(context(), LiveKifuActivity.class));
    }

    public void jsmethod_startHawkEye(UZModuleContext moduleContext) {
        startActivity(new Intent(context(), HawkEyeTaskActivity.class));
    }

    /**
     * judge, judgeUrl and judgeSgf differ only in the extra they set: a path, a URL or the SGF
     * text itself. All three share REQUEST_CODE_JUDGE and reply with a result and a comment.
     */
    public void jsmethod_judge(UZModuleContext moduleContext) {
        mJsCallback = moduleContext;
        Intent i = new Intent(context(), JudgeActivity.class);
        i.putExtra("KEY_SGF_PATH", moduleContext.optString("SgfPath"));
        startActivityForResult(i, REQUEST_CODE_JUDGE);
    }

    public void jsmethod_judgeUrl(UZModuleContext moduleContext) {
        mJsCallback = moduleContext;
        Intent i = new Intent(context(), JudgeActivity.class);
        i.putExtra("KEY_SGF_URL", moduleContext.optString("SgfUrl"));
        startActivityForResult(i, REQUEST_CODE_JUDGE);
    }

    public void jsmethod_judgeSgf(UZModuleContext moduleContext) {
        mJsCallback = moduleContext;
        Intent i = new Intent(context(), JudgeActivity.class);
        i.putExtra("KEY_SGF", moduleContext.optString("Sgf"));
        startActivityForResult(i, REQUEST_CODE_JUDGE);
    }

    public void jsmethod_startMain(UZModuleContext moduleContext) {
        startActivity(new Intent(context(), MainActivity.class));
    }

    /**
     * Only RESULT_OK is handled; a cancelled launch, including one forwarded to the helper,
     * produces no callback, so script is not told.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_REVIEW) { // 从文件中读取棋谱复盘
                Uri kifuUri = data.getData();
                if (kifuUri == null) {
                    return;
                }

                // Opens the picked document with KEY_TO_LAST set to false; no script callback is
                // made for this branch.
                Intent i = new Intent(activity(), ReviewActivity.class);
                i.putExtra("KEY_SGF_URI", kifuUri);
                i.putExtra("KEY_TO_LAST", false);
                activity().startActivity(i);
            } else if (requestCode == REQUEST_CODE_KIFU_SNAP) {
                Uri uri;
                // A returned Uri is used first; otherwise the photo is taken from mCameraFilePath,
                // as set in jsmethod_startKifuSnap.
                if (data != null && data.getData() != null) {
                    uri = data.getData();
                } else {
                    uri = Uri.fromFile(new File(mCameraFilePath));
                }

                mHelper.kifuSnap(activity(), uri, mIsRefereeMode, mMatchName, mBlackName, mWhiteName);
            } else if (requestCode == REQUEST_CODE_PLAY) {
                // JSONObject.put with a null value removes the key, so any extra the activity did
                // not set is simply left out of the reply.
                if (mJsCallback != null) {
                    try {
                        JSONObject resultObj = new JSONObject();
                        resultObj.put("SgfPath", data.getStringExtra("KEY_SGF_PATH"));
                        resultObj.put("Result", data.getStringExtra("KEY_RESULT"));
                        resultObj.put("PlayerColor", data.getStringExtra("KEY_PLAYER_COLOR"));
                        resultObj.put("Difficult", data.getStringExtra("KEY_DIFFICULT"));
                        mJsCallback.success(resultObj, true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (requestCode == REQUEST_CODE_MATCH) {
                if (mJsCallback != null) {
                    try {
                        JSONObject resultObj = new JSONObject();
                        resultObj.put("SgfPath", data.getStringExtra("KEY_SGF_PATH"));
                        resultObj.put("Result", data.getStringExtra("KEY_RESULT"));
                        mJsCallback.success(resultObj, true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else if (requestCode == REQUEST_CODE_JUDGE) {
                if (mJsCallback != null) {
                    try {
                        JSONObject resultObj = new JSONObject();
                        resultObj.put("Result", data.getStringExtra("KEY_RESULT"));
                        resultObj.put("Comment", data.getStringExtra("KEY_COMMENT"));
                        mJsCallback.success(resultObj, true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Any other request code is left to the helper to interpret, together with its
                // data and the stored callback.
                mHelper.onActivityResult(requestCode, resultCode, data, mJsCallback);
            }
        }
    }

    @Override
    protected void onClean() {
        // Drops the stored context; later PLAY, MATCH and JUDGE results then skip their
        // null-checked reply.
        mJsCallback = null;
    }
}
