/*
 * Holds one recommended move with its number, coordinate, colour, the node it was suggested for,
 * and its value and point lead.
 */
package cn.garlavik.lib.go.logic.hawkeye;

import cn.garlavik.lib.go.sgf.SgfNode;

import java.io.Serializable;
import java.util.Objects;

/**
 * 推荐招法
 */
public class HawkEyeTesujiMove implements Serializable {

    private static final long serialVersionUID = 42L;

    /**
     * 推荐招法序号
     */
    public int mNumber = 0;

    /**
     * 推荐招法坐标
     */
    public String mCoordinate = "";

    /**
     * 推荐招法颜色
     */
    public byte mColor = 0;

    /**
     * 当前招法是在第几步时的推荐
     */
    public SgfNode mNode;

    /**
     * 当前招法的价值
     */
    public float mValue = 0;

    /**
     * 该招法的目差
     */
    public float mLead = 0;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        HawkEyeTesujiMove that = (HawkEyeTesujiMove) o;
        // Identity uses only number, colour and coordinate; mNode, mValue and mLead are ignored,
        // so recommendations differing only in score are equal.
        return mNumber == that.mNumber && mColor == that.mColor && Objects.equals(mCoordinate, that.mCoordinate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mNumber, mCoordinate, mColor);
    }
}
