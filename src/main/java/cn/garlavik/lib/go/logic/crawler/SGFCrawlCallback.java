/*
 * Receives a crawl's parsed games, or a failure, on the crawl's worker thread.
 */
package cn.garlavik.lib.go.logic.crawler;

import cn.garlavik.lib.go.sgf.SgfGame;

import java.util.ArrayList;

public interface SGFCrawlCallback {

  public void onResponse(ArrayList<SgfGame> sgfList);

  public void onFailure();
}
