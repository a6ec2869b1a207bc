/*
 * Drives a GTP engine for continuous analysis from a dedicated HandlerThread: public methods only
 * post Messages, and handleMessage runs each engine call in order on that thread. Connecting sets
 * mIsStarted only if the engine connects and no disconnect was requested meanwhile; every later
 * engine message is ignored unless mIsStarted is set. Each board edit stops the parser, sends the
 * GTP change and then, if mIsAnalysing is still set, queues a fresh analyse request so parsing
 * restarts for the new position; otherwise the heat map is cleared. Allow and avoid lists set from
 * other threads are copied under their own locks and turned into analyse-command restrictions.
 */
package cn.garlavik.lib.go.analyser;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import cn.garlavik.lib.go.Intersection;
import cn.garlavik.lib.go.Stone;
import cn.garlavik.lib.go.engine.IEngineConfig;
import cn.garlavik.lib.go.engine.kata.LocalKataClient;
import cn.garlavik.lib.go.engine.leela.LocalLeelaClient;
import cn.garlavik.lib.go.gtp.ConnectResult;
import cn.garlavik.lib.go.gtp.GtpClient;
import cn.garlavik.lib.go.gtp.GtpCommandListener;
import cn.garlavik.lib.go.gtp.GtpLogListener;
import cn.garlavik.lib.go.gtp.GtpUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AhQAnalyser extends HandlerThread implements IAnalyser, Handler.Callback {

    private static final int MSG_CONNECT_ENGINE = 1;
    private static final int MSG_START_ANALYSE = 2;
    private static final int MSG_STOP_ANALYSE = 3;
    private static final int MSG_PLAY_MOVE = 4;
    private static final int MSG_UNDO = 5;
    private static final int MSG_CLEAR_BOARD = 6;
    private static final int MSG_CMD = 7;
    private static final int MSG_BOARD_SIZE = 8;
    private static final int MSG_KOMI = 9;
    private static final int MSG_PLACE = 10;

    /**
     * Created in prepare(); every posting method dereferences it, so prepare() or connect() must
     * run first.
     */
    private Handler mMessageHandler;

    /**
     * Set only on the handler thread after a successful connect; a failed connect or disconnect()
     * clears it.
     */
    private boolean mIsStarted;
    /**
     * Written both by callers and by the handler thread; resumeAnalyse reads it to choose between
     * restarting analysis and clearing the heat map.
     */
    private volatile boolean mIsAnalysing;

    private GtpClient mEngine;
    private final AhQAnalyseMessageParser mMessageParser = new AhQAnalyseMessageParser();

    private final List<Intersection> mAvoidIntersectionList = new ArrayList<>();
    private final List<AnalyseMove> mAvoidMoveList = new ArrayList<>();
    /**
     * Shared by setAvoidIntersectionList and setAvoidMoveList, so the depth from the later call
     * applies to whichever avoid list ends up used.
     */
    private int mAvoidDepth = 1;

    private final List<Intersection> mAllowIntersectionList = new ArrayList<>();
    private final List<AnalyseMove> mAllowMoveList = new ArrayList<>();
    /**
     * Shared by both allow setters, so the depth from the later call is the one written into the
     * command.
     */
    private int mAllowDepth = 1;

    private final List<IAnalyserConnectionListener> mAnalyserConnectionListeners = new CopyOnWriteArrayList<>();

    /**
     * Starts true. connect() clears it, and disconnect() or a failed connect sets it; together
     * with mIsStarted it drives isConnecting.
     */
    private boolean mIsDisconnect = true;

    /**
     * 1 is black and -1 white, matching the b/w choices below; each handled start message
     * overwrites it.
     */
    private byte mAnalyseColor;

    private boolean mRequestOwnership = false;

    public AhQAnalyser() {
        super("AhQAnalyser");
        mAnalyseColor = 1;
    }

    /**
     * 是否已经启动
     */
    @Override
    public boolean isStarted() {
        return mIsStarted;
    }

    /**
     * 是否正在连接服务
     */
    @Override
    public boolean isConnecting() {
        // True between connect() and the connect result: mIsDisconnect is already false but
        // mIsStarted is not yet set.
        return !mIsDisconnect && !mIsStarted;
    }

    /**
     * 是否正在分析
     */
    @Override
    public boolean isAnalysing() {
        return mIsAnalysing;
    }

    /**
     * Only stored here: it takes effect at the next resumeAnalyse or startParse(), while
     * startAnalyse carries its own color.
     */
    @Override
    public void setAnalyseColor(byte color) {
        mAnalyseColor = color;
    }

    @Override
    public byte getAnalyseColor() {
        return mAnalyseColor;
    }

    /**
     * 开始分析
     *
     * @param color 分析的落子颜色
     */
    @Override
    public void startAnalyse(byte color) {
        // Dropped silently if the thread is not running; the color travels in the message and is
        // applied on the handler thread.
        if (isAlive()) {
            Message msg = mMessageHandler.obtainMessage(MSG_START_ANALYSE);
            msg.obj = color;
            mMessageHandler.sendMessage(msg);
        }
    }

    /**
     * 停止分析
     */
    @Override
    public void stopAnalyse(boolean stopEngine) {
        // Cleared at once on the caller's thread, so edits already queued take resumeAnalyse's
        // else branch and clear the heat map instead of restarting analysis.
        mIsAnalysing = false;
        if (isAlive()) {
            // A restart queued by an earlier edit would set the flag again.
            mMessageHandler.removeMessages(MSG_START_ANALYSE);
        }
        // Without stopEngine nothing is sent to the engine and the parser keeps running; only
        // later restarts are suppressed.
        if (isAlive() && stopEngine) {
            mMessageHandler.sendMessage(mMessageHandler.obtainMessage(MSG_STOP_ANALYSE));
        }
    }

    /**
     * 开始解析引擎消息
     */
    @Override
    public void startParse() {
        // Uses mAnalyseColor as it is at call time, and does nothing if the parser is already
        // running.
        mMessageParser.startParse(mAnalyseColor);
    }

    /**
     * 停止解析引擎消息
     */
    @Override
    public void stopParse() {
        mMessageParser.stopParse();
    }

    /**
     * 增加连接引擎服务状态监听
     *
     * @param listener 监听器
     */
    @Override
    public void addAnalyserConnectionListener(IAnalyserConnectionListener listener) {
        if (!mAnalyserConnectionListeners.contains(listener)) {
            mAnalyserConnectionListeners.add(listener);
        }
    }

    /**
     * 移除连接引擎服务状态监听
     *
     * @param listener 监听器
     */
    @Override
    public void removeAnalyserConnectionListener(IAnalyserConnectionListener listener) {
        mAnalyserConnectionListeners.remove(listener);
    }

    /**
     * 增加解析引擎消息状态
     *
     * @param listener 监听器
     */
    @Override
    public void addAnalyserStateListener(IAnalyserStateListener listener) {
        mMessageParser.addAnalyserStateListener(listener);
    }

    /**
     * 移除解析引擎消息状态
     *
     * @param listener 监听器
     */
    @Override
    public void removeAnalyserStateListener(IAnalyserStateListener listener) {
        mMessageParser.removeAnalyserStateListener(listener);
    }

    /**
     * 增加Gtp日志监听
     *
     * @param listener 监听器
     */
    @Override
    public void setGtpLogListener(GtpLogListener listener) {
        // setEngine() must have been called first, since the listener goes straight to the engine.
        mEngine.setGtpLogListener(listener);
    }

    /**
     * 增加Gtp命令监听
     *
     * @param listener 监听器
     */
    @Override
    public void setGtpCommandListener(GtpCommandListener listener) {
        mEngine.setGtpCommandListener(listener);
    }

    @Override
    public void setEngine(GtpClient engine) {
        mEngine = engine;
        // Every engine set here is given the same parser instance, so the parser's listeners and
        // heat map carry over to the new engine.
        mEngine.setGtpMessageParser(mMessageParser);
    }

    @Override
    public GtpClient getEngine() {
        return mEngine;
    }

    @Override
    public IEngineConfig getConfig() {
        // Only the two local client types provide a config; any other engine gives null.
        GtpClient engine = getEngine();
        if (engine instanceof LocalLeelaClient) {
            return ((LocalLeelaClient) engine).getConfig();
        } else if (engine instanceof LocalKataClient) {
            return ((LocalKataClient) engine).getConfig();
        }
        return null;
    }

    /**
     * 请求领地信息
     *
     * @param request 是否请求领地信息
     */
    @Override
    public void setRequestOwnership(boolean request) {
        mRequestOwnership = request;
    }

    /**
     * 预备服务
     */
    @Override
    public void prepare() {
        // A thread starts only once, so connect() after prepare() or after a failed connection
        // reuses it.
        if (getState() == State.NEW) {
            start();
            mMessageHandler = new Handler(getLooper(), this);
        }
    }

    /**
     * 连接引擎服务
     */
    @Override
    public void connect() {
        // prepare() runs first so the handler exists. Clearing mIsDisconnect before posting lets
        // handleMessage tell whether disconnect() came in while the connect was running.
        prepare();
        mIsDisconnect = false;
        mMessageHandler.sendMessage(mMessageHandler.obtainMessage(MSG_CONNECT_ENGINE));
    }

    /**
     * 断开引擎服务
     */
    @Override
    public void disconnect() {
        // The flag is set first, on the caller's thread, so a connect still running on the handler
        // thread closes the engine instead of reporting success.
        mIsDisconnect = true;
        quit();
        if (mEngine != null) {
            mEngine.disconnect();
        }
        // Listeners get onDisconnect on every call, even when no connection was ever made.
        for (IAnalyserConnectionListener listener : mAnalyserConnectionListeners) {
            listener.onDisconnect(mEngine);
        }
        mIsStarted = false;
        if (mMessageHandler != null) {
            mMessageHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void setAvoidIntersectionList(List<Intersection> intersections, int depth) {
        // The caller's list is copied, so its later changes have no effect here; the lock is the
        // one buildAnalyseCommand takes on this list.
        synchronized (mAvoidIntersectionList) {
            mAvoidIntersectionList.clear();
            mAvoidIntersectionList.addAll(intersections);
            mAvoidDepth = depth;
        }
    }

    @Override
    public void setAllowIntersectionList(List<Intersection> intersections, int depth) {
        synchronized (mAllowIntersectionList) {
            mAllowIntersectionList.clear();
            mAllowIntersectionList.addAll(intersections);
            mAllowDepth = depth;
        }
    }

    @Override
    public void setAvoidMoveList(List<AnalyseMove> moves, int depth) {
        synchronized (mAvoidMoveList) {
            mAvoidMoveList.clear();
            mAvoidMoveList.addAll(moves);
            mAvoidDepth = depth;
        }
    }

    @Override
    public void setAllowMoveList(List<AnalyseMove> moves, int depth) {
        synchronized (mAllowMoveList) {
            mAllowMoveList.clear();
            mAllowMoveList.addAll(moves);
            mAllowDepth = depth;
        }
    }

    @Override
    public ArrayList<AnalyseMove> getHeatMap() {
        return mMessageParser.getHeatMap();
    }

    @Override
    public String[] getTerritory() {
        return mMessageParser.getTerritory();
    }

    @Override
    public void clearHeatMap() {
        mMessageParser.clearHeatMap();
    }

    /**
     * The list is read later on the handler thread, so the caller should not modify it after
     * posting.
     */
    @Override
    public void place(ArrayList<Stone> gtpStones) {
        Message msg = mMessageHandler.obtainMessage(MSG_PLACE);
        msg.obj = gtpStones;
        mMessageHandler.sendMessage(msg);
    }

    @Override
    public void playMove(Intersection intersection, boolean isPlayerDark) {
        Message msg = mMessageHandler.obtainMessage(MSG_PLAY_MOVE);
        msg.obj = intersection;
        // arg1 carries the color as 1 or -1, and the handler passes arg1 == 1 on as black.
        msg.arg1 = isPlayerDark ? 1 : -1;
        mMessageHandler.sendMessage(msg);
    }

    @Override
    public void undo(boolean multi) {
        Message msg = mMessageHandler.obtainMessage(MSG_UNDO);
        msg.obj = multi;
        mMessageHandler.sendMessage(msg);
    }

    @Override
    public void clearBoard() {
        mMessageHandler.sendMessage(mMessageHandler.obtainMessage(MSG_CLEAR_BOARD));
    }

    @Override
    public void sendBoardSize(int size) {
        Message msg = mMessageHandler.obtainMessage(MSG_BOARD_SIZE);
        msg.obj = size;
        mMessageHandler.sendMessage(msg);
    }

    @Override
    public void sendKomi(float komi) {
        Message msg = mMessageHandler.obtainMessage(MSG_KOMI);
        msg.obj = komi;
        mMessageHandler.sendMessage(msg);
    }

    @Override
    public void cmd(String cmd) {
        Message msg = mMessageHandler.obtainMessage(MSG_CMD);
        msg.obj = cmd;
        mMessageHandler.sendMessage(msg);
    }

    @Override
    public boolean handleMessage(Message msg) {
        ConnectResult connectResult;
        switch (msg.what) {
            case MSG_CONNECT_ENGINE:
                // This runs on the handler thread, so messages queued behind it wait until connect
                // returns.
                connectResult = mEngine.connect();
                if (connectResult.isConnected()) {
                    mEngine.sendName();
                    mEngine.sendVersion();
                    mEngine.sendListCommands();
                    // disconnect() was called while connecting: the engine just opened is closed
                    // and no success is reported.
                    if (mIsDisconnect) {
                        mEngine.disconnect();
                    } else {
                        mIsStarted = true;
                        for (IAnalyserConnectionListener listener : mAnalyserConnectionListeners) {
                            listener.onConnectSuccess(mEngine);
                        }
                    }
                } else {
                    // A failed connect also sets mIsDisconnect, so isConnecting turns false and
                    // connect() can retry on the same thread.
                    mIsStarted = false;
                    mIsDisconnect = true;
                    for (IAnalyserConnectionListener listener : mAnalyserConnectionListeners) {
                        listener.onConnectFail(mEngine, connectResult);
                    }
                }
                break;
            case MSG_START_ANALYSE:
                // A start request that arrives before a successful connect is dropped, not
                // deferred.
                if (mIsStarted) {
                    mIsAnalysing = true;
                    // The color in the message replaces mAnalyseColor, so later resumeAnalyse
                    // requests reuse it.
                    mAnalyseColor = (Byte) msg.obj;
                    // The command depends on substrings of mEngine.mName. KataGo gets KATA_ANALYZE
                    // with restrictions, Zen gets LZ_ANALYZE with "20" alone, and any other name,
                    // or null, gets LZ_ANALYZE with color, "20" and restrictions.
                    if (mEngine.mName != null && mEngine.mName.contains("KataGo")) {
                        if (mRequestOwnership) {
                            mEngine.send(ExtendedGtpCommand.KATA_ANALYZE.build("20", buildAnalyseCommand().toString(), "ownership true"));
                        } else {
                            mEngine.send(ExtendedGtpCommand.KATA_ANALYZE.build(
                                    mAnalyseColor != -1 ? "b" : "w",
                                    "20",
                                    buildAnalyseCommand().toString()));
                        }
                    } else if (mEngine.mName != null && mEngine.mName.contains("Zen")) {
                        mEngine.send(ExtendedGtpCommand.LZ_ANALYZE.build("20"));
                    } else {
                        mEngine.send(ExtendedGtpCommand.LZ_ANALYZE.build(
                                mAnalyseColor != -1 ? "b" : "w",
                                "20",
                                buildAnalyseCommand().toString()));
                    }
                    // startParse clears the previous heat map and stamps new lines with this
                    // color. It takes effect only if the parser is stopped, which every edit path
                    // below ensures before it queues a restart.
                    mMessageParser.startParse(mAnalyseColor);
                    mMessageParser.startAnalyse();
                }
                break;
            case MSG_STOP_ANALYSE:
                // A start queued before this stop has set the flag again; the later request wins.
                mIsAnalysing = false;
                if (mIsStarted) {
                    mEngine.sendName(); // send GTP command to stop analysis to stop analysis table update
                    mMessageParser.stopParse();
                    mMessageParser.stopAnalyse();
                }
                break;
            case MSG_PLAY_MOVE:
                // Every edit follows the same order: stop parsing so lines for the old position
                // are ignored, send the change, then resumeAnalyse.
                if (mIsStarted) {
                    mMessageParser.stopParse();
                    mEngine.playMove((Intersection) msg.obj, msg.arg1 == 1);
                    resumeAnalyse();
                }
                break;
            case MSG_UNDO:
                if (mIsStarted) {
                    mMessageParser.stopParse();
                    mEngine.undo((Boolean) msg.obj);
                    resumeAnalyse();
                }
                break;
            case MSG_CLEAR_BOARD:
                if (mIsStarted) {
                    mMessageParser.stopParse();
                    mEngine.clearBoard();
                    resumeAnalyse();
                }
                break;
            case MSG_CMD:
                if (mIsStarted) {
                    mMessageParser.stopParse();
                    mEngine.send((String) msg.obj);
                    resumeAnalyse();
                }
                break;
            case MSG_BOARD_SIZE:
                if (mIsStarted) {
                    mMessageParser.stopParse();
                    mEngine.sendBoardSize((Integer) msg.obj);
                    resumeAnalyse();
                }
                break;
            case MSG_KOMI:
                if (mIsStarted) {
                    mMessageParser.stopParse();
                    mEngine.sendKomi((Float) msg.obj);
                    resumeAnalyse();
                }
                break;
            case MSG_PLACE:
                if (mIsStarted) {
                    mMessageParser.stopParse();
                    ArrayList<Stone> stones = (ArrayList<Stone>) msg.obj;
                    // If the engine knows the SET_POSITION command, all stones go in one command;
                    // otherwise each stone is played as a move, with color 1 as black.
                    if (mEngine.knownCommand(ExtendedGtpCommand.SET_POSITION.build())) {
                        StringBuilder sb = buildPlaceCommand(stones);
                        mEngine.send(ExtendedGtpCommand.SET_POSITION.build(sb.toString()));
                    } else {
                        for (Stone stone : stones) {
                            mEngine.playMove(stone.intersection, stone.color == 1);
                        }
                    }
                    resumeAnalyse();
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Takes restrictions from at most one source, in this order: allow intersections, avoid
     * intersections, allow moves, avoid moves; each later block checks that the earlier lists are
     * empty. Intersection lists apply to both colors. A move list uses its first move's color and
     * is used only if that equals mAnalyseColor. A non-empty allow-move list of the other color
     * blocks both move blocks and gives an empty string. Example: allow intersections whose
     * coordinates come out as D4 and Q16, with depth 1, give "allow b D4,Q16 1 allow w D4,Q16 1 ".
     */
    private StringBuilder buildAnalyseCommand() {
        StringBuilder sb = new StringBuilder();
        synchronized (mAllowIntersectionList) {
            if (!mAllowIntersectionList.isEmpty()) {
                sb.append("allow ");
                sb.append("b ");
                for (int i = 0; i < mAllowIntersectionList.size(); i++) {
                    sb.append(GtpUtil.point2Coordinate(mAllowIntersectionList.get(i), mEngine.getBoardSize()));
                    if (i != mAllowIntersectionList.size() - 1) {
                        sb.append(",");
                    }
                }
                sb.append(" ");
                sb.append(mAllowDepth);
                sb.append(" ");
                sb.append("allow ");
                sb.append("w ");
                for (int i = 0; i < mAllowIntersectionList.size(); i++) {
                    sb.append(GtpUtil.point2Coordinate(mAllowIntersectionList.get(i), mEngine.getBoardSize()));
                    if (i != mAllowIntersectionList.size() - 1) {
                        sb.append(",");
                    }
                }
                sb.append(" ");
                sb.append(mAllowDepth);
                sb.append(" ");
            }
        }
        synchronized (mAvoidIntersectionList) {
            if (mAllowIntersectionList.isEmpty()
                    && !mAvoidIntersectionList.isEmpty()) {
                sb.append("avoid ");
                sb.append("b ");
                for (int i = 0; i < mAvoidIntersectionList.size(); i++) {
                    sb.append(GtpUtil.point2Coordinate(mAvoidIntersectionList.get(i), mEngine.getBoardSize()));
                    if (i != mAvoidIntersectionList.size() - 1) {
                        sb.append(",");
                    }
                }
                sb.append(" ");
                sb.append(mAvoidDepth);
                sb.append(" ");
                sb.append("avoid ");
                sb.append("w ");
                for (int i = 0; i < mAvoidIntersectionList.size(); i++) {
                    sb.append(GtpUtil.point2Coordinate(mAvoidIntersectionList.get(i), mEngine.getBoardSize()));
                    if (i != mAvoidIntersectionList.size() - 1) {
                        sb.append(",");
                    }
                }
                sb.append(" ");
                sb.append(mAvoidDepth);
                sb.append(" ");
            }
        }
        synchronized (mAllowMoveList) {
            if (mAllowIntersectionList.isEmpty()
                    && mAvoidIntersectionList.isEmpty()
                    && !mAllowMoveList.isEmpty()
                    && mAllowMoveList.get(0).mColor == mAnalyseColor) {
                sb.append("allow ");
                if (mAllowMoveList.get(0).mColor == 1) {
                    sb.append("b ");
                } else {
                    sb.append("w ");
                }
                for (int i = 0; i < mAllowMoveList.size(); i++) {
                    // Move lists write mCoordinate as stored, with no conversion from an
                    // intersection.
                    sb.append(mAllowMoveList.get(i).mCoordinate);
                    if (i != mAllowMoveList.size() - 1) {
                        sb.append(",");
                    }
                }
                sb.append(" ");
                sb.append(mAllowDepth);
                sb.append(" ");
            }
        }
        synchronized (mAvoidMoveList) {
            if (mAllowIntersectionList.isEmpty()
                    && mAvoidIntersectionList.isEmpty()
                    && mAllowMoveList.isEmpty()
                    && !mAvoidMoveList.isEmpty()
                    && mAvoidMoveList.get(0).mColor == mAnalyseColor) {
                sb.append("avoid ");
                if (mAvoidMoveList.get(0).mColor == 1) {
                    sb.append("b ");
                } else {
                    sb.append("w ");
                }
                for (int i = 0; i < mAvoidMoveList.size(); i++) {
                    sb.append(mAvoidMoveList.get(i).mCoordinate);
                    if (i != mAvoidMoveList.size() - 1) {
                        sb.append(",");
                    }
                }
                sb.append(" ");
                sb.append(mAvoidDepth);
                sb.append(" ");
            }
        }
        return sb;
    }

    /**
     * Each stone adds a color letter and a coordinate, each followed by a space: a black D4 and a
     * white Q16 give "b D4 w Q16 ". Any color other than -1 is written as b.
     */
    private StringBuilder buildPlaceCommand(ArrayList<Stone> stones) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < stones.size(); i++) {
            Stone stone = stones.get(i);
            sb.append(stone.color == -1 ? "w" : "b");
            sb.append(" ");
            sb.append(GtpUtil.point2Coordinate(stone.intersection, mEngine.getBoardSize()));
            sb.append(" ");
        }
        return sb;
    }

    /**
     * Called on the handler thread after each edit. Posting a message instead of starting directly
     * puts the restart behind messages already queued, and it uses mAnalyseColor from the last
     * start.
     */
    private void resumeAnalyse() {
        if (mIsAnalysing) {
            if (isAlive()) {
                Message msg = mMessageHandler.obtainMessage(MSG_START_ANALYSE);
                msg.obj = mAnalyseColor;
                mMessageHandler.sendMessage(msg);
            }
        } else {
            // When not analysing, the stopped parser's heat map and territory are dropped, because
            // they describe the position before the edit.
            clearHeatMap();
        }
    }
}
