/*
 * Keeps a Go board (`Game`) in step with a chosen node of an SGF game tree and turns board taps
 * into edits of that tree. `seek`, `prev`, `next`, `first` and `last` move the current node,
 * `mSgfNode`, and replay or undo stones on the board. `seek` rebuilds from an empty board by
 * replaying every ancestor from the root down. `play`, `place`, `erase` and `addMark` add child
 * nodes or change properties on the current node, or on the game itself when the current node is
 * the root, and then redraw markers. Two optional listeners hear each change. `mIsSupportPlace`
 * picks whether setup stones reach the game listener as `onPlace` batches or as single `onPlay`
 * and `onUndo` calls.
 */
package cn.garlavik.lib.go.logic;

import android.text.TextUtils;

import cn.garlavik.lib.go.Chain;
import cn.garlavik.lib.go.Game;
import cn.garlavik.lib.go.GameInfo;
import cn.garlavik.lib.go.Go;
import cn.garlavik.lib.go.Intersection;
import cn.garlavik.lib.go.Move;
import cn.garlavik.lib.go.Stone;
import cn.garlavik.lib.go.board.markup.Markup;
import cn.garlavik.lib.go.sgf.PropertySet;
import cn.garlavik.lib.go.sgf.SgfGame;
import cn.garlavik.lib.go.sgf.SgfNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Every listener call below is guarded by a null check, so either listener may be absent or
 * swapped at any time.
 */
public class SgfGameEditor {

    /**
     * Replaced by `init()` in the constructor, and in `setSgfGame` when size, komi or handicap
     * differ; otherwise it is reused and only reset by `initEmptyBoard`.
     */
    private Game mGoGame;

    /** sgf 游戏的当前节点 */
    private SgfNode mSgfNode;

    /** sgf 游戏 */
    private SgfGame mSgfGame;

    /** 是否支持摆子 */
    private boolean mIsSupportPlace = false;

    /** 编辑模式 */
    public static final int EDIT_MODE_ALTERNATE = 0;
    /**
     * `play(Intersection)` dispatches on these: 1 and 2 place setup stones, 3 erases, 4 to 8 add
     * SQ, CR, TR, MA and LB marks, and 0 or any unknown value plays alternately.
     */
    public static final int EDIT_MODE_BLACK = 1;
    public static final int EDIT_MODE_WHITE = 2;
    public static final int EDIT_MODE_ERASE = 3;
    public static final int EDIT_MODE_RECT = 4;
    public static final int EDIT_MODE_CIRCLE = 5;
    public static final int EDIT_MODE_TRIANGLE = 6;
    public static final int EDIT_MODE_FORK = 7;
    public static final int EDIT_MODE_LABEL = 8;

    /**
     * Public and unchecked, so it may be set directly or via `setEditMode`; an out-of-range value
     * falls to the alternate-play branch.
     */
    public int mEditMode = SgfGameEditor.EDIT_MODE_ALTERNATE; // 编辑模式

    /** 棋子变化监听 */
    private IBoardChangedListener mBoardListener;

    /** 走子、提子、悔棋监听 */
    private IGameChangedListener mGameListener;

    /**
     * Same as the three-argument constructor with both listeners null.
     */
    public SgfGameEditor(SgfGame sgfGame) {
        this(sgfGame, null);
    }

    public SgfGameEditor(SgfGame sgfGame, IBoardChangedListener boardListener) {
        this(sgfGame, boardListener, null);
    }

    /**
     * `init()` builds the board and points at the root, but places no root setup stones and shows
     * no markers; those appear only after a `seek` or other navigation.
     */
    public SgfGameEditor(SgfGame sgfGame, IBoardChangedListener boardChangedListener, IGameChangedListener gameListener) {
        mSgfGame = sgfGame;
        mBoardListener = boardChangedListener;
        mGameListener = gameListener;
        init();
    }

    public void setEditMode(int mode) {
        this.mEditMode = mode;
    }

    public int getEditMode() {
        return mEditMode;
    }

    public boolean isSupportPlace() {
        return mIsSupportPlace;
    }

    /**
     * 是否支持摆子
     *
     * @param isSupportPlace true支持摆子，false不支持，默认为false
     */
    public void setSupportPlace(boolean isSupportPlace) {
        // Read by `place`, `removePlacements` and `placePlacementStones` to choose how setup
        // stones are reported to the game listener.
        mIsSupportPlace = isSupportPlace;
    }

