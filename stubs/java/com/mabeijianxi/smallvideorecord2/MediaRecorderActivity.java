/*
 * Stand-in for the small-video-record2 library's recorder screen (see JianXiCamera). There is no
 * camera here: holding the record button "records" for as long as it is held, within
 * RecorderConfig's limits, then the screen writes a placeholder video file (a text header giving
 * the recording's settings) and a solid-colour JPEG thumbnail of the video size into the cache
 * folder, and returns their paths as the "videoPath" and "thumbnailPath" extras.
 */
package com.mabeijianxi.smallvideorecord2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.minetix.zhaofei.miniqupaiplus.RecorderConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class MediaRecorderActivity extends Activity {

    private static final int PREVIEW_COLOR = Color.rgb(40, 40, 40);

    private long mRecordStart;

    private final Runnable mStopAtMax = new Runnable() {
        @Override
        public void run() {
            stopRecording();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (RecorderConfig.isFullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(PREVIEW_COLOR);
        Button record = new Button(this);
        record.setText(RecorderConfig.recordText);
        record.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mRecordStart = SystemClock.uptimeMillis();
                    v.postDelayed(mStopAtMax, RecorderConfig.RECORD_TIME_MAX);
                } else if (event.getAction() == MotionEvent.ACTION_UP && mRecordStart > 0) {
                    v.removeCallbacks(mStopAtMax);
                    if (SystemClock.uptimeMillis() - mRecordStart < RecorderConfig.RECORD_TIME_MIN) {
                        // Too short: nothing is kept and the user may try again.
                        mRecordStart = 0;
                        Toast.makeText(MediaRecorderActivity.this, RecorderConfig.recordHint, Toast.LENGTH_SHORT).show();
                    } else {
                        stopRecording();
                    }
                }
                return true;
            }
        });
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        params.bottomMargin = (int) (48 * getResources().getDisplayMetrics().density);
        root.addView(record, params);
        setContentView(root);
    }

    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this)
                .setMessage(RecorderConfig.exitDialogMessage)
                .setPositiveButton(RecorderConfig.dialogYes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                })
                .setNegativeButton(RecorderConfig.dialogNo, null)
                .show();
    }

    private void stopRecording() {
        if (mRecordStart == 0) {
            return;
        }
        long duration = Math.min(SystemClock.uptimeMillis() - mRecordStart, RecorderConfig.RECORD_TIME_MAX);
        mRecordStart = 0;
        int width = RecorderConfig.SMALL_VIDEO_WIDTH;
        int height = RecorderConfig.SMALL_VIDEO_HEIGHT;
        if (height <= 0) {
            // Height 0 follows the screen's shape, e.g. width 480 on a 1080x1920 screen gives 853.
            height = width * getResources().getDisplayMetrics().heightPixels
                    / getResources().getDisplayMetrics().widthPixels;
        }
        File dir = new File(JianXiCamera.getVideoCachePath());
        // The folder may have been deleted by a cache clear since the module created it.
        dir.mkdirs();
        String name = String.valueOf(System.currentTimeMillis());
        File video = new File(dir, name + ".mp4");
        File thumbnail = new File(dir, name + ".jpg");
        String header = "stand-in recording\nsize " + width + "x" + height + "\nduration " + duration
                + " ms\nframe rate " + RecorderConfig.MAX_FRAME_RATE + "\nbitrate " + RecorderConfig.VIDEO_BITRATE
                + "\ncamera " + (RecorderConfig.isBackCamera ? "back" : "front") + "\n";
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(PREVIEW_COLOR);
        try (OutputStream videoOut = new FileOutputStream(video);
             OutputStream thumbnailOut = new FileOutputStream(thumbnail)) {
            videoOut.write(header.getBytes(StandardCharsets.UTF_8));
            frame.compress(Bitmap.CompressFormat.JPEG, 80, thumbnailOut);
        } catch (IOException e) {
            // The paths are still returned; the caller finds no video file and reports a failure.
            e.printStackTrace();
        } finally {
            frame.recycle();
        }
        Intent data = new Intent();
        data.putExtra("videoPath", video.getAbsolutePath());
        data.putExtra("thumbnailPath", thumbnail.getAbsolutePath());
        setResult(RESULT_OK, data);
        finish();
    }
}
