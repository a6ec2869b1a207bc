/*
 * Base GTP client that tracks board size, komi and byoyomi and turns game actions into GTP command
 * strings. Every typed helper goes through send, which records the command as mLastCommand,
 * notifies the command listener before and after, and logs both the command and the reply. This
 * base send answers "= " without talking to any engine, so subclasses supply the real exchange.
 * Helpers judge replies with success and update a cached setting only when the engine accepted it.
 * connect clears the disconnected flag, and disconnect sets it again while dropping the log
 * listener and message parser.
 */
package cn.garlavik.lib.go.gtp;

import android.text.TextUtils;
import android.util.Pair;

import cn.garlavik.lib.go.Go;
import cn.garlavik.lib.go.Intersection;

/**
 * 负责与engine直接进行command通讯的类
 */
public abstract class GtpClient {

    protected int mBoardSize = 19;

    protected float mKomi = 7.5f;

    protected int mByoyomi = 10;

    protected static final String BLACK_NAME = "b";
    protected static final String WHITE_NAME = "w";

    protected boolean mIsDisconnect = true;

    protected GtpLogListener mLogListener;
    protected GtpCommandListener mCommandListener;
    protected GtpMessageParser mMessageParser;

    /**
     * Set on each call to the base send; engine subclasses compare against it to skip repeated
     * analyze commands.
     */
    protected String mLastCommand;

    public String mName;
    public String mVersion;
    public String mListCommands;

    public void setGtpLogListener(GtpLogListener listener) {
        mLogListener = listener;
    }

    public GtpLogListener getGtpLogListener() {
        return mLogListener;
    }

    public void setGtpCommandListener(GtpCommandListener listener) {
        mCommandListener = listener;
    }

    public GtpCommandListener getGtpCommandListener() {
        return mCommandListener;
    }

    protected void notifyLogUpdated(Pair<String, Integer> log) {
        if (mLogListener != null) {
            mLogListener.onGtpLogUpdated(this, log);
        }
    }

    public void setGtpMessageParser(GtpMessageParser parser) {
        mMessageParser = parser;
    }

    public GtpMessageParser getGtpMessageParser() {
        return mMessageParser;
    }

    /**
     * Messages are dropped while no parser is set, including after disconnect clears it.
     */
    protected void parseMessage(String message) {
        if (mMessageParser != null) {
            mMessageParser.parse(message);
        }
    }

    public String getLastCommand() {
        return mLastCommand;
    }

    public ConnectResult connect(String... options) {
        mIsDisconnect = false;
        return new ConnectResult(0, "");
    }

    public String send(String cmd) {
        if (mCommandListener != null) {
            mCommandListener.onCommandStart(this, cmd);
        }
        String ret = "= ";
        mLastCommand = cmd;
        // 1: command, 2: response
        notifyLogUpdated(new Pair<>(cmd, 1));
        notifyLogUpdated(new Pair<>(ret, 2));
        if (mCommandListener != null) {
            mCommandListener.onCommandComplete(this, cmd, ret);
        }
        return ret;
    }

    // 断开连接
    public void disconnect() {
        mIsDisconnect = true;

        // The command listener is left in place, so it still receives callbacks for any later
        // send.
        mLogListener = null;
        mMessageParser = null;
    }

    public static boolean success(String res) {
        // A reply counts as success only if it is non-empty and starts with '='; null or "?
        // unknown command" fails.
        return !TextUtils.isEmpty(res) && res.charAt(0) == '=';
    }

    // 通过name命令获取go ai名称
    public String sendName() {
        String res = send(GtpCommand.NAME.build());
        if (GtpClient.success(res)) {
            // The "= " prefix and all newlines are stripped, so "= KataGo\n" gives "KataGo"; on
            // failure the previous cached value is returned.
            mName = res.replace("= ", "").replace("\n", "");
        }
        return mName;
    }

    // 通过version命令获取go ai版本
    public String sendVersion() {
        String res = send(GtpCommand.VERSION.build());
        if (GtpClient.success(res)) {
            mVersion = res.replace("= ", "").replace("\n", "");
        }
        return mVersion;
    }

    // 通过list_commands命令获取go ai支持的命令列表
    public String sendListCommands() {
        String res = send(GtpCommand.LIST_COMMANDS.build());
        if (GtpClient.success(res)) {
            // Newlines are kept here since the reply lists one command per line.
            mListCommands = res.replace("= ", "");
        }
        return mListCommands;
    }

