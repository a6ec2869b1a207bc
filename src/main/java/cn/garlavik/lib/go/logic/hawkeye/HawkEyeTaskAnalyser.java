/*
 * Runs an engine analyser along the main line of one SGF record and stores the engine's candidate
 * moves on each position, rewriting the task file after every one. attach records the stop limits,
 * registers listeners and connects. On a successful connection the board size and komi are sent,
 * then startGame replays the record up to the resume node on both the local Game and the engine,
 * and analysis starts for the side to move. While parsing, checkToStop ends the search on a time
 * or playout limit. When parsing stops, saveGame stores the heat map through HawkEyeTask.setLZ and
 * next advances one move, until the main line runs out and the analyser is detached. The record,
 * resume node and local board are created lazily and shared by all these steps.
 */
package cn.garlavik.lib.go.logic.hawkeye;

import android.text.TextUtils;

import cn.garlavik.lib.go.Chain;
import cn.garlavik.lib.go.Game;
import cn.garlavik.lib.go.Intersection;
import cn.garlavik.lib.go.Stone;
import cn.garlavik.lib.go.analyser.AnalyseMove;
import cn.garlavik.lib.go.analyser.IAnalyser;
import cn.garlavik.lib.go.analyser.IAnalyserConnectionListener;
import cn.garlavik.lib.go.analyser.IAnalyserStateListener;
import cn.garlavik.lib.go.gtp.ConnectResult;
import cn.garlavik.lib.go.gtp.GtpClient;
import cn.garlavik.lib.go.sgf.PropertySet;
import cn.garlavik.lib.go.sgf.Sgf;
import cn.garlavik.lib.go.sgf.SgfGame;
import cn.garlavik.lib.go.sgf.SgfNode;
import cn.garlavik.lib.go.util.Util;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * 目标找点任务分析
 */
public class HawkEyeTaskAnalyser {

    private final HawkEyeTask mTask;

    /**
     * Null before attach and after detach; startAnalyser and stopAnalyser dereference it without a
     * check, so they need an attached analyser.
     */
    private transient IAnalyser mAnalyser;

    private SgfGame mSgfGame;

    private Game mGoGame;

    /**
     * Node whose position is being analysed; saveGame stores results on it and next moves it
     * forward.
     */
    private transient SgfNode mSgfNode;

    /**
     * Set on each parse start; checkToStop measures elapsed milliseconds from it.
     */
    private transient long mAnalyseStartTime = 0;

    private transient int mAnalyseFirstPlayoutPerMove = 10000;

    private transient int mAnalyseTotalPlayoutPerMove = 10000;

    /**
     * Seconds, converted with 1000L in checkToStop; this and the two playout limits are replaced
     * by attach.
     */
    private transient int mAnalyseTimePerMove = 1;

    public HawkEyeTaskAnalyser(HawkEyeTask task) {
        mTask = task;
    }

    /**
     * Fallback record with a 19x19 board, komi 7.5 and a bare root, used when there is no file or
     * it fails to load.
     */
    private SgfGame createEmptySgfGame() {
        SgfGame sgfGame = new SgfGame();
        sgfGame.setBoardSize(19);
        sgfGame.setKomi(7.5f);
        sgfGame.setRootNode(new SgfNode());
        return sgfGame;
    }

    /**
     * Loaded once and cached, so a later change to mTask.mFile does not reload it.
     */
    private SgfGame getSgfGame() {
        if (mSgfGame == null) {
            String file = mTask.mFile;
            if (TextUtils.isEmpty(file)) {
                mSgfGame = createEmptySgfGame();
            } else {
                mSgfGame = Sgf.createFromFile(file);
                if (mSgfGame == null) {
                    mSgfGame = createEmptySgfGame();
                }
            }
        }
        return mSgfGame;
    }

    private SgfNode getSgfNode() {
        if (mSgfNode == null) {
            SgfNode sgfNode = getSgfGame().getRootNode();
            // 找到首个没有LZ属性的操作
            if (sgfNode != null && !TextUtils.isEmpty(HawkEyeTask.getLZ(getSgfGame()))) {
                while (true) {
                    SgfNode child = sgfNode.getNextStep();
                    if (child == null) {
                        break;
                    }
                    if (TextUtils.isEmpty(HawkEyeTask.getLZ(child))) {
                        sgfNode = child;
                        break;
                    }
                    sgfNode = child;
                }
            }
            mSgfNode = sgfNode;
        }
        return mSgfNode;
    }