    public SgfNode getSgfNode() {
        return mSgfNode;
    }

    public SgfGame getSgfGame() {
        return mSgfGame;
    }

    /**
     * Relies on `mGoGame` already existing, which the constructor guarantees.
     */
    public void setSgfGame(SgfGame sgfGame) {
        this.mSgfGame = sgfGame;
        // Moving to a new game shows its root on a board of its size and komi, with its names.
        // A board of the same size and komi is kept, as the game listeners hold it.
        if (mGoGame.getBoardSize() != sgfGame.getBoardSize() || mGoGame.getKomi() != sgfGame.getKomi()
                || mGoGame.getHandicap() != sgfGame.getHandicap()) {
            init();
        }
        GameInfo gameInfo = mGoGame.getGameInfo();
        gameInfo.setGameName(sgfGame.getGameName());
        gameInfo.setBlackName(sgfGame.getBlackName());
        gameInfo.setWhiteName(sgfGame.getWhiteName());
        this.mSgfNode = sgfGame.getRootNode();
        // `seek` clears the board, replays the root's setup stones from the new game and shows its
        // root markers.
        seek(mSgfNode);
    }

    public Game getGoGame() {
        return mGoGame;
    }

    public void setBoardChangedListener(IBoardChangedListener boardListener) {
        this.mBoardListener = boardListener;
    }

    public void setGameChangedListener(IGameChangedListener gameListener) {
        this.mGameListener = gameListener;
    }

    /**
     * 初始化
     */
    private void init() {
        // Board size, komi and handicap come from the SGF game, so any change to those needs a new
        // `Game`.
        mGoGame = new Game(mSgfGame.getBoardSize(), mSgfGame.getKomi(), mSgfGame.getHandicap());
        GameInfo gameInfo = mGoGame.getGameInfo();
        gameInfo.setGameName(mSgfGame.getGameName());
        gameInfo.setBlackName(mSgfGame.getBlackName());
        gameInfo.setWhiteName(mSgfGame.getWhiteName());
        // `init` always resets the position to the root, whatever node was current before.
        mSgfNode = mSgfGame.getRootNode();
    }

    /**
     * 清空棋盘
     */
    public void clearBoard() {
        // 清除全部棋子
        initEmptyBoard();
    }

    /**
     * Color 1 is black and -1 white. The shown number is the node's display number when positive,
     * else its move number; e.g. a node with move number 5 and display number 0 shows 5, while
     * `actualNumber` stays the move number. `changeTurn` is false when `seek` replays history and
     * true for live steps, and is forwarded unchanged to both listeners.
     */
    private void addStone(SgfNode sgfNode, Intersection intersection, Boolean changeTurn) {
        Stone stone = new Stone();
        if (sgfNode.isBlack()) {
            stone.color = 1;
        } else {
            stone.color = -1;
        }
        if (sgfNode.getDisplayNo() > 0) {
            stone.number = sgfNode.getDisplayNo();
        } else {
            stone.number = sgfNode.getMoveNo();
        }
        stone.actualNumber = sgfNode.getMoveNo();
        stone.intersection = intersection;

        // A pass goes on the game's move list with no board stone, so the board listener only gets
        // the highlight update.
        if (sgfNode.isPass()) {
            mGoGame.addPassStone(stone);
            if (mBoardListener != null) {
                mBoardListener.onHighlightStoneUpdated(stone);
            }
        } else {
            Set<Chain> captured = new HashSet<>();
            // `Game.addStone` fills `captured` with the chains it removes. The board listener then
            // hears the stone, each capture, and the highlight last, so the highlight lands on the
            // final position.
            mGoGame.addStone(stone, captured);
            if (mBoardListener != null) {
                mBoardListener.onPlayStone(stone);
                for (Chain c : captured) {
                    mBoardListener.onCaptureChain(c, changeTurn);
                }
                mBoardListener.onHighlightStoneUpdated(stone);
            }
        }

        if (mGameListener != null) {
            mGameListener.onPlay(stone, changeTurn);
        }
    }

