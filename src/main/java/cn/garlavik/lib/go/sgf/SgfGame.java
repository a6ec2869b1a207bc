/*
 * Holds a game's header properties and its node tree, numbers the tree's nodes, and writes the
 * whole game back as SGF text. Callers build or edit the tree through SgfNode and then call
 * postProcess, which fills in each node's node number, row, move number and shown number.
 * getMoveNos reads those numbers, so its result means something only after that pass.
 * getGeneratedSgf merges the header with the root node's properties into one first node, then
 * walks the tree with appendLine, appendBranch and appendNode, writing moves before other
 * properties. Equality and hashing both go through that generated text.
 */
package cn.garlavik.lib.go.sgf;

import cn.garlavik.lib.go.util.Util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * An SGF game. The properties of the SGF root node (size, komi, names, root setup and markup)
 * are this set's own; the root {@link SgfNode} is an empty start node with the game's nodes
 * below it. Two games are equal when they generate the same SGF text.
 */
public class SgfGame extends PropertySet {

    private static final long serialVersionUID = 42L;

    /** Setup lists, stored joined by commas. */
    static final Set<String> COMMA_LISTS = new HashSet<>(Arrays.asList("AB", "AW", "AE"));

    /** Markup and other point lists, stored joined by "][". */
    static final Set<String> MARKUP_LISTS = new HashSet<>(
            Arrays.asList("CR", "SQ", "TR", "MA", "LB", "SL", "DD", "VW", "TB", "TW", "AR", "LN"));

    /** Properties are written with the move first, then by name. */
    private static final Comparator<String> WRITE_ORDER = Comparator
            .comparing((String key) -> !"B".equals(key) && !"W".equals(key))
            .thenComparing(Comparator.naturalOrder());

    /**
     * The empty start node; while it is null, postProcess does nothing and getGeneratedSgf writes
     * only the header node.
     */
    private SgfNode mRootNode;

    /**
     * Transient, like the two fields below: Java serialization skips them, so they are null or
     * false after deserializing, and they never reach the generated text, so equals ignores them.
     */
    private transient String mUrl;

    private transient boolean mIsLive;

    private transient Object mExtra;

    public SgfNode getRootNode() {
        return mRootNode;
    }

    public void setRootNode(SgfNode rootNode) {
        mRootNode = rootNode;
    }

    public int getBoardSize() {
        // 19 is the fallback passed to Util.parseInt for a missing SZ.
        return Util.parseInt(getProperty("SZ"), 19);
    }

    public void setBoardSize(int boardSize) {
        setProperty("SZ", String.valueOf(boardSize));
    }

    public float getKomi() {
        // 7.5 is the fallback passed to Util.parseFloat for a missing KM.
        return Util.parseFloat(getProperty("KM"), 7.5f);
    }

    public void setKomi(float komi) {
        // Unlike the text setters, komi is always stored, e.g. 6.5f as "6.5".
        setProperty("KM", String.valueOf(komi));
    }

    public int getHandicap() {
        return Util.parseInt(getProperty("HA"), 0);
    }

    public void setHandicap(int handicap) {
        // Zero or a negative handicap removes HA instead of writing HA[0].
        setText("HA", handicap > 0 ? String.valueOf(handicap) : null);
    }

    public String getGameName() {
        return getProperty("GN");
    }

    public void setGameName(String gameName) {
        setText("GN", gameName);
    }

    public String getBlackName() {
        return getProperty("PB");
    }

    public void setBlackName(String blackName) {
        setText("PB", blackName);
    }

    public String getWhiteName() {
        return getProperty("PW");
    }

    public void setWhiteName(String whiteName) {
        setText("PW", whiteName);
    }

    public String getResult() {
        return getProperty("RE");
    }

    public void setResult(String result) {
        setText("RE", result);
    }

    public String getDate() {
        return getProperty("DT");
    }

    public void setDate(String date) {
        setText("DT", date);
    }

