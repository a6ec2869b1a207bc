/*
 * Recognises a Go board photo by uploading it to a web service and turning the JSON reply into an
 * SgfGame of setup stones. recognise shrinks and JPEG-encodes the image, checks the static POOL
 * cache, then posts to the first address; a non-200 reply or any exception hands the same encoded
 * string to planB, which posts to the second address. Both paths pass the reply to parse and store
 * the raw JSON in POOL keyed by the encoded image. Progress goes to the optional callback as
 * ENCODING, UPLOADING, RECOGNISING and SUCCESS, or FAIL when nothing works.
 */
package cn.garlavik.lib.go.kifusnap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import cn.garlavik.lib.go.sgf.SgfGame;
import cn.garlavik.lib.go.sgf.SgfNode;
import cn.garlavik.lib.go.util.ServerAddress;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteKifuSnap {

    private static final String KIFU_SNAP_URL = "https://www.crazy-sensei.com/?location=upload_image_ajax";
    private static final String KIFU_SNAP_URL_PLAN_B = "http://kifu-backup.example/weiqi_app/public/player/pic";

    /**
     * Maps an encoded image string to its raw reply JSON; being static it is shared by all
     * instances, so resubmitting the same picture bytes skips the network entirely.
     */
    private static final HashMap<String, String> POOL = new HashMap<>();

    /**
     * Blocks the calling thread on the network, with 15-second connect and read timeouts at each
     * of the two addresses; returns null after signalling FAIL when the image cannot be decoded or
     * both addresses fail.
     */
    public SgfGame recognise(String imgPath, IKifuSnapCallback callback) throws FileNotFoundException, JSONException {
        if (callback != null) {
            callback.onStateChanged(IKifuSnapCallback.STATE_ENCODING);
        }
        Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
        if (bitmap == null) {
            if (callback != null) {
                callback.onStateChanged(IKifuSnapCallback.STATE_FAIL);
            }
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The longer side is scaled to 720 keeping the aspect ratio: 1440x1080 becomes 720x540,
        // and a 1080x1920 portrait becomes round(1080*720/1920) = 405 by 720. Images within 720 on
        // both sides are only re-encoded as JPEG.
        if (width > 720 || height > 720) {
            Bitmap bm;
            if (width >= height) {
                bm = Bitmap.createScaledBitmap(bitmap, 720, Math.round(height * 720 * 1.0f / width), true);
            } else {
                bm = Bitmap.createScaledBitmap(bitmap, Math.round(width * 720 * 1.0f / height), 720, true);
            }
            bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } else {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }

        // NO_WRAP gives one line of Base64, and URL-encoding escapes its plus, slash and equals
        // signs so the text survives as a form field value; the same string serves as the POOL
        // key.
        String imgStr = URLEncoder.encode(Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP));
        // A cache hit parses the stored JSON directly, so the callback goes from ENCODING straight
        // to SUCCESS with no upload states.
        if (POOL.containsKey(imgStr)) {
            if (callback != null) {
                callback.onStateChanged(IKifuSnapCallback.STATE_SUCCESS);
            }
            return parse(POOL.get(imgStr));
        }
        long start = System.currentTimeMillis();
        try {
            Log.e("KifuSnapConnector", "PlanA");
            HttpURLConnection connection = (HttpURLConnection) new URL(ServerAddress.of(KIFU_SNAP_URL)).openConnection(Proxy.NO_PROXY);
            connection.setRequestMethod("POST");
            connection.setReadTimeout(15000);
            connection.setConnectTimeout(15000);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // The image travels in a form field named resized_image here; planB sends the same
            // string in a field named pic.
            String postData = "resized_image=" + imgStr;
            if (callback != null) {
                callback.onStateChanged(IKifuSnapCallback.STATE_UPLOADING);
            }
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(postData.getBytes());
            outputStream.flush();
            // getResponseCode completes the request and waits for the status; any status other
            // than 200 goes to planB.
            int resultCode = connection.getResponseCode();
            if (resultCode == 200) {
                if (callback != null) {
                    callback.onStateChanged(IKifuSnapCallback.STATE_RECOGNISING);
                }
                InputStream inputStream = connection.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = inputStream.read(buffer)) != -1) {
                    baos.write(buffer, 0, len);
                }
                inputStream.close();
                baos.close();
                if (callback != null) {
                    callback.onStateChanged(IKifuSnapCallback.STATE_SUCCESS);
                }
                String resultJson = baos.toString();
                // Remembered only once it parses, so a bad reply is asked for again next time.
                SgfGame game = parse(resultJson);
                POOL.put(imgStr, resultJson);
                Log.e("KifuSnapConnector", "UsedTime:" + (System.currentTimeMillis() - start));
                return game;
            } else {
                // The fallback's result is used only if non-null; otherwise control drops to the
                // shared FAIL at the end.
                SgfGame game = planB(imgStr, callback);
                if (game != null) {
                    Log.e("KifuSnapConnector", "UsedTime:" + (System.currentTimeMillis() - start));
                    return game;
                }
            }
        } catch (Exception e) {
            // This also catches a failed parse of a 200 reply, by which point SUCCESS has already
            // been signalled, and planB then reports UPLOADING again.
            e.printStackTrace();
            SgfGame game = planB(imgStr, callback);
            if (game != null) {
                Log.e("KifuSnapConnector", "UsedTime:" + (System.currentTimeMillis() - start));
                return game;
            }
        }
        if (callback != null) {
            callback.onStateChanged(IKifuSnapCallback.STATE_FAIL);
        }
        Log.e("KifuSnapConnector", "UsedTime:" + (System.currentTimeMillis() - start));
        return null;
    }

    /**
     * Second attempt with the same encoded image; it never throws, returning null on a non-200
     * status, a network error or an unparsable reply, so recognise decides whether to signal FAIL.
     */
    private SgfGame planB(String imgStr, IKifuSnapCallback callback) {
        try {
            Log.e("KifuSnapConnector", "PlanB");
            HttpURLConnection connection = (HttpURLConnection) new URL(ServerAddress.of(KIFU_SNAP_URL_PLAN_B)).openConnection(Proxy.NO_PROXY);
            connection.setRequestMethod("POST");
            connection.setReadTimeout(15000);
            connection.setConnectTimeout(15000);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setUseCaches(false);
            String postData = "pic=" + imgStr;
            if (callback != null) {
                callback.onStateChanged(IKifuSnapCallback.STATE_UPLOADING);
            }
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(postData.getBytes());
            outputStream.flush();
            int resultCode = connection.getResponseCode();
            if (resultCode == 200) {
                if (callback != null) {
                    callback.onStateChanged(IKifuSnapCallback.STATE_RECOGNISING);
                }
                InputStream inputStream = connection.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = inputStream.read(buffer)) != -1) {
                    baos.write(buffer, 0, len);
                }
                inputStream.close();
                baos.close();
                if (callback != null) {
                    callback.onStateChanged(IKifuSnapCallback.STATE_SUCCESS);
                }
                String resultJson = baos.toString();
                SgfGame game = parse(resultJson);
                POOL.put(imgStr, resultJson);
                return game;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Expects a JSON object with a size and a position string holding two characters per point,
     * row after row; a missing or non-numeric size makes Integer.parseInt throw
     * NumberFormatException, and a position shorter than 2*size*size characters makes substring
     * throw.
     */
    private SgfGame parse(String json) throws JSONException {
        JSONObject response = new JSONObject(json);
        String position = response.optString("position");
        int size = Integer.parseInt(response.optString("size"));
        SgfGame game = new SgfGame();
        game.setBoardSize(size);
        game.setRootNode(new SgfNode());
        SgfNode child = new SgfNode(game.getRootNode());
        List<String> lines = new ArrayList<>();
        // Row i is the slice from 2*i*size up to 2*(i*size+size): with size 19, row 1 covers
        // characters 38 to 75.
        for (int i = 0; i < size; i++) {
            lines.add(position.substring(i * size * 2, (i * size + size) * 2));
        }
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            for (int j = 0; j < line.length(); j++) {
                char c = line.charAt(j);
                if (c == 'O') {
                    // The column is j/2 because each point spans two characters, so either
                    // character of the pair can mark a stone; with size 19, character 40 of
                    // position lies in row 1 at j = 2, giving point {1, 1}. Any other character
                    // leaves the point empty.
                    int[] p = {j / 2, i};
                    child.addProperty("AW", SgfNode.getMoveString(p));
                } else if (c == '#') {
                    int[] p = {j / 2, i};
                    child.addProperty("AB", SgfNode.getMoveString(p));
                }
            }
        }
        // The child is attached only after all its stones are added; the root itself carries no
        // properties.
        game.getRootNode().addChild(child);
        return game;
    }
}
