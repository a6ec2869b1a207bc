/*
 * Receives downloaded SGF text with the parser's extra value, or a failure, on a worker thread.
 */
package cn.garlavik.lib.go.logic.crawler;

public interface SGFDownloadCallback {

  public void onResponse(String sgfContent, Object extra);

  public void onFailure();
}
