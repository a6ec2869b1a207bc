/*
 * Holds one live or finished game as the remote list reports it: player names and pictures, date,
 * move count, status, result and SGF text. With the default Gson used in this package, JSON keys
 * are matched to these capitalised field names exactly, so renaming a field changes which key
 * fills it. The list parser turns each one into an SgfGame and keeps it as that game's extra data,
 * and a detail response carries one whose Content is the SGF.
 */
package cn.garlavik.lib.go.logic.crawler.yike;

import java.io.Serializable;

/**
 * 对弈类
 */
public class LiveSGF implements Serializable {

    /**
     * Values of Status: the list parser shows 2 as live, 1 as a preview and 3 with the stored game
     * result, and any other value leaves the result unset.
     */
    public static final int STATUS_LIVE_NOTICE = 1;
    public static final int STATUS_ON_LIVE = 2;
    public static final int STATUS_END = 3;

    /**
     * Changing this value makes instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = 42L;

    // 对弈ID
    private int Id;

    // 对弈名称
    private String GameName;

    // 黑方用户名
    private String BlackName;

    // 黑方头像
    private String BlackFace;

    // 白方用户名
    private String WhiteName;

    // 白方头像
    private String WhiteFace;

    // 对弈日期
    private String GameDate;

    // 手数
    private int HandsCount;

    // 状态：STATUS_
    private int Status;

    // 结果
    private String GameResult;

    // 直播互动用户
    private String LiveMember;

    // SGF
    private String Content;

    // SGF额外信息
    private LiveSGFDetailBranches mBranches;

    public void setId(int id) {
        Id = id;
    }

    public int getId() {
        return Id;
    }

    public void setGameName(String gameName) {
        GameName = gameName;
    }

    public String getGameName() {
        return GameName;
    }

    public void setBlackName(String blackName) {
        BlackName = blackName;
    }

    public String getBlackName() {
        return BlackName;
    }

    public void setBlackFace(String blackFace) {
        BlackFace = blackFace;
    }

    public String getBlackFace() {
        return BlackFace;
    }

    public void setWhiteName(String whiteName) {
        WhiteName = whiteName;
    }

    public String getWhiteName() {
        return WhiteName;
    }

    public void setWhiteFace(String whiteFace) {
        WhiteFace = whiteFace;
    }

    public String getWhiteFace() {
        return WhiteFace;
    }

    public void setGameDate(String gameDate) {
        GameDate = gameDate;
    }

    public String getGameDate() {
        return GameDate;
    }

    public void setHandsCount(int handsCount) {
        HandsCount = handsCount;
    }

    public int getHandsCount() {
        return HandsCount;
    }

    public void setStatus(int status) {
        Status = status;
    }

    public int getStatus() {
        return Status;
    }

    public void setGameResult(String gameResult) {
        GameResult = gameResult;
    }

    public String getGameResult() {
        return GameResult;
    }

    public void setLiveMember(String liveMember) {
        LiveMember = liveMember;
    }

    public String getLiveMember() {
        return LiveMember;
    }

    public String getContent() {
        return Content;
    }

    public void setContent(String content) {
        Content = content;
    }

    /**
     * With default Gson this field is filled only from a JSON key spelled mBranches; otherwise it
     * stays null until setBranches is called.
     */
    public LiveSGFDetailBranches getBranches() {
        return mBranches;
    }

    public void setBranches(LiveSGFDetailBranches branches) {
        mBranches = branches;
    }
}
