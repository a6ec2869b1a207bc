/*
 * Holds one candidate move from an engine's analysis as a mutable, serializable record with public
 * fields. isBlack and isWhite read only mColor, so any value other than 1 or -1 makes both false.
 * equals and hashCode cover every field. The floats are compared by value and the variation array
 * by content, so two separately built records with the same data are equal and land in the same
 * hash bucket.
 */
package cn.garlavik.lib.go.analyser;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

public class AnalyseMove implements Serializable {

    /**
     * Fixed at 42 so deserialization checks against this value rather than one computed from the
     * class shape.
     */
    private static final long serialVersionUID = 42L;

    // 落点的坐标描述
    public String mCoordinate;

    // 搜索该坐标的模拟次数
    public int mPlayouts;

    // 该落点的胜率
    public float mValue;

    // 该落点是神经网络给出的概率值
    public float mPolicy;

    // 本落点的棋子类型，1 指黑棋，-1 指白棋
    public byte mColor;

    // 该落点在分析结果中的排序
    public int mOrder;

    // 该落点之后的推荐变化序列
    public String[] mVariations = new String[0];

    // 下界置信度
    public float mLcb;

    // 本落点的领先目数
    public float mLead;

    public String mInfo;

    public boolean isBlack() {
        return mColor == 1;
    }

    public boolean isWhite() {
        return mColor == -1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AnalyseMove that = (AnalyseMove) o;
        // Float.compare counts NaN as equal to NaN and tells 0.0 from -0.0, unlike ==. This
        // matches how the boxed floats hash in hashCode, keeping equal objects with equal hashes.
        return mPlayouts == that.mPlayouts &&
                Float.compare(that.mValue, mValue) == 0 &&
                Float.compare(that.mPolicy, mPolicy) == 0 &&
                mColor == that.mColor &&
                mOrder == that.mOrder &&
                Float.compare(that.mLcb, mLcb) == 0 &&
                Float.compare(that.mLead, mLead) == 0 &&
                Objects.equals(mCoordinate, that.mCoordinate) &&
                Arrays.equals(mVariations, that.mVariations) &&
                Objects.equals(mInfo, that.mInfo);
    }

    @Override
    public int hashCode() {
        // Objects.hash would hash the array by identity, so mVariations is left out here and
        // folded in by content with the 31 multiplier, matching Arrays.equals in equals.
        int result = Objects.hash(mCoordinate, mPlayouts, mValue, mPolicy, mColor, mOrder, mLcb, mLead, mInfo);
        result = 31 * result + Arrays.hashCode(mVariations);
        return result;
    }

    @Override
    public String toString() {
        return "AnalyseMove{" +
                "mCoordinate='" + mCoordinate + '\'' +
                ", mPlayouts=" + mPlayouts +
                ", mValue=" + mValue +
                ", mPolicy=" + mPolicy +
                ", mColor=" + mColor +
                ", mOrder=" + mOrder +
                ", mVariations=" + Arrays.toString(mVariations) +
                ", mLcb=" + mLcb +
                ", mLead=" + mLead +
                ", mInfo='" + mInfo + '\'' +
                '}';
    }
}
