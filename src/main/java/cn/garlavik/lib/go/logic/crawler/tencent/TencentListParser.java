/*
 * Builds list and search page URLs for a UTF-8 site and turns each matching table row into a game.
 * One regex captures the link, the game name, the two players, the result and the date. Which
 * player is black is decided from the result's first character.
 */
package cn.garlavik.lib.go.logic.crawler.tencent;

import android.text.TextUtils;

import cn.garlavik.lib.go.logic.crawler.ISGFContentParser;
import cn.garlavik.lib.go.logic.crawler.ISGFListParser;
import cn.garlavik.lib.go.sgf.SgfGame;
import cn.garlavik.lib.go.util.ServerAddress;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 腾讯围棋页面解析器
 */
public class TencentListParser implements ISGFListParser {

  @Override
  public String getUrl(int page, String keyWord) {
    // page is zero-based here, so page 0 requests p/1.html; the keyword goes into the path as
    // given, without encoding.
    if (TextUtils.isEmpty(keyWord)) {
      return ServerAddress.of("https://weiqi.qq.com/qipu/index/p/" + (page + 1) + ".html");
    } else {
      return ServerAddress.of("https://weiqi.qq.com/qipu/search/title/" + keyWord + "/p/" + (page + 1) + ".html");
    }
  }

  @Override
  public ArrayList<SgfGame> parse(int page, String keyWord, String html) {
    ArrayList<SgfGame> games = new ArrayList<>();
    // Groups: 1 link path, 2 game name, 3 the player before 执, 4 the result from after 执 up to and
    // including 胜, 5 the other player, 6 the date cell.
    String regex = "<a class=\"px14\" href=\"(.*?)\"><h4>(.*?)&nbsp;(.*?)执(.*?胜)(.*?)</h4></a>\\s*</td>\\s*" +
        "<td>(.*?)</td>";
    Pattern dataPattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
    Matcher matcher = dataPattern.matcher(html);
    while (matcher.find()) {
      SgfGame game = new SgfGame();
      game.setUrl(ServerAddress.of("https://weiqi.qq.com" + matcher.group(1)));
      game.setGameName(matcher.group(2));
      game.setResult(matcher.group(4));
      // A result starting with 白 (white) means the group 3 player held white, so group 5 is black;
      // any other result makes group 3 black.
      if (game.getResult().startsWith("白")) {
        game.setBlackName(matcher.group(5));
        game.setWhiteName(matcher.group(3));
      } else {
        game.setBlackName(matcher.group(3));
        game.setWhiteName(matcher.group(5));
      }
      game.setDate(matcher.group(6));
      games.add(game);
    }
    return games;
  }

  @Override
  public ISGFContentParser getContentParser() {
    return new TencentContentParser();
  }

  @Override
  public String getCharset() {
    return "UTF-8";
  }
}
