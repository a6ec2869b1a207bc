/*
 * Shows a paged list of game records fetched by an SGFCrawler that uses a YikeListParser. A
 * pull-to-refresh, or opening the screen, fetches page 0 and replaces the list. Scrolling to the
 * end fetches the page after the last one that loaded and appends it. Replies are moved to the UI
 * thread before they touch the views. Tapping a game opens the review screen by its URL at the
 * last move, passing whether it is live.
 */
package cn.garlavik.aq.appcloud;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.garlavik.aq.appcloud.common.LiveKifuListAdapter;
import cn.garlavik.aq.appcloud.common.LoadMoreScrollListener;
import cn.garlavik.aq.appcloud.common.OnRecyclerItemClickListener;
import cn.garlavik.lib.go.logic.crawler.SGFCrawlCallback;
import cn.garlavik.lib.go.logic.crawler.SGFCrawler;
import cn.garlavik.lib.go.logic.crawler.yike.YikeListParser;
import cn.garlavik.lib.go.sgf.SgfGame;

import java.util.ArrayList;

public class LiveKifuActivity extends BaseActivity {

    private SwipeRefreshLayout mRefreshView;
    private RecyclerView mGamesView;
    private LiveKifuListAdapter mGamesAdapter;
    private LoadMoreScrollListener mLoadMore;

    /**
     * Last page that loaded; it changes only on success, so after a failure the next scroll asks
     * for the same page again.
     */
    private int mPage = 0;
    /**
     * One crawler serves every request this activity makes.
     */
    private final SGFCrawler mCrawler = new SGFCrawler(new YikeListParser());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aq_activity_live_kifu);

        initView();
        initData();
    }

    private void initView() {
        mRefreshView = findViewById(R.id.refresh);
        mRefreshView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        mGamesView = findViewById(R.id.list);
        mGamesView.setLayoutManager(new LinearLayoutManager(this));
        mGamesAdapter = new LiveKifuListAdapter(new OnRecyclerItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                SgfGame game = mGamesAdapter.getSgfGames().get(position);
                Intent intent = new Intent(LiveKifuActivity.this, ReviewActivity.class);
                // The review screen gets a URL to fetch rather than a local file, and is told
                // whether the game is still in progress.
                intent.putExtra("KEY_SGF_URL", game.getUrl());
                intent.putExtra("KEY_TO_LAST", true);
                intent.putExtra("KEY_IS_LIVE", game.isLive());
                startActivity(intent);
            }
        });
        mGamesView.setAdapter(mGamesAdapter);
        mLoadMore = new LoadMoreScrollListener(new LoadMoreScrollListener.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadMore();
            }
        });
        // The scroll listener calls loadMore; its loading state is cleared in request once a reply
        // or failure arrives.
        mGamesView.addOnScrollListener(mLoadMore);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LiveKifuActivity.this.onBackPressed();
            }
        });
        findViewById(R.id.title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LiveKifuActivity.this.onBackPressed();
            }
        });
    }

    private void initData() {
        refresh();
    }

    private void request(final int page) {
        // Replies switch to the UI thread before touching the adapter or the loading indicators.
        mCrawler.crawl(page, new SGFCrawlCallback() {
            @Override
            public void onResponse(final ArrayList<SgfGame> sgfList) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Page 0 replaces the list and stops the refresh spinner; any later page
                        // is appended and clears the load-more flag.
                        if (page == 0) {
                            mGamesAdapter.setSgfGames(sgfList);
                            mRefreshView.setRefreshing(false);
                        } else {
                            mGamesAdapter.addSgfGames(sgfList);
                            mLoadMore.setLoading(false);
                        }
                        // For example, after pages 0 and 1 have loaded, mPage is 1 and the next
                        // scroll asks for page 2; a refresh sets it back to 0.
                        mPage = page;
                    }
                });
            }

            @Override
            public void onFailure() {
                // The list stays as it was; the page is asked for again on the next pull or scroll.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both indicators are cleared whichever kind of request failed.
                        mRefreshView.setRefreshing(false);
                        mLoadMore.setLoading(false);
                    }
                });
            }
        });
    }

    private void refresh() {
        // The spinner is turned on here because initData calls refresh without any swipe from the
        // user.
        mRefreshView.setRefreshing(true);
        request(0);
    }

    private void loadMore() {
        // Asks for the page after the last one that loaded, e.g. page 3 when mPage is 2.
        request(mPage + 1);
    }
}
