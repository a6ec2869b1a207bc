/*
 * Feeds a drawn board photo into kifu snap through every entry point, the module call, the
 * module's camera method and the home screen's pick and camera options, and checks the position
 * that comes out. photo draws a known set of stones, stones reads the stones back from a saved
 * SGF, and the tests compare both against STONES. Referee mode goes through
 * KifuSnapPreviewActivity, where score, tap, done and the dialogs drive counting, marking dead
 * stones, changing the result, saving and sharing before the result JSON is returned. Other tests
 * cover a count racing an edit, recognition again through the server, a recreated home screen and
 * a missing photo.
 */
package cn.garlavik.aq.appcloud;

import static cn.garlavik.aq.appcloud.JudgeJobsTest.untilPosted;
import static cn.garlavik.aq.appcloud.ReviewJobsTest.dialog;
import static cn.garlavik.aq.appcloud.ReviewJobsTest.press;
import static cn.garlavik.aq.appcloud.ReviewJobsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.garlavik.lib.go.Intersection;
import cn.garlavik.lib.go.logic.SgfGameEditor;
import cn.garlavik.lib.go.sgf.Sgf;
import cn.garlavik.lib.go.util.ServerAddress;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import stubs.StandInServer;

/** A7, A8 and the home screen's entry: a board photo becomes a position through the real classes. */
@RunWith(RobolectricTestRunner.class)
public class KifuSnapJobsTest {

    /** The photo's stones, as the SGF points the recogniser should give. */
    private static final Set<String> STONES = new TreeSet<>(Arrays.asList("Bdd", "Bcq", "Bdq", "Wpd", "Wdp"));

    /** A 19x19 board photo: one 20-pixel cell a point, wood colour, black and white stones. */
    private static File photo() throws Exception {
        // 380 = 19 points times 20 pixels, so point index i has its centre at pixel i * 20 + 10.
        int[] pixels = new int[380 * 380];
        Arrays.fill(pixels, Color.rgb(0xDC, 0xB3, 0x5C));
        for (String stone : STONES) {
            // For Bdd, d - a is 3, giving a centre of (70, 70); the second letter gives the column
            // and the third the row, as in SGF.
            int cx = (stone.charAt(1) - 'a') * 20 + 10, cy = (stone.charAt(2) - 'a') * 20 + 10;
            for (int x = cx - 9; x < cx + 9; x++) {
                for (int y = cy - 9; y < cy + 9; y++) {
                    // Only pixels whose centres lie within 9 of the stone's centre are painted, so
                    // each stone is a disc inside its own 20-pixel cell.
                    if (Math.hypot(x + 0.5 - cx, y + 0.5 - cy) < 9) {
                        // Pixels are stored row by row, so (x, y) is at index y * 380 + x.
                        pixels[y * 380 + x] = stone.charAt(0) == 'B' ? Color.BLACK : Color.WHITE;
                    }
                }
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, 380, 380, Bitmap.Config.ARGB_8888);
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "board.jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            // The file is saved as JPEG at quality 90, so the recogniser reads lossy pixels, not
            // the exact colours drawn.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The stones on the board at the game's last node. */
    private static Set<String> stones(String sgfPath) {
        SgfGameEditor editor = new SgfGameEditor(Sgf.createFromFile(sgfPath));
        // last moves the editor to the final node, so the board holds the position after the whole
        // game.
        editor.last();
        Set<String> out = new TreeSet<>();
        for (int x = 0; x < 19; x++) {
            for (int y = 0; y < 19; y++) {
                byte color = editor.getGoGame().getColor(new Intersection(x, y));
                // Colour 0 is an empty point; 1 is written as B and any other value as W, in the
                // same notation as STONES.
                if (color != 0) {
                    out.add((color == 1 ? "B" : "W") + (char) ('a' + x) + (char) ('a' + y));
                }
            }
        }
        return out;
    }

    private static Activity waitFor(Host host, Class<?> type) throws Exception {
        // The class must match exactly; a subclass on top would not satisfy the wait.
        until(host, 30000, () -> host.top().getClass() == type);
        return host.top();
    }

    /** Taps point (x, y) of a board-sized view (coordinates shown: 20 squares a side). */
    private static void tap(View view, int x, int y) {
        // The view is split into 20 squares a side, one more than the board's 19, and point (x, y)
        // lies x + 1 and y + 1 squares from the view's corner; in a 400-pixel view, point (3, 15)
        // is at 80 and 320.
        float square = Math.min(view.getWidth(), view.getHeight()) / 20f;
        float px = view.getLeft() + square * (x + 1), py = view.getTop() + square * (y + 1);
        // px and py are in the parent's coordinates, since getLeft and getTop are offsets within
        // the parent, so the events go to the parent.
        View target = (View) view.getParent();
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same time and spot make a tap.
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px, py, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, px, py, 0));
    }

