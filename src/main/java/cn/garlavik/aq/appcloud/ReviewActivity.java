/*
 * Loads a Go game record in SGF form from a content URI, a file path or a web address on a
 * background thread, then shows it on a board with a move tree, capture counts, a win-rate chart
 * and the current node's comment. The user can step through moves, play, pass, retract, mark and
 * comment through `mSgfEditor`. `mSgfEditor` is created in `startGame` and holds the current node
 * and board. After each change, `updateSgfNode` (plus `updateSgfGame` when the tree's shape
 * changes) resyncs every view and clears the heat and terrain overlays. An optional engine
 * analyser, built in `settings`, feeds candidate moves to the heat map and variation list through
 * its parsing callback and a one-second timer. `mScoreState` makes that same callback produce a
 * territory count instead. Live games are refreshed through `LiveKifuManager`, and a changed game
 * replaces the current one.
 */
package cn.garlavik.aq.appcloud;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.garlavik.aq.appcloud.common.EngineFactory;
import cn.garlavik.aq.appcloud.common.FateAnalyser;
import cn.garlavik.aq.appcloud.common.GameConverter;
import cn.garlavik.aq.appcloud.common.Intents;
import cn.garlavik.aq.appcloud.common.LiveKifuManager;
import cn.garlavik.aq.appcloud.common.OnRecyclerItemClickListener;
import cn.garlavik.aq.appcloud.common.PermissionHelper;
import cn.garlavik.aq.appcloud.common.ScoreAnalyser;
import cn.garlavik.aq.appcloud.common.ScoreResult;
import cn.garlavik.aq.appcloud.common.Settings;
import cn.garlavik.aq.appcloud.common.SoundEffectPlayer;
import cn.garlavik.aq.appcloud.common.TerrainAnalyser;
import cn.garlavik.aq.appcloud.common.Utils;
import cn.garlavik.aq.appcloud.common.VariationAdapter;
import cn.garlavik.aq.appcloud.common.WinningRateChart;
import cn.garlavik.lib.go.Chain;
import cn.garlavik.lib.go.Intersection;
import cn.garlavik.lib.go.Stone;
import cn.garlavik.lib.go.analyser.AhQAnalyser;
import cn.garlavik.lib.go.analyser.AnalyseMove;
import cn.garlavik.lib.go.analyser.IAnalyser;
import cn.garlavik.lib.go.analyser.IAnalyserConnectionListener;
import cn.garlavik.lib.go.analyser.IAnalyserStateListener;
import cn.garlavik.lib.go.board.BoardView;
import cn.garlavik.lib.go.board.theme.GoTheme;
import cn.garlavik.lib.go.board.theme.WoodTheme;
import cn.garlavik.lib.go.gtp.ConnectResult;
import cn.garlavik.lib.go.gtp.GtpClient;
import cn.garlavik.lib.go.gtp.GtpUtil;
import cn.garlavik.lib.go.logic.BoardChangedImpl;
import cn.garlavik.lib.go.logic.GameChangedImpl;
import cn.garlavik.lib.go.logic.SgfGameEditor;
import cn.garlavik.lib.go.sgf.Sgf;
import cn.garlavik.lib.go.sgf.SgfGame;
import cn.garlavik.lib.go.sgf.SgfNode;
import cn.garlavik.lib.go.tree.MoveTreeView;
import cn.garlavik.lib.go.util.Util;
import cn.garlavik.lib.go.view.HeatMapView;
import cn.garlavik.lib.go.view.TerrainMapView;

