/*
 * Lists game records from a selectable web source and opens a tapped one in ReviewActivity by its
 * URL. Start-up, pull-to-refresh and a source change all call refresh, which requests page 0. The
 * scroll listener's load-more callback asks for the page after mPage. Replies are applied on the
 * UI thread: a page 0 reply replaces the list and any later page is appended. mPage and mCrawler
 * are the shared state that decides whether a reply still belongs to the list being shown.
 */
package cn.garlavik.aq.appcloud;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.garlavik.aq.appcloud.common.KifuListAdapter;
import cn.garlavik.aq.appcloud.common.LoadMoreScrollListener;
import cn.garlavik.aq.appcloud.common.OnRecyclerItemClickListener;
import cn.garlavik.lib.go.logic.crawler.SGFCrawlCallback;
import cn.garlavik.lib.go.logic.crawler.SGFCrawler;
import cn.garlavik.lib.go.logic.crawler.sina.SinaListParser;
import cn.garlavik.lib.go.logic.crawler.tencent.TencentListParser;
import cn.garlavik.lib.go.sgf.SgfGame;

import java.util.ArrayList;

public class CloudKifuActivity extends BaseActivity {

    /**
     * Positions in the source spinner; they must follow the order of its entries.
     */
    private static final int SOURCE_TENCENT = 0;
    private static final int SOURCE_SINA = 1;

    private Spinner mCloudSourceSpinner;
    private SwipeRefreshLayout mRefreshView;
    private RecyclerView mGamesView;
    private KifuListAdapter mGamesAdapter;
    private LoadMoreScrollListener mLoadMore;

    private SGFCrawler mCrawler;

    /**
     * Index of the last page applied to the list; it returns to 0 when a refresh's first page
     * arrives.
     */
    private int mPage = 0;

    /**
     * Tencent is the source until the spinner reports a selection.
     */
    public CloudKifuActivity() {
        mCrawler = new SGFCrawler(new TencentListParser());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aq_activity_cloud_kifu);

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
        mGamesAdapter = new KifuListAdapter(new OnRecyclerItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The record is looked up in the adapter's current list and opened by its URL with
                // KEY_TO_LAST set to false, as in the module's file-based review path.
                SgfGame game = mGamesAdapter.getSgfGames().get(position);
                Intent i = new Intent(CloudKifuActivity.this, ReviewActivity.class);
                i.putExtra("KEY_SGF_URL", game.getUrl());
                i.putExtra("KEY_TO_LAST", false);
                startActivity(i);
            }
        });
        mGamesView.setAdapter(mGamesAdapter);

        mLoadMore = new LoadMoreScrollListener(new LoadMoreScrollListener.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                loadMore();
            }
        });
        mGamesView.addOnScrollListener(mLoadMore);

        mCloudSourceSpinner = findViewById(R.id.cloud_source);
        mCloudSourceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each selection builds a fresh crawler, even for the source already in use, so
                // replies from the replaced one fail the identity check in request and are
                // dropped. An unknown position keeps the current crawler but still refreshes.
                switch (position) {
                    case SOURCE_TENCENT:
                        mCrawler = new SGFCrawler(new TencentListParser());
                        break;
                    case SOURCE_SINA:
                        mCrawler = new SGFCrawler(new SinaListParser());
                        break;
                    default:
                        break;
                }
                refresh();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void initData() {
        refresh();
    }

    /**
     * Worked case: once pages 0 and 1 are applied, mPage is 1, so a scroll asks for page 2. If a
     * refresh then lands its page 0 first, mPage becomes 0 and the late page 2 fails the page ==
     * mPage + 1 test.
     */
    private void request(final int page) {
        // Captured so the reply can tell whether the source changed while the request was in
        // flight.
        final SGFCrawler crawler = mCrawler;
        mCrawler.crawl(page, new SGFCrawlCallback() {
            @Override
            public void onResponse(final ArrayList<SgfGame> sgfList) {
                CloudKifuActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A page asked for before a source switch, or a later page from before a
                        // refresh, is dropped; only its loading flag is cleared.
                        if (crawler != mCrawler || page != 0 && page != mPage + 1) {
                            mLoadMore.setLoading(false);
                            return;
                        }
                        if (page == 0) {
                            mGamesAdapter.setSgfGames(sgfList);
                            mRefreshView.setRefreshing(false);
                        } else {
                            mGamesAdapter.addSgfGames(sgfList);
                            mLoadMore.setLoading(false);
                        }
                        // Set only after a reply is applied, so loadMore never asks past a page
                        // that has not yet arrived.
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
                        mRefreshView.setRefreshing(false);
                        mLoadMore.setLoading(false);
                    }
                });
            }
        });
    }

    private void refresh() {
        // Shows the refresh indicator before requesting; page 0's reply or a failure clears it.
        mRefreshView.setRefreshing(true);
        request(0);
    }

    private void loadMore() {
        request(mPage + 1);
    }
}