    /** An empty value removes the property, so it is not written. */
    private void setText(String key, String value) {
        if (value == null || value.isEmpty()) {
            removeProperty(key);
        } else {
            setProperty(key, value);
        }
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public boolean isLive() {
        return mIsLive;
    }

    public void setLive(boolean live) {
        mIsLive = live;
    }

    public Object getExtra() {
        return mExtra;
    }

    public void setExtra(Object extra) {
        mExtra = extra;
    }

    /** The move number of the last move on the main line; 0 without moves. */
    public int getMoveNos() {
        int moveNos = 0;
        // Follows only next nodes, so variations never count, and reads mMoveNo as set by
        // postProcess: a main line B, W, B gives 3, and a trailing node that is not a move keeps
        // 3.
        for (SgfNode node = mRootNode; node != null; node = node.getNextStep()) {
            if (node.isMove()) {
                moveNos = node.getMoveNo();
            }
        }
        return moveNos;
    }

    /**
     * Recomputes every node's numbers: the node number is the distance from the root (the tree
     * column); the visual depth is the tree row, the main line 0 and each variation head the next
     * unused row, depth-first with the next node before the variations; move numbers restart at 1
     * after a node that is not a move, which keeps -1; MN sets the shown number, which later moves
     * of the line continue.
     */
    public void postProcess() {
        if (mRootNode == null) {
            return;
        }
        // Counts the variation heads met so far; each new head takes the next row.
        int rows = 0;
        Deque<SgfNode> stack = new ArrayDeque<>();
        stack.push(mRootNode);
        // An explicit stack rather than recursion, so a long main line does not deepen the call
        // stack.
        while (!stack.isEmpty()) {
            SgfNode node = stack.pop();
            SgfNode parent = node.getParentNode();
            if (parent == null) {
                node.mNodeNo = 0;
                node.mVisualDepth = 0;
            } else {
                node.mNodeNo = parent.mNodeNo + 1;
                // Example: root R with next A, and A with next B and variation C. The pops go R,
                // A, B, C, so R, A and B stay on row 0 with node numbers 0, 1 and 2, while C gets
                // row 1 and node number 2.
                node.mVisualDepth = parent.getNextNode() == node ? parent.mVisualDepth : ++rows;
            }
            boolean parentIsMove = parent != null && parent.isMove();
            // Example: root (not a move), then B, W, a setup node, then B gives move numbers -1,
            // 1, 2, -1, 1.
            if (node.isMove()) {
                node.mMoveNo = parentIsMove ? parent.mMoveNo + 1 : 1;
            } else {
                node.mMoveNo = -1;
            }
            if (node.containsProperty("MN")) {
                // An unparseable MN gives 0, which also stops the continuation below.
                node.mDisplayNo = Util.parseInt(node.getProperty("MN"), 0);
            } else if (node.isMove() && parentIsMove && parent.mDisplayNo > 0) {
                // So MN[50] on a move makes the following moves show 51, 52 and so on, until a
                // node that is not a move.
                node.mDisplayNo = parent.mDisplayNo + 1;
            } else {
                node.mDisplayNo = 0;
            }
            // Pushed in reverse, so the next node is handled first and the variations in order.
            List<SgfNode> children = new ArrayList<>(node.getChildren());
            // The set is copied first because a LinkedHashSet cannot be walked backwards by index.
            for (int i = children.size() - 1; i >= 0; i--) {
                stack.push(children.get(i));
            }
            if (node.getNextNode() != null) {
                // Pushed last so it is popped first: the whole main continuation is numbered
                // before any variation and keeps the parent's row.
                stack.push(node.getNextNode());
            }
        }
    }

    /**
     * The SGF text: the game's properties and the root node's as the first node, then the tree.
     * The next node is written as the first variation.
     */
    public String getGeneratedSgf() {
        StringBuilder sb = new StringBuilder("(");
        // A copy, so merging leaves the game's own properties unchanged; on a shared key the root
        // node's value wins because it is put in last.
        Map<String, String> first = new HashMap<>(mProperties);
        if (mRootNode != null) {
            first.putAll(mRootNode.mProperties);
        }
        // Example: SZ[19], KM[7.5] and no moves give "(;KM[7.5]SZ[19])".
        appendNode(sb, first);
        if (mRootNode != null) {
            appendLine(sb, mRootNode);
        }
        return sb.append(")").toString();
    }

    /** Writes the nodes after node, one bracketed branch per continuation where the line forks. */
    private static void appendLine(StringBuilder sb, SgfNode node) {
        // addChild and removeChild only keep variations beside a next node, so testing for
        // children inside this loop misses no fork.
        while (node.hasNext()) {
            if (node.hasChildren()) {
                sb.append("(");
                appendBranch(sb, node.getNextNode());
                sb.append(")");
                for (SgfNode child : node.getChildren()) {
                    sb.append("(");
                    appendBranch(sb, child);
                    sb.append(")");
                }
                // The return is needed because the rest of the main line was already written
                // inside the first bracket; going on would write it twice. Example: A with next B
                // and variation C gives ;A(;B...)(;C...).
                return;
            }
            node = node.getNextNode();
            appendNode(sb, node.mProperties);
        }
    }

    private static void appendBranch(StringBuilder sb, SgfNode head) {
        appendNode(sb, head.mProperties);
        appendLine(sb, head);
    }

    private static void appendNode(StringBuilder sb, Map<String, String> properties) {
        sb.append(";");
        // Example: keys C, W and AB are written W, AB, C.
        TreeMap<String, String> sorted = new TreeMap<>(WRITE_ORDER);
        sorted.putAll(properties);
        for (Map.Entry<String, String> entry : sorted.entrySet()) {
            String key = entry.getKey();
            // A null value is written as an empty one, so a pass stored as B with null gives B[].
            String value = entry.getValue() == null ? "" : entry.getValue();
            if (COMMA_LISTS.contains(key) || MARKUP_LISTS.contains(key)) {
                // Empty lists, e.g. after erasing, are dropped.
                ArrayList<String> items = SgfNode.unfold(value, COMMA_LISTS.contains(key) ? "," : "][");
                if (!items.isEmpty()) {
                    sb.append(key);
                    for (String item : items) {
                        sb.append("[").append(item).append("]");
                    }
                }
            } else {
                // Backslashes are doubled before "]" is escaped; the other order would double the
                // backslash just added, turning a]b into a\\]b instead of a\]b.
                sb.append(key).append("[")
                        .append(value.replace("\\", "\\\\").replace("]", "\\]")).append("]");
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // Rebuilds the SGF text of both games on every call, so derived node numbers and the
        // transient fields play no part.
        return getGeneratedSgf().equals(((SgfGame) o).getGeneratedSgf());
    }

    @Override
    public int hashCode() {
        // Matches equals, and it changes whenever a property or node of the game changes.
        return getGeneratedSgf().hashCode();
    }
}
