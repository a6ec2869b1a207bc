/*
 * Builds list page URLs for a GBK site and parses its HTML into games in two passes. The first
 * pass reads the matching div blocks in order, taking each run of five as date, black player,
 * white player, game name and result. The second pass walks the SGF links and gives every third
 * one to the next game. If the main link pattern assigns none, a second link pattern is tried.
 */
package cn.garlavik.lib.go.logic.crawler.sina;

import android.text.TextUtils;

import cn.garlavik.lib.go.logic.crawler.ISGFContentParser;
import cn.garlavik.lib.go.logic.crawler.ISGFListParser;
import cn.garlavik.lib.go.sgf.SgfGame;
import cn.garlavik.lib.go.util.ServerAddress;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 新浪围棋页面解析器
 */
public class SinaListParser implements ISGFListParser {

  @Override
  public String getUrl(int page, String keyWord) {
    // A keyword is URL-encoded in GBK and added to the query. An empty or null keyword, or an
    // encoding failure, gives the plain page URL, and page is used as given.
    if (!TextUtils.isEmpty(keyWord)) {
      try {
        return ServerAddress.of("http://duiyi.sina.com.cn/gibo/new_gibo.asp?cur_page=" + page
            + "&key=1&keyword=" + URLEncoder.encode(keyWord, getCharset()));
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }
    return ServerAddress.of("http://duiyi.sina.com.cn/gibo/new_gibo.asp?cur_page=" + page);
  }

  @Override
  public ArrayList<SgfGame> parse(int page, String keyWord, String html) {
    ArrayList<SgfGame> games = new ArrayList<SgfGame>();
    Pattern dataPattern = Pattern.compile("<div align=.*?</div>", Pattern.CASE_INSENSITIVE);
    Matcher matcher = dataPattern.matcher(html);
    // flag counts the fields already read for the current game, 0 to 4, and picks which setter the
    // next block feeds.
    int flag = 0;
    SgfGame game = null;
    while (matcher.find()) {
      String message = matcher.group();
      if (message.startsWith("<div align=") && message.endsWith("</div>")) {
        // Drops the first 20 characters and the 6-character closing "</div>", then turns &nbsp;
        // into spaces.
        String content = message.substring(20, message.length() - 6).replaceAll("&nbsp;", " ");
        switch (flag) {
          case 0:
            game = new SgfGame();
            game.setDate(content.trim());
            flag++;
            break;
          case 1:
            game.setBlackName(content.trim());
            flag++;
            break;
          case 2:
            game.setWhiteName(content.trim());
            flag++;
            break;
          case 3:
            game.setGameName(content.trim());
            flag++;
            break;
          case 4:
            game.setResult(content.trim());
            flag++;
            break;
        }
        // After the fifth field the game is stored and a new cycle starts; for example, 12 blocks
        // yield two games and the last two blocks are dropped.
        if (flag == 5) {
          games.add(game);
          flag = 0;
          game = null;
        }
      }
    }
    {
      // Links are matched in page order and only every third is kept until each game has one: with
      // 7 links and 2 games, the 3rd goes to game 0, the 6th to game 1, and the 7th is ignored.
      Pattern urlPattern = Pattern.compile("http://duiyi\\.sina\\.com\\.cn/cgibo/.*?\\.sgf", Pattern.CASE_INSENSITIVE);
      Matcher urlMatcher = urlPattern.matcher(html);
      int gameCount = 0;
      int countNum = 0;
      while (urlMatcher.find()) {
        countNum++;
        String url = urlMatcher.group();
        if (countNum == 3 && games.size() > gameCount) {
          games.get(gameCount).setUrl(ServerAddress.of(url));
          gameCount++;
          countNum = 0;
        }
      }
      // Returns here only if at least one URL was set; with no games at all, gameCount stays 0 and
      // the fallback pass runs as well.
      if (gameCount > 0) {
        return games;
      }
    }
    // 有些地址格式和通用的不同，特殊处理一下
    {
      // Same every-third rule for the other link form; this result is returned whether or not it
      // sets any URL.
      Pattern urlPattern = Pattern.compile("http://sinago\\.com/cgibo/.*?/.*?\\.sgf", Pattern.CASE_INSENSITIVE);
      Matcher urlMatcher = urlPattern.matcher(html);
      int gameCount = 0;
      int countNum = 0;
      while (urlMatcher.find()) {
        countNum++;
        String url = urlMatcher.group();
        if (countNum == 3 && games.size() > gameCount) {
          games.get(gameCount).setUrl(ServerAddress.of(url));
          gameCount++;
          countNum = 0;
        }
      }
      return games;
    }
  }

  @Override
  public ISGFContentParser getContentParser() {
    return new SinaContentParser();
  }

  @Override
  public String getCharset() {
    return "GBK";
  }
}
