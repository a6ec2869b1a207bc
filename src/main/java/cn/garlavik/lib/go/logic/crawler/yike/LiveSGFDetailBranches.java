/*
 * Maps a string key to a list of branches; Gson fills it from a JSON object of arrays.
 */
package cn.garlavik.lib.go.logic.crawler.yike;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class LiveSGFDetailBranches extends HashMap<String, List<LiveSGFDetailBranch>> implements Serializable {
    private static final long serialVersionUID = 42L;
}