    public boolean knownCommand(String command) {
        // Checks only that the reply contains "true" anywhere.
        return send(GtpCommand.KNOWN_COMMAND.build(command)).contains("true");
    }

    // 设置棋盘大小
    public void setBoardSize(int boardSize) {
        mBoardSize = boardSize;
    }

    public boolean sendBoardSize(int boardSize) {
        String res = send(GtpCommand.BOARD_SIZE.build(String.valueOf(boardSize)));
        boolean success = GtpClient.success(res);
        if (success) {
            setBoardSize(boardSize);
        }
        return success;
    }

    public int getBoardSize() {
        return mBoardSize;
    }

    // 设置贴目
    public void setKomi(float komi) {
        mKomi = komi;
    }

    public boolean sendKomi(float komi) {
        // Truncate komi to one decimal place.
        float rate = 10;
        // Truncates toward zero to one decimal: 7.56 becomes 75.6, then 75, then "7.5", and -0.55
        // becomes -5, then "-0.5"; mKomi still stores the untruncated value.
        String res = send(GtpCommand.KOMI.build(String.valueOf((int) (komi * rate) / rate)));
        boolean success = GtpClient.success(res);
        if (success) {
            setKomi(komi);
        }
        return success;
    }

    public float getKomi() {
        return mKomi;
    }

    // 设置读秒时间
    public void setByoyomi(int byoyomi) {
        mByoyomi = byoyomi;
    }

    public boolean sendTimeSettings(int byoyomi) {
        // Sends zero main time, byoyomi seconds per period and one stone per period; only the
        // byoyomi seconds are cached.
        String res = send(GtpCommand.TIME_SETTINGS.build("0", String.valueOf(byoyomi), "1"));
        boolean success = GtpClient.success(res);
        if (success) {
            setByoyomi(byoyomi);
        }
        return success;
    }

    // 设置棋钟
    public boolean sendTimeSettings(int mainTime, int byoyomiTime, int byoyomiStones) {
        String res = send(GtpCommand.TIME_SETTINGS.build(String
                .valueOf(mainTime),
                String.valueOf(byoyomiTime),
                String.valueOf
                        (byoyomiStones)));
        boolean success = GtpClient.success(res);
        if (success) {
            // Only byoyomiTime is cached; the main time and stone count are not stored.
            setByoyomi(byoyomiTime);
        }
        return success;
    }

    public int getByoyomi() {
        return mByoyomi;
    }

    // 向先后手下一个int点
    public boolean playMove(Intersection intersection, boolean black) {
        String res = send(GtpCommand.PLAY.build(color(black), GtpUtil.point2Coordinate(intersection, mBoardSize)));
        return GtpClient.success(res);
    }

    // 给当前先后手放一填子
    public Intersection genMove(boolean black) {
        String res = send(GtpCommand.GEN_MOVE.build(color(black)));
        // An empty reply, a bare "= " or "? illegal move" is read as a pass.
        if (TextUtils.isEmpty(res) || "= ".equals(res) || "? illegal move".equals(res)) {
            return Go.pass();
        }
        // Takes the text after the first space, so "= Q16\n" yields "Q16", which coordinate2Point
        // converts using mBoardSize.
        String first = res.substring(res.indexOf(' ') + 1).trim();
        return GtpUtil.coordinate2Point(first, mBoardSize);
    }

    // 悔一步
    public boolean undo(boolean multi) {
        String res = send(GtpCommand.UNDO.build());
        boolean success = GtpClient.success(res);
        if (success) {
            // With multi, a second undo is sent and its result is ignored; the method returns true
            // as soon as the first undo succeeds.
            if (multi) {
                send(GtpCommand.UNDO.build());
            }
            return true;
        }
        return false;
    }

    public boolean showBoard() {
        return GtpClient.success(send(GtpCommand.SHOW_BOARD.build()));
    }

    public boolean clearBoard() {
        return GtpClient.success(send(GtpCommand.CLEAR_BOARD.build()));
    }

    public String finalScore() {
        return send(GtpCommand.FINAL_SCORE.build());
    }

    public static String color(boolean blackStone) {
        return blackStone ? BLACK_NAME : WHITE_NAME;
    }
}
