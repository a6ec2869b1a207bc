/*
 * Receives GtpGame's events in order: a connect result for each client, onGameStart, then pass and
 * resign notices, onGameScore after two passes, and onGameStop once.
 */
package cn.garlavik.lib.go.gtp;

/**
 * Callbacks of a GtpGame. They run on the game's own thread. In the connect callbacks the flag is
 * true when that client moves first; the boolean of onGamePass and onGameResign is true when
 * Black passed or resigned.
 */
public interface GtpGameListener {

    void onConnectSuccess(GtpClient client, boolean first);

    void onConnectFail(GtpClient client, boolean first);

    void onGameStart();

    void onGameStop();

    void onGameScore();

    void onGamePass(boolean isBlack);

    void onGameResign(boolean isBlack);

    void onGamePause();

    void onGameResume();
}
