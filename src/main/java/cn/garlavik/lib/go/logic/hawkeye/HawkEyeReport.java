/*
 * Analysis result for one position: per-point maps indexed by x + y * 19 over the 19×19 board, the
 * best candidate's position, value and lead, the candidate list and the running match rate.
 */
package cn.garlavik.lib.go.logic.hawkeye;

import cn.garlavik.lib.go.analyser.AnalyseMove;

import java.io.Serializable;
import java.util.ArrayList;

public class HawkEyeReport implements Serializable {

    private static final long serialVersionUID = 42L;

    public float[] mPolicyMap = new float[361];

    public float[] mValueMap = new float[361];

    public float[] mLeadMap = new float[361];

    public int[] mPlayoutMap = new int[361];

    /**
     * Stays -1 when the position has no candidates.
     */
    public int mBestPos = -1;

    public float mBestValue = 0.5f;

    public float mBestLead = 0.0f;

    // 落子符合率
    public float mCoincidence = 0.0f;

    public ArrayList<AnalyseMove> mVariations = new ArrayList<>();

}