    @Test
    public void kifuSnapOpensReviewAtThePhotosPosition() throws Exception {
        Host host = new Host("AhQModule");
        host.call("kifuSnap", "{\"ImgPath\":\"" + photo() + "\",\"BlackName\":\"Ke\",\"WhiteName\":\"Lee\"}");
        Intent intent = waitFor(host, ReviewActivity.class).getIntent();
        // KEY_TO_LAST has the review screen open at the last node, where the photo's stones stand.
        assertTrue(intent.getBooleanExtra("KEY_TO_LAST", false));
        assertEquals(STONES, stones(intent.getStringExtra("KEY_SGF_PATH")));
        // BlackName from the call is written into the SGF.
        assertEquals("Ke", Sgf.createFromFile(intent.getStringExtra("KEY_SGF_PATH")).getBlackName());
    }

    /** Counts the position (点目) with the engine and waits for the count. */
    private static String score(Host host, Activity preview) throws Exception {
        preview.findViewById(R.id.score).performClick();
        // The negative button of the count dialog starts the engine count, as in the judge tests.
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TextView info = preview.findViewById(R.id.info);
        // An empty info text means the count has not arrived yet.
        until(host, 30000, () -> info.getText().length() > 0);
        return info.getText().toString();
    }

    private static JSONObject done(Host host, Activity preview) throws Exception {
        preview.findViewById(R.id.done).performClick();
        host.run(0);
        // done closes the preview, and the module's own activity must be on top again.
        assertSame(host.module().activity(), host.top());
        // The first call made on this host is the kifuSnap call, and exactly one callback must
        // come back for it.
        List<String> callbacks = host.calls().get(0).getCallbacks();
        assertEquals(1, callbacks.size());
        // Callbacks are recorded as success followed by the JSON, so that prefix is cut off before
        // parsing.
        return new JSONObject(callbacks.get(0).replaceFirst("^success ", ""));
    }

    @Test
    public void refereeModePreviewScoresMarksDeadChangesTheResultAndReturnsIt() throws Exception {
        Host host = new Host("AhQModule");
        host.call("kifuSnap", "{\"ImgPath\":\"" + photo() + "\",\"RefereeMode\":true,\"MatchName\":\"Cup\"}");
        Activity preview = waitFor(host, KifuSnapPreviewActivity.class);
        String counted = score(host, preview);
        // The count is also the assertion message, so a failure shows the text that was counted.
        assertTrue(counted, counted.startsWith("黑棋:"));
        // Marks the white stone at dp dead: the count changes.
        tap(preview.findViewById(R.id.terrain_map), 3, 15);
        // No host run comes between the tap and the check, so the changed count must be on screen
        // as soon as the tap returns.
        assertNotEquals(counted, ((TextView) preview.findViewById(R.id.info)).getText().toString());

        preview.findViewById(R.id.change).performClick();
        ((RadioGroup) dialog().findViewById(R.id.result_group)).check(R.id.black_win);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(0);
        // Saved under a name of one's own, the game is shared and returned from there.
        File saved = new File(preview.getExternalCacheDir(), "final.sgf");
        preview.findViewById(R.id.save).performClick();
        ((EditText) dialog().findViewById(R.id.path)).setText(saved.getPath());
        // The path typed in the save dialog becomes the SgfPath that done returns.
        press(host, DialogInterface.BUTTON_POSITIVE);
        preview.findViewById(R.id.share).performClick();
        host.run(0);
        assertTrue(host.external().contains(Intent.ACTION_CHOOSER + " null"));
        JSONObject result = done(host, preview);
        assertEquals("黑胜", result.getString("Result"));
        // ImgPath in the result must name an existing file.
        assertTrue(new File(result.getString("ImgPath")).isFile());
        assertEquals(saved.getPath(), result.getString("SgfPath"));
        assertEquals(STONES, stones(result.getString("SgfPath")));
        // MatchName from the call is written as the game name.
        assertEquals("Cup", Sgf.createFromFile(result.getString("SgfPath")).getGameName());
    }

    @Test
    public void anEditWhileACountIsOnItsWayDropsTheCount() throws Exception {
        Host host = new Host("AhQModule");
        host.call("kifuSnap", "{\"ImgPath\":\"" + photo() + "\",\"RefereeMode\":true}");
        Activity preview = waitFor(host, KifuSnapPreviewActivity.class);
        // A first count completes; then the eraser is picked and a second count is started.
        score(host, preview);
        preview.findViewById(R.id.eraser).performClick();
        preview.findViewById(R.id.score).performClick();
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // One idle lets the count start; untilPosted then waits until its result is queued on the
        // paused main looper.
        shadowOf(Looper.getMainLooper()).idle();
        untilPosted();
        // Erasing dd while that result is still queued is the edit under test; host.run then
        // delivers the stale count, and the test passes if nothing throws.
        tap(preview.findViewById(R.id.board), 3, 3);
        host.run(0);
    }

