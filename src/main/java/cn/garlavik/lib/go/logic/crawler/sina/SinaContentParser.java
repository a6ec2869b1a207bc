/*
 * Passes the downloaded page, decoded as GBK, through unchanged as the SGF text, with no extra
 * data.
 */
package cn.garlavik.lib.go.logic.crawler.sina;

import cn.garlavik.lib.go.logic.crawler.ISGFContentParser;

/**
 * 新浪围棋字段解析器
 */
public class SinaContentParser implements ISGFContentParser {

  @Override
  public String parse(String htmlData) {
    return htmlData;
  }

  @Override
  public String getCharset() {
    return "GBK";
  }

  @Override
  public Object extra() {
    return null;
  }
}
