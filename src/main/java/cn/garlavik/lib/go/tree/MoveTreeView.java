/*
 * Shows a game record as a grid of stones and connector lines in a vertical list, with one list
 * row per visual depth and one column per node number. setSgfGame walks the nodes recursively to
 * fill mElementsList, sizes the grid, and then rebinds the list. Each cell also has a flat index,
 * row times the column count plus column, which findNode, findIndex and the highlight methods
 * convert to and from. The adapter draws each row as mColSize cells, marks the highlighted node
 * and forwards taps on nodes to the click listener.
 */
package cn.garlavik.lib.go.tree;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.garlavik.aq.appcloud.R;
import cn.garlavik.lib.go.sgf.SgfGame;
import cn.garlavik.lib.go.sgf.SgfNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 棋谱树
 *
 */
public class MoveTreeView extends RecyclerView {

    /**
     * The row index is the visual depth, and each SparseArray maps a column (node number) to its
     * element; an absent key is an empty cell.
     */
    private List<SparseArray<IElement>> mElementsList = new ArrayList<>();

    private MoveTreeRowAdapter mMoveTreeRowAdapter = new MoveTreeRowAdapter();

    private int mColSize;
    private int mRowSize;
    private int mCount;

    private int mHighlightRow = 0;
    private int mHighlightCol = 0;

    private OnClickSgfNodeListener mClickNodeListener;

    public MoveTreeView(Context context) {
        super(context);
        initView();
    }