    @Test
    public void previewRefreshRecognisesThePhotoAgainThroughTheServer() throws Exception {
        // A server with no files is enough here; the preview's refresh goes through it.
        StandInServer server = new StandInServer(0);
        server.start();
        System.setProperty(ServerAddress.PROPERTY, server.base());
        try {
            Host host = new Host("AhQModule");
            host.call("kifuSnap", "{\"ImgPath\":\"" + photo() + "\",\"RefereeMode\":true}");
            Activity preview = waitFor(host, KifuSnapPreviewActivity.class);
            preview.findViewById(R.id.eraser).performClick();
            // With the eraser picked, tapping (3, 3), point dd, removes that black stone from the
            // recognised position.
            tap(preview.findViewById(R.id.board), 3, 3);
            // Switching to mark-dead mode before counting leaves the eraser mode.
            preview.findViewById(R.id.mark_dead).performClick();
            score(host, preview);
            TextView shownResult = preview.findViewById(R.id.result);
            preview.findViewById(R.id.refresh).performClick();
            // Confirming the refresh has the photo recognised again, and the shown result is
            // cleared.
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The new position needs a new count before done returns it.
            until(host, 30000, () -> shownResult.getText().length() == 0);
            score(host, preview);
            JSONObject result = done(host, preview);
            // The erased stone at dd is back.
            assertEquals(STONES, stones(result.getString("SgfPath")));
        } finally {
            System.clearProperty(ServerAddress.PROPERTY);
            server.stop();
        }
    }

    @Test
    public void startKifuSnapReadsTheCameraPhotoAtThePresetPath() throws Exception {
        Host host = new Host("AhQModule");
        UZModuleContext call = new UZModuleContext(host.webView(), new JSONObject("{}"));
        ((AhQModule) host.module()).jsmethod_startKifuSnap(call);
        // The method starts a chooser for a result, and its first initial intent is the camera
        // intent.
        Intent chooser = shadowOf(host.top()).peekNextStartedActivityForResult().intent;
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        // EXTRA_OUTPUT is the preset path the camera is told to write to.
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes to the preset path and returns no data.
        try (OutputStream out = host.top().getContentResolver().openOutputStream(output)) {
            // Writing the photo there plays the camera's part.
            out.write(java.nio.file.Files.readAllBytes(photo().toPath()));
        }
        host.run(0);
        // The result comes back with null data, so the photo can only be read from the preset
        // path.
        shadowOf(host.top()).receiveResult(chooser, Activity.RESULT_OK, null);
        Intent review = waitFor(host, ReviewActivity.class).getIntent();
        assertEquals(STONES, stones(review.getStringExtra("KEY_SGF_PATH")));
    }

    @Test
    public void homeScreenEntryRecognisesAPickedPhoto() throws Exception {
        Host host = new Host("AhQModule");
        // The picked photo is what the home screen's kifu snap entry receives when it asks for a
        // file.
        host.setPickResult(Uri.fromFile(photo()));
        host.call("startMain", "{}");
        host.top().findViewById(R.id.kifu_snap).performClick();
        Intent review = waitFor(host, ReviewActivity.class).getIntent();
        assertEquals(STONES, stones(review.getStringExtra("KEY_SGF_PATH")));
    }

    @Test
    public void homeScreenCameraPhotoAfterTheScreenWasRecreated() throws Exception {
        Host host = new Host("AhQModule");
        host.call("startMain", "{}");
        Activity main = host.top();
        main.findViewById(R.id.kifu_snap).performClick();
        Intent chooser = shadowOf(main).peekNextStartedActivityForResult().intent;
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        try (OutputStream out = main.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(java.nio.file.Files.readAllBytes(photo().toPath()));
        }
        // The home screen is recreated while the camera is open; the camera returns no data.
        Bundle state = new Bundle();
        // onSaveInstanceState is called by reflection to capture the state the system would save.
        ReflectionHelpers.callInstanceMethod(main, "onSaveInstanceState", ClassParameter.from(Bundle.class, state));
        // A new MainActivity is built from that bundle, and the camera result below is delivered
        // to it, not to main.
        Activity recreated = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        host.run(0);
        shadowOf(recreated).receiveResult(chooser, Activity.RESULT_OK, null);
        Intent review = waitFor(host, ReviewActivity.class).getIntent();
        // The review must still show the photo's stones, though the result reached only the
        // recreated screen.
        assertEquals(STONES, stones(review.getStringExtra("KEY_SGF_PATH")));
    }

    @Test
    public void aMissingPhotoEndsQuietly() throws Exception {
        Host host = new Host("AhQModule");
        UZModuleContext call = host.call("kifuSnap", "{\"ImgPath\":\"/no/such/board.jpg\",\"RefereeMode\":true}");
        // Waits until the last dialog shown is closed.
        until(host, 10000, () -> !ShadowDialog.getLatestDialog().isShowing());
        assertSame(host.module().activity(), host.top());
        // No callback at all is sent for a missing photo, whereas the judge call answers a missing
        // file with success.
        assertTrue(call.getCallbacks().isEmpty());
    }
}
