/*
 * Holds the SGF properties of one node or of a whole game as string key-value pairs, with helpers
 * for the comment and heat map. It also converts between indices 0 to 51 and single-letter labels.
 * The setup keys AB, AW and AE accumulate comma-joined values while any other key is overwritten,
 * and equality depends only on the property map.
 */
package cn.garlavik.lib.go.sgf;

import android.util.ArrayMap;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 标记集合，可以是一手棋，也可以是整局信息
 */
public class PropertySet implements Serializable {

    private static final long serialVersionUID = 42L;

    /**
     * The two maps are built as inverses of each other over indices 0 to 51; 0 to 25 map to "A" to
     * "Z", 26 to 51 to "a" to "z".
     */
    private static final Map<Integer, String> INDEX_LABEL_MAP = new ArrayMap<>();

    private static final Map<String, Integer> LABEL_INDEX_MAP = new ArrayMap<>();

    static {
        for (int i = 0; i < 26; i++) {
            INDEX_LABEL_MAP.put(i, String.valueOf((char) ('A' + i)));
        }
        for (int i = 26; i < 52; i++) {
            INDEX_LABEL_MAP.put(i, String.valueOf((char) ('a' + i - 26)));
        }
        for (int i = 0; i < 26; i++) {
            LABEL_INDEX_MAP.put(String.valueOf((char) ('A' + i)), i);
        }
        for (int i = 26; i < 52; i++) {
            LABEL_INDEX_MAP.put(String.valueOf((char) ('a' + i - 26)), i);
        }
    }

    /**
     * 当前结点的标记列表
     */
    final HashMap<String, String> mProperties = new HashMap<>();

    /**
     * For AB, AW and AE an existing value is extended with a comma unless it already contains the
     * new text: "aa" then "bb" gives "aa,bb", and adding "aa" again leaves it. The first value for
     * these keys, and every other key, is stored directly.
     */
    public void addProperty(String key, String value) {
        if (("AB".equals(key)) || "AW".equals(key) || ("AE".equals(key))) {
            if (mProperties.containsKey(key)) {
                String s = mProperties.get(key);
                if (s != null && !s.contains(value)) {
                    mProperties.put(key, s + "," + value);
                }
                return;
            }
        }
        this.mProperties.put(key, value);
    }

    /**
     * Always overwrites, even for the setup keys.
     */
    public void setProperty(String key, String value) {
        mProperties.put(key, value);
    }

    public boolean containsProperty(String key) {
        return mProperties.containsKey(key);
    }

    public String getProperty(String key) {
        return getProperty(key, "");
    }

    /**
     * The default is used only when the key is absent; a key mapped to null returns null.
     */
    public String getProperty(String key, String defaultValue) {
        if (!mProperties.containsKey(key)) {
            return defaultValue;
        }
        return mProperties.get(key);
    }

    /**
     * Returns the live map, so changes to it change this set.
     */
    public Map<String, String> getProperties() {
        return mProperties;
    }

    public void removeProperty(String key) {
        mProperties.remove(key);
    }

    public String getComment() {
        return getProperty("C");
    }

    /**
     * Goes through addProperty, which overwrites "C" because it is not a setup key.
     */
    public void setComment(String comment) {
        addProperty("C", comment);
    }

    public String getHeatMap() {
        return getProperty("HM");
    }

    public void setHeatMap(String heatMap) {
        setProperty("HM", heatMap);
    }

    /**
     * An unknown label gives 0, the same as "A"; for example "c" gives 28.
     */
    public static int getLabelIndex(String label) {
        Integer integer = LABEL_INDEX_MAP.get(label);
        return integer == null ? 0 : integer;
    }

    /**
     * An index outside 0 to 51 gives "A"; for example 27 gives "b".
     */
    public static String getIndexLabel(int index) {
        String label = INDEX_LABEL_MAP.get(index);
        return label == null ? "A" : label;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        PropertySet that = (PropertySet) o;
        return mProperties.equals(that.mProperties);
    }

    @Override
    public int hashCode() {
        return mProperties.hashCode();
    }
}
