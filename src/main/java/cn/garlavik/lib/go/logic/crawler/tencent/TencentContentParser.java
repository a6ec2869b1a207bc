package cn.garlavik.lib.go.logic.crawler.tencent;

import cn.garlavik.lib.go.logic.crawler.ISGFContentParser;

/**
 * 腾讯围棋字段解析器
 */
public class TencentContentParser implements ISGFContentParser {

  @Override
  public String parse(String htmlData) {
    // Keeps the text between this container tag and the next "</div>", and returns it as the SGF
    // text. A page without either throws, which the downloader reports as a failure.
    String container = "<div class=\"panel-body eidogo-player-auto modal-content\" id=\"player-container\">";
    if (!htmlData.contains(container)) {
      throw new IllegalArgumentException("no player container");
    }
    htmlData = htmlData.substring(htmlData.indexOf(container) + container.length());
    htmlData = htmlData.substring(0, htmlData.indexOf("</div>"));
    return htmlData;
  }

  @Override
  public String getCharset() {
    return "UTF-8";
  }

  @Override
  public Object extra() {
    return null;
  }
}
