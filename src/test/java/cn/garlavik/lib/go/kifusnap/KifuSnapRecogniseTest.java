/*
 * Runs RemoteKifuSnap and LocalKifuSnap against an HttpServer on the loopback address, which the
 * recognisers reach through the ServerAddress system property. Each request is logged as its path
 * plus the body up to the first '=', so a test can check which endpoints were called and in what
 * order. The root path always answers 500, and other paths answer the JSON given to serve, or 500
 * when none is given. Every test must call serve first, because stopServer stops mServer without a
 * null check.
 */
package cn.garlavik.lib.go.kifusnap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import cn.garlavik.lib.go.sgf.SgfGame;
import cn.garlavik.lib.go.sgf.SgfNode;
import cn.garlavik.lib.go.util.ServerAddress;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The recognisers' branches: remote plan A failing over to plan B, its position JSON, failures. */
@RunWith(RobolectricTestRunner.class)
public class KifuSnapRecogniseTest {

    /**
     * Synchronized because the handler adds to it from the server's dispatch thread, not from the
     * test thread.
     */
    private final List<String> mRequests = Collections.synchronizedList(new ArrayList<>());
    private final List<Integer> mStates = new ArrayList<>();
    private HttpServer mServer;

    @After
    public void stopServer() {
        System.clearProperty(ServerAddress.PROPERTY);
        mServer.stop(0);
    }

    /** Answers plan A with 500, and plan B with the given JSON (500 when null). */
    private void serve(String planB) throws Exception {
        // Port 0 lets the system pick a free port, which getAddress() reads back below; a backlog
        // of 0 takes the system default.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            String path = exchange.getRequestURI().getPath();
            // A body such as "resized_image=..." on the root path logs "/ resized_image="; a body
            // without '=' makes indexOf return -1, so only the path and a space are logged.
            mRequests.add(path + " " + body.substring(0, body.indexOf('=') + 1));
            byte[] answer = planB == null || path.equals("/") ? new byte[0] : planB.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells the exchange that no body follows, so an empty answer goes out
            // as a bare 500.
            exchange.sendResponseHeaders(answer.length == 0 ? 500 : 200, answer.length == 0 ? -1 : answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        mServer.start();
        System.setProperty(ServerAddress.PROPERTY, "http://127.0.0.1:" + mServer.getAddress().getPort());
    }

    /** A plain image; each test uses its own colour, as recognised images are remembered. */
    private static String image(int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(38, 38, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // The name is the colour as a signed int, so 0xFF336699 becomes -13408615.png; distinct
        // colours keep the files, and so the remembered results, apart.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), color + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    @Test
    public void planBAnswersWhenPlanAFailsAndItsPositionBecomesSetupStones() throws Exception {
        StringBuilder position = new StringBuilder();
        for (int i = 0; i < 19 * 19; i++) {
            // Two characters a point, row by row: black at (0, 0), white at column 5 of row 2.
            position.append(i == 0 ? "# " : i == 2 * 19 + 5 ? "O " : ". ");
        }
        // Index 43 is row 2, column 5, which the test expects as AW "fc"; index 0 gives AB "aa".
        serve("{\"size\":\"19\",\"position\":\"" + position + "\"}");
        SgfGame game = new RemoteKifuSnap().recognise(image(0xFF336699), mStates::add);

        // Plan A goes to the root path first, and plan B is asked only after plan A's 500.
        assertEquals(List.of("/ resized_image=", "/weiqi_app/public/player/pic pic="), mRequests);
        // Only the last state is checked, because earlier progress states are reported before it.
        assertEquals(IKifuSnapCallback.STATE_SUCCESS, (int) mStates.get(mStates.size() - 1));
        assertEquals(19, game.getBoardSize());
        SgfNode stones = game.getRootNode().getNextNode();
        assertEquals("aa", stones.getProperty("AB"));
        assertEquals("fc", stones.getProperty("AW"));
    }

    @Test
    public void aRecognitionThatFailsGivesNoGame() throws Exception {
        serve(null);
        assertNull(new RemoteKifuSnap().recognise(image(0xFF993366), mStates::add));
        // Both plans were tried, and each answered 500.
        assertEquals(2, mRequests.size());
        assertEquals(IKifuSnapCallback.STATE_FAIL, (int) mStates.get(mStates.size() - 1));

        mStates.clear();
        File notAnImage = new File(RuntimeEnvironment.getApplication().getFilesDir(), "note.jpg");
        Files.write(notAnImage.toPath(), "not an image".getBytes(StandardCharsets.UTF_8));
        assertNull(new LocalKifuSnap(RuntimeEnvironment.getApplication()).recognise(notAnImage.getPath(), mStates::add));
        // The local recogniser reports exactly these two states for an unreadable file.
        assertEquals(List.of(IKifuSnapCallback.STATE_RECOGNISING, IKifuSnapCallback.STATE_FAIL), mStates);

        mStates.clear();
        // As on a device, a file that is no image decodes to no bitmap.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        assertNull(new RemoteKifuSnap().recognise(notAnImage.getPath(), mStates::add));
        assertEquals(IKifuSnapCallback.STATE_FAIL, (int) mStates.get(mStates.size() - 1));
    }

    @Test
    public void aReplyWithoutASizeIsAskedForAgain() throws Exception {
        serve("{\"position\":\"\"}");
        String image = image(0xFF669933);
        assertNull(new RemoteKifuSnap().recognise(image, mStates::add));
        assertNull(new RemoteKifuSnap().recognise(image, mStates::add));
        // The second call with the same image asks the server again: four requests, two for each
        // call, show that a reply without a size was not remembered as a result.
        assertEquals(4, mRequests.size());
    }
}
