/*
 * Defines the contract for driving a GTP engine as a move analyser. It covers connecting and
 * disconnecting the engine, sending board size, komi and stones or single moves, and starting and
 * stopping analysis for a color. It also reads back results as a heat map of AnalyseMove records
 * and a territory array. Connection and parse or analysis progress are reported through separately
 * registered listeners, and raw GTP traffic through command and log listeners.
 */
package cn.garlavik.lib.go.analyser;

import cn.garlavik.lib.go.Intersection;
import cn.garlavik.lib.go.Stone;
import cn.garlavik.lib.go.engine.IEngineConfig;
import cn.garlavik.lib.go.gtp.GtpClient;
import cn.garlavik.lib.go.gtp.GtpCommandListener;
import cn.garlavik.lib.go.gtp.GtpLogListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Colors are passed as bytes, matching AnalyseMove.mColor where 1 is black and -1 is white, while
 * playMove takes a boolean instead. Allowed and avoided moves can be given either as AnalyseMove
 * records or as Intersection objects, each with a depth.
 */
public interface IAnalyser {

    // 准备围棋引擎
    void prepare();

    // 获取围棋引擎的配置
    IEngineConfig getConfig();

    // 获取围棋引擎
    GtpClient getEngine();

    // 设置围棋引擎
    void setEngine(GtpClient engine);

    // 设置Gtp的回调
    void setGtpCommandListener(GtpCommandListener listener);

    // 设置Gtp的日志监听
    void setGtpLogListener(GtpLogListener listener);

    // 连接引擎
    void connect();

    // 断开引擎连接
    void disconnect();

    // GTP命令
    void cmd(String cmd);

    // 看形势，请求地盘
    void setRequestOwnership(boolean requestOwnership);

    // 设置引擎分析的颜色
    void setAnalyseColor(byte color);

    // 获取引擎分析的颜色
    byte getAnalyseColor();

    // 根据传入的位置获取Gtp命令，并执行
    void place(ArrayList<Stone> stones);

    // 落子
    void playMove(Intersection intersection, boolean isBlack);

    // 发送盘面大小
    void sendBoardSize(int size);

    // 发送贴目数
    void sendKomi(float komi);

    // 开始解析
    void startParse();

    // 停止解析
    void stopParse();

    // 是否开始解析
    boolean isStarted();

    // 是否正在分析
    boolean isAnalysing();

    // 是否正在连接引擎
    boolean isConnecting();

    // 设置允许下的位置
    void setAllowMoveList(List<AnalyseMove> moves, int depth);

    // 设置不能下的位置
    void setAvoidMoveList(List<AnalyseMove> moves, int depth);

    // 设置允许下的交点列表
    void setAllowIntersectionList(List<Intersection> intersections, int depth);

    // 设置不能下的交点列表
    void setAvoidIntersectionList(List<Intersection> intersections, int depth);

    // 悔棋
    void undo(boolean multi);

    // 获取地盘评估
    String[] getTerritory();

    // 开始分析
    void startAnalyse(byte color);

    // 停止分析
    void stopAnalyse(boolean stopEngine);

    // 清空棋盘
    void clearBoard();

    // 连接引擎状态监听
    void addAnalyserConnectionListener(IAnalyserConnectionListener listener);

    // 移除连接引擎状态监听
    void removeAnalyserConnectionListener(IAnalyserConnectionListener listener);

    // 解析状态监听
    void addAnalyserStateListener(IAnalyserStateListener listener);

    // 移除解析状态监听
    void removeAnalyserStateListener(IAnalyserStateListener listener);

    // 获取解析热力图
    ArrayList<AnalyseMove> getHeatMap();

    // 清除解析热力图
    void clearHeatMap();
}
