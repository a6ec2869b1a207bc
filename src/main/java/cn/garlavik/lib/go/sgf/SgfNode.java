/*
 * A node of the game tree, holding its properties and its links to the parent, the main
 * continuation and the other continuations. addChild and removeChild keep variations only beside a
 * next node, which SgfGame's writer relies on. The move helpers read B and W to give colour, point
 * and pass state. Static helpers convert between SGF points and {x, y} pairs, and between list
 * strings and item lists. The derived numbers keep their initial values until SgfGame.postProcess
 * runs.
 */
package cn.garlavik.lib.go.sgf;

import cn.garlavik.lib.go.Go;
import cn.garlavik.lib.go.Intersection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * One node of an SGF game tree. The next node is the main continuation; the children are only the
 * other continuations (the variation heads), in order. The numbers are derived by
 * {@link SgfGame#postProcess()}. Nodes are equal only to themselves, since their properties are
 * edited while the node sits in sets and maps.
 */
public class SgfNode extends PropertySet {

    private static final long serialVersionUID = 42L;

    /**
     * Null for the root; getPrevStep and isRoot read it directly.
     */
    private SgfNode mParent;

    private SgfNode mNext;

    /**
     * Insertion order is the variation order; identity equality keeps one entry per node object.
     */
    private final LinkedHashSet<SgfNode> mChildren = new LinkedHashSet<>();

    /**
     * The derived numbers below are package-visible so SgfGame.postProcess can write them; they
     * stay -1, and the shown number 0, until it runs.
     */
    int mMoveNo = -1;

    int mDisplayNo = 0;

    int mNodeNo = -1;

    int mVisualDepth = -1;

    /** A winning rate stored by the review screen; negative when unset. */
    private float mValue = -1f;

    public SgfNode() {
    }

    /**
     * Sets the parent only; the node is attached by {@link #addChild(SgfNode)}.
     */
    public SgfNode(SgfNode parent) {
        mParent = parent;
    }

    /**
     * The first child becomes the next node, later ones are variations.
     */
    public void addChild(SgfNode child) {
        // Overwrites any parent given to the constructor.
        child.mParent = this;
        if (mNext == null) {
            mNext = child;
        } else {
            mChildren.add(child);
        }
    }

    /**
     * Removing the next node promotes the first variation to the next node.
     */
    public void removeChild(SgfNode child) {
        if (child == mNext) {
            // Example: with next A and variations C and D, removing A makes C the next node and
            // leaves D as the only variation.
            Iterator<SgfNode> iterator = mChildren.iterator();
            mNext = null;
            if (iterator.hasNext()) {
                mNext = iterator.next();
                iterator.remove();
            }
        } else {
            // Removing a node that is not a child changes nothing.
            mChildren.remove(child);
        }
    }

    public Set<SgfNode> getChildren() {
        // Returns the live set, so edits made through it skip the promotion done in removeChild.
        return mChildren;
    }

    public boolean hasChildren() {
        return !mChildren.isEmpty();
    }

    public SgfNode getParentNode() {
        return mParent;
    }

    public SgfNode getNextNode() {
        return mNext;
    }

    public boolean hasNext() {
        return mNext != null;
    }

    /**
     * The parent, but only when this node is its next node; null for variation heads.
     */
    public SgfNode getPrevNode() {
        // Example: for A's next node B this is A; for A's variation C it is null, while
        // getPrevStep still gives A.
        return mParent != null && mParent.mNext == this ? mParent : null;
    }

    public boolean hasPrev() {
        return getPrevNode() != null;
    }

    public SgfNode getNextStep() {
        // Same as getNextNode; the Step pair moves between positions while the Node pair follows
        // only next links.
        return mNext;
    }

    public boolean hasNextStep() {
        return mNext != null;
    }

    /** The previous position, which is the parent also for variation heads. */
    public SgfNode getPrevStep() {
        return mParent;
    }

    public boolean hasPrevStep() {
        return mParent != null;
    }

    public boolean isRoot() {
        return mParent == null;
    }

    public boolean isMove() {
        return containsProperty("B") || containsProperty("W");
    }

    public boolean isPass() {
        // A move with an empty value, such as B[].
        return isMove() && getProperty(getColor()).isEmpty();
    }

    /**
     * A setup node: no move, but AB, AW or AE, even when their stones were all erased.
     */
    public boolean isPlacementMove() {
        return !isMove() && (containsProperty("AB") || containsProperty("AW") || containsProperty("AE"));
    }

    public boolean isBlack() {
        return containsProperty("B");
    }

    public boolean isWhite() {
        return containsProperty("W");
    }

    /** "B", "W", or "" for a node that is not a move. */
    public String getColor() {
        return isBlack() ? "B" : isWhite() ? "W" : "";
    }

    /** The move's point; the pass point for a pass or a node that is not a move. */
    public int[] getCoordinate() {
        // Example: W[pd] gives {15, 3}.
        return getCoordinate(isMove() ? getProperty(getColor()) : "");
    }

    /** The colour and point of the move, e.g. "B[dd]", or "" for a node that is not a move. */
    public String getMoveString() {
        return isMove() ? getColor() + "[" + getProperty(getColor()) + "]" : "";
    }

    public int getMoveNo() {
        return mMoveNo;
    }

    public void setMoveNo(int moveNo) {
        mMoveNo = moveNo;
    }

    public int getDisplayNo() {
        return mDisplayNo;
    }

    public int getNodeNo() {
        return mNodeNo;
    }

    public int getVisualDepth() {
        return mVisualDepth;
    }

    public float getValue() {
        return mValue;
    }

    public void setValue(float value) {
        mValue = value;
    }

    /** {x, y} to the SGF point, e.g. {3, 3} gives "dd"; a negative point (pass) gives "". */
    public static String getMoveString(int[] xy) {
        // A negative coordinate on either axis means a pass; otherwise each coordinate is added to
        // 'a'.
        if (xy[0] < 0 || xy[1] < 0) {
            return "";
        }
        return "" + (char) ('a' + xy[0]) + (char) ('a' + xy[1]);
    }

    /** The SGF point to {x, y}, e.g. "dd" gives {3, 3}; "" gives the pass point. */
    public static int[] getCoordinate(String point) {
        if (point == null || point.length() < 2) {
            Intersection pass = Go.pass();
            return new int[]{pass.x, pass.y};
        }
        // Only the first two characters are read; anything shorter gives the point of Go.pass().
        return new int[]{point.charAt(0) - 'a', point.charAt(1) - 'a'};
    }

    /** Splits a markup list joined by "][". */
    public static ArrayList<String> unfold(String s) {
        return unfold(s, "][");
    }

    /** Splits s on sep into a new list without empty items. */
    public static ArrayList<String> unfold(String s, String sep) {
        ArrayList<String> items = new ArrayList<>();
        if (s != null) {
            // Pattern.quote makes the separator literal, since "][" holds regex metacharacters.
            // Example: "dd][][pp" gives [dd, pp], and null gives an empty list.
            for (String item : s.split(Pattern.quote(sep))) {
                if (!item.isEmpty()) {
                    items.add(item);
                }
            }
        }
        return items;
    }

    public static String fold(List<String> items) {
        return fold(items, "][");
    }

    public static String fold(List<String> items, String sep) {
        // Joins without filtering; for non-empty items that do not contain the separator, unfold
        // gives the items back.
        return String.join(sep, items);
    }

    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
