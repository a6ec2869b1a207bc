/*
 * Holds one side branch of a game: a nickname, a branch name and SGF content, filled by Gson from
 * JSON keys that match the capitalised field names.
 */
package cn.garlavik.lib.go.logic.crawler.yike;

import java.io.Serializable;

public class LiveSGFDetailBranch implements Serializable {

    private static final long serialVersionUID = 42L;

    private String NickName;
    private String BranchName;
    private String Content;

    public String getNickName() {
        return NickName;
    }

    public void setNickName(String nickName) {
        NickName = nickName;
    }

    public String getBranchName() {
        return BranchName;
    }

    public void setBranchName(String branchName) {
        BranchName = branchName;
    }

    public String getContent() {
        return Content;
    }

    public void setContent(String content) {
        Content = content;
    }

}
