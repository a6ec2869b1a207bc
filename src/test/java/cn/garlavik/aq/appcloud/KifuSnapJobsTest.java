package cn.garlavik.aq.appcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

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
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KifuSnapJobsTest {

    /** The photo's stones, as the SGF points the recogniser should give. */
    private static final Set<String> STONES = new TreeSet<>(Arrays.asList("Bdd", "Bcq", "Bdq", "Wpd", "Wdp"));

    /** A 19x19 board photo: one cell a point, wood colour, black and white stones. */
    private static File photo() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(380, 380, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(0xDC, 0xB3, 0x5C));
        Paint paint = new Paint();
        for (String stone : STONES) {
            paint.setColor(stone.charAt(0) == 'B' ? Color.BLACK : Color.WHITE);
            canvas.drawCircle((stone.charAt(1) - 'a') * 20 + 10, (stone.charAt(2) - 'a') * 20 + 10, 9, paint);
        }
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "board.jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The stones on the board at the game's last node. */
    private static Set<String> stones(String sgfPath) {
        SgfGameEditor editor = new SgfGameEditor(Sgf.createFromFile(sgfPath));
        editor.last();
        Set<String> out = new TreeSet<>();
        for (int x = 0; x < 19; x++) {
            for (int y = 0; y < 19; y++) {
                byte color = editor.getGoGame().getColor(new Intersection(x, y));
                if (color != 0) {
                    out.add((color == 1 ? "B" : "W") + (char) ('a' + x) + (char) ('a' + y));
                }
            }
        }
        return out;
    }

    private static Activity waitFor(Host host, Class<?> type) throws Exception {
        for (int i = 0; i < 150 && host.top().getClass() != type; i++) {
            host.run(100);
        }
        assertSame(type, host.top().getClass());
        return host.top();
    }

    /** Taps point (x, y) of a board-sized view (coordinates shown: 20 squares a side). */
    private static void tap(View view, int x, int y) {
        float square = Math.min(view.getWidth(), view.getHeight()) / 20f;
        float px = view.getLeft() + square * (x + 1), py = view.getTop() + square * (y + 1);
        View target = (View) view.getParent();
        long t = SystemClock.uptimeMillis();
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px, py, 0));
        target.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, px, py, 0));
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void kifuSnapOpensReviewAtThePhotosPosition() throws Exception {
        Host host = new Host("AhQModule");
        host.call("kifuSnap", "{\"ImgPath\":\"" + photo() + "\",\"BlackName\":\"Ke\",\"WhiteName\":\"Lee\"}");
        Intent intent = waitFor(host, ReviewActivity.class).getIntent();
        assertTrue(intent.getBooleanExtra("KEY_TO_LAST", false));
        assertEquals(STONES, stones(intent.getStringExtra("KEY_SGF_PATH")));
        assertEquals("Ke", Sgf.createFromFile(intent.getStringExtra("KEY_SGF_PATH")).getBlackName());
    }

    /** Counts the position (点目) with the engine and waits for the count. */
    private static String score(Host host, Activity preview) throws Exception {
        preview.findViewById(R.id.score).performClick();
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TextView info = preview.findViewById(R.id.info);
        for (int i = 0; i < 100 && info.getText().length() == 0; i++) {
            host.run(100);
        }
        return info.getText().toString();
    }

    private static JSONObject done(Host host, Activity preview) throws Exception {
        preview.findViewById(R.id.done).performClick();
        host.run(0);
        assertSame(host.module().activity(), host.top());
        List<String> callbacks = host.calls().get(0).getCallbacks();
        assertEquals(1, callbacks.size());
        return new JSONObject(callbacks.get(0).replaceFirst("^success ", ""));
    }

    @Test
    public void refereeModePreviewScoresMarksDeadChangesTheResultAndReturnsIt() throws Exception {
        Host host = new Host("AhQModule");
        host.call("kifuSnap", "{\"ImgPath\":\"" + photo() + "\",\"RefereeMode\":true,\"MatchName\":\"Cup\"}");
        Activity preview = waitFor(host, KifuSnapPreviewActivity.class);
        String counted = score(host, preview);
        assertTrue(counted, counted.startsWith("黑棋:"));
        // Marks the white stone at dp dead: the count changes.
        tap(preview.findViewById(R.id.terrain_map), 3, 15);
        assertNotEquals(counted, ((TextView) preview.findViewById(R.id.info)).getText().toString());

        preview.findViewById(R.id.change).performClick();
        ((RadioGroup) dialog().findViewById(R.id.result_group)).check(R.id.black_win);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(0);
        JSONObject result = done(host, preview);
        assertEquals("黑胜", result.getString("Result"));
        assertTrue(new File(result.getString("ImgPath")).isFile());
        assertEquals(STONES, stones(result.getString("SgfPath")));
        assertEquals("Cup", Sgf.createFromFile(result.getString("SgfPath")).getGameName());
    }

    @Test
    public void previewRefreshRecognisesThePhotoAgainThroughTheServer() throws Exception {
        StandInServer server = new StandInServer(0);
        server.start();
        System.setProperty(ServerAddress.PROPERTY, server.base());
        try {
            Host host = new Host("AhQModule");
            host.call("kifuSnap", "{\"ImgPath\":\"" + photo() + "\",\"RefereeMode\":true}");
            Activity preview = waitFor(host, KifuSnapPreviewActivity.class);
            preview.findViewById(R.id.eraser).performClick();
            tap(preview.findViewById(R.id.board), 3, 3);
            preview.findViewById(R.id.mark_dead).performClick();
            score(host, preview);
            TextView shownResult = preview.findViewById(R.id.result);
            preview.findViewById(R.id.refresh).performClick();
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            for (int i = 0; i < 100 && shownResult.getText().length() > 0; i++) {
                host.run(100);
            }
            // The new position needs a new count before done returns it.
            assertEquals("", shownResult.getText().toString());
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
        Intent chooser = shadowOf(host.top()).peekNextStartedActivityForResult().intent;
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes to the preset path and returns no data.
        try (OutputStream out = host.top().getContentResolver().openOutputStream(output)) {
            out.write(java.nio.file.Files.readAllBytes(photo().toPath()));
        }
        host.run(0);
        shadowOf(host.top()).receiveResult(chooser, Activity.RESULT_OK, null);
        Intent review = waitFor(host, ReviewActivity.class).getIntent();
        assertEquals(STONES, stones(review.getStringExtra("KEY_SGF_PATH")));
    }

    @Test
    public void homeScreenEntryRecognisesAPickedPhoto() throws Exception {
        Host host = new Host("AhQModule");
        host.setPickResult(Uri.fromFile(photo()));
        host.call("startMain", "{}");
        host.top().findViewById(R.id.kifu_snap).performClick();
        Intent review = waitFor(host, ReviewActivity.class).getIntent();
        assertEquals(STONES, stones(review.getStringExtra("KEY_SGF_PATH")));
    }

    @Test
    public void aMissingPhotoEndsQuietly() throws Exception {
        Host host = new Host("AhQModule");
        UZModuleContext call = host.call("kifuSnap", "{\"ImgPath\":\"/no/such/board.jpg\",\"RefereeMode\":true}");
        host.run(1000);
        assertSame(host.module().activity(), host.top());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(call.getCallbacks().isEmpty());
    }
}
