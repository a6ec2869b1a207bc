/*
 * Turns a downloaded page into SGF text, and names its charset and extra data.
 */
package cn.garlavik.lib.go.logic.crawler;

public interface ISGFContentParser {

    String parse(String htmlData);

    String getCharset();

    Object extra();
}
