/*
 * Shows a Go game record together with the HawkEye analysis stored in it, and lets the user step
 * through the moves and ask for a score or a position estimate. A background thread reads the SGF
 * file named in the intent and parses the report. startGame then runs on the UI thread and wires
 * up the editor, the score analyser and the slip and tesuji lists. Every move change goes through
 * seek, prev or next into updateSgfNode, which recentres the move tree, clears the overlays and
 * redraws the node's heat map, variations and charts. Scoring is asynchronous: score() records the
 * requested mode in mScoreState and starts the engine, and the listener hands the ownership values
 * to updateKataTerrainMap, which produces the result for that mode.
 */
package cn.garlavik.aq.appcloud;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.garlavik.aq.appcloud.common.EngineFactory;
import cn.garlavik.aq.appcloud.common.EngineManager;
import cn.garlavik.aq.appcloud.common.FateAnalyser;
import cn.garlavik.aq.appcloud.common.GameConverter;
import cn.garlavik.aq.appcloud.common.HawkEyeCoincidenceChart;
import cn.garlavik.aq.appcloud.common.HawkEyeWinningRateChart;
import cn.garlavik.aq.appcloud.common.OnRecyclerItemClickListener;
import cn.garlavik.aq.appcloud.common.ScoreAnalyser;
import cn.garlavik.aq.appcloud.common.ScoreResult;
import cn.garlavik.aq.appcloud.common.Settings;
import cn.garlavik.aq.appcloud.common.SlipAdapter;
import cn.garlavik.aq.appcloud.common.SoundEffectPlayer;
import cn.garlavik.aq.appcloud.common.TerrainAnalyser;
import cn.garlavik.aq.appcloud.common.TesujiAdapter;
import cn.garlavik.aq.appcloud.common.VariationAdapter;
import cn.garlavik.lib.go.analyser.AhQAnalyser;
import cn.garlavik.lib.go.analyser.AnalyseMove;
import cn.garlavik.lib.go.analyser.IAnalyser;
import cn.garlavik.lib.go.analyser.IAnalyserStateListener;
import cn.garlavik.lib.go.board.BoardView;
import cn.garlavik.lib.go.board.theme.GoTheme;
import cn.garlavik.lib.go.board.theme.WoodTheme;
import cn.garlavik.lib.go.gtp.GtpClient;
import cn.garlavik.lib.go.logic.BoardChangedImpl;
import cn.garlavik.lib.go.logic.GameChangedImpl;
import cn.garlavik.lib.go.logic.SgfGameEditor;
import cn.garlavik.lib.go.logic.hawkeye.HawkEyeReport;
import cn.garlavik.lib.go.logic.hawkeye.HawkEyeReportParser;
import cn.garlavik.lib.go.logic.hawkeye.HawkEyeSlipMove;
import cn.garlavik.lib.go.logic.hawkeye.HawkEyeTesujiMove;
import cn.garlavik.lib.go.sgf.Sgf;
import cn.garlavik.lib.go.sgf.SgfGame;
import cn.garlavik.lib.go.sgf.SgfNode;
import cn.garlavik.lib.go.tree.MoveTreeView;
import cn.garlavik.lib.go.util.Util;
import cn.garlavik.lib.go.view.HeatMapView;
import cn.garlavik.lib.go.view.TerrainMapView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 慧眼解读报告页
 *
 */
public class HawkEyeReportActivity extends BaseActivity {
    
    /**
     * Intent extra holding the absolute path of the SGF file to open; when it is missing or empty,
     * the activity finishes after loading.
     */
    public static final String KEY_SGF_PATH = "KEY_SGF_PATH";
    
    /**
     * Which result to compute when engine ownership data arrives; STATE_END means nothing is
     * pending, so late data only runs the fate analysis.
     */
    private static final int STATE_END = 0;
    private static final int STATE_START_SCORE = 1;
    private static final int STATE_START_ESTIMATE = 2;
    
    private File mSgfFile;
    private SgfGame mSgfGame;
    private HawkEyeReportParser mReportParser;
    
