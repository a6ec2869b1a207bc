/*
 * Holds three names as plain mutable fields; they start as empty strings, so the getters return
 * text rather than null unless a setter is given null.
 */
package cn.garlavik.lib.go;

/**
 * The names of a game and its players.
 */
public class GameInfo {

    private String mGameName = "";

    private String mBlackName = "";

    private String mWhiteName = "";

    public String getGameName() {
        return mGameName;
    }

    public void setGameName(String gameName) {
        mGameName = gameName;
    }

    public String getBlackName() {
        return mBlackName;
    }

    public void setBlackName(String blackName) {
        mBlackName = blackName;
    }

    public String getWhiteName() {
        return mWhiteName;
    }

    public void setWhiteName(String whiteName) {
        mWhiteName = whiteName;
    }
}
