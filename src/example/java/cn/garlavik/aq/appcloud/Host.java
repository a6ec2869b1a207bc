/*
 * Drives one module the way the app's host does, inside a Robolectric test. The constructor
 * prepares permissions, storage and a UZHostActivity window, then builds the module by reflection
 * on that window's UZWebView. call invokes a jsmethod, launches whatever the method started, and
 * hands over to run. run alternates main-looper idling with step until nothing is left to launch
 * or finish. Launched in-app screens form a stack in mScreens, whose top is what top, texts and
 * png read. Intents for classes outside the app are only recorded in mExternal and, when they ask
 * for a result, answered with mPickResult.
 */
package cn.garlavik.aq.appcloud;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.uzmap.pkg.uzcore.UZHostActivity;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Does the host app's part: makes the page's window, binds a module to it, calls its jsmethods,
 * launches the screens they start (and the screens those start), hands results back to the
 * caller, and runs the main looper in real time so engine threads and timers can answer.
 */
public class Host {

    /** A launched screen and who started it for a result (null when not for a result). */
    private static class Screen {
        /**
         * Drives this screen's lifecycle; step pauses, stops and destroys it once the screen
         * finishes.
         */
        final ActivityController<? extends Activity> controller;
        /**
         * Gets the result; null when the screen was started with a negative request code, so no
         * result is delivered.
         */
        final Activity caller;
        /**
         * The intent as started, which receiveResult uses to find the request code the caller
         * started it with.
         */
        final Intent intent;

        Screen(ActivityController<? extends Activity> controller, Activity caller, Intent intent) {
            this.controller = controller;
            this.caller = caller;
            this.intent = intent;
        }
    }

    /**
     * Every module and call context is built on this window's web view; top falls back to it when
     * no screen is open.
     */
    private final ActivityController<UZHostActivity> mWindow;
    /**
     * Stack of launched in-app screens with the last element on top; only launch adds to it and
     * only step removes from it.
     */
    private final List<Screen> mScreens = new ArrayList<>();
    /**
     * Every context made by call, in call order, so its callbacks can be read afterwards.
     */
    private final List<UZModuleContext> mCalls = new ArrayList<>();
    private final List<String> mExternal = new ArrayList<>();
    private final UZModule mModule;
    /** What a picker or camera returns to the screen that asked for it; null leaves it unanswered. */
    private Uri mPickResult;

    /**
     * moduleName is looked up first in this package, then used as a full class name if it contains
     * a dot, otherwise looked up in a second fixed package. The class needs a public constructor
     * that takes a UZWebView.
     */
    public Host(String moduleName) throws Exception {
        // The user has agreed to what the app asks for; a test that needs a refusal denies it again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // As on a device, the public folders (DCIM for the camera's photo) lie in the external storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // FileProvider keeps the roots it read in a static cache, but each test has its own folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is private, so reflection has to open it before it can be read and cleared.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // setup runs the activity through create, start and resume, so the web view exists before
        // the module is built on it.
        mWindow = Robolectric.buildActivity(UZHostActivity.class).setup();
        Class<?> type;
        try {
            type = Class.forName("cn.garlavik.aq.appcloud." + moduleName);
        } catch (ClassNotFoundException e) {
            // Example: "BoardModule" not found in this package is resolved in the second package,
            // while a dotted name is used exactly as given.
            type = Class.forName(moduleName.contains(".") ? moduleName
                    : "com.minetix.zhaofei.miniqupaiplus." + moduleName);
        }
        mModule = (UZModule) type.getConstructor(UZWebView.class).newInstance(webView());
    }

    public UZWebView webView() {
        return mWindow.get().getWebView();
    }

    public UZModule module() {
        return mModule;
    }

    public void setPickResult(Uri uri) {
        mPickResult = uri;
    }

    /** Calls module.jsmethod_NAME with the JSON arguments, as the web layer does. */
    public UZModuleContext call(String method, String json) throws Exception {
        // A null or empty json is treated as "{}"; malformed JSON throws JSONException before
        // anything is recorded.
        UZModuleContext context = new UZModuleContext(webView(), new JSONObject(json == null || json.isEmpty() ? "{}" : json));
        // Recorded before the invoke, so a context whose method throws still appears in calls.
        mCalls.add(context);
        // getMethod finds only public methods, so jsmethod_NAME must be public; an exception
        // thrown inside it arrives wrapped in InvocationTargetException.
        mModule.getClass().getMethod("jsmethod_" + method, UZModuleContext.class).invoke(mModule, context);
        // What the module started now was started from the page's window.
        ShadowActivity.IntentForResult started;
        // Read from the window rather than top, because screens left open by earlier calls would
        // otherwise be taken as the caller.
        while ((started = shadowOf(mWindow.get()).getNextStartedActivityForResult()) != null) {
            launch(mWindow.get(), started.intent, started.requestCode);
        }
        // run(0) still makes one full pass, so screens started during launch and finishes posted
        // meanwhile are handled before call returns.
        run(0);
        return context;
    }

