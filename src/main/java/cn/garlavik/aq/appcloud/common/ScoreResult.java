/*
 * Holds counting results and turns them into a score and a result string for a given komi.
 */
package cn.garlavik.aq.appcloud.common;

import android.text.TextUtils;

public class ScoreResult {

    public static final String BLACK_WIN = "黑胜";
    public static final String WHITE_WIN = "白胜";
    public static final String DRAW = "和棋";

    public int mBlackArea = 0;

    public int mWhiteArea = 0;

    public int mSharedArea = 0;

    public String mChangedWinner;

    public float[] mTerrainMap;

    public boolean[] mAliveMap;

    /**
     * For black 190, white 171 and komi 7.5: (190 - 171 - 7.5) / 2 = 5.75. Shared area is not
     * used.
     */
    public float getScore(float komi) {
        return (mBlackArea - mWhiteArea - komi) / 2;
    }

    /**
     * A non-empty mChangedWinner overrides the winner worked out from area.
     */
    public String getWinner(float komi) {
        if (!TextUtils.isEmpty(mChangedWinner)) {
            return mChangedWinner;
        }

        float score = getScore(komi);
        if (score > 0) {
            return ScoreResult.BLACK_WIN;
        } else if (score < 0) {
            return ScoreResult.WHITE_WIN;
        } else {
            return ScoreResult.DRAW;
        }
    }

    /**
     * The number always comes from the area count, shown without its sign and followed by the unit
     * character. At zero, only the winner text is returned, and this may be the override.
     */
    public String getResult(float komi) {
        float score = getScore(komi);
        if (score > 0) {
            return getWinner(komi) + score + "子";
        } else if (score < 0) {
            return getWinner(komi) + -score + "子";
        } else {
            return getWinner(komi);
        }
    }
}