    private Game getGoGame() {
        if (mGoGame == null) {
            mGoGame = new Game(getSgfGame().getBoardSize(), getSgfGame().getKomi(), getSgfGame().getHandicap());
        }
        return mGoGame;
    }

    public boolean isStarted() {
        return mAnalyser != null && mAnalyser.isStarted();
    }

    public boolean isAnalysing() {
        return mAnalyser != null && mAnalyser.isAnalysing();
    }

    public boolean isCompleted() {
        return !hasNext();
    }

    public void startAnalyser() {
        mAnalyser.startAnalyse(nextColor());
    }

    public void stopAnalyser() {
        mAnalyser.stopAnalyse(true);
    }

    /**
     * Current move number over the record's total, e.g. move 50 of 200 gives 0.25; 0 at the root
     * or when the record has no moves.
     */
    public float getProgress() {
        int maxMoveNo = getSgfGame().getMoveNos();
        if (maxMoveNo > 0) {
            int moveNo = getSgfNode().getMoveNo();
            return moveNo > 0 ? moveNo * 1f / maxMoveNo : 0f;
        }
        return 0f;
    }

    private boolean hasNext() {
        return getSgfNode().hasNextStep();
    }

    /**
     * Colours are 1 for black and -1 for white. It takes the colour of the next node's move; if
     * that node holds no move, it takes the opposite of the current node's colour, and it falls
     * back to black.
     */
    private byte nextColor() {
        SgfNode nextNode = getSgfNode().getNextStep();
        if (nextNode != null) {
            if (nextNode.isWhite()) {
                return -1;
            } else if (nextNode.isBlack()) {
                return 1;
            } else if (getSgfNode().isWhite()) { // 没有走子下落子
                return 1;
            } else if (getSgfNode().isBlack()) { // 没有走子下落子
                return -1;
            }
        }
        return 1;
    }

    private void initEmptyBoard() {
        getGoGame().reset();
        mAnalyser.clearBoard();
    }

    /**
     * The shown number prefers the display number when positive, while actualNumber always keeps
     * the move number. Any node that is not black is treated as white, and the captured set is
     * discarded. The engine gets the same move through playMove.
     */
    private void addStone(SgfNode node, Intersection intersection) {
        Stone stone = new Stone();
        if (node.isBlack()) {
            stone.color = 1;
        } else {
            stone.color = -1;
        }
        if (node.getDisplayNo() > 0) {
            stone.number = node.getDisplayNo();
        } else {
            stone.number = node.getMoveNo();
        }
        stone.actualNumber = node.getMoveNo();
        stone.intersection = intersection;
        if (node.isPass()) {
            getGoGame().addPassStone(stone);
        } else {
            HashSet<Chain> captured = new HashSet<>();
            getGoGame().addStone(stone, captured);
        }
        mAnalyser.playMove(intersection, node.isBlack());
    }

    private void startGame() {
        initEmptyBoard();
        SgfNode sgfNode = getSgfNode();
        if (sgfNode != null) {
            // Collects the nodes from the current one up to the root, then replays them in reverse
            // so moves go in from the root. Placement nodes are skipped, so setup stones reach
            // neither the board nor the engine.
            ArrayList<SgfNode> path = new ArrayList<>();
            path.add(sgfNode);
            SgfNode parent = sgfNode.getParentNode();
            while (parent != null) {
                path.add(parent);
                parent = parent.getParentNode();
            }
            for (int i = path.size() - 1; i >= 0; i--) {
                SgfNode node = path.get(i);
                if (node.isMove()) {
                    int[] coordinate = node.getCoordinate();
                    addStone(node, new Intersection(coordinate[0], coordinate[1]));
                } else if (node.isPlacementMove()) {
                    // 摆子节点暂不处理
                }
            }
        }

        // Starts only after the replay, so the engine searches the full position.
        startAnalyser();
    }

    /**
     * Stops when any limit is met: elapsed time, playouts of the first heat-map entry, or playouts
     * summed over all entries. Example: with limits of 10000 and entries of 6000 and 5000
     * playouts, the sum of 11000 stops it before the time runs out. An empty or null heat map
     * never stops it here.
     */
    private void checkToStop() {
        ArrayList<AnalyseMove> moves = mAnalyser.getHeatMap();
        if (moves != null && !moves.isEmpty()) {
            AnalyseMove bestMove = moves.get(0);
            int totalPlayout = 0;
            for (int i = 0; i < moves.size(); i++) {
                totalPlayout += moves.get(i).mPlayouts;
            }

            boolean isTimeout = (System.currentTimeMillis() - mAnalyseStartTime >= mAnalyseTimePerMove * 1000L);
            boolean isBestPlayoutReach = bestMove.mPlayouts >= mAnalyseFirstPlayoutPerMove;
            boolean isTotalPlayoutReach = totalPlayout >= mAnalyseTotalPlayoutPerMove;

            if (isTimeout || isBestPlayoutReach || isTotalPlayoutReach) {
                mAnalyser.stopParse();
            }
        }
    }

