/*
 * Turns one page of the remote game list into SgfGame entries: getUrl builds the page address,
 * parse reads the JSON with the shared Gson, and getContentParser supplies the parser for each
 * game's detail page. Every game gets a detail address built from its Id and keeps its LiveSGF as
 * extra data.
 */
package cn.garlavik.lib.go.logic.crawler.yike;

import cn.garlavik.lib.go.logic.crawler.ISGFContentParser;
import cn.garlavik.lib.go.logic.crawler.ISGFListParser;
import cn.garlavik.lib.go.sgf.SgfGame;
import cn.garlavik.lib.go.util.ServerAddress;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class YikeListParser implements ISGFListParser {

    /**
     * Shared Gson instance, also used by the content parser to read detail bodies.
     */
    public static Gson sGson = new Gson();

    @Override
    public String getUrl(int page, String keyword) {
        // Callers count pages from zero but the address counts from one, so page 0 fetches page 1.
        int pageNo = page + 1;
        return ServerAddress.of("https://weiqibaodian.com/yike/cache/pages/" + pageNo + ".php");
    }

    @Override
    public ArrayList<SgfGame> parse(int page, String keyWord, String response) {
        ArrayList<SgfGame> list = new ArrayList<>();
        LiveSGFListsResponse liveSGFListsResponse = sGson.fromJson(response, LiveSGFListsResponse.class);
        if (liveSGFListsResponse != null) {
            LiveSGFListsResult result = liveSGFListsResponse.getResult();
            if (result != null) {
                List<LiveSGF> lives = result.getList();
                for (LiveSGF live : lives) {
                    SgfGame game = new SgfGame();
                    game.setUrl(ServerAddress.of("https://weiqibaodian.com/yike/cache/rooms/" + live.getId() + ".php"));
                    game.setGameName(live.getGameName());
                    // Unknown status values leave the result unset; only status 2 marks the game
                    // as live.
                    switch (live.getStatus()) {
                        case LiveSGF.STATUS_ON_LIVE:
                            game.setResult("直播中");
                            game.setLive(true);
                            break;
                        case LiveSGF.STATUS_LIVE_NOTICE:
                            game.setResult("直播预告");
                            break;
                        case LiveSGF.STATUS_END:
                            game.setResult(live.getGameResult());
                            break;
                    }
                    game.setBlackName(live.getBlackName());
                    game.setWhiteName(live.getWhiteName());
                    game.setDate(live.getGameDate());
                    game.setExtra(live);
                    list.add(game);
                }
            }
        }
        return list;
    }

    @Override
    public String getCharset() {
        return "UTF-8";
    }

    @Override
    public ISGFContentParser getContentParser() {
        // A new instance on each call, because the content parser keeps the branches of the last
        // body it parsed.
        return new YikeContentParser();
    }
}
