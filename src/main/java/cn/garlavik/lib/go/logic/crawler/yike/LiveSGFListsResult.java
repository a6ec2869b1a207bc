/*
 * Payload of one game list page: the games in list, which the list parser turns into SgfGame
 * entries, and a since value that parser does not read.
 */
package cn.garlavik.lib.go.logic.crawler.yike;

import java.io.Serializable;
import java.util.List;

public class LiveSGFListsResult implements Serializable {

    private static final long serialVersionUID = 42L;

    private int since;
    private List<LiveSGF> list;

    public void setSince(int since) {
        this.since = since;
    }

    public int getSince() {
        return since;
    }

    public void setList(List<LiveSGF> list) {
        this.list = list;
    }

    public List<LiveSGF> getList() {
        return list;
    }

}