    /**
     * 初始化空白棋盘
     */
    private void initEmptyBoard() {
        // The game is reset before either listener is told, so listeners that read the board see
        // it empty.
        mGoGame.reset();
        if (mBoardListener != null) {
            mBoardListener.onClearBoard();
        }
        // 监听
        if (mGameListener != null) {
            mGameListener.onClearBoard();
        }
    }

    /**
     * 设置到某个指定位置
     *
     * @param sgfNode sgf节点
     */
    public void seek(SgfNode sgfNode) {
        // Ancestors are gathered from the target up to the root and then replayed in reverse, root
        // first. For example, root → A (setup) → B (move) → C gives the list [C, B, A, root],
        // which is applied as root, A, B, C. Every call clears the board first, so the cost grows
        // with depth.
        mSgfNode = sgfNode;
        initEmptyBoard();
        ArrayList<SgfNode> nodes = new ArrayList<>();
        nodes.add(sgfNode);
        SgfNode node = sgfNode.getParentNode();
        while (node != null) {
            nodes.add(node);
            node = node.getParentNode();
        }

        for (int i = nodes.size() - 1; i >= 0; i--) {
            SgfNode n = nodes.get(i);
            // The checks run in order move, setup, root, so a node is handled by only the first
            // kind it matches.
            if (n.isMove()) {
                int[] p = n.getCoordinate();
                addStone(n, new Intersection(p[0], p[1]), false);
            } else if (n.isPlacementMove()) {
                // 摆子
                placePlacementStones(n);
            } else if (n.isRoot()) {
                // The root's setup stones (handicap, a problem) live on the game's own properties.
                placePlacementStones(mSgfGame);
            }
        }
        // Only the target node's markers are shown; ancestors' markers are not carried forward.
        showMarkersForMove(mSgfNode);
    }

    /**
     * 是否有上一步
     */
    public boolean hasPrev() {
        return mSgfNode.hasPrevStep();
    }

    /**
     * 回退到上一步
     *
     * @return 返回上一步的节点
     */
    public SgfNode prev() {
        // Returns null and changes nothing when there is no previous step.
        SgfNode sgfNode = mSgfNode.getPrevStep();
        if (sgfNode != null) {
            // Move nodes are undone through the game's move history. Setup nodes are undone by
            // lifting every AB and AW stone they list. Other nodes change only the current node.
            if (mSgfNode.isMove()) {
                Move move = mGoGame.undo();
                if (move != null && !move.isPassMove()) {
                    Stone stone = move.getStone();
                    if (mBoardListener != null) {
                        // 当前落子置空
                        mBoardListener.onCaptureStone(stone, false);
                        // 对应位置还原
                        for (Chain chain : move.getCaptured()) {
                            mBoardListener.onPlayChain(chain);
                        }
                        // 上一步落子高亮处理
                        if (mGoGame.getCurrentMove() != null) {
                            mBoardListener.onHighlightStoneUpdated(mGoGame.getCurrentMove().getStone());
                        }
                    }
                }
            } else if (mSgfNode.isPlacementMove()) {
                // 撤销添加棋子操作
                clearPlacementStones(mSgfNode);
            }
            // 监听
            if (mGameListener != null) {
                // Sent for every step back, whatever kind the left node was.
                mGameListener.onUndo();
            }
            mSgfNode = sgfNode;
            showMarkersForMove(sgfNode);
        }
        return sgfNode;
    }

    /**
     * 是否有下一步
     */
    public boolean hasNext() {
        return mSgfNode.hasNextStep();
    }

    /**
     * 前进一步
     *
     * @return 返回下一步的节点
     */
    public SgfNode next() {
        // At the end of the line `getNextStep` yields null, which the private overload returns
        // without changing anything.
        return next(mSgfNode.getNextStep());
    }

    /**
     * Applies one node on top of the current board without a rebuild, so `sgfNode` must be a child
     * of `mSgfNode`. Move stones go in with `changeTurn` true.
     */
    private SgfNode next(SgfNode sgfNode) {
        if (sgfNode != null) {
            if (sgfNode.isMove()) {
                int[] p = sgfNode.getCoordinate();
                addStone(sgfNode, new Intersection(p[0], p[1]), true);
            } else if (sgfNode.isPlacementMove()) {
                // 摆换子
                placePlacementStones(sgfNode);
            }
            mSgfNode = sgfNode;
            showMarkersForMove(sgfNode);
        }
        return sgfNode;
    }