    public MoveTreeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        setAdapter(mMoveTreeRowAdapter);
        setItemAnimator(null);
    }

    public void setSgfGame(SgfGame sgfGame) {
        SgfNode startNode = sgfGame.getRootNode();
        // A game with no root node leaves the current grid unchanged.
        if (startNode == null) {
            return;
        }

        mElementsList.clear();

        INodeElement startElement = new StartNodeElement();
        startElement.setNode(startNode);
        addElement(startElement, 0, 0);
        buildMoveTree(startNode, 0);

        // 找棋谱总列数
        mColSize = 0;
        mRowSize = 0;
        // Each row's candidate width starts at its entry count and is raised to the largest node
        // number among its node elements; the widest candidate plus one is the column count. For
        // example, a row holding nodes 0 to 5 has six entries, so its candidate is 6 and the grid
        // gets 7 columns.
        for (SparseArray<IElement> elements : mElementsList) {
            int nodeNo = elements.size();
            for (int j = 0, n = elements.size(); j < n; j++) {
                IElement element = elements.valueAt(j);
                if (element instanceof INodeElement) {
                    INodeElement nodeElement = (INodeElement) element;
                    int no = nodeElement.getNode().getNodeNo();
                    if (nodeNo < no) {
                        nodeNo = no;
                    }
                }
            }
            if (mColSize < nodeNo) {
                mColSize = nodeNo;
            }
        }
        mColSize++;

        mRowSize = mElementsList.size();
        mCount = mRowSize * mColSize;

        // Setting the layout manager and refreshing the list are posted to the view's message
        // queue rather than run inside this call.
        post(new Runnable() {
            @Override
            public void run() {
                setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
                mMoveTreeRowAdapter.notifyDataSetChanged();
            }
        });
    }

    public SgfNode findNode(int index) {
        if (mRowSize == 0 || mColSize == 0) {
            return null;
        }
        if (index < 0) {
            return null;
        }
        // For example, with 7 columns, index 15 maps to row 2, column 1.
        int row = index / mColSize;
        int col = index % mColSize;
        if (mRowSize <= row) {
            return null;
        }
        if (mColSize <= col) {
            return null;
        }
        IElement element = mElementsList.get(row).get(col);
        // Glue lines and empty cells, where SparseArray.get returns null, also give null.
        if (element instanceof INodeElement) {
            return ((INodeElement) element).getNode();
        }
        return null;
    }

    public int findIndex(SgfNode node) {
        // Scans row by row and returns the flat index of the first node element whose node equals
        // the given one, or -1 if no element matches.
        for (int row = 0; row < mRowSize; row++) {
            for (int col = 0; col < mColSize; col++) {
                IElement element = mElementsList.get(row).get(col);
                if (element instanceof INodeElement) {
                    SgfNode elementNode = ((INodeElement) element).getNode();
                    if (elementNode.equals(node)) {
                        return col + row * mColSize;
                    }
                }
            }
        }
        return -1;
    }

    public void setHighlightIndex(int index) {
        if (mColSize == 0) {
            return;
        }
        // A negative index, such as the -1 that findIndex returns for an unknown node, leaves the
        // current highlight as it is.
        if (index < 0) {
            return;
        }
        mHighlightRow = index / mColSize;
        mHighlightCol = index % mColSize;

        post(new Runnable() {
            @Override
            public void run() {
                if (mHighlightRow != -1 && mHighlightCol != -1) {
                    scrollToPosition(mHighlightRow);
                    // Every row is rebound because the highlight flag lives on the element objects
                    // and is only set during binding; rebinding clears the old cell and marks the
                    // new one.
                    mMoveTreeRowAdapter.notifyItemRangeChanged(0, mRowSize);
                }
            }
        });
    }

    public int getHighlightIndex() {
        return mHighlightRow * mColSize + mHighlightCol;
    }

    public int getHighlightRow() {
        return mHighlightRow;
    }

    public int getHighlightCol() {
        return mHighlightCol;
    }

    public void setSgfNode(SgfNode node) {
        setHighlightIndex(findIndex(node));
    }

    public void setClickSgfNodeListener(OnClickSgfNodeListener listener) {
        mClickNodeListener = listener;
    }

    private void buildMoveTree(SgfNode gameNode, int index) {
        // Moves, and nodes with move number -1 and a visual depth of 0 or more, get a cell at
        // column getNodeNo() and row getVisualDepth(); the second kind are drawn as start
        // elements.
        if (gameNode.isMove() || (gameNode.getMoveNo() == -1 && gameNode.getVisualDepth() > -1)) {
            INodeElement nodeElement = TreeNodeElement.create(gameNode);
            if (gameNode.getMoveNo() == -1) {
                nodeElement = new StartNodeElement();
                nodeElement.setNode(gameNode);
            }
            addElement(nodeElement, gameNode.getNodeNo(), gameNode.getVisualDepth());
        }

        // Handle nodes with a successor first.
        if (gameNode.getNextNode() != null) {
            buildMoveTree(gameNode.getNextNode(), index + gameNode.getVisualDepth());
        }

        if (!gameNode.hasChildren()) {
            return;
        }

        Set<SgfNode> children = gameNode.getChildren();
        // When there are several children, every branch but the last gets a MULTIPLE corner, so
        // the vertical line carries on down to later siblings. The last child, or an only child,
        // gets a plain DIAGONAL corner. Which child counts as last follows the Set's iteration
        // order.
        GlueElementType glueElementType = GlueElementType.MULTIPLE;
        if (children.size() <= 1) {
            glueElementType = GlueElementType.DIAGONAL;
        }
        Iterator<SgfNode> iterator = children.iterator();
        while (iterator.hasNext()) {
            SgfNode node = iterator.next();
            if (GlueElementType.MULTIPLE.equals(glueElementType) && !iterator.hasNext()) {
                glueElementType  = GlueElementType.DIAGONAL;
            }
            int nodeNo = gameNode.getNodeNo();
            int parentDepth = gameNode.getVisualDepth();
            // A parent with node number -1 draws its branches from column 0, depth 0, and a parent
            // depth of -1 is treated as 0.
            if (nodeNo == -1) {
                nodeNo = 0;
                parentDepth = 0;
            } else if (parentDepth == -1) {
                parentDepth = 0;
            }

            // Fills the rows between parent and child with vertical lines in the parent's column,
            // then puts the corner at the child's row. For example, parent depth 0 and child depth
            // 3 give verticals at rows 1 and 2 and the corner at row 3.
            for (int j = parentDepth + 1; j < node.getVisualDepth(); j++) {
                GlueElement glueElement = new GlueElement();
                glueElement.setType(GlueElementType.VERTICAL);
                addElement(glueElement, nodeNo, j);
            }
            GlueElement glueElement = new GlueElement();
            glueElement.setType(glueElementType);
            addElement(glueElement, nodeNo, node.getVisualDepth());

            buildMoveTree(node, index + node.getVisualDepth());
        }
    }

    /**
     * 将新元素添加到二维数据表
     */
    private void addElement(IElement element, int col, int row) {
        // Only an existing depth or the next new one is accepted. Any larger or negative depth is
        // dropped silently.
        if (row < 0 || row > mElementsList.size()) {
            return;
        }

        // A row equal to the current count appends a new empty row, so existing rows never shift.
        SparseArray<IElement> array = null;
        if (row < mElementsList.size()) {
            array = mElementsList.get(row);
        }
        if (array == null) {
            array = new SparseArray<>();
            mElementsList.add(row, array);
        }
        // Any other element already in the cell is overwritten. Keeping a MULTIPLE corner stops a
        // later sibling's vertical line from erasing an earlier branch: a first child at depth 1
        // leaves MULTIPLE at (column, 1), and a second child at depth 2 would otherwise replace it
        // with VERTICAL.
        IElement oldElement = array.get(col);
        if (oldElement instanceof GlueElement) {
            GlueElement glueElement = (GlueElement) oldElement;
            if (glueElement.getType() == GlueElementType.MULTIPLE) {
                // MULTIPLE元素是满级的，不再替换
                return;
            }
        }
        array.put(col, element);
    }

    /**
     * 棋谱树列表适配器
     */
    private class MoveTreeRowAdapter extends Adapter<MoveTreeRowHolder> {

        @Override
        public MoveTreeRowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.aq_vw_move_tree_row, parent, false);
            return new MoveTreeRowHolder(rowView);
        }

        @Override
        public void onBindViewHolder(MoveTreeRowHolder holder, int position) {
            // Each bind rebuilds the row from scratch, removing the old cells and inflating one
            // new cell for each of the mColSize columns, so every row has the same width.
            holder.mRowView.removeAllViews();
            SparseArray<IElement> array = mElementsList.get(position);
            for (int i = 0; i < mColSize; i++) {
                IElement element = array.get(i);
                View elementView = LayoutInflater.from(getContext()).inflate(R.layout.aq_vw_move_tree_element, holder.mRowView, false);
                MoveTreeElementView moveTreeElementView = elementView.findViewById(R.id.element);
                // An empty column passes null, so its cell draws nothing and stays unclickable.
                moveTreeElementView.setStonePainter(element);
                moveTreeElementView.setOnClickListener(null);
                if (element instanceof INodeElement) {
                    INodeElement nodeElement = ((INodeElement) element);
                    final SgfNode node = nodeElement.getNode();
                    // The flag is written onto the element just before it is drawn, using the
                    // stored highlight row and column.
                    nodeElement.setHighlight(mHighlightRow == position && mHighlightCol == i);
                    moveTreeElementView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The listener is read at tap time, so one set after binding still
                            // receives taps.
                            if (mClickNodeListener != null) {
                                mClickNodeListener.onClick(node);
                            }
                        }
                    });
                }
                holder.mRowView.addView(moveTreeElementView);
            }
        }

        @Override
        public int getItemCount() {
            return mRowSize;
        }
    }

    private static class MoveTreeRowHolder extends RecyclerView.ViewHolder {

        LinearLayout mRowView;

        MoveTreeRowHolder(View itemView) {
            super(itemView);
            mRowView = itemView.findViewById(R.id.row);
        }
    }

    public interface OnClickSgfNodeListener {

        void onClick(SgfNode node);

    }
}
