/*
 * Builds the URL of a list page from a page and a keyword, parses that page into games, and
 * supplies the charset and a content parser for each game's download.
 */
package cn.garlavik.lib.go.logic.crawler;

import cn.garlavik.lib.go.sgf.SgfGame;

import java.util.ArrayList;

public interface ISGFListParser {

    public String getUrl(int page, String keyWord);

    public ArrayList<SgfGame> parse(int page, String keyWord, String html);

    public ISGFContentParser getContentParser();

    public String getCharset();
}