    /**
     * 悔棋
     *
     * @return 返回悔棋后的當前節點
     */
    public SgfNode retract() {
        // Steps back first, then detaches the left node from its parent (now `mSgfNode`), dropping
        // it and its whole subtree; `postProcess` runs after the tree changes. Nothing is removed
        // at the first step.
        SgfNode currentNode = mSgfNode;
        SgfNode prev = prev();
        if (prev != null) {
            mSgfNode.removeChild(currentNode);
            mSgfGame.postProcess();
        }
        return prev;
    }

    /**
     * 设置到首手
     */
    public void first() {
        // Follows `getPrevNode` while the node reports `hasPrev`, then seeks to the parent of the
        // last node found, or to that node itself if it has no parent. With no previous node at
        // all, it seeks to the current node's parent; at the root nothing happens.
        SgfNode sgfNode = mSgfNode.getPrevNode();
        while (sgfNode != null && sgfNode.hasPrev()) {
            sgfNode = sgfNode.getPrevNode();
        }
        if (sgfNode != null) {
            SgfNode parentNode = sgfNode.getParentNode();
            if (parentNode != null) {
                seek(parentNode);
            } else {
                seek(sgfNode);
            }
        } else {
            // 设置为父节点
            sgfNode = mSgfNode.getParentNode();
            if (sgfNode != null) {
                seek(sgfNode);
            }
        }
    }

    /**
     * 设置到尾手
     */
    public void last() {
        // Follows `getNextNode` while the node reports `hasNext` and seeks to the last one found,
        // rebuilding the board from empty; with no next node nothing happens.
        SgfNode sgfNode = mSgfNode.getNextNode();
        while (sgfNode != null && sgfNode.hasNext()) {
            sgfNode = sgfNode.getNextNode();
        }
        if (sgfNode != null) {
            seek(sgfNode);
        }
    }

    /**
     * 落子跳过本手
     */
    public void pass() {
        // The game's next color 1 means black, matching the stone colors set in `addStone`.
        pass(mGoGame.getNextColor() == 1);
    }

    /**
     * 落子跳过本手
     *
     * @param blackTurn 是否有黑棋走
     */
    public void pass(boolean blackTurn) {
        // Goes through the normal `play` path, which writes an empty value for a pass, e.g. "B[]".
        play(Go.pass(), blackTurn);
    }

    /**
     * 下子
     *
     * @param intersection 坐标
     */
    public boolean play(Intersection intersection) {
        switch (mEditMode) {
            case SgfGameEditor.EDIT_MODE_BLACK:
                return place(intersection, true);
            case SgfGameEditor.EDIT_MODE_WHITE:
                return place(intersection, false);
            case SgfGameEditor.EDIT_MODE_ERASE:
                // At the root, erase and marks act on the game's own property set, because that is
                // where `seek` and `showMarkersForMove` read root setup stones and markers.
                return erase(mSgfNode.isRoot() ? mSgfGame : mSgfNode, intersection);
            case SgfGameEditor.EDIT_MODE_RECT:
                return addMark(mSgfNode.isRoot() ? mSgfGame : mSgfNode, intersection, "SQ");
            case SgfGameEditor.EDIT_MODE_CIRCLE:
                return addMark(mSgfNode.isRoot() ? mSgfGame : mSgfNode, intersection, "CR");
            case SgfGameEditor.EDIT_MODE_TRIANGLE:
                return addMark(mSgfNode.isRoot() ? mSgfGame : mSgfNode, intersection, "TR");
            case SgfGameEditor.EDIT_MODE_FORK:
                return addMark(mSgfNode.isRoot() ? mSgfGame : mSgfNode, intersection, "MA");
            case SgfGameEditor.EDIT_MODE_LABEL:
                return addMark(mSgfNode.isRoot() ? mSgfGame : mSgfNode, intersection, "LB");
            case SgfGameEditor.EDIT_MODE_ALTERNATE:
            default:
                return play(intersection, mGoGame.getNextColor() == 1);
        }
    }