import com.kyleduo.switchbutton.SwitchButton;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ReviewActivity extends BaseActivity {

    /**
     * Request code for the SGF picker that `load` starts; `onActivityResult` reloads only when a
     * result carries this code.
     */
    private static final int REQUEST_CODE_REVIEW = 20000;
    /**
     * Caps the candidates taken from the analyser in `updateHeatMap`. The loop breaks at this
     * count, so only the first ten in the analyser's order reach the heat map and the variation
     * list.
     */
    private static final int MAX_VARIATIONS_COUNT = 10;

    /**
     * SGF文件URI
     */
    public static final String KEY_SGF_URI = "KEY_SGF_URI";

    /**
     * SGF文件路径
     */
    public static final String KEY_SGF_PATH = "KEY_SGF_PATH";

    /**
     * SGF文件网址
     */
    public static final String KEY_SGF_URL = "KEY_SGF_URL";

    /**
     * 是否直播
     */
    public static final String KEY_IS_LIVE = "KEY_IS_LIVE";

    /**
     * 进入时是否默认落至终手
     */
    public static final String KEY_TO_LAST = "KEY_TO_LAST";

    /**
     * `STATE_END` means normal analysis, where each parse refreshes the heat map. The two start
     * states make the next parse build a terrain map and make the terrain view take touches.
     */
    private static final int STATE_END = 0;
    private static final int STATE_START_SCORE = 1;
    private static final int STATE_START_ESTIMATE = 2;

    /**
     * `clearTerrainMap` puts this back to `STATE_END`, and `updateSgfNode` calls it, so any move
     * or navigation leaves scoring mode.
     */
    private int mScoreState = STATE_END;
    /**
     * Non-null only while a score or estimate is shown. `editComment` checks it so a saved comment
     * does not overwrite the score text in `mInfoView`.
     */
    private ScoreResult mScoreResult;

    private BoardView mBoardView;
    private HeatMapView mHeatMapView;
    /**
     * Takes touches only while `mScoreState` is a start state; a tap there toggles a chain between
     * alive and dead.
     */
    private TerrainMapView mTerrainMapView;

    /**
     * Scrolled in `updateSgfNode` so the highlighted column of the move tree stays near the
     * middle.
     */
    private HorizontalScrollView mSgfScrollView;
    private MoveTreeView mSgfTreeView;

    /**
     * Shown only while the analyser has reported at least one candidate, hidden again by
     * `stopGame` or an empty report.
     */
    private View mVariationHeader;
    private RecyclerView mVariationView;
    private VariationAdapter mVariationAdapter;

    /**
     * Redrawn from the game and the current node in `updateSgfNode` and `updateHeatMap`; the
     * latter first stores the node's value so the new point appears.
     */
    private WinningRateChart mWinningRateChart;

    private ImageView mShareBtn;

    private ImageView mOpenBtn;

    private ImageView mRetractBtn;

    private ImageView mClearBtn;

    private ImageView mSaveBtn;

    private ImageView mPassBtn;

    private ImageView mPrevBtn;

    private ImageView mNextBtn;

    private ImageView mScoreBtn;

    private TextView mBlackNameTxt;

    private TextView mWhiteNameTxt;

    private TextView mBlackCaptureTxt;

    private TextView mWhiteCaptureTxt;

    private TextView mBlackTimeTxt;

    private TextView mWhiteTimeTxt;

    private SwitchButton mStateSwitch;

    private ImageView mSettingsBtn;

    private TextView mInfoView;

    private RelativeLayout mOkBtn;

    private ImageView mAutoPlayBtn;

    private ImageView mLastBtn;

    private ImageView mFirstBtn;

    private ImageView mCommentBtn;

    private ImageView mMarkRectBtn;

    private ImageView mMarkCircleBtn;

    private ImageView mMarkForkBtn;

    private ImageView mMarkTriangleBtn;

    private ImageView mMarkLabelBtn;

    private ImageView mEraserBtn;

    private ImageView mAddBlackBtn;

    private ImageView mAddWhiteBtn;

    private ImageView mBlackWhiteBtn;

    /**
     * Created in `startGameTimer` after each successful engine connection and cancelled by
     * `stopGameTimer`; it runs on its own thread.
     */
    private Timer mGameTimer;

    /**
     * Null until the first `startGame`, which builds a new editor on every load; almost every
     * handler reads it.
     */
    private SgfGameEditor mSgfEditor;

    /**
     * Written on the loader thread in `initData` and read on the UI thread after the hand-off with
     * `runOnUiThread`. `clear` and live updates also replace it.
     */
    private SgfGame mSgfGame;

    /**
     * `share` prefers this file over `mSgfUri`. It is set to null when loading from a URI, to the
     * given path, or to a cached copy of a downloaded game.
     */
    private File mSgfFile;

    /**
     * Updated only when a URI source is found; it is the stream shared when there is no file.
     */
    private Uri mSgfUri;

    /**
     * Seconds counted by the game timer for the side to move while the analyser is analysing;
     * reset on each load and each connection.
     */
    private int mBlackUsedTime;

    private int mWhiteUsedTime;

    /**
     * Starts with no engine. `settings` disconnects it and replaces it with a new analyser bound
     * to a freshly created engine client.
     */
    private IAnalyser mAnalyser = new AhQAnalyser();

    /**
     * Set just before `connect` and cleared by either connection callback; while set, `settings`
     * returns without showing its dialog.
     */
    private boolean mIsAIConnecting = false;

    /**
     * The configuration last confirmed in the settings dialog, passed back as its starting values;
     * null before the first choice.
     */
    private AnalyseConfig mAnalyseConfig;

    /**
     * Computed in `startGame`. `stopGame` and `onDestroy` read it to stop `LiveKifuManager`, so it
     * must still describe the old game when `stopGame` runs.
     */
    private boolean mIsLive;

    private boolean mIsAutoPlay = false;

    /**
     * Seconds between automatic moves. It defaults to 5, which is also the fallback when the
     * interval typed in `autoPlay` does not parse.
     */
    private int mAutoPlayInterval = 5;

    /**
     * Bound to the main looper, so `next` and its view updates run on the UI thread.
     */
    private final Handler mAutoPlayHandler = new Handler(Looper.getMainLooper());
    /**
     * Advances one move and then re-posts itself. The chain ends only when `stopAutoPlay` clears
     * the flag and removes the pending post, or in `onDestroy`.
     */
    private final Runnable mAutoPlayRunnable = new Runnable() {

        @Override
        public void run() {
            next();
            // Checking the flag after `next` lets a stop that happened during this run end the
            // chain instead of scheduling another move.
            if (mIsAutoPlay) {
                // The delay is in milliseconds, so an interval of 5 gives 5000.
                mAutoPlayHandler.postDelayed(mAutoPlayRunnable, mAutoPlayInterval * 1000);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aq_activity_review);
        initView();
        initData();
    }

    private void initView() {
        mBoardView = findViewById(R.id.board);
        mBoardView.setGoTheme(new WoodTheme(new GoTheme.DrawableCache(this, 1024 * 360)));
        // The input mode is read from `Settings` on every event, so a change made in the settings
        // screen takes effect on the next touch without re-registering.
        mBoardView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Null when the touch is too far from any point; the event is then ignored but
                // still consumed by the return below.
                Intersection intersection = mBoardView
                        .getNearestIntersection(event.getX(), event.getY());
                if (intersection != null) {
                    // Direct mode: the highlight follows the finger while it is down and the stone
                    // is played where the finger lifts.
                    if (Settings.getMoveType(ReviewActivity.this) == Settings.MOVE_TYPE_DIRECTLY) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                            case MotionEvent.ACTION_MOVE:
                                mBoardView.setHighlightIntersection(intersection);
                                break;
                            case MotionEvent.ACTION_UP:
                                // `play` returns false when the editor rejects the point, and then
                                // nothing is refreshed. A new move can add a branch, so the tree
                                // is given the whole game again before the node is updated.
                                if (mSgfEditor.play(intersection)) {
                                    updateSgfGame();
                                    updateSgfNode();
                                }
                                break;
                            case MotionEvent.ACTION_CANCEL:
                                mBoardView.setHighlightIntersection(null);
                                break;
                        }
                    } else if (Settings.getMoveType(ReviewActivity.this) == Settings.MOVE_TYPE_SECOND_TAP) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                if (intersection.equals(mBoardView.getHighlightIntersection())) {
                                    if (mSgfEditor.play(intersection)) {
                                        updateSgfGame();
                                        updateSgfNode();
                                    }
                                } else {
                                    mBoardView.setHighlightIntersection(intersection);
                                }
                                break;

                            case MotionEvent.ACTION_MOVE:
                                mBoardView.setHighlightIntersection(intersection);
                                break;

                            case MotionEvent.ACTION_CANCEL:
                                mBoardView.setHighlightIntersection(null);
                                break;
                        }
                    } else {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                            case MotionEvent.ACTION_MOVE:
                                mBoardView.setHighlightIntersection(intersection);
                                break;
                            case MotionEvent.ACTION_CANCEL:
                                mBoardView.setHighlightIntersection(null);
                                break;
                        }
                    }
                }
                // Always true, so the board keeps receiving move and up events after a down event,
                // even when it landed off the grid.
                return true;
            }
        });
        mHeatMapView = findViewById(R.id.heat_map);
        mTerrainMapView = findViewById(R.id.terrain_map);
        // Active only during scoring. Lifting on a stone flips its whole chain between alive and
        // dead, then recomputes the result in the current mode.
        mTerrainMapView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                Intersection intersection = mTerrainMapView
                        .getNearestIntersection(event.getX(), event.getY());
                if (intersection != null && mScoreState != STATE_END) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            mTerrainMapView.setHighlightIntersection(intersection);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            mTerrainMapView.setHighlightIntersection(intersection);
                            break;
                        case MotionEvent.ACTION_UP:
                            // An empty point has no chain, so nothing toggles and only the
                            // highlight is cleared.
                            Chain chain = mSgfEditor.getGoGame().getChain(intersection);
                            if (chain != null) {
                                chain.setAlive(!chain.isAlive());
                                switch (mScoreState) {
                                    case STATE_START_SCORE:
                                        scoreInternal();
                                        break;
                                    case STATE_START_ESTIMATE:
                                        estimateInternal();
                                        break;
                                }
                            }
                            mTerrainMapView.setHighlightIntersection(null);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            mTerrainMapView.setHighlightIntersection(null);
                            break;
                    }
                }
                // Outside scoring the touch is left unconsumed, so this view does not keep the
                // gesture.
                return mScoreState != STATE_END;
            }
        });

        mSgfScrollView = findViewById(R.id.sgf_scroll);
        mSgfTreeView = findViewById(R.id.sgf_tree);
        mSgfTreeView.setClickSgfNodeListener(new MoveTreeView.OnClickSgfNodeListener() {

            @Override
            public void onClick(SgfNode node) {
                seek(node);
            }
        });

        mVariationHeader = findViewById(R.id.variation_list_header);
        mVariationView = findViewById(R.id.variation_list);
        mVariationView.setNestedScrollingEnabled(false);
        mVariationView.setLayoutManager(new LinearLayoutManager(this));
        // Turns the current position plus the chosen candidate's line into a separate game and
        // opens it in `VariationActivity`. The position indexes the list last set by
        // `updateHeatMap`.
        mVariationAdapter = new VariationAdapter(new OnRecyclerItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                AnalyseMove analyseMove = mVariationAdapter.getVariations().get(position);
                SgfGame sgfGame = GameConverter
                        .toSgfGame(mSgfEditor.getGoGame(), false, analyseMove);
                VariationActivity.launch(ReviewActivity.this, sgfGame, analyseMove.mCoordinate);
            }
        });
        mVariationView.setAdapter(mVariationAdapter);

        mWinningRateChart = findViewById(R.id.winning_rate_chart);

        // Each toolbar button below calls one private method of this class; those methods use
        // `mSgfEditor`, so they rely on `startGame` having run.
        mShareBtn = findViewById(R.id.share);
        mShareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                share();
            }
        });

        mOpenBtn = findViewById(R.id.load);
        mOpenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                load();
            }
        });

        mRetractBtn = findViewById(R.id.retract);
        mRetractBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                retract();
            }
        });

        mClearBtn = findViewById(R.id.clear);
        mClearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clear();
            }
        });

        mSaveBtn = findViewById(R.id.save);
        mSaveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });

        mPassBtn = findViewById(R.id.pass);
        mPassBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pass();
            }
        });

        mPrevBtn = findViewById(R.id.prev);
        mPrevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prev();
            }
        });

        mNextBtn = findViewById(R.id.next);
        mNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                next();
            }
        });

        mScoreBtn = findViewById(R.id.score);
        mScoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                score();
            }
        });

        mBlackNameTxt = findViewById(R.id.black_name);
        mWhiteNameTxt = findViewById(R.id.white_name);
        mBlackCaptureTxt = findViewById(R.id.black_capture);
        mWhiteCaptureTxt = findViewById(R.id.white_capture);
        mBlackTimeTxt = findViewById(R.id.black_time);
        mWhiteTimeTxt = findViewById(R.id.white_time);

        mStateSwitch = findViewById(R.id.state);
        // Turning the switch on without a started analyser opens `settings`, and cancelling that
        // dialog turns the switch back off. With a started analyser it starts analysis for the
        // side to move unless it is already analysing. Turning it off stops analysis.
        mStateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    if (!mAnalyser.isStarted()) {
                        settings(new Runnable() {
                            @Override
                            public void run() {
                                // The no-event setter keeps this listener from running again for
                                // the reset.
                                mStateSwitch.setCheckedImmediatelyNoEvent(false);
                            }
                        });
                    } else {
                        if (!mAnalyser.isAnalysing()) {
                            mAnalyser.startAnalyse(mSgfEditor.getGoGame().getNextColor());
                        }
                    }
                } else {
                    mAnalyser.stopAnalyse(true);
                }
            }
        });

        mSettingsBtn = findViewById(R.id.settings);
        mSettingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Settings changed there are read back in `onResume`: move numbering and the
                // confirm button.
                Intent intent = new Intent(ReviewActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });

        // The back button and the title both act as the system back action.
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        findViewById(R.id.title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Shows the current node's comment, or the score text while a result is shown.
        mInfoView = findViewById(R.id.info);

        mOkBtn = findViewById(R.id.ok);
        mOkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intersection intersection = mBoardView.getHighlightIntersection();
                // Plays the highlighted point in confirm-button mode. There is no highlight when
                // none was chosen or when `updateSgfNode` cleared it after the last move.
                if (intersection != null && mSgfEditor.play(intersection)) {
                    updateSgfGame();
                    updateSgfNode();
                }
            }
        });

        mAutoPlayBtn = findViewById(R.id.auto_play);
        mAutoPlayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                autoPlay();
            }
        });

        mLastBtn = findViewById(R.id.last);
        mLastBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                last();
            }
        });

        mFirstBtn = findViewById(R.id.first);
        mFirstBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                first();
            }
        });

        mCommentBtn = findViewById(R.id.edit_comment);
        mCommentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editComment();
            }
        });

        // Each mark and stone button sets the editor's edit mode, then `updateEditMode` moves the
        // selected state to the matching button.
        mMarkRectBtn = findViewById(R.id.mark_rect);
        mMarkRectBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSgfEditor.setEditMode(SgfGameEditor.EDIT_MODE_RECT);
                updateEditMode();
            }
        });
        mMarkCircleBtn = findViewById(R.id.mark_circle);
        mMarkCircleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSgfEditor.setEditMode(SgfGameEditor.EDIT_MODE_CIRCLE);
                updateEditMode();
            }
        });
        mMarkTriangleBtn = findViewById(R.id.mark_triangle);
        mMarkTriangleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSgfEditor.setEditMode(SgfGameEditor.EDIT_MODE_TRIANGLE);
                updateEditMode();
            }
        });
        mMarkForkBtn = findViewById(R.id.mark_fork);
        mMarkForkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSgfEditor.setEditMode(SgfGameEditor.EDIT_MODE_FORK);
                updateEditMode();
            }
        });
        mMarkLabelBtn = findViewById(R.id.mark_label);
        mMarkLabelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSgfEditor.setEditMode(SgfGameEditor.EDIT_MODE_LABEL);
                updateEditMode();
            }
        });
        mEraserBtn = findViewById(R.id.eraser);
        mEraserBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSgfEditor.setEditMode(SgfGameEditor.EDIT_MODE_ERASE);
                updateEditMode();
            }
        });
        mAddBlackBtn = findViewById(R.id.black);
        mAddBlackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSgfEditor.setEditMode(SgfGameEditor.EDIT_MODE_BLACK);
                updateEditMode();
            }
        });
        mAddWhiteBtn = findViewById(R.id.white);
        mAddWhiteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSgfEditor.setEditMode(SgfGameEditor.EDIT_MODE_WHITE);
                updateEditMode();
            }
        });
        mBlackWhiteBtn = findViewById(R.id.black_white);
        // Selected at start; `updateEditMode` clears it with the others before selecting the
        // button for the active mode.
        mBlackWhiteBtn.setSelected(true);
        mBlackWhiteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSgfEditor.setEditMode(SgfGameEditor.EDIT_MODE_ALTERNATE);
                updateEditMode();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        initData();
    }

    /**
     * All nine buttons are cleared first, so exactly one ends selected, or none if the mode
     * matches no case.
     */
    private void updateEditMode() {
        mBlackWhiteBtn.setSelected(false);
        mAddBlackBtn.setSelected(false);
        mAddWhiteBtn.setSelected(false);
        mEraserBtn.setSelected(false);
        mMarkRectBtn.setSelected(false);
        mMarkCircleBtn.setSelected(false);
        mMarkForkBtn.setSelected(false);
        mMarkTriangleBtn.setSelected(false);
        mMarkLabelBtn.setSelected(false);
        switch (mSgfEditor.getEditMode()) {
            case SgfGameEditor.EDIT_MODE_ALTERNATE:
                mBlackWhiteBtn.setSelected(true);
                break;
            case SgfGameEditor.EDIT_MODE_BLACK:
                mAddBlackBtn.setSelected(true);
                break;
            case SgfGameEditor.EDIT_MODE_WHITE:
                mAddWhiteBtn.setSelected(true);
                break;
            case SgfGameEditor.EDIT_MODE_ERASE:
                mEraserBtn.setSelected(true);
                break;
            case SgfGameEditor.EDIT_MODE_RECT:
                mMarkRectBtn.setSelected(true);
                break;
            case SgfGameEditor.EDIT_MODE_CIRCLE:
                mMarkCircleBtn.setSelected(true);
                break;
            case SgfGameEditor.EDIT_MODE_TRIANGLE:
                mMarkTriangleBtn.setSelected(true);
                break;
            case SgfGameEditor.EDIT_MODE_FORK:
                mMarkForkBtn.setSelected(true);
                break;
            case SgfGameEditor.EDIT_MODE_LABEL:
                mMarkLabelBtn.setSelected(true);
                break;
            default:
                break;
        }
    }

    private void initData() {
        // Cancelable by the back key but, after the next line, not by a touch outside. Loading
        // continues on its thread either way.
        final ProgressDialog loadingDialog = ProgressDialog
                .show(this, "", "棋谱加载中...", false, true);
        loadingDialog.setCanceledOnTouchOutside(false);
        // Content reads and network downloads block, so loading runs off the UI thread. Only
        // `mSgfGame`, `mSgfUri` and `mSgfFile` are written here; views are touched only in the
        // posted runnable.
        new Thread() {
            @Override
            public void run() {
                Uri uri = getIntent().getParcelableExtra(KEY_SGF_URI);
                if (uri != null) {
                    mSgfUri = uri;
                } else {
                    uri = getIntent().getData();
                    if (uri != null) {
                        mSgfUri = uri;
                    }
                }
                if (uri != null) {
                    mSgfFile = null;
                    // The stream is opened twice: once to detect the charset and once to parse. If
                    // detection cannot open it, UTF-8 is used.
                    String encoding = "UTF-8";
                    try {
                        encoding = Sgf.getCharset(getContentResolver().openInputStream(uri));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
                        // `ContentResolver.openInputStream` can return null, and then `mSgfGame`
                        // keeps its previous value.
                        if (inputStream != null) {
                            mSgfGame = Sgf.createFromInputStream(inputStream, encoding);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    String path = getIntent().getStringExtra(KEY_SGF_PATH);
                    if (!TextUtils.isEmpty(path)) {
                        // Keeping the file lets `share` send this path instead of a URI.
                        mSgfFile = new File(path);
                        String encoding = "UTF-8";
                        try {
                            encoding = Sgf.getCharset(new FileInputStream(mSgfFile));
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                        try (InputStream inputStream = new BufferedInputStream(
                                new FileInputStream(mSgfFile))) {
                            mSgfGame = Sgf.createFromInputStream(inputStream, encoding);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // A web address is fetched twice on this thread, once for charset
                        // detection and once for parsing. The parsed game is written to a
                        // time-stamped file in the external cache so `share` has a file to send.
                        String url = getIntent().getStringExtra(KEY_SGF_URL);
                        if (!TextUtils.isEmpty(url)) {
                            String encoding = "UTF-8";
                            try {
                                encoding = Sgf.getCharset(new URL(url).openStream());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            try (InputStream inputStream = new URL(url).openStream()) {
                                mSgfGame = Sgf.createFromInputStream(inputStream, encoding);
                                // Storing the address on the game is what lets `startGame` treat
                                // it as live, since live mode needs a non-empty URL.
                                mSgfGame.setUrl(url);
                                mSgfFile = new File(getExternalCacheDir(),
                                        System.currentTimeMillis() + ".sgf");
                                Sgf.writeToFile(mSgfGame, mSgfFile);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // Back on the UI thread: with no game the screen closes. Otherwise the old game's
                // analyser, live source and counters are stopped before the new editor is built,
                // in that order, because `stopGame` reads the old `mIsLive` and editor.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                        if (mSgfGame == null) {
                            finish();
                        } else {
                            stopGame();
                            startGame();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * mSgfEditor is null on the first load. The analyser and any live updates are stopped, and the
     * variations and used times are reset, so nothing from the previous game carries over.
     */
    private void stopGame() {
        if (mSgfEditor != null) {
            mSgfEditor.clearBoard();
        }
        mAnalyser.disconnect();
        if (mIsLive) {
            LiveKifuManager.getInstance().stop();
        }
        mVariationHeader.setVisibility(View.GONE);
        mVariationAdapter.clear();
        mBlackUsedTime = 0;
        mWhiteUsedTime = 0;
    }

    /**
     * Builds a new editor for `mSgfGame`, with the board as its board listener and a sound player
     * as its game listener. `settings` later swaps in a listener that also informs the analyser.
     */
    private void startGame() {
        // 更新玩家信息
        updateUserInfo();

        // 添加监听器
        mSgfEditor = new SgfGameEditor(mSgfGame);
        mSgfEditor.setBoardChangedListener(new BoardChangedImpl(mBoardView));
        mSgfEditor.setGameChangedListener(
                new SoundEffectPlayer(this, mBoardView.getGoTheme().mSoundEffect));

        // The jump to the last move is posted to the board's queue rather than run at once;
        // without the flag the first position is shown directly.
        if (getIntent().getBooleanExtra(KEY_TO_LAST, false)) {
            mBoardView.post(new Runnable() {
                @Override
                public void run() {
                    mSgfEditor.last();
                    updateSgfGame();
                    updateSgfNode();
                }
            });
        } else {
            updateSgfGame();
            updateSgfNode();
        }

        // Live when the extra asks for it or the game says so, and only if the game has a URL to
        // poll. Example: a live game read from a local path has no URL and stays static.
        mIsLive = getIntent().getBooleanExtra(KEY_IS_LIVE, false) || mSgfGame.isLive();
        mIsLive &= !TextUtils.isEmpty(mSgfGame.getUrl());
        if (mIsLive) {
            // The update listener hands all work to the UI thread. Updates equal to the current
            // game are ignored, so repeated identical polls do nothing.
            LiveKifuManager.getInstance()
                    .start(mSgfGame.getUrl(), new LiveKifuManager.OnLiveSgfUpdateListener() {
                        @Override
                        public void onLiveSgfUpdated(final SgfGame sgfGame) {
                            if (!mSgfGame.equals(sgfGame)) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Overlays are cleared and the board reset before the
                                        // editor takes the new game, so nothing from the old
                                        // position is drawn over it.
                                        clearHeatMap();
                                        clearTerrainMap();

                                        mSgfGame = sgfGame;
                                        mSgfEditor.setSgfGame(sgfGame);
                                        mSgfEditor.clearBoard();

                                        updateUserInfo();
                                        updateSgfGame();

                                        // Follows the chain of next nodes from the root to the end
                                        // of the main line, so the view jumps to the newest move
                                        // each time the game changes.
                                        SgfNode next = sgfGame.getRootNode().getNextNode();
                                        while (next != null && next.hasNext()) {
                                            next = next.getNextNode();
                                        }
                                        mSgfEditor.seek(next);
                                        updateSgfNode();
                                    }
                                });
                            }
                        }
                    });
        }
    }

    /**
     * Falls back to fixed labels when a player name is empty, for example in a game made by
     * `clear`.
     */
    private void updateUserInfo() {
        // 更新玩家信息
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

    /**
     * Shows the seconds counted by the game timer, formatted by `Util.formatTime`.
     */
    private void updateUsedTime() {
        mBlackTimeTxt.setText(Util.formatTime(mBlackUsedTime));
        mWhiteTimeTxt.setText(Util.formatTime(mWhiteUsedTime));
    }

    /**
     * Needed whenever the tree's shape changes (play, pass, retract, clear, live update); moving
     * between existing nodes needs only `updateSgfNode`.
     */
    private void updateSgfGame() {
        // 设置整盘棋谱
        mSgfTreeView.setSgfGame(mSgfGame);
    }

    /**
     * The common refresh after the current node changes. It moves the tree highlight, scrolls to
     * it, updates captures, drops the heat map, the terrain map and any score state, clears the
     * board highlight and redraws the chart.
     */
    private void updateSgfNode() {
        // 设置当前棋谱结点
        mSgfTreeView.setSgfNode(mSgfEditor.getSgfNode());

        // 滚动至指定位置
        int size = getResources().getDimensionPixelSize(R.dimen.aq_move_tree_element_size);
        // Centres the highlighted column: its left edge minus half the space left beside one cell.
        // Example: cell 40 px, column 10, view 400 px gives 400 - 180 = 220.
        int dx = mSgfTreeView.getHighlightCol() * size;
        dx = dx - (mSgfScrollView.getWidth() - size) / 2;
        mSgfScrollView.smoothScrollTo(dx, 0);

        // 更新提子数
        mBlackCaptureTxt.setText(String.valueOf(mSgfEditor.getGoGame().getBlacksCaptures()));
        mWhiteCaptureTxt.setText(String.valueOf(mSgfEditor.getGoGame().getWhitesCaptures()));

        // 清除热力图
        clearHeatMap();
        // 清除地形图
        clearTerrainMap();
        // 清除高亮交叉点
        mBoardView.setHighlightIntersection(null);
        // 更新胜率表
        mWinningRateChart.updateData(mSgfGame, mSgfEditor.getSgfNode());
    }

    /**
     * Runs only while the analyser is started and analysing. It is called from the parsing
     * callback in normal mode and from the one-second timer, both on the UI thread.
     */
    private void updateHeatMap() {
        if (!mAnalyser.isStarted()) return;
        if (!mAnalyser.isAnalysing()) return;

        int size = mSgfGame.getBoardSize();
        int count = size * size;
        boolean first = true;
        // The arrays are flat, indexed x + y * size. Value and lead start at -1 instead of 0 for
        // points the engine did not report; policy and playouts stay 0 there.
        float[] heatMapPolicy = new float[count];
        float[] heatMapValue = new float[count];
        for (int i = 0; i < heatMapValue.length; i++) {
            heatMapValue[i] = -1.0f;
        }
        float[] heatMapLead = new float[count];
        for (int i = 0; i < heatMapLead.length; i++) {
            heatMapLead[i] = -1.0f;
        }
        int[] heatMapPlayouts = new int[count];
        ArrayList<AnalyseMove> variations = new ArrayList<>();

        for (AnalyseMove analyseMove : mAnalyser.getHeatMap()) {
            if (variations.size() >= MAX_VARIATIONS_COUNT) {
                break;
            }
            variations.add(analyseMove);
            Intersection intersection =
                    GtpUtil.coordinate2Point(analyseMove.mCoordinate, size);
            // Example on a 19 board: x 3, y 15 gives 3 + 15 * 19 = 288. A negative index is not
            // written into the arrays.
            int pos = intersection.x + intersection.y * size;
            if (pos >= 0) {
                heatMapPolicy[pos] = analyseMove.mPolicy;
                heatMapValue[pos] = analyseMove.mValue;
                heatMapLead[pos] = analyseMove.mLead;
                heatMapPlayouts[pos] = analyseMove.mPlayouts;
            }
            // The view gets the arrays after every candidate, so the last call carries all
            // candidates that were kept.
            mHeatMapView.setHeatMap(heatMapPolicy, heatMapValue, heatMapLead, heatMapPlayouts);
            // Only the first candidate in the analyser's list gets the highlight.
            if (first) {
                mHeatMapView.setHighlightPosition(pos);
                first = false;
            }
        }

        if (!variations.isEmpty()) {
            // The current node stores one minus the first candidate's value. Example: 0.62 is
            // stored as 0.38; the chart reads it below.
            mSgfEditor.getSgfNode().setValue(1.0f - variations.get(0).mValue);
            mVariationHeader.setVisibility(View.VISIBLE);
        } else {
            mVariationHeader.setVisibility(View.GONE);
        }

        mVariationAdapter.setVariations(variations);

        mWinningRateChart.updateData(mSgfGame, mSgfEditor.getSgfNode());
    }

    private void clearHeatMap() {
        mHeatMapView.reset();
    }

    /**
     * The picker starts only on the positive button; its result is handled in `onActivityResult`.
     */
    private void load() {
        showConfirmDialog("提示：\n你的棋谱会默认保存在存储卡根目录下的星空弈赛文件夹中", "前往",
                getString(R.string.aq_dialog_cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            startActivityForResult(Intents.createSgfIntent(), REQUEST_CODE_REVIEW);
                        }
                    }
                });
    }

    /**
     * A file is preferred; otherwise the last content URI is shared. On Android 7.0 and later a
     * file URI given to another app is refused, so a FileProvider content URI is built; its
     * authority must match the provider declared for this package.
     */
    private void share() {
        try {
            Uri uri;
            if (mSgfFile != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider
                            .getUriForFile(this, Utils.getPackageName(this) + ".fileProvider",
                                    mSgfFile);
                } else {
                    uri = Uri.fromFile(mSgfFile);
                }
            } else {
                uri = mSgfUri;
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            // Read permission on the URI is granted to the app that receives the share.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // The text is the game name, or the two player names joined by "VS" when the name is
            // empty.
            if (TextUtils.isEmpty(mSgfGame.getGameName())) {
                intent.putExtra(Intent.EXTRA_TEXT,
                        mSgfGame.getBlackName() + " VS " + mSgfGame.getWhiteName());
            } else {
                intent.putExtra(Intent.EXTRA_TEXT, mSgfGame.getGameName());
            }
            startActivity(Intent.createChooser(intent, Utils.getAppName(this)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void retractInternal() {
        // A null return means there was nothing to retract, and then the views are left as they
        // are.
        if (mSgfEditor.retract() != null) {
            updateSgfGame();
            updateSgfNode();
        }
    }

    private void retract() {
        // Confirmation is asked only when the current node has following moves, because those are
        // deleted with it.
        if (mSgfEditor.hasNext()) {
            // 存在后续落子
            showConfirmDialog("确定要删除当前落子及后续分支吗？",
                    getString(R.string.aq_dialog_ok),
                    getString(R.string.aq_dialog_cancel), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                retractInternal();
                            }
                        }
                    });
        } else {
            retractInternal();
        }
    }

    private void clear() {
        showConfirmDialog("确定要新建对局吗？",
                getString(R.string.aq_dialog_ok),
                getString(R.string.aq_dialog_cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            clearHeatMap();
                            clearTerrainMap();
                            // The new game is empty: 19 lines, komi 7.5 and a bare root node. It
                            // replaces `mSgfGame`, so `save` writes it, and its empty names make
                            // `updateUserInfo` show the fallback labels.
                            SgfGame sgfGame = new SgfGame();
                            sgfGame.setBoardSize(19);
                            sgfGame.setKomi(7.5f);
                            sgfGame.setRootNode(new SgfNode());
                            mSgfGame = sgfGame;
                            mSgfEditor.setSgfGame(sgfGame);
                            mSgfEditor.clearBoard();
                            updateUserInfo();
                            updateSgfGame();
                        }
                    }
                });
    }

    private void save() {
        // The save dialog is shown from the runnable handed to `PermissionHelper`, after storage
        // permission is requested.
        PermissionHelper.requestStoragePermission(this, new Runnable() {

            @Override
            public void run() {
                SgfSaveHelper.showSaveDialog(ReviewActivity.this, mSgfGame);
            }
        });
    }

    private void pass() {
        // A pass adds a node like a move, so the tree is given the game again.
        mSgfEditor.pass();
        updateSgfGame();
        updateSgfNode();
    }

    private void seek(SgfNode node) {
        mSgfEditor.seek(node);
        updateSgfNode();
    }

    private void prev() {
        // `prev` and `next` return null at the start or the end of the line, and then nothing is
        // refreshed.
        if (mSgfEditor.prev() != null) {
            updateSgfNode();
        }
    }

    private void next() {
        if (mSgfEditor.next() != null) {
            updateSgfNode();
        }
    }

    private void score() {
        // Without a started analyser the engine settings are offered first; scoring needs the
        // engine's next parse.
        if (!mAnalyser.isStarted()) {
            settings(null);
        } else {
            showConfirmDialog("你要形势判断/点目吗？", "形势判断", "点目", "关闭",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Estimate and count differ only in the state stored. Both
                                    // stop the current parse and analysis, turn on ownership
                                    // requests and restart analysis, and the next parse then
                                    // builds the terrain map.
                                    mScoreState = STATE_START_ESTIMATE;
                                    mAnalyser.stopParse();
                                    mAnalyser.stopAnalyse(true);
                                    mAnalyser.setRequestOwnership(true);
                                    mAnalyser.startAnalyse(mSgfEditor.getGoGame().getNextColor());
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    mScoreState = STATE_START_SCORE;
                                    mAnalyser.stopParse();
                                    mAnalyser.stopAnalyse(true);
                                    mAnalyser.setRequestOwnership(true);
                                    mAnalyser.startAnalyse(mSgfEditor.getGoGame().getNextColor());
                                    break;
                                case DialogInterface.BUTTON_NEUTRAL:
                                    // The third button ends scoring, restoring the comment and
                                    // clearing the terrain view.
                                    clearTerrainMap();
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
        }
    }

    private void settings(final Runnable onCancelRunnable) {
        // Returns while a connection is pending, so a second dialog cannot start a second engine.
        if (mIsAIConnecting) // 连接中
            return;
        AnalyseSettingsHelper
                .showSettingsDialog(this, mAnalyseConfig, new AnalyseSettingsHelper.OnConfigListener() {
                    @Override
                    public void onSet(AnalyseConfig config) {
                        mAnalyseConfig = config;

                        // The old analyser is disconnected before the new engine client and
                        // analyser replace it, so its engine is not left connected.
                        mAnalyser.disconnect();
                        GtpClient gtpClient = EngineFactory.create(ReviewActivity.this,
                                config.getEngineConfig(), null);

                        mAnalyser = new AhQAnalyser();
                        mAnalyser.setEngine(gtpClient);
                        mAnalyser.addAnalyserConnectionListener(new IAnalyserConnectionListener() {
                            @Override
                            public void onConnectSuccess(GtpClient gtpClient) {
                                // The flag is cleared on the analyser's thread; views and the
                                // editor are touched only inside the posted runnable.
                                mIsAIConnecting = false;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Seeking the node already shown goes through the editor
                                        // again, now with the listener installed below, before
                                        // analysis starts for the side to move.
                                        mSgfEditor.seek(mSgfEditor.getSgfNode());
                                        mAnalyser.startAnalyse(
                                                mSgfEditor.getGoGame().getNextColor());
                                        mSettingsBtn.clearAnimation();
                                        // Used times start from zero for each new connection, and
                                        // a single timer is started.
                                        mBlackUsedTime = 0;
                                        mWhiteUsedTime = 0;
                                        startGameTimer();
                                    }
                                });
                            }

                            @Override
                            public void onConnectFail(GtpClient gtpClient,
                                    ConnectResult connectResult) {
                                mIsAIConnecting = false;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A failed connection only stops the spinning icon; the
                                        // switch and timer are not touched.
                                        mSettingsBtn.clearAnimation();
                                    }
                                });
                            }

                            @Override
                            public void onDisconnect(GtpClient gtpClient) {
                                // Unchecks the switch without firing its listener and stops the
                                // timer.
                                mStateSwitch.setCheckedImmediatelyNoEvent(false);
                                stopGameTimer();
                            }
                        });
                        mAnalyser.addAnalyserStateListener(new IAnalyserStateListener() {
                            @Override
                            public void onAnalyseStart() {
                                // Start and stop only keep the switch in step with the analyser,
                                // using the no-event setter so its listener does not send the
                                // command back.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mStateSwitch.setCheckedImmediatelyNoEvent(true);
                                    }
                                });
                            }

                            @Override
                            public void onAnalyseStop() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mStateSwitch.setCheckedImmediatelyNoEvent(false);
                                    }
                                });
                            }

                            @Override
                            public void onParseStart() {
                            }

                            @Override
                            public void onParseStop() {
                            }

                            // In score or estimate mode a single parse is enough, so parsing and
                            // analysis stop and ownership requests are turned off. The engine's
                            // territory array is used when it supplies one; otherwise a local
                            // analysis of the stones is run. The views and the game are read on the
                            // UI thread, as in the other branch.
                            @Override
                            public void onParsing() {
                                if (mScoreState != STATE_END) {
                                    mAnalyser.stopParse();
                                    mAnalyser.stopAnalyse(true);
                                    mAnalyser.setRequestOwnership(false);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // 清除热力图
                                            clearHeatMap();
                                            // 获取地形图
                                            String[] territory = mAnalyser.getTerritory();
                                            if (territory != null) { // 如果提供了地形图

                                                // 显示地形图
                                                updateKataTerrainMap(territory);
                                            } else { // 如果没提供地形图

                                                // 显示地形图
                                                updateTerrainMap();
                                            }
                                        }
                                    });
                                } else {
                                    // Normal mode: each parse refreshes the heat map and variation
                                    // list on the UI thread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // 更新热力图
                                            updateHeatMap();
                                        }
                                    });
                                }
                            }
                        });

                        // mIsAIConnecting is set before connect(), so a fast connect's callbacks,
                        // which clear it on the analyser's thread, cannot leave it set.
                        mIsAIConnecting = true;
                        mAnalyser.connect();
                        // 添加落子监听器
                        mSgfEditor.setGameChangedListener(
                                new GameChangedImpl(mAnalyser, mSgfEditor.getGoGame(),
                                        new SoundEffectPlayer(ReviewActivity.this,
                                                mBoardView.getGoTheme().mSoundEffect)));

                        // 连接期间旋转设置按钮
                        mSettingsBtn.startAnimation(
                                AnimationUtils.loadAnimation(ReviewActivity.this, R.anim.aq_rotate));
                    }

                    @Override
                    public void onCancel() {
                        // Lets the caller undo its trigger on cancel, as the state switch does by
                        // unchecking itself.
                        if (onCancelRunnable != null) {
                            onCancelRunnable.run();
                        }
                    }
                });
    }

    /**
     * Any earlier timer is cancelled first, so only one timer runs. Every second, while analysing,
     * it adds a second to the side to move and refreshes the heat map and the used times on the UI
     * thread.
     */
    private void startGameTimer() {
        stopGameTimer();
        mGameTimer = new Timer();
        mGameTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer's thread. Time is counted only while analysing, and the views
                // are refreshed on the UI thread.
                if (mAnalyser.isAnalysing()) {
                    // -1 表示白方
                    if (mSgfEditor.getGoGame().getNextColor() == -1) {
                        mWhiteUsedTime++;
                    } else {
                        mBlackUsedTime++;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateHeatMap();
                            updateUsedTime();
                        }
                    });
                }
            }
        }, 0, 1000);
    }

    private void stopGameTimer() {
        // `Timer.cancel` has no effect after the first call, so leaving the field set is harmless
        // when this runs again.
        if (mGameTimer != null) {
            mGameTimer.cancel();
        }
    }

    private void editComment() {
        View view = LayoutInflater.from(this).inflate(R.layout.aq_dialog_edit_comment, null);
        final EditText commentEdit = view.findViewById(R.id.comment_edit);
        // The root's comment is read from and written to the game object; any other node keeps its
        // own. `clearTerrainMap` uses the same rule when showing it.
        commentEdit.setText((mSgfEditor.getSgfNode().isRoot() ? mSgfEditor.getSgfGame() : mSgfEditor.getSgfNode())
                .getComment());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.aq_dialog_edit_comment_title);
        builder.setView(view);
        builder.setPositiveButton(R.string.aq_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                (mSgfEditor.getSgfNode().isRoot() ? mSgfEditor.getSgfGame() : mSgfEditor.getSgfNode())
                        .setComment(commentEdit.getText().toString());
                // With a score shown, the new comment is saved but not displayed until the score
                // is cleared.
                if (mScoreResult == null) {
                    mInfoView.setText(commentEdit.getText().toString());
                }
            }
        });
        builder.setNegativeButton(R.string.aq_dialog_cancel, null);
        builder.show();
    }

    private void first() {
        mSgfEditor.first();
        updateSgfNode();
    }

    private void last() {
        mSgfEditor.last();
        updateSgfNode();
    }

    private void autoPlay() {
        // The button toggles: while playing it stops; otherwise it asks for the interval, showing
        // the current one.
        if (mIsAutoPlay) {
            stopAutoPlay();
        } else {
            View view = LayoutInflater.from(this).inflate(R.layout.aq_dialog_auto_play, null);
            final EditText intervalEdit = view.findViewById(R.id.interval_edit);
            intervalEdit.setText(String.valueOf(mAutoPlayInterval));
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(view);
            builder.setPositiveButton(R.string.aq_dialog_ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Text that does not parse as an integer gives the default of 5 seconds.
                    startAutoPlay(Util.parseInt(intervalEdit.getText().toString(), 5));
                }
            });
            builder.setNegativeButton(R.string.aq_dialog_cancel, null);
            builder.show();
        }
    }

    private void startAutoPlay(int interval) {
        mIsAutoPlay = true;
        mAutoPlayInterval = interval;
        // The first automatic move comes after one full interval, not at once.
        mAutoPlayHandler.postDelayed(mAutoPlayRunnable, interval * 1000);
        mAutoPlayBtn.setImageResource(R.drawable.aq_icon_pause);
    }

    private void stopAutoPlay() {
        mIsAutoPlay = false;
        mAutoPlayHandler.removeCallbacks(mAutoPlayRunnable);
        mAutoPlayBtn.setImageResource(R.drawable.aq_icon_auto_play);
    }

    /**
     * Turns the engine's ownership strings, in row-major order (index y * size + x), into floats.
     * It passes them to `FateAnalyser`, which works on the current game, then scores or estimates.
     */
    private void updateKataTerrainMap(String[] terrainResult) {
        float[] terrainMap = new float[terrainResult.length];

        StringBuilder sb = new StringBuilder();
        sb.append("UpdateKataTerrainMap:\n");
        int boardSize = mSgfGame.getBoardSize();
        for (int y = 0; y < boardSize; y++) {
            for (int x = 0; x < boardSize; x++) {
                int index = y * boardSize + x;
                float value = Util.parseFloat(terrainResult[index]);
                // Color 1 keeps the value and the other color (-1, white) negates it. Example:
                // white to move and an engine value of 0.8 gives -0.8.
                if (mSgfEditor.getGoGame().getNextColor() == 1) {
                    terrainMap[index] = value; // 调整为黑方视角
                } else {
                    terrainMap[index] = -value; // 调整为黑方视角
                }

                // A space before non-negative numbers lines them up with negative ones in the
                // logged grid. The log shows the engine's values before the sign change.
                if (value >= 0) {
                    sb.append(" ");
                }
                sb.append(Util.formatFloat(value, 2));
                sb.append(", ");
            }
            sb.append("\n");
        }
        Log.e("Review", sb.toString());

        // Fate analysis sees the game and the adjusted map before `scoreInternal` or
        // `estimateInternal` reads the game.
        FateAnalyser.kataFateAnalyse(mSgfEditor.getGoGame(), terrainMap);

        // 2.显示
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
     * Fallback when the engine supplies no territory: a local analysis of the stones only.
     */
    private void updateTerrainMap() {
        int boardSize = mSgfGame.getBoardSize();
        float[] terrainMap = new float[boardSize * boardSize];

        // 1. 分析
        // 最终落子图
        byte[][] stoneMap = new byte[boardSize][boardSize];
        // Each chain's stones are written at [y][x] with their color, skipping pass stones. Empty
        // points stay 0.
        for (Chain chain : mSgfEditor.getGoGame().getChains()) {
            for (Stone stone : chain.getStones()) {
                if (!stone.isPassStone()) {
                    stoneMap[stone.intersection.y][stone.intersection.x] = stone.color;
                }
            }
        }

        // The analyser's result is indexed [y][x]; each row is copied into the flat array at y *
        // boardSize.
        float[][] terrain = TerrainAnalyser.analyse(stoneMap);
        for (int y = 0; y < boardSize; y++) {
            System.arraycopy(terrain[y], 0, terrainMap, y * boardSize, boardSize);
        }

        StringBuilder sb = new StringBuilder();
        sb.append("UpdateTerrainMap\n");
        // The grid is logged the same way as in `updateKataTerrainMap`.
        for (int y = 0; y < boardSize; y++) {
            for (int x = 0; x < boardSize; x++) {
                int index = y * boardSize + x;
                float value = terrainMap[index];
                if (mSgfEditor.getGoGame().getNextColor() == 1) {
                    terrainMap[index] = value; // 调整为黑方视角
                } else {
                    terrainMap[index] = -value; // 调整为黑方视角
                }

                if (value >= 0) {
                    sb.append(" ");
                }
                sb.append(Util.formatFloat(value, 2));
                sb.append(", ");
            }
            sb.append("\n");
        }
        Log.e("Review", sb.toString());

        // Fast fate analysis receives the 2D array from `TerrainAnalyser` together with the game.
        FateAnalyser.fastFateAnalyse(mSgfEditor.getGoGame(), terrain);

        // 2.显示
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
     * Leaves scoring: the node comment goes back into `mInfoView`, the terrain view is reset, and
     * the result and state are cleared.
     */
    private void clearTerrainMap() {
        mInfoView.setText((mSgfEditor.getSgfNode().isRoot() ? mSgfEditor.getSgfGame() : mSgfEditor.getSgfNode())
                .getComment());
        mTerrainMapView.reset();
        mScoreResult = null;
        mScoreState = STATE_END;
    }

    private void scoreInternal() {
        // Counting uses `ScoreAnalyser` and estimating uses `TerrainAnalyser.estimate`. Both read
        // the game after fate analysis or a tap has changed chain states.
        mScoreResult = ScoreAnalyser.score(mSgfEditor.getGoGame());
        updateScoreResult();
    }

    private void estimateInternal() {
        mScoreResult = TerrainAnalyser.estimate(mSgfEditor.getGoGame());
        updateScoreResult();
    }

    /**
     * Blacks and whites each get half of the shared area, then komi is taken off and the
     * difference is halved before display. Example: black 180, white 170, shared 11 gives 185.5
     * and 175.5; with komi 7.5 the difference is 2.5, so black leads by 1.25 stones. The
     * terrain paths run on the UI thread, so the posted work runs there at once.
     */
    private void updateScoreResult() {
        final float blackScore =
                mScoreResult.mBlackArea + mScoreResult.mSharedArea / 2.f;
        final float whiteScore =
                mScoreResult.mWhiteArea + mScoreResult.mSharedArea / 2.f;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                float score = blackScore - whiteScore - mSgfEditor.getGoGame().getKomi();
                score = score / 2;
                // An exact zero shows a draw; otherwise the leader and the positive margin are
                // shown.
                if (score > 0) {
                    mInfoView.setText("黑棋:" + blackScore + "子 白棋:" + whiteScore + "子 黑领先" + score + "子");
                } else if (score < 0) {
                    mInfoView.setText(
                            "黑棋:" + blackScore + "子 白棋:" + whiteScore + "子 白领先" + (-score) + "子");
                } else {
                    mInfoView.setText("黑棋:" + blackScore + "子 白棋:" + whiteScore + "子 平局");
                }

                // The alive map and terrain map from the result are drawn on the terrain view.
                mTerrainMapView.setAliveMap(mScoreResult.mAliveMap);
                mTerrainMapView.setTerrainMap(mScoreResult.mTerrainMap);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-read on each resume, so changes made in the settings screen show on return.
        mBoardView.setDrawNumberStyle(Settings.getMoveNumber(this));

        // The confirm button is visible only in confirm-button mode, matching the board touch
        // handler, which only highlights in that mode.
        if (Settings.getMoveType(this) == Settings.MOVE_TYPE_CONFIRM_BUTTON) {
            mOkBtn.setVisibility(View.VISIBLE);
        } else {
            mOkBtn.setVisibility(View.GONE);
        }
    }

    /**
     * The engine connection, auto play and any live update source are stopped with the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        mAnalyser.disconnect();
        mAutoPlayHandler.removeCallbacks(mAutoPlayRunnable);

        if (mIsLive) {
            LiveKifuManager.getInstance().stop();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or another request code is ignored, and so is a result without a URI.
        if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_REVIEW) {
            Uri uri = data.getData();
            if (uri == null) return;
            // The URI extra is checked first in `initData`, so this overrides any path or URL the
            // intent carried before.
            getIntent().putExtra(KEY_SGF_URI, uri);
            initData();
        }
    }
}
