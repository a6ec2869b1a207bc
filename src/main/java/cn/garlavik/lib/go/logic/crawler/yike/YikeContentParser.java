/*
 * Pulls the SGF text out of a game detail JSON body and remembers that game's branches for
 * extra(), so parse must run before extra on the same instance.
 */
package cn.garlavik.lib.go.logic.crawler.yike;

import cn.garlavik.lib.go.logic.crawler.ISGFContentParser;

public class YikeContentParser implements ISGFContentParser {

    private LiveSGFDetailBranches mBranches;

    @Override
    public String getCharset() {
        return "UTF-8";
    }

    @Override
    public String parse(String body) {
        LiveSGFDetailResponse response = YikeListParser.sGson.fromJson(body, LiveSGFDetailResponse.class);
        if (response != null) {
            LiveSGFDetailResult result = response.getResult();
            if (result != null) {
                mBranches = result.getBranch();
                return result.getLive().getContent();
            }
        }
        // When Gson yields no response or no result, the body is returned unchanged and mBranches
        // keeps whatever an earlier parse stored.
        return body;
    }

    @Override
    public LiveSGFDetailBranches extra() {
        return mBranches;
    }
}