    /**
     * 下子
     *
     * @param intersection 坐标
     * @param blackTurn    是否有黑棋走
     */
    public boolean play(Intersection intersection, boolean blackTurn) {
        // An illegal point returns false before the tree or board is touched.
        if (!mGoGame.isLegal(intersection)) {
            return false;
        }

        String label = blackTurn ? "B" : "W";
        // The child is only attached further down, so it can be dropped when it duplicates an
        // existing move.
        SgfNode child = new SgfNode(mSgfNode);
        // After the root or a setup node, numbering restarts at 1; after a move it continues, e.g.
        // a parent at move 12 gives 13.
        if (!mSgfNode.isMove()) {
            // 父节点不是着手则设置为1，否则设置为父亲加一
            child.setMoveNo(1);
        } else {
            child.setMoveNo(mSgfNode.getMoveNo() + 1);
        }
        // sgf属性
        if (!Go.isPass(intersection)) {
            child.addProperty(label, SgfNode.getMoveString(new int[]{intersection.x, intersection.y}));
        } else {
            child.addProperty(label, "");
        }
        // 检查重复着手
        if (mSgfNode.hasNext()) {
            SgfNode preSgfNode = mSgfNode.getNextNode();
            if (child.getMoveString().equals(preSgfNode.getMoveString())) {
                next();
                return true;
            }
        }
        for (SgfNode sgfNode : mSgfNode.getChildren()) {
            if (child.getMoveString().equals(sgfNode.getMoveString())) {
                next(sgfNode);
                return true;
            }
        }

        // The node is attached and made current before `addStone`, so listeners called from
        // `addStone` see the new node as current. `showMarkersForMove` here clears the previous
        // node's markers, since the new node has none.
        mSgfNode.addChild(child);
        mSgfGame.postProcess();
        mSgfNode = child;
        showMarkersForMove(mSgfNode);
        addStone(child, intersection, true);
        return true;
    }

    /**
     * Adds one setup stone. If the current node is already a setup node it gains the point;
     * otherwise a new child holding only this AB or AW point becomes current. The stone has no
     * move number and is forced onto the board without capture handling. Returns false only for an
     * illegal point.
     */
    public boolean place(Intersection intersection, boolean blackTurn) {
        if (!mGoGame.isLegal(intersection)) {
            return false;
        }

        if (mSgfNode.isPlacementMove()) {
            // 添加到当前节点
            if (blackTurn) {
                mSgfNode.addProperty("AB", SgfNode.getMoveString(new int[]{intersection.x, intersection.y}));
            } else {
                mSgfNode.addProperty("AW", SgfNode.getMoveString(new int[]{intersection.x, intersection.y}));
            }
        } else {
            // 添加子节点
            SgfNode child = new SgfNode(mSgfNode);
            if (blackTurn) {
                child.addProperty("AB", SgfNode.getMoveString(new int[]{intersection.x, intersection.y}));
            } else {
                child.addProperty("AW", SgfNode.getMoveString(new int[]{intersection.x, intersection.y}));
            }
            mSgfNode.addChild(child);
            mSgfGame.postProcess();
            mSgfNode = child;
        }
        showMarkersForMove(mSgfNode);

        ArrayList<Stone> addedStones = new ArrayList<>();
        Stone stone = new Stone();
        if (blackTurn) {
            stone.color = 1;
        } else {
            stone.color = -1;
        }
        stone.intersection = intersection;
        addedStones.add(stone);

        // Without place support, the game listener gets `onPlay` before the board changes. With
        // it, the listener gets `onPlace` with all AB and AW stones now on the node, not just the
        // new one. The board listener always gets only the new stone.
        if (!mIsSupportPlace && mGameListener != null) {
            mGameListener.onPlay(stone, false);
        }
        mGoGame.forceAddStone(stone);
        if (mIsSupportPlace) {
            ArrayList<Stone> properStones = getPlacementStones(mSgfNode.getProperty("AB"), mSgfNode.getProperty("AW"));
            if (!properStones.isEmpty() && mGameListener != null) {
                mGameListener.onPlace(properStones);
            }
        }
        if (mBoardListener != null) {
            mBoardListener.onPlacePlacementStones(addedStones);
        }

        return true;
    }

    /**
     * Removes any mark at the point, redrawing markers only when something was removed, then tries
     * to lift a setup stone. The result comes only from the stone step, so an empty point returns
     * false even if a mark was cleared.
     */
    public boolean erase(PropertySet sgfNode, Intersection intersection) {
        if (removeAllMark(sgfNode, intersection)) {
            showMarkersForMove(mSgfNode);
        }
        return removePlacementMove(sgfNode, intersection);
    }

