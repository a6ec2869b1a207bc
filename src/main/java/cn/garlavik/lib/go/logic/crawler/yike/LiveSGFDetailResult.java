/*
 * Payload of a detail response: the game with its SGF in live and the side branches in branch,
 * which the content parser hands out through extra().
 */
package cn.garlavik.lib.go.logic.crawler.yike;

import java.io.Serializable;

public class LiveSGFDetailResult implements Serializable {

    private static final long serialVersionUID = 42L;

    private LiveSGF live;
    private LiveSGFDetailBranches branch;

    public void setLive(LiveSGF live) {
        this.live = live;
    }

    public LiveSGF getLive() {
        return live;
    }

    public void setBranch(LiveSGFDetailBranches branch) {
        this.branch = branch;
    }

    public LiveSGFDetailBranches getBranch() {
        return branch;
    }

}
