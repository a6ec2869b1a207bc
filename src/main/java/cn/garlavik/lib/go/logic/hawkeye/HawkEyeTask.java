/*
 * Identifies an analysis job by file and timestamp, and provides static accessors for the LZ
 * property that holds analysis text on a game or node.
 */
package cn.garlavik.lib.go.logic.hawkeye;

import cn.garlavik.lib.go.sgf.PropertySet;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

public class HawkEyeTask implements Serializable {

    private static final long serialVersionUID = 42L;

    /**
     * Gson reads and writes these two fields under the keys File and Timestamp instead of the
     * field names.
     */
    @SerializedName("File")
    public String mFile = "";

    @SerializedName("Timestamp")
    public long mTimestamp = 0;

    /**
     * Equal only when both file and timestamp match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HawkEyeTask eyeTask = (HawkEyeTask) o;
        return eyeTask.mTimestamp == mTimestamp && Objects.equals(mFile, eyeTask.mFile);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mFile, mTimestamp);
    }

    @Override
    public String toString() {
        return "HawkEyeTask{" +
                "mFile='" + mFile + '\'' +
                ", mTimestamp=" + mTimestamp +
                '}';
    }

    /**
     * HawkEyeReportParser reads each position's candidate list from this property.
     */
    public static String getLZ(PropertySet sgfNode) {
        return sgfNode.getProperty("LZ");
    }

    public static void setLZ(PropertySet sgfNode, String lz) {
        sgfNode.setProperty("LZ", lz);
    }
}
