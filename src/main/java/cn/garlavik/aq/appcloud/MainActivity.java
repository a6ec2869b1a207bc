/*
 * Serves as the app's launcher screen, where each button opens one feature. Analyse and judge
 * first go through storage permission, then open a file picker. Their results come back to
 * onActivityResult, which routes the picked SGF Uri by request code to the review or judge screen.
 * The photo flow builds a timestamped JPEG path under DCIM and starts the camera with it. It keeps
 * that path in mCameraFilePath, saves it with the instance state, and uses it as a fallback when
 * the camera result carries no Uri. Play and match start with fixed extras; the cloud, hawk-eye
 * and live screens start with none.
 */
package cn.garlavik.aq.appcloud;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import cn.garlavik.aq.appcloud.common.Intents;
import cn.garlavik.aq.appcloud.common.PermissionHelper;
import cn.garlavik.lib.go.util.ServerAddress;

import java.io.File;

public class MainActivity extends BaseActivity {

    /**
     * Request codes tie each startActivityForResult call to its branch in onActivityResult, so
     * each must stay distinct from the others.
     */
    private static final int REQUEST_CODE_REVIEW = 20000;

    private static final int REQUEST_CODE_KIFU_SNAP = 20001;

    private static final int REQUEST_CODE_PLAY = 20003;

    private static final int REQUEST_CODE_MATCH = 20004;

    private static final int REQUEST_CODE_JUDGE = 20005;

    /**
     * Receives the photo Uri chosen in onActivityResult; the activity passes itself along so the
     * helper has a context.
     */
    private final KifuSnapHelper mHelper = new KifuSnapHelper();

    /**
     * Written just before the camera starts and read when its result arrives; it stays null until
     * the first photo request or a restore.
     */
    private String mCameraFilePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aq_activity_main);
        // If the process died while the camera was open, this restores the path, so the fallback
        // in onActivityResult does not build a File from null.
        if (savedInstanceState != null) {
            mCameraFilePath = savedInstanceState.getString("KEY_CAMERA_FILE_PATH");
        }

        // 分析模式
        findViewById(R.id.analyse_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker is started only from the Runnable handed to PermissionHelper, so it
                // opens only when that helper runs it.
                PermissionHelper.requestStoragePermission(MainActivity.this,
                        new Runnable() {
                            @Override
                            public void run() {
                                startActivityForResult(Intents.createSgfIntent(), REQUEST_CODE_REVIEW);
                            }
                        }
                );
            }
        });

        // 判断模式
        findViewById(R.id.judge_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionHelper.requestStoragePermission(MainActivity.this,
                        new Runnable() {
                            @Override
                            public void run() {
                                // Same picker as analyse mode; only the request code differs, and
                                // that decides which screen gets the file.
                                startActivityForResult(Intents.createSgfIntent(), REQUEST_CODE_JUDGE);
                            }
                        }
                );
            }
        });

        // 对弈模式
        findViewById(R.id.play_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, PlayActivity.class);
                intent.putExtra("KEY_PLAYER_NAME", "张三");
                intent.putExtra("KEY_PLAYER_COMPANY", "示例俱乐部");
                intent.putExtra("KEY_PLAYER_IMAGE", ServerAddress.of("http://avatar.example/thumb/createthumb.php?path=/attachment/avatar.jpeg&type=avatar"));
                startActivityForResult(intent, REQUEST_CODE_PLAY);
            }
        });

        // 比赛模式
        findViewById(R.id.match_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every extra here is a fixed value, so each tap starts the same match setup, with
                // colour "B" and handicap 4.
                Intent intent = new Intent(MainActivity.this, MatchActivity.class);
                intent.putExtra("KEY_PLAYER_COLOR", "B");
                intent.putExtra("KEY_PLAYER_NAME", "张三");
                intent.putExtra("KEY_PLAYER_COMPANY", "示例俱乐部");
                intent.putExtra("KEY_PLAYER_IMAGE", ServerAddress.of("http://avatar.example/thumb/createthumb.php?path=/attachment/avatar.jpeg&type=avatar"));
                intent.putExtra("KEY_HANDICAP", 4);
                intent.putExtra("KEY_DIFFICULT", "2D");
                intent.putExtra("KEY_TIME_SETTINGS", "10 15 2");
                startActivityForResult(intent, REQUEST_CODE_MATCH);
            }
        });

        // 云棋谱
        findViewById(R.id.cloud_kifu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cloud kifu, hawk-eye and live screens are started without a request code, so no
                // result from them reaches onActivityResult.
                Intent intent = new Intent(MainActivity.this, CloudKifuActivity.class);
                startActivity(intent);
            }
        });

        // 鹰眼
        findViewById(R.id.hawk_eye).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, HawkEyeTaskActivity.class);
                startActivity(intent);
            }
        });

        // 直播服务
        findViewById(R.id.live_kifu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, LiveKifuActivity.class);
                startActivity(intent);
            }
        });

        // 拍照识谱
        findViewById(R.id.kifu_snap).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionHelper.requestNeedPermission(MainActivity.this, new Runnable() {
                    @Override
                    public void run() {
                        File fileDir = new File(Environment
                                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                                .getAbsolutePath()
                                + File.separator
                                + "browser-photo");
                        // The mkdirs result is ignored; it returns false when the folder already
                        // exists, which is harmless here.
                        fileDir.mkdirs();
                        // The name is the current time in milliseconds, so each shot gets a new
                        // file unless two requests fall in the same millisecond.
                        mCameraFilePath = fileDir.getAbsolutePath() + File.separator
                                + System.currentTimeMillis() + ".jpg";
                        // The path is stored before the camera starts so that it is already set,
                        // and saved with the state, when the result arrives.
                        startActivityForResult(Intents.createImageIntent(MainActivity.this, mCameraFilePath), REQUEST_CODE_KIFU_SNAP);
                    }
                });
            }
        });
    }

    /** The camera may outlive this screen, so the photo's path is kept with its state. */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("KEY_CAMERA_FILE_PATH", mCameraFilePath);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results skip every branch, so a cancelled picker or camera does
        // nothing.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_REVIEW) {
                // 分析模式
                Uri uri = data.getData();
                // The picker can finish without a Uri; in that case no screen is opened.
                if (uri == null) {
                    return;
                }
                Intent intent = new Intent(this, ReviewActivity.class);
                intent.putExtra("KEY_SGF_URI", uri);
                intent.putExtra("KEY_TO_LAST", false);
                startActivity(intent);
            } else if (requestCode == REQUEST_CODE_JUDGE) {
                // 判断模式
                Uri uri = data.getData();
                if (uri == null) {
                    return;
                }
                Intent intent = new Intent(this, JudgeActivity.class);
                intent.putExtra("KEY_SGF_URI", uri);
                startActivity(intent);
            } else if (requestCode == REQUEST_CODE_KIFU_SNAP) {
                // 优先使用返回的图片，否则使用拍照保存的文件
                Uri inputUri;
                // The null check on data covers camera apps that return no intent at all and only
                // write to the output file they were given.
                if (data != null && data.getData() != null) {
                    inputUri = data.getData();
                } else {
                    inputUri = Uri.fromFile(new File(mCameraFilePath));
                }
                mHelper.kifuSnap(this, inputUri);
            }
        }
    }
}
