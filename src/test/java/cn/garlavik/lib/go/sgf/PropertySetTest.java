/*
 * Checks PropertySet's index labels and how adding and setting properties treat repeated names.
 */
package cn.garlavik.lib.go.sgf;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PropertySetTest {

    @Test
    public void labelsRunFromUpperToLowerCaseAndBack() {
        // Indices 0 to 25 give A to Z and 26 to 51 give a to z; 52 starts again at A, and a label
        // outside both ranges, such as "?", reads as 0.
        assertEquals("A", PropertySet.getIndexLabel(0));
        assertEquals("Z", PropertySet.getIndexLabel(25));
        assertEquals("a", PropertySet.getIndexLabel(26));
        assertEquals("z", PropertySet.getIndexLabel(51));
        for (int i = 0; i < 52; i++) {
            assertEquals(i, PropertySet.getLabelIndex(PropertySet.getIndexLabel(i)));
        }
        assertEquals("A", PropertySet.getIndexLabel(52));
        assertEquals(0, PropertySet.getLabelIndex("?"));
    }

    @Test
    public void setupStonesAccumulateWhileOtherPropertiesAreReplaced() {
        PropertySet set = new PropertySet();
        set.addProperty("AB", "dd");
        set.addProperty("AB", "pp");
        // The repeated dd is not stored twice, so AB stays "dd,pp".
        set.addProperty("AB", "dd");
        set.addProperty("C", "first");
        set.setComment("second");
        assertEquals("dd,pp", set.getProperty("AB"));
        assertEquals("second", set.getComment());
        // setProperty replaces the whole AB list, where addProperty only appends to it.
        set.setProperty("AB", "qq");
        assertEquals("qq", set.getProperty("AB"));
    }
}
