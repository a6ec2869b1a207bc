/*
 * Drives MiniQuPaiModule through Host, calling its methods by name with JSON arguments and reading
 * the callback strings each call collects, each of which starts with success or error. The tests
 * cover the permission check, a recording made by holding the recorder's button, the cache size
 * and clearing the cache, a cancelled result and one without a path, and a camera that fails to
 * open, which a Robolectric shadow imitates.
 */
package com.minetix.zhaofei.miniqupaiplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.garlavik.aq.appcloud.Host;

import com.mabeijianxi.smallvideorecord2.MediaRecorderActivity;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MiniQuPaiModuleTest {

    @Test
    public void permissionCheckAsksForWhatIsMissingAndAnswersAtOnce() throws Exception {
        Host host = new Host("MiniQuPaiModule");
        // RECORD_AUDIO is denied so that there is something to ask for, yet the check still
        // answers success at once.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        UZModuleContext call = host.call("permissionCheck", "{}");
        assertEquals("success {\"status\":true}", call.getCallbacks().get(0));
        assertNotNull(shadowOf(host.top()).getLastRequestedPermission());
    }

    @Test
    public void recordReturnsBothFilesThenCacheSizeAndClear() throws Exception {
        Host host = new Host("MiniQuPaiModule");
        // Durations are given in seconds: a maxDuration of 5 becomes a RECORD_TIME_MAX of 5000
        // milliseconds.
        UZModuleContext call = host.call("record", "{\"minDuration\":2,\"maxDuration\":5,\"videoWidth\":480}");
        Activity recorder = host.top();
        assertTrue(recorder instanceof MediaRecorderActivity);
        assertEquals(5000, RecorderConfig.RECORD_TIME_MAX);

        // Three seconds lies between the 2-second minimum and the 5-second maximum.
        hold(recorder, 3000);
        host.run(0);
        JSONObject data = new JSONObject(call.getCallbacks().get(0).substring("success ".length())).getJSONObject("data");
        assertTrue(new File(data.getString("videoPath")).isFile());
        assertTrue(new File(data.getString("thumbnailPath")).isFile());

        UZModuleContext size = host.call("getCacheSize", "{}");
        // The size is a string with two decimals, here below one.
        assertTrue(size.getCallbacks().get(0).matches(".*\"cacheSize\":\"0\\.\\d\\d\".*"));
        assertTrue(new File(MiniQuPaiModule.VIDEOPATH).list().length > 0);
        host.call("clearCache", "{}");
        assertEquals("success {\"status\":true,\"cacheSize\":\"0.00\"}", host.call("getCacheSize", "{}").getCallbacks().get(0));
    }

    @Test
    public void aCancelledRecordingSendsNothingAndOneWithoutAPathReportsAnError() throws Exception {
        Host host = new Host("MiniQuPaiModule");
        UZModuleContext call = host.call("record", "{}");
        host.top().onBackPressed();
        // Backing out asks for confirmation; its positive button leaves the recorder, and no
        // callback follows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(0);
        assertEquals(0, call.getCallbacks().size());

        // RESULT_OK with an empty Intent carries no path and gives an error with an empty msg.
        host.module().onActivityResult(MiniQuPaiModule.ACTIVITY_REQUEST_CODE_A, Activity.RESULT_OK, new Intent());
        assertEquals("error {\"status\":false} {\"msg\":\"\"}", call.getCallbacks().get(0));
    }

    /** A camera that another app holds: opening it fails. */
    @Implements(Camera.class)
    public static class BusyCamera {
        @Implementation
        protected static Camera open(int cameraId) {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void recordWithTheCameraBusyReportsAnError() throws Exception {
        Host host = new Host("MiniQuPaiModule");
        // The expected msg is the module's Chinese text for an unusable camera.
        UZModuleContext call = host.call("record", "{\"isBackCamera\":false}");
        assertEquals("error {\"status\":false} {\"msg\":\"相机不可用\"}", call.getCallbacks().get(0));
    }

    /** Holds the recorder's button for the given time. */
    private static void hold(Activity recorder, long millis) {
        View button = ((ViewGroup) ((ViewGroup) recorder.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        long down = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // idleFor advances Robolectric's clock and runs whatever the main looper has due, so
        // SystemClock reads millis later at ACTION_UP.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        long up = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, 0, 0, 0));
    }
}