    /**
     * Returns false on an empty point. Otherwise all of the property set's setup stones are
     * lifted, the point is dropped from both comma-separated AB and AW lists, and the rest are
     * placed again; e.g. AB "dd,pp" erased at pp becomes "dd". Any occupied point returns true,
     * whether or not it was listed.
     */
    private boolean removePlacementMove(PropertySet sgfNode, Intersection intersection) {
        if (!mGoGame.occupied(intersection)) {
            return false;
        }
        clearPlacementStones(sgfNode);
        String position = SgfNode.getMoveString(new int[]{intersection.x, intersection.y});
        // 黑棋
        String property = sgfNode.getProperty("AB");
        ArrayList<String> moves = SgfNode.unfold(property, ",");
        moves.remove(position);
        sgfNode.setProperty("AB", SgfNode.fold(moves, ","));
        // 白棋
        property = sgfNode.getProperty("AW");
        moves = SgfNode.unfold(property, ",");
        moves.remove(position);
        sgfNode.setProperty("AW", SgfNode.fold(moves, ","));
        // 摆换子
        placePlacementStones(sgfNode);
        return true;
    }

    /**
     * White stones are lifted before black.
     */
    private void clearPlacementStones(PropertySet sgfNode) {
        String whiteProperty = sgfNode.getProperty("AW");
        String blackProperty = sgfNode.getProperty("AB");
        // 移除白子
        removePlacements(whiteProperty);
        // 移除黑子
        removePlacements(blackProperty);
    }

    /**
     * Takes a comma-separated point list; empty entries are skipped. Removed stones carry no
     * color, only the point. Without place support the game listener gets one `onUndo` per stone
     * before it is removed; with it, one `onClearBoard` after the batch. The board listener gets
     * the whole batch at once.
     */
    private void removePlacements(String value) {
        if (!TextUtils.isEmpty(value)) {
            String[] ps = value.split(",");
            ArrayList<Stone> removedStones = new ArrayList<>();
            for (String p : ps) {
                if (!TextUtils.isEmpty(p)) {
                    int[] coordinate = SgfNode.getCoordinate(p);
                    Intersection intersection = new Intersection(coordinate[0], coordinate[1]);
                    Stone stone = new Stone();
                    stone.intersection = intersection;
                    removedStones.add(stone);

                    if (!mIsSupportPlace && mGameListener != null) {
                        mGameListener.onUndo();
                    }
                    mGoGame.forceRemoveStone(stone);
                }
            }
            if (!removedStones.isEmpty()) {
                if (mIsSupportPlace && mGameListener != null) {
                    mGameListener.onClearBoard();
                }
                if (mBoardListener != null) {
                    mBoardListener.onRemovePlacementStones(removedStones);
                }
            }
        }
    }

    /**
     * The AE points are cleared after AB and AW are placed, so a point listed in both ends up
     * empty.
     */
    private void placePlacementStones(PropertySet sgfNode) {
        String blackProperty = sgfNode.getProperty("AB");
        String whiteProperty = sgfNode.getProperty("AW");
        String emptyProperty = sgfNode.getProperty("AE");
        placePlacementStones(blackProperty, whiteProperty, emptyProperty);
    }

    /**
     * Black stones come first, then white; empty entries from stray commas are skipped.
     */
    private ArrayList<Stone> getPlacementStones(String blackProperty, String whiteProperty) {
        ArrayList<Stone> addStones = new ArrayList<>();
        // 放置黑子
        if (!TextUtils.isEmpty(blackProperty)) {
            String[] ps = blackProperty.split(",");
            for (String p : ps) {
                if (!TextUtils.isEmpty(p)) {
                    int[] coordinate = SgfNode.getCoordinate(p);
                    Intersection intersection = new Intersection(coordinate[0], coordinate[1]);
                    Stone stone = new Stone();
                    stone.color = 1;
                    stone.intersection = intersection;
                    addStones.add(stone);
                }
            }
        }
        // 放置白子
        if (!TextUtils.isEmpty(whiteProperty)) {
            String[] ps = whiteProperty.split(",");
            for (String p : ps) {
                if (!TextUtils.isEmpty(p)) {
                    int[] coordinate = SgfNode.getCoordinate(p);
                    Intersection intersection = new Intersection(coordinate[0], coordinate[1]);
                    Stone stone = new Stone();
                    stone.color = -1;
                    stone.intersection = intersection;
                    addStones.add(stone);
                }
            }
        }
        return addStones;
    }

