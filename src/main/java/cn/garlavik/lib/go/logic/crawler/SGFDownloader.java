/*
 * Downloads one game page over HTTP on a new thread and hands its SGF text to a callback. On a 200
 * response the body is read whole and decoded with the content parser's charset. It is then passed
 * through the content parser and reported together with the parser's extra value. The last opened
 * connection is kept in a shared field, so a later download or destroy can disconnect it.
 */
package cn.garlavik.lib.go.logic.crawler;

import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SGFDownloader {

  private ISGFContentParser mContentParser;

  private HttpURLConnection mRequest;

  public SGFDownloader(ISGFContentParser contentParser) {
    mContentParser = contentParser;
  }

  /**
   * Returns at once; the callback is called from the new worker thread.
   */
  public void download(final String url, final SGFDownloadCallback callback) {
    new Thread() {
      public void run() {
        try {
          // This download reads the field once and keeps its own request, since another download
          // or destroy may replace it meanwhile.
          HttpURLConnection earlier = mRequest;
          if (earlier != null) {
            earlier.disconnect();
          }
          Log.e("SGFDownloader", "download:" + url);
          HttpURLConnection request = (HttpURLConnection) new URL(url).openConnection();
          mRequest = request;
          request.setRequestMethod("GET");
          request.setReadTimeout(20000);
          request.setConnectTimeout(20000);
          request.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 7.0; Windows 7)");
          // A status other than 200, an empty body, a null callback, or any exception ends in
          // onFailure below; that includes an exception thrown by parse, extra or onResponse.
          if (request.getResponseCode() == 200) {
            InputStream inputStream = request.getInputStream();
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = inputStream.read(buffer)) != -1) {
              outStream.write(buffer, 0, len);
            }
            inputStream.close();
            outStream.close();
            String content = new String(outStream.toByteArray(), mContentParser.getCharset());
            if (!TextUtils.isEmpty(content) && callback != null) {
              // extra is read after parse on the same parser instance; both content parsers return
              // null from it.
              String sgf = mContentParser.parse(content);
              callback.onResponse(sgf, mContentParser.extra());
              return;
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
        if (callback != null) {
          callback.onFailure();
        }
      }
    }.start();
  }

  /**
   * Disconnects the last request opened by any download on this instance, if one is set, and
   * clears the field.
   */
  public void destroy() {
    if (mRequest != null) {
      mRequest.disconnect();
    }
    mRequest = null;
  }
}