    private void saveGame() {
        ArrayList<AnalyseMove> moves = mAnalyser.getHeatMap();
        if (moves != null && !moves.isEmpty()) {
            // At the root the result goes on the game-level properties, otherwise on the node
            // itself.
            PropertySet propertySet = getSgfNode().isRoot() ? getSgfGame() : getSgfNode();
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < moves.size(); i++) {
                AnalyseMove move = moves.get(i);
                // Entries are joined by single spaces with no trailing space.
                stringBuilder.append(move.mInfo);
                if (i != moves.size() - 1) {
                    stringBuilder.append(" ");
                }
            }
            HawkEyeTask.setLZ(propertySet, stringBuilder.toString());
            String sgf = getSgfGame().getGeneratedSgf();
            // The whole record is regenerated and written after every position, so results found
            // so far stay on disk.
            Util.writeFile(mTask.mFile, new ByteArrayInputStream(sgf.getBytes()));
        }
    }

    /**
     * Steps to the next node on the main line. Nodes that are not moves are passed through
     * recursively; placements are not sent to the engine. Running out of nodes detaches the
     * analyser.
     */
    private void next() {
        SgfNode sgfNode = getSgfNode();
        if (sgfNode != null) {
            SgfNode nextNode = sgfNode.getNextStep();
            if (nextNode != null) {
                if (nextNode.isMove()) {
                    int[] coordinate = nextNode.getCoordinate();
                    addStone(nextNode, new Intersection(coordinate[0], coordinate[1]));
                    mSgfNode = nextNode;
                    // The next search uses the colour of the move after the one just added.
                    mAnalyser.setAnalyseColor(nextColor());
                } else if (nextNode.isPlacementMove()) {
                    // 摆子节点暂不处理
                    mSgfNode = nextNode;
                    next();
                } else {
                    mSgfNode = nextNode;
                    next();
                }
            } else {
                // The end of the main line disconnects and drops the analyser.
                detach();
            }
        }
    }

    public void attach(IAnalyser analyser, int firstPlayoutPerMove, int totalPlayoutPerMove, int timePerMove) {
        mAnalyseFirstPlayoutPerMove = firstPlayoutPerMove;
        mAnalyseTotalPlayoutPerMove = totalPlayoutPerMove;
        mAnalyseTimePerMove = timePerMove;
        // A previously attached analyser is disconnected before it is replaced.
        if (mAnalyser != null) {
            mAnalyser.disconnect();
        }
        mAnalyser = analyser;
        mAnalyser.addAnalyserStateListener(new IAnalyserStateListener() {
            @Override
            public void onAnalyseStart() {
            }

            @Override
            public void onAnalyseStop() {
            }

            @Override
            public void onParseStart() {
                mAnalyseStartTime = System.currentTimeMillis();
            }

            @Override
            public void onParsing() {
                checkToStop();
            }

            @Override
            public void onParseStop() {
                saveGame();
                // Saving comes first so the results go onto the analysed node before mSgfNode
                // moves on.
                next();
            }
        });
        mAnalyser.addAnalyserConnectionListener(new IAnalyserConnectionListener() {
            @Override
            public void onConnectSuccess(GtpClient client) {
                // Board size and komi go out before startGame clears the board and replays the
                // moves.
                client.sendBoardSize(getSgfGame().getBoardSize());
                client.sendKomi(getSgfGame().getKomi());
                startGame();
            }

            @Override
            public void onConnectFail(GtpClient client, ConnectResult result) {
            }

            @Override
            public void onDisconnect(GtpClient client) {
            }
        });
        // Listeners are registered before connecting so connection and parse events reach them.
        mAnalyser.connect();
    }

    /**
     * Can be called repeatedly; with no analyser attached it only leaves the field null.
     */
    public void detach() {
        if (mAnalyser != null) {
            mAnalyser.disconnect();
        }
        mAnalyser = null;
    }
}