    /**
     * AE removals reach only the board and the board listener, never the game listener. The board
     * listener is called even when every AE entry was empty.
     */
    private void placePlacementStones(String blackProperty, String whiteProperty, String emptyProperty) {
        ArrayList<Stone> addedStones = getPlacementStones(blackProperty, whiteProperty);
        if (!addedStones.isEmpty()) {
            for (Stone addedStone : addedStones) {
                if (!mIsSupportPlace && mGameListener != null) {
                    mGameListener.onPlay(addedStone, false);
                }
                mGoGame.forceAddStone(addedStone);
            }
            if (mIsSupportPlace && mGameListener != null) {
                mGameListener.onPlace(addedStones);
            }
            if (mBoardListener != null) {
                mBoardListener.onPlacePlacementStones(addedStones);
            }
        }
        // 空白
        if (!TextUtils.isEmpty(emptyProperty)) {
            String[] ps = emptyProperty.split(",");
            ArrayList<Stone> removedStones = new ArrayList<>();
            for (String p : ps) {
                if (!TextUtils.isEmpty(p)) {
                    int[] coordinate = SgfNode.getCoordinate(p);
                    Intersection intersection = new Intersection(coordinate[0], coordinate[1]);
                    Stone stone = new Stone();
                    stone.intersection = intersection;
                    removedStones.add(stone);
                    mGoGame.forceRemoveStone(stone);
                }
            }
            if (mBoardListener != null) {
                mBoardListener.onRemovePlacementStones(removedStones);
            }
        }
    }

    /**
     * 添加标记
     *
     * @param sgfNode      当前sgf节点
     * @param intersection 添加标记的位置
     */
    public boolean addMark(PropertySet sgfNode, Intersection intersection, String mark) {
        // Any existing mark at the point is removed first, so each point holds at most one mark;
        // `value` is read after that removal. Entries are joined with "][", the same delimiter
        // `unfold` splits on.
        removeAllMark(sgfNode, intersection);
        String value = sgfNode.getProperty(mark);
        String position = SgfNode.getMoveString(new int[]{intersection.x, intersection.y});
        // 当有其他标记时，拼接在后面，分隔符为"]["
        ArrayList<String> list = SgfNode.unfold(value);
        // Labels are stored as "point:label". The new label's index is one above the highest
        // existing one; e.g. labels with indexes 0 and 2 give index 3, and with no labels index 0
        // is used.
        if ("LB".equals(mark)) {
            if (!TextUtils.isEmpty(value)) {
                int maxNum = 0;
                for (String s : list) {
                    // Relies on each stored LB entry holding a colon.
                    String lb = s.split(":")[1];
                    int number = PropertySet.getLabelIndex(lb);
                    maxNum = maxNum < number + 1 ? number + 1 : maxNum;
                }
                position = value + "][" + position + ":" + PropertySet.getIndexLabel(maxNum);
            } else {
                position = position + ":" + PropertySet.getIndexLabel(0);
            }
        } else {
            if (!TextUtils.isEmpty(value)) {
                position = value + "][" + position;
            }
        }
        // 更新属性
        sgfNode.addProperty(mark, position);
        showMarkersForMove(mSgfNode);
        return true;
    }

    /**
     * 移除所有标记
     *
     * @param sgfNode      当前sgf节点
     * @param intersection 移除标记的位置
     */
    public boolean removeAllMark(PropertySet sgfNode, Intersection intersection) {
        // Each call sits in its own statement, so all five mark kinds are cleared even after an
        // earlier one reports true.
        boolean square = removeMark(sgfNode, intersection, "SQ");
        boolean circle = removeMark(sgfNode, intersection, "CR");
        boolean triangle = removeMark(sgfNode, intersection, "TR");
        boolean mark = removeMark(sgfNode, intersection, "MA");
        boolean label = removeMark(sgfNode, intersection, "LB");
        return square || circle || triangle || mark || label;
    }