    private BoardView mBoardView;
    private HeatMapView mHeatMapView;
    private TerrainMapView mTerrainMapView;
    private HorizontalScrollView mSgfScrollView;
    private MoveTreeView mSgfTreeView;
    private RecyclerView mVariationView;
    private VariationAdapter mVariationAdapter;
    private HawkEyeWinningRateChart mWinningRateChart;
    private HawkEyeCoincidenceChart mCoincidenceChart;
    private RecyclerView mSlipView;
    private SlipAdapter mSlipAdapter;
    private RecyclerView mTesujiView;
    private TesujiAdapter mTesujiAdapter;
    private ImageView mPrevBtn;
    private ImageView mNextBtn;
    private ImageView mScoreBtn;
    private TextView mBlackNameTxt;
    private TextView mWhiteNameTxt;
    private ImageView mSettingsBtn;
    private TextView mInfoView;
    
    private SgfGameEditor mSgfEditor;
    private ScoreResult mScoreResult;
    /**
     * Set by score() and reset by clearTerrainMap on every move change, so navigating away
     * discards a pending score request.
     */
    private int mScoreState = STATE_END;
    /**
     * Created with the activity, connected in initScoreAnalyser and disconnected in onDestroy.
     */
    private IAnalyser mScoreAnalyser = new AhQAnalyser();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aq_activity_hawkeye_report);
        initView();
        initData();
    }
    
    private void initView() {
        mBoardView = findViewById(R.id.board);
        // The drawable cache is sized to 360 * 1024.
        mBoardView.setGoTheme(new WoodTheme(new GoTheme.DrawableCache(this, 360 * 1024)));
        mHeatMapView = findViewById(R.id.heat_map);
        mTerrainMapView = findViewById(R.id.terrain_map);
        mSgfScrollView = findViewById(R.id.sgf_scroll);
        mSgfTreeView = findViewById(R.id.sgf_tree);
        mSgfTreeView.setClickSgfNodeListener(new MoveTreeView.OnClickSgfNodeListener() {
            @Override
            public void onClick(SgfNode sgfNode) {
                seek(sgfNode);
            }
        });
        mVariationView = findViewById(R.id.variation_list);
        mVariationView.setNestedScrollingEnabled(false);
        mVariationView.setHasFixedSize(true);
        mVariationView.setLayoutManager(new LinearLayoutManager(this));
        // Opens the chosen variation in VariationActivity, passing a copy of the current game
        // converted to SGF together with the variation move and its coordinate.
        mVariationAdapter = new VariationAdapter(new OnRecyclerItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                AnalyseMove move = mVariationAdapter.getVariations().get(position);
                VariationActivity.launch(HawkEyeReportActivity.this,
                        GameConverter.toSgfGame(mSgfEditor.getGoGame(), false, move), move.mCoordinate);
            }
        });
        mVariationView.setAdapter(mVariationAdapter);
        mWinningRateChart = findViewById(R.id.winning_rate_chart);
        mCoincidenceChart = findViewById(R.id.coincidence_chart);
        mSlipView = findViewById(R.id.slip_list);
        mSlipView.setNestedScrollingEnabled(false);
        mSlipView.setHasFixedSize(true);
        mSlipView.setLayoutManager(new LinearLayoutManager(this));
        mSlipAdapter = new SlipAdapter(new OnRecyclerItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                HawkEyeSlipMove slip = mSlipAdapter.getSlips().get(position);
                // A slip on the first move has no node: the position before it is the root.
                seek(slip.mNode != null ? slip.mNode : mSgfGame.getRootNode());
            }
        });
        mSlipView.setAdapter(mSlipAdapter);
        mTesujiView = findViewById(R.id.tesuji_list);
        mTesujiView.setNestedScrollingEnabled(false);
        mTesujiView.setHasFixedSize(true);
        mTesujiView.setLayoutManager(new LinearLayoutManager(this));
        mTesujiAdapter = new TesujiAdapter(new OnRecyclerItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                HawkEyeTesujiMove tesuji = mTesujiAdapter.getTesujis().get(position);
                seek(tesuji.mNode != null ? tesuji.mNode : mSgfGame.getRootNode());
            }
        });
        mTesujiView.setAdapter(mTesujiAdapter);
        mPrevBtn = findViewById(R.id.prev);
        mPrevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prev();
            }
        });
        mNextBtn = findViewById(R.id.next);
        mNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });
        mScoreBtn = findViewById(R.id.score);
        mScoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                score();
            }
        });
        mBlackNameTxt = findViewById(R.id.black_name);
        mWhiteNameTxt = findViewById(R.id.white_name);
        mSettingsBtn = findViewById(R.id.settings);
        mSettingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HawkEyeReportActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });
        // The back arrow and the title both act like the system back key.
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
        mInfoView = findViewById(R.id.info);
    }
    
    private void initData() {
        // The dialog can be cancelled with the back key but not by touching outside it, and
        // cancelling it does not stop the loading thread.
        ProgressDialog progressDialog = ProgressDialog.show(this, "", "棋谱加载中...",
                false, true);
        progressDialog.setCanceledOnTouchOutside(false);
        new Thread() {
            @Override
            public void run() {
                // Runs off the UI thread, so only fields are set here; all view work waits for
                // runOnUiThread below.
                String sgfPath = getIntent().getStringExtra(KEY_SGF_PATH);
                if (!TextUtils.isEmpty(sgfPath)) {
                    mSgfFile = new File(sgfPath);
                    // Stays UTF-8 when the charset cannot be detected because the file is missing.
                    String encoding = "UTF-8";
                    try {
                        encoding = Sgf.getCharset(new FileInputStream(mSgfFile));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    try (InputStream is = new BufferedInputStream(new FileInputStream(mSgfFile))) {
                        mSgfGame = Sgf.createFromInputStream(is, encoding);
                        mReportParser = new HawkEyeReportParser(mSgfGame);
                        mReportParser.parse();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        // If reading or parsing failed before mSgfGame was assigned, there is
                        // nothing to show and the activity closes.
                        if (mSgfGame == null) {
                            finish();
                            return;
                        }
                        startGame();
                    }
                });
            }
        }.start();
    }
    
    /**
     * Order matters: the analyser must exist before GameChangedImpl receives it, and mSgfEditor
     * must exist before updateSgfNode reads its current node.
     */
    private void startGame() {
        updateUserInfo();
        initScoreAnalyser();
        mSgfEditor = new SgfGameEditor(mSgfGame);
        mSgfEditor.setBoardChangedListener(new BoardChangedImpl(mBoardView));
        mSgfEditor.setGameChangedListener(new GameChangedImpl(mScoreAnalyser,
                mSgfEditor.getGoGame(), new SoundEffectPlayer(this, mBoardView.getGoTheme().mSoundEffect)));
        // mValue最小的排在最前面
        ArrayList<HawkEyeSlipMove> slips = mReportParser.getSlipMoves();
        // Ascending order puts the slips with the smallest mValue first; only the first ten are
        // shown, or fewer when the parser found fewer.
        Collections.sort(slips, new Comparator<HawkEyeSlipMove>() {
            @Override
            public int compare(HawkEyeSlipMove o1, HawkEyeSlipMove o2) {
                if (o1.mValue > o2.mValue) {
                    return 1;
                } else if (o1.mValue < o2.mValue) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });
        mSlipAdapter.setSlips(slips.subList(0, Math.min(10, slips.size())));
        // mValue最大的排在最前面
        ArrayList<HawkEyeTesujiMove> tesujis = mReportParser.getTesujiMoves();
        // Descending order puts the tesujis with the largest mValue first, again limited to ten.
        Collections.sort(tesujis, new Comparator<HawkEyeTesujiMove>() {
            @Override
            public int compare(HawkEyeTesujiMove o1, HawkEyeTesujiMove o2) {
                if (o1.mValue > o2.mValue) {
                    return -1;
                } else if (o1.mValue < o2.mValue) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
        mTesujiAdapter.setTesujis(tesujis.subList(0, Math.min(10, tesujis.size())));
        updateSgfGame();
        updateSgfNode();
    }
    
    private void updateUserInfo() {
        // An empty or missing player name falls back to a generic label for that colour.
        if (!TextUtils.isEmpty(mSgfGame.getBlackName())) {
            mBlackNameTxt.setText(mSgfGame.getBlackName());
        } else {
            mBlackNameTxt.setText("黑棋");
        }
        if (!TextUtils.isEmpty(mSgfGame.getWhiteName())) {
            mWhiteNameTxt.setText(mSgfGame.getWhiteName());
        } else {
            mWhiteNameTxt.setText("白棋");
        }
    }
    
    private void updateSgfGame() {
        mSgfTreeView.setSgfGame(mSgfGame);
    }
    
    /**
     * Centres the highlighted column of the move tree in the scroll view. For example, with 40 px
     * items, column 10 and a 360 px wide view: offset = 400 and finalOffset = 400 - (360 - 40) / 2
     * = 240.
     */
    private void updateSgfNode() {
        mSgfTreeView.setSgfNode(mSgfEditor.getSgfNode());
        int itemSize = getResources().getDimensionPixelSize(R.dimen.aq_move_tree_element_size);
        int offset = mSgfTreeView.getHighlightCol() * itemSize;
        int finalOffset = offset - (mSgfScrollView.getWidth() - itemSize) / 2;
        mSgfScrollView.smoothScrollTo(finalOffset, 0);
        // clearTerrainMap also drops any score result and pending score request for the previous
        // position.
        clearHeatMap();
        clearTerrainMap();
        mBoardView.setHighlightIntersection(null);
        // The report's heat map is drawn after the clearing above, so the node's analysis shows.
        updateHawkEyeReport(mSgfEditor.getSgfNode());
    }
    
    private void clearHeatMap() {
        mHeatMapView.reset();
    }
    
    /**
     * Heat map and variations change only when the parser has a report for this node; the win-rate
     * and coincidence charts are updated for every node.
     */
    private void updateHawkEyeReport(SgfNode sgfNode) {
        HawkEyeReport report = mReportParser.get(sgfNode);
        if (report != null) {
            // 热力图
            mHeatMapView.setHeatMap(report.mPolicyMap, report.mValueMap, report.mLeadMap, report.mPlayoutMap);
            // AI推荐
            mVariationAdapter.setVariations(report.mVariations.subList(0, Math.min(10, report.mVariations.size())));
        }
        // 胜率表
        mWinningRateChart.updateData(mSgfGame, mSgfEditor.getSgfNode(), mReportParser);
        // 一致率表
        mCoincidenceChart.updateData(mSgfGame, mSgfEditor.getSgfNode(), mReportParser);
    }
    
    private void seek(SgfNode to) {
        mSgfEditor.seek(to);
        updateSgfNode();
    }
    
    /**
     * The editor returns null at the first or last node, and the views are then left unchanged.
     */
    private void prev() {
        if (mSgfEditor.prev() != null) {
            updateSgfNode();
        }
    }
    
    private void next() {
        if (mSgfEditor.next() != null) {
            updateSgfNode();
        }
    }
    
    /**
     * The positive button asks for an estimate, the negative button for a count, and the neutral
     * button clears the overlay. Both analyses start from the side to move, and their result comes
     * back through the onParsing listener.
     */
    private void score() {
        showConfirmDialog("你要形势判断/点目吗？",
                "形势判断", "点目", "关闭",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                mScoreState = STATE_START_ESTIMATE;
                                mScoreAnalyser.startAnalyse(mSgfEditor.getGoGame().getNextColor());
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                mScoreState = STATE_START_SCORE;
                                mScoreAnalyser.startAnalyse(mSgfEditor.getGoGame().getNextColor());
                                break;
                            }
                            case DialogInterface.BUTTON_NEUTRAL: {
                                clearTerrainMap();
                                break;
                            }
                        }
                    }
                });
    }
    
    /**
     * Connects a KataGo-configured engine with ownership output switched on; the result is read in
     * onParsing through getTerritory.
     */
    private void initScoreAnalyser() {
        GtpClient client = EngineFactory.create(this, EngineManager.getDefaultKataConfig(this), null);
        mScoreAnalyser.setEngine(client);
        mScoreAnalyser.setRequestOwnership(true);
        mScoreAnalyser.addAnalyserStateListener(new IAnalyserStateListener() {
            @Override
            public void onParseStart() {
            
            }
            
            @Override
            public void onParsing() {
                // Returns null until ownership data is available; the first non-null array stops
                // both parsing and analysis, so each request is handled once.
                final String[] territory = mScoreAnalyser.getTerritory();
                if (territory != null) {
                    mScoreAnalyser.stopParse();
                    mScoreAnalyser.stopAnalyse(true);
                    // The game and the views are changed on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateKataTerrainMap(territory);
                        }
                    });
                }
            }
            
            @Override
            public void onParseStop() {
            
            }
            
            @Override
            public void onAnalyseStart() {
            
            }
            
            @Override
            public void onAnalyseStop() {
            
            }
        });
        mScoreAnalyser.connect();
    }
    
    /**
     * 更新Kata地图数据
     *
     * @param territory 地图数据
     */
    private void updateKataTerrainMap(String[] territory) {
        // territory is row-major: the point (x, y) is at index y * boardSize + x, so for a 19x19
        // board (3, 2) is index 41.
        float[] terrains = new float[territory.length];
        StringBuilder sb = new StringBuilder();
        sb.append("UpdateKataTerrainMap:\n");
        int boardSize = mSgfEditor.getGoGame().getBoardSize();
        for (int y = 0; y < boardSize; y++) {
            for (int x = 0; x < boardSize; x++) {
                int index = y * boardSize + x;
                float terrain = Util.parseFloat(territory[index]);
                // The stored value keeps the engine's sign when the next colour is 1 and is
                // negated otherwise, so the array does not depend on whose turn it is. The logged
                // line shows the raw value.
                if (mSgfEditor.getGoGame().getNextColor() == 1) {
                    terrains[index] = terrain;
                } else {
                    terrains[index] = -terrain;
                }
                // A space before non-negative values keeps the columns of the log aligned with
                // negative ones.
                if (terrain >= 0) {
                    sb.append(" ");
                }
                sb.append(Util.formatFloat(terrain, 2)).append(", ");
            }
            sb.append("\n");
        }
        Log.e("HawkEyeReport", sb.toString());
        // The fate analysis runs before the switch, so scoreInternal and estimateInternal see the
        // game after it; with STATE_END no result is computed.
        FateAnalyser.kataFateAnalyse(mSgfEditor.getGoGame(), terrains);
        switch (mScoreState) {
            case STATE_START_SCORE:
                scoreInternal();
                break;
            case STATE_START_ESTIMATE:
                estimateInternal();
                break;
        }
    }
    
    /**
     * Shows the node's own SGF comment in the info view in place of any score text, or hides the
     * view when the node has no comment.
     */
    private void clearTerrainMap() {
        SgfNode sgfNode = mSgfEditor.getSgfNode();
        String comment = sgfNode.getComment();
        if (TextUtils.isEmpty(comment)) {
            mInfoView.setVisibility(View.GONE);
            mInfoView.setText("");
        } else {
            mInfoView.setVisibility(View.VISIBLE);
            mInfoView.setText(comment);
        }
        mTerrainMapView.reset();
        mScoreResult = null;
        mScoreState = STATE_END;
    }
    
    private void scoreInternal() {
        mScoreResult = ScoreAnalyser.score(mSgfEditor.getGoGame());
        updateScoreResult();
    }
    
    private void estimateInternal() {
        mScoreResult = TerrainAnalyser.estimate(mSgfEditor.getGoGame());
        updateScoreResult();
    }
    
    private void updateScoreResult() {
        // Shared points are split evenly: with 180 black, 170 white and 10 shared, black = 185 and
        // white = 175.
        float black = mScoreResult.mBlackArea + mScoreResult.mSharedArea / 2f;
        float white = mScoreResult.mWhiteArea + mScoreResult.mSharedArea / 2f;
        // The analyser callback posts updateKataTerrainMap to the UI thread, so the UI changes
        // below run there at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mInfoView.setVisibility(View.VISIBLE);
                // The margin is halved after komi: with black 185, white 175 and komi 7.5, score =
                // (185 - 175 - 7.5) / 2 = 1.25, so black leads. A score of exactly 0 is shown as a
                // draw.
                float score = (black - white - mSgfEditor.getGoGame().getKomi()) / 2f;
                if (score > 0) {
                    mInfoView.setText("黑棋:" + black + "子 白棋:" + white + "子 黑领先" + score + "子");
                } else if (score < 0) {
                    mInfoView.setText("黑棋:" + black + "子 白棋:" + white + "子 白领先" + (-score) + "子");
                } else {
                    mInfoView.setText("黑棋:" + black + "子 白棋:" + white + "子 平局");
                }
                mTerrainMapView.setAliveMap(mScoreResult.mAliveMap);
                mTerrainMapView.setTerrainMap(mScoreResult.mTerrainMap);
            }
        });
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        mBoardView.setDrawNumberStyle(Settings.getMoveNumber(this));
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mScoreAnalyser.disconnect();
    }
    
}
