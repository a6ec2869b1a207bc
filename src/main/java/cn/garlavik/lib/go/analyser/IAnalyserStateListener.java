/*
 * Callbacks marking the start, progress and stop of parsing, and the start and stop of analysis.
 */
package cn.garlavik.lib.go.analyser;

public interface IAnalyserStateListener {

    void onParseStart();

    void onParsing();

    void onParseStop();

    void onAnalyseStart();

    void onAnalyseStop();
}
