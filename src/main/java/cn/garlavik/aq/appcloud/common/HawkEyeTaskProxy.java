/*
 * Holds one task's saved record, which Gson writes and reads under the serialized names, along
 * with its display fields. parse loads the SGF file to fill the names and result, then walks the
 * main line to decide whether every move already has analysis data.
 */
package cn.garlavik.aq.appcloud.common;

import android.text.TextUtils;

import cn.garlavik.lib.go.logic.hawkeye.HawkEyeTask;
import cn.garlavik.lib.go.sgf.Sgf;
import cn.garlavik.lib.go.sgf.SgfGame;
import cn.garlavik.lib.go.sgf.SgfNode;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class HawkEyeTaskProxy implements Serializable {

    private static final long serialVersionUID = 42;

    /**
     * The serialized names are the JSON keys in saved records, so renaming them stops older
     * records from loading these fields.
     */
    @SerializedName("Task")
    public HawkEyeTask mTask;

    @SerializedName("GameName")
    public String mGameName = "";

    @SerializedName("BlackName")
    public String mBlackName = "";

    @SerializedName("WhiteName")
    public String mWhiteName = "";

    @SerializedName("Result")
    public String mResult = "";

    @SerializedName("IsCompleted")
    public boolean mIsCompleted = false;

    /**
     * 解析信息
     */
    public void parse() {
        // Any early return leaves the empty-string defaults and the flag unchanged.
        if (mTask == null) {
            return;
        }
        String file = mTask.mFile;
        if (TextUtils.isEmpty(file)) {
            return;
        }
        SgfGame sgf = Sgf.createFromFile(file);
        if (sgf == null) {
            return;
        }
        mGameName = sgf.getGameName();
        mBlackName = sgf.getBlackName();
        mWhiteName = sgf.getWhiteName();
        // Falls back to the player names. For example, black "A" and white "B" give "A VS B".
        if (mGameName == null || TextUtils.isEmpty(mGameName)) {
            mGameName = mBlackName + " VS " + mWhiteName;
        }
        mResult = sgf.getResult();

        // 沿主线前进，停在第一个没有分析数据的节点（或最后一个节点）
        SgfNode node = sgf.getRootNode();
        // The walk runs only if the game itself carries analysis data. Otherwise the node stays at
        // the root, whose move number fails the check below.
        if (node != null && !TextUtils.isEmpty(HawkEyeTask.getLZ(sgf))) {
            while (true) {
                SgfNode nextNode = node.getNextStep();
                if (nextNode == null) {
                    break;
                }
                if (TextUtils.isEmpty(HawkEyeTask.getLZ(nextNode))) {
                    node = nextNode;
                    break;
                }
                node = nextNode;
            }
        }
        // 计算完成
        if (node != null) {
            // Both counts must be positive, so an empty game never counts as complete. For
            // example, 200 moves with the walk stopping at move 200 marks it done, once that move
            // has its analysis too.
            if (sgf.getMoveNos() > 0 && node.getMoveNo() > 0 && node.getMoveNo() >= sgf.getMoveNos()
                    && !TextUtils.isEmpty(HawkEyeTask.getLZ(node))) {
                mIsCompleted = true;
            }
        }
    }
}