    /** Runs the main looper for the given real time, launching and finishing screens as they ask. */
    public void run(long millis) throws InterruptedException {
        // The deadline is in wall-clock time, not looper time, because engine threads run in real
        // time and can only be waited for by real sleeps.
        long end = System.currentTimeMillis() + millis;
        // do-while, so even millis 0 gives one pass.
        do {
            // Advances the paused main looper's clock by 20 ms and runs the tasks and timers that
            // fall due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Each step changes the stack and can post more work, so the looper is drained again
            // until a step finds nothing to do.
            while (step()) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Sleeping only for timed runs keeps run(0) from waiting; the 20 ms sleep matches the
            // 20 ms looper advance, so the looper clock and real time move roughly together.
            if (millis > 0) {
                Thread.sleep(20);
            }
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Does at most one thing per call, either launching one started intent or retiring one
     * finishing screen, and reports whether it did, so run repeats it until the stack settles.
     * Launches are handled before finishes.
     */
    private boolean step() {
        // Robolectric keeps one list of started intents for all activities, so the caller is taken
        // to be the screen on top, the one the user works in.
        ShadowActivity.IntentForResult started = shadowOf(top()).getNextStartedActivityForResult();
        if (started != null) {
            launch(top(), started.intent, started.requestCode);
            return true;
        }
        // Scanned from the top down, so a finishing top screen is retired before any finishing
        // screen below it.
        for (int i = mScreens.size() - 1; i >= 0; i--) {
            Screen s = mScreens.get(i);
            Activity a = s.controller.get();
            if (a.isFinishing()) {
                ShadowActivity shadow = shadowOf(a);
                int code = shadow.getResultCode();
                Intent data = shadow.getResultIntent();
                // The result code and data are read first, then the activity is torn down before
                // the caller receives them.
                s.controller.pause().stop().destroy();
                mScreens.remove(i);
                if (s.caller != null) {
                    // Only a caller that asked for a result gets one; a screen started with a
                    // request code below zero just disappears.
                    shadowOf(s.caller).receiveResult(s.intent, code, data);
                }
                // The screen below comes back to the front, as on a device.
                if (i == mScreens.size() && !mScreens.isEmpty()) {
                    mScreens.get(i - 1).controller.resume();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves the intent's component to a class on the classpath; an explicit intent naming an
     * unknown class is treated like an implicit one. In-app screens are built and pushed, and
     * everything else is only recorded.
     */
    private void launch(Activity caller, Intent intent, int requestCode) {
        Class<? extends Activity> type = null;
        if (intent.getComponent() != null) {
            try {
                // asSubclass throws ClassCastException if the named class is not an Activity; only
                // ClassNotFoundException is caught here.
                type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                type = null;
            }
        }
        if (type == null) {
            // A picker, the camera or a share sheet: outside the app.
            mExternal.add(intent.getAction() + " " + intent.getType());
            // A plain startActivity carries request code -1, so only real requests get the picked
            // Uri, delivered at once as the result intent's data with RESULT_OK.
            if (requestCode >= 0 && mPickResult != null) {
                shadowOf(caller).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(mPickResult));
            }
            return;
        }
        if (!mScreens.isEmpty()) {
            // The old top is paused before the new screen is created, as a device would do.
            mScreens.get(mScreens.size() - 1).controller.pause();
        }
        // setup carries the new screen through resume, so its views exist when a later step, texts
        // or png reads them.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        // The caller is kept only for result requests; step treats null as "deliver no result".
        mScreens.add(new Screen(controller, requestCode >= 0 ? caller : null, intent));
    }

    /** The screen on top, or the host window when no screen is open. */
    public Activity top() {
        return mScreens.isEmpty() ? mWindow.get() : mScreens.get(mScreens.size() - 1).controller.get();
    }

    public List<UZModuleContext> calls() {
        return mCalls;
    }

    public List<String> external() {
        return mExternal;
    }

    /** The texts shown on the top screen and in a dialog over it. */
    public List<String> texts() {
        List<String> out = new ArrayList<>();
        // The decor view covers the whole window, so texts in any title bar are included along
        // with the content.
        collect(top().getWindow().getDecorView(), out);
        // The most recent dialog of any activity; isShowing skips one that has already been
        // dismissed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), out);
        }
        return out;
    }

    private static void collect(View view, List<String> out) {
        // An invisible or gone view hides its whole subtree, so the walk stops there. Order is
        // depth-first, each parent before its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            // Empty texts are dropped; an EditText is a TextView, so its typed content is
            // collected too.
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the top screen into a PNG file. */
    public void png(File file) throws Exception {
        View root = top().getWindow().getDecorView();
        // A view not yet laid out has width or height 0, which createBitmap rejects, so each side
        // is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Parent folders are created so a fresh output path works; the result of mkdirs is not
        // checked.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