    /**
     * 移除特定标记
     *
     * @param sgfNode      当前sgf节点
     * @param intersection 移除标记的位置
     */
    private boolean removeMark(PropertySet sgfNode, Intersection intersection, String mark) {
        // Entries are matched by prefix, so an LB entry such as "dd:A" is removed for point dd.
        // The list is written back even when nothing matched. The result is true whenever the
        // property held any value before the call, whether or not it had an entry at this point.
        String value = sgfNode.getProperty(mark);
        String position = SgfNode.getMoveString(new int[]{intersection.x, intersection.y});
        // 按"]["拆分已有标记，移除该位置的标记
        ArrayList<String> list = SgfNode.unfold(value);
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).startsWith(position)) {
                list.remove(i);
            }
        }
        // 更新属性
        sgfNode.addProperty(mark, SgfNode.fold(list));
        return !TextUtils.isEmpty(value);
    }

    /**
     * 显示sgf节点的标记
     *
     * @param sgfNode sgf节点
     */
    public void showMarkersForMove(SgfNode sgfNode) {
        // Root markers live on the game's own property set, matching where `play` writes them at
        // the root.
        if (sgfNode.isRoot()) {
            showMarkers(mSgfGame);
        } else {
            showMarkers(sgfNode);
        }
    }

    /**
     * The Markup sets are reached through the Markup type, so every editor shares them. They are
     * cleared and the listener told before refilling.
     */
    private void showMarkers(PropertySet sgfNode) {
        // 移除全部标记
        Markup.CIRCLE.clearIntersections();
        Markup.SQUARE.clearIntersections();
        Markup.MARK.clearIntersections();
        Markup.TRIANGLE.clearIntersections();
        Markup.LABEL.clearIntersections();
        if (mBoardListener != null) {
            mBoardListener.onClearMarkups();
        }

        // 圆圈 CIRCLE
        String property = sgfNode.getProperty("CR");
        ArrayList<String> moves = SgfNode.unfold(property);
        for (String move : moves) {
            int[] coordinate = SgfNode.getCoordinate(move);
            Intersection intersection = new Intersection(coordinate[0], coordinate[1]);
            if (mBoardListener != null) {
                // `addIntersection` runs only inside the listener check, so with no board listener
                // the Markup sets stay empty after the clear.
                mBoardListener.onAddMarkup(Markup.CIRCLE.addIntersection(intersection));
            }
        }

        // 方框 SQUARE
        property = sgfNode.getProperty("SQ");
        moves = SgfNode.unfold(property);
        for (String move : moves) {
            int[] coordinate = SgfNode.getCoordinate(move);
            Intersection intersection = new Intersection(coordinate[0], coordinate[1]);
            if (mBoardListener != null) {
                mBoardListener.onAddMarkup(Markup.SQUARE.addIntersection(intersection));
            }
        }

        // MA
        property = sgfNode.getProperty("MA");
        moves = SgfNode.unfold(property);
        for (String move : moves) {
            int[] coordinate = SgfNode.getCoordinate(move);
            Intersection intersection = new Intersection(coordinate[0], coordinate[1]);
            if (mBoardListener != null) {
                mBoardListener.onAddMarkup(Markup.MARK.addIntersection(intersection));
            }
        }

        // 三角 TRIANGLE
        property = sgfNode.getProperty("TR");
        moves = SgfNode.unfold(property);
        for (String move : moves) {
            int[] coordinate = SgfNode.getCoordinate(move);
            Intersection intersection = new Intersection(coordinate[0], coordinate[1]);
            if (mBoardListener != null) {
                mBoardListener.onAddMarkup(Markup.TRIANGLE.addIntersection(intersection));
            }
        }

        // 标签 LABEL
        property = sgfNode.getProperty("LB");
        moves = SgfNode.unfold(property);
        for (String move : moves) {
            // Each LB entry splits at the colon into the point and the text drawn there.
            String point = move.split(":")[0];
            String label = move.split(":")[1];
            int[] coordinate = SgfNode.getCoordinate(point);
            Intersection intersection = new Intersection(coordinate[0], coordinate[1]);
            if (mBoardListener != null) {
                mBoardListener.onAddMarkup(Markup.LABEL.addIntersection(intersection).putLabel(intersection, label));
            }
        }
    }

}
