/*
 * Fetches one page of a game list over HTTP and hands the parsed games to a callback. Each crawl
 * call starts its own thread. That thread asks the list parser for the URL, reads the whole body
 * on a 200 response, decodes it with the parser's charset and passes it to the parser's parse. The
 * last opened connection is kept in a shared field, so a later crawl or destroy can disconnect it.
 */
package cn.garlavik.lib.go.logic.crawler;

import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SGFCrawler {

  private ISGFListParser mListParser;

  private HttpURLConnection mRequest;

  public SGFCrawler(ISGFListParser listParser) {
    mListParser = listParser;
  }

  /**
   * Returns a new downloader on each call, built around the content parser that the list parser
   * supplies.
   */
  public SGFDownloader getSGFDownloader() {
    return new SGFDownloader(mListParser.getContentParser());
  }

  /**
   * Returns at once; the callback runs on the new worker thread, not on the caller's thread.
   */
  public void crawl(final int page, final String keyword, final SGFCrawlCallback callback) {
    new Thread() {
      public void run() {
        try {
          // Disconnects any earlier request before mRequest is replaced. This crawl reads the field
          // once and keeps its own request, since another crawl or destroy may replace it meanwhile.
          HttpURLConnection earlier = mRequest;
          if (earlier != null) {
            earlier.disconnect();
          }
          Log.e("SGFCrawler", "crawl:" + mListParser.getUrl(page, keyword));
          HttpURLConnection request = (HttpURLConnection) new URL(mListParser.getUrl(page, keyword)).openConnection();
          mRequest = request;
          request.setRequestMethod("GET");
          request.setReadTimeout(20000);
          request.setConnectTimeout(20000);
          request.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 7.0; Windows 7)");
          // Any path that leaves this block without returning reaches onFailure below: a status
          // other than 200, an empty body, a null callback, or any exception, including one thrown
          // by parse or by onResponse itself.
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
            // The bytes are decoded only after the full read, so a multi-byte character split
            // across two 1024-byte reads is still decoded whole.
            String content = new String(outStream.toByteArray(), mListParser.getCharset());
            if (!TextUtils.isEmpty(content) && callback != null) {
              callback.onResponse(mListParser.parse(page, keyword, content));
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
   * Crawls without a keyword; with the empty string, both list parsers build their plain page URL.
   */
  public void crawl(int page, SGFCrawlCallback callback) {
    crawl(page, "", callback);
  }

  /**
   * Disconnects the last request opened by any crawl on this instance, if one is set, and clears
   * the field.
   */
  public void destroy() {
    if (mRequest != null) {
      mRequest.disconnect();
    }
    mRequest = null;
  }
}
