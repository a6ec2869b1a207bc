/*
 * One move flagged for losing value or lead against the move it was compared with, holding its
 * node, move number, coordinate, colour and both gaps.
 */
package cn.garlavik.lib.go.logic.hawkeye;

import cn.garlavik.lib.go.sgf.SgfNode;

import java.io.Serializable;
import java.util.Objects;

public class HawkEyeSlipMove implements Serializable {

    private static final long serialVersionUID = 42L;

    public SgfNode mNode;

    public int mNumber = 0;

    public String mCoordinate = "";

    public byte mColor = 0;

    public float mValue = 0.0f;

    public float mLead = 0.0f;

    /**
     * Equal when move number, colour and coordinate match; node, value and lead are ignored, which
     * lets contains in the parser drop a second record of the same move.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        HawkEyeSlipMove slipMove = (HawkEyeSlipMove) o;
        return slipMove.mNumber == mNumber
                && slipMove.mColor == mColor
                && Objects.equals(mCoordinate, slipMove.mCoordinate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mNumber, mCoordinate, mColor);
    }
}
