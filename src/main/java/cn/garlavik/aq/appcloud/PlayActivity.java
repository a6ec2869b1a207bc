/*
 * Runs a game of Go between the user and an engine spoken to over GTP, and keeps the board, the
 * clocks, the player panels and an SGF record in step with it. Taps, the OK button and the pass
 * and resign actions all send moves through mHumanClient. The board then changes only when
 * onCommandComplete, onGamePass or the resume path updates mSgfEditor on the UI thread. A second
 * engine in mScoreAnalyser supplies ownership values, which updateKataTerrainMap turns into a
 * score or an estimate. The game and its PlayConfig are saved to Settings in finish and
 * onSaveInstanceState, and initData offers to resume them.
 */
package cn.garlavik.aq.appcloud;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.garlavik.aq.appcloud.common.EngineFactory;
import cn.garlavik.aq.appcloud.common.EngineManager;
import cn.garlavik.aq.appcloud.common.FateAnalyser;
import cn.garlavik.aq.appcloud.common.PermissionHelper;
import cn.garlavik.aq.appcloud.common.ScoreAnalyser;
import cn.garlavik.aq.appcloud.common.ScoreResult;
import cn.garlavik.aq.appcloud.common.Settings;
import cn.garlavik.aq.appcloud.common.SoundEffectPlayer;
import cn.garlavik.aq.appcloud.common.TerrainAnalyser;
import cn.garlavik.lib.go.Go;
import cn.garlavik.lib.go.HandicapManager;
import cn.garlavik.lib.go.Intersection;
import cn.garlavik.lib.go.Move;
import cn.garlavik.lib.go.Stone;
import cn.garlavik.lib.go.analyser.AhQAnalyser;
import cn.garlavik.lib.go.analyser.IAnalyser;
import cn.garlavik.lib.go.analyser.IAnalyserStateListener;
import cn.garlavik.lib.go.board.BoardView;
import cn.garlavik.lib.go.board.theme.GoTheme;
import cn.garlavik.lib.go.board.theme.WoodTheme;
import cn.garlavik.lib.go.gtp.GtpClient;
import cn.garlavik.lib.go.gtp.GtpCommand;
import cn.garlavik.lib.go.gtp.GtpCommandListener;
import cn.garlavik.lib.go.gtp.GtpGame;
import cn.garlavik.lib.go.gtp.GtpGameListener;
import cn.garlavik.lib.go.gtp.GtpHuman;
import cn.garlavik.lib.go.gtp.GtpUtil;
import cn.garlavik.lib.go.logic.BoardChangedImpl;
import cn.garlavik.lib.go.logic.GameChangedImpl;
import cn.garlavik.lib.go.logic.SgfGameEditor;
import cn.garlavik.lib.go.sgf.Sgf;
import cn.garlavik.lib.go.sgf.SgfGame;
import cn.garlavik.lib.go.sgf.SgfNode;
import cn.garlavik.lib.go.util.Util;
import cn.garlavik.lib.go.view.TerrainMapView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered as the GTP command listener on both the human client (in resetGtpGame) and the engine
 * client (in onConnectSuccess), so completions from either side pass through onCommandComplete.
 */
public class PlayActivity extends BaseActivity implements GtpCommandListener {

    /**
     * Read from the launching intent in initSgfGameEditor to fill the user's side of the player
     * panels.
     */
    public static final String KEY_PLAYER_NAME = "KEY_PLAYER_NAME";
    public static final String KEY_PLAYER_COMPANY = "KEY_PLAYER_COMPANY";
    public static final String KEY_PLAYER_IMAGE = "KEY_PLAYER_IMAGE";
    /**
     * Written into the result intent by finish, but only when the game is being synced.
     */
    public static final String KEY_PLAYER_COLOR = "KEY_PLAYER_COLOR";
    public static final String KEY_DIFFICULT = "KEY_DIFFICULT";
    public static final String KEY_RESULT = "KEY_RESULT";
    public static final String KEY_SGF_PATH = "KEY_SGF_PATH";

    /**
     * Values of mScoreState; with STATE_END, updateKataTerrainMap still runs the fate analysis but
     * calls neither scoreInternal nor estimateInternal.
     */
    private static final int STATE_END = 0;
    private static final int STATE_START_SCORE = 1;
    private static final int STATE_START_ESTIMATE = 2;

    private BoardView mBoardView;
    private TerrainMapView mTerrainMapView;
    private TextView mInfoView;

    private ImageView mSaveBtn;
    private ImageView mClearBtn;
    private ImageView mPassBtn;
    private ImageView mPrevBtn;
    private ImageView mResignBtn;
    private ImageView mScoreBtn;
    private RelativeLayout mOkBtn;

    private TextView mBlackNameTxt;
    private TextView mWhiteNameTxt;
    private TextView mBlackCaptureTxt;
    private TextView mWhiteCaptureTxt;
    private TextView mBlackTimeTxt;
    private TextView mWhiteTimeTxt;
    private TextView mBlackCompanyTxt;
    private TextView mWhiteCompanyTxt;
    private ImageView mBlackImageView;
    private ImageView mWhiteImageView;

    private ImageView mSettingsBtn;

    /**
     * Set by score() and onGameScore just before an analysis starts, and reset to STATE_END by
     * clearTerrainMap.
     */
    private int mScoreState = STATE_END;

    /**
     * Stays null until initSgfGameEditor runs, which can wait until the resume dialog is answered.
     */
    private SgfGameEditor mSgfEditor;

    private String mPlayerName;
    private String mPlayerCompany;
    private String mPlayerImage;

    /**
     * Null until continuePlay first runs; finish checks for null before it uses it.
     */
    private PlayConfig mPlayConfig;
    /**
     * True between onGameStart and onGameStop; while false, board taps and the action buttons open
     * the settings dialog instead of playing.
     */
    private boolean mIsAIConnected = false;
    /**
     * True from resetGtpGame until the connect callback; while true, touches and the clear, pass,
     * undo, resign and settings actions are ignored.
     */
    private boolean mIsAIConnecting = false;
    /**
     * Set only in onCommandStart when a genmove begins: true for the engine's genmove and false
     * for the human's, so it stays true until the human is next asked to move.
     */
    private boolean mIsAIThinking = false;

    /**
     * One instance serves every game in this activity; resetGtpGame sets its listener again each
     * time.
     */
    private final GtpClient mHumanClient = new GtpHuman();
    /**
     * Replaced by a newly created engine client on each resetGtpGame call.
     */
    private GtpClient mAIClient = null;
    private GtpGame mGtpGame = null;

    /**
     * A separate engine, connected once in initScoreAnalyser, that is used only for ownership
     * analysis and never for play.
     */
    private IAnalyser mScoreAnalyser = new AhQAnalyser();
    /**
     * Filled by scoreInternal, estimateInternal or a resignation, and cleared by clearTerrainMap;
     * finish reads it for the game result.
     */
    private ScoreResult mScoreResult;

    /**
     * Seconds counters; the timer thread increments them, and onGameStart resets both to zero.
     */
    private int mBlackUsedTime;
    private int mWhiteUsedTime;

    private Timer mGameTimer;

    /**
     * Set by sync() or by the save dialog. It makes finish build a result intent and lets
     * onBackPressed skip its prompt.
     */
    private boolean mIsSyncWhenFinish = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must run before initData, because initSgfGameEditor uses mBoardView and its
        // theme.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aq_activity_play);
        initView();
        initData();
    }

    /**
     * 布局
     */
    private void initView() {
        mBoardView = findViewById(R.id.board);
        // The DrawableCache is given 360 * 1024 = 368640 as its size.
        mBoardView.setGoTheme(new WoodTheme(new GoTheme.DrawableCache(this, 360 * 1024)));
        // Always returns true, so it consumes every touch. Touches that map to no intersection, or
        // that arrive while the engine connects, do nothing else.
        mBoardView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Intersection intersection = mBoardView.getNearestIntersection(motionEvent.getX(), motionEvent.getY());
                if (intersection == null) {
                    return true;
                }
                if (mIsAIConnecting) {
                    return true;
                }
                // 落子方式：1 抬起落子，0 双击落子，其他 确认按钮落子
                if (Settings.getMoveType(PlayActivity.this) == Settings.MOVE_TYPE_DIRECTLY) {
                    // The highlight follows the finger, and the move is sent on ACTION_UP.
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_MOVE:
                            mBoardView.setHighlightIntersection(intersection);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            mBoardView.setHighlightIntersection(null);
                            break;
                        case MotionEvent.ACTION_UP:
                            if (mIsAIConnected) {
                                if (!mIsAIThinking) {
                                    // Illegal points are filtered out here. The move does not
                                    // touch the board yet; mSgfEditor.play runs only when the play
                                    // command completes in onCommandComplete.
                                    if (mSgfEditor.getGoGame().isLegal(intersection)) {
                                        // The boolean is true when the user plays black (colour
                                        // 1).
                                        mHumanClient.playMove(intersection, mPlayConfig.getPlayerColor() == 1);
                                    }
                                }
                            } else {
                                // With no engine connected, the tap opens the settings dialog,
                                // whose onSet starts a game through continuePlay.
                                settings();
                            }
                    }
                } else if (Settings.getMoveType(PlayActivity.this) == Settings.MOVE_TYPE_SECOND_TAP) {
                    // The first ACTION_DOWN on a point only highlights it, and an ACTION_DOWN on
                    // the point already highlighted plays it. Dragging moves the highlight, and
                    // ACTION_UP is ignored.
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            if (intersection.equals(mBoardView.getHighlightIntersection())) {
                                if (mIsAIConnected) {
                                    if (!mIsAIThinking) {
                                        if (mSgfEditor.getGoGame().isLegal(intersection)) {
                                            mHumanClient.playMove(intersection, mPlayConfig.getPlayerColor() == 1);
                                        }
                                    }
                                } else {
                                    settings();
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
                    // In any other mode the touch only moves the highlight; mOkBtn plays it.
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_MOVE:
                            mBoardView.setHighlightIntersection(intersection);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            mBoardView.setHighlightIntersection(null);
                            break;
                    }
                }
                return true;
            }
        });

        mTerrainMapView = findViewById(R.id.terrain_map);

        mClearBtn = findViewById(R.id.clear);
        mClearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clear();
            }
        });
        mSaveBtn = findViewById(R.id.save);
        mSaveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        mPassBtn = findViewById(R.id.pass);
        mPassBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pass();
            }
        });
        mPrevBtn = findViewById(R.id.prev);
        mPrevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                undo();
            }
        });
        mResignBtn = findViewById(R.id.resign);
        mResignBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resign();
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
        mBlackCaptureTxt = findViewById(R.id.black_capture);
        mWhiteCaptureTxt = findViewById(R.id.white_capture);
        mBlackTimeTxt = findViewById(R.id.black_time);
        mWhiteTimeTxt = findViewById(R.id.white_time);
        mBlackCompanyTxt = findViewById(R.id.black_company);
        mWhiteCompanyTxt = findViewById(R.id.white_company);
        mBlackImageView = findViewById(R.id.black_image);
        mWhiteImageView = findViewById(R.id.white_image);

        mSettingsBtn = findViewById(R.id.settings);
        mSettingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PlayActivity.this, SettingsActivity.class);
                startActivity(intent);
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

        mInfoView = findViewById(R.id.info);

        mOkBtn = findViewById(R.id.ok);
        mOkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsAIConnected) {
                    Intersection intersection = mBoardView.getHighlightIntersection();
                    // Does nothing when no point is highlighted; updateSgfNode clears the
                    // highlight after each move.
                    if (intersection != null && !mIsAIThinking) {
                        if (mSgfEditor.getGoGame().isLegal(intersection)) {
                            mHumanClient.playMove(intersection, mPlayConfig.getPlayerColor() == 1);
                        }
                    }
                } else {
                    settings();
                }
            }
        });
    }

    /**
     * The flag must be set before super.onBackPressed, because finish, which that call leads to,
     * reads it to decide whether to build the result intent.
     */
    private void sync() {
        PermissionHelper.requestStoragePermission(this, new Runnable() {
            @Override
            public void run() {
                mIsSyncWhenFinish = true;
                PlayActivity.super.onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Prompts only when the game has moves and is not already being synced. Both branches call
        // super.onBackPressed directly, so the prompt is not shown again.
        if (!mIsSyncWhenFinish && !mSgfEditor.getGoGame().isEmpty()) {
            showConfirmDialog(
                    "是否保存到我的棋谱？",
                    getString(R.string.aq_dialog_ok),
                    getString(R.string.aq_dialog_cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            switch (i) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    sync();
                                    break;
                                default:
                                    // Any answer other than the positive button, including the
                                    // negative one, leaves without syncing.
                                    PlayActivity.super.onBackPressed();
                                    break;
                            }
                        }
                    });
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        // 游戏结束，返回结果
        if (mIsSyncWhenFinish && !mSgfEditor.getGoGame().isEmpty()) {
            // Builds the result intent only when the game is being synced and has moves.
            Intent intent = new Intent();
            if (mPlayConfig != null) {
                intent.putExtra(KEY_PLAYER_COLOR, mPlayConfig.getPlayerColor() == 1 ? "B" : "W");
                // The difficulty label is the entry of the aq_difficulty array at index getRank().
                intent.putExtra(KEY_DIFFICULT, getResources().getStringArray(R.array.aq_difficulty)[mPlayConfig.getRank()]);
            }
            if (mScoreResult != null) {
                // The winner string is also stored in the SGF, so the written file carries it. The
                // same SGF is saved below, and the next initData then starts a new game instead of
                // offering to resume this one.
                String result = mScoreResult.getWinner(mSgfEditor.getGoGame().getKomi());
                mSgfEditor.getSgfGame().setResult(result);
                intent.putExtra(KEY_RESULT, result);
            }
            // The file is named by the current time in milliseconds and placed in the app's
            // external cache directory.
            File sgf = new File(getExternalCacheDir(), System.currentTimeMillis() + ".sgf");
            Sgf.writeToFile(mSgfEditor.getSgfGame(), sgf);
            intent.putExtra(KEY_SGF_PATH, sgf.getAbsolutePath());
            setResult(RESULT_OK, intent);
        }
        // 保存当前棋局
        Settings.setLastPlaySgf(this, mSgfEditor.getSgfGame().getGeneratedSgf());
        Settings.setLastPlayConfig(this, mPlayConfig);
        super.finish();
    }

    private SgfGame createNewSgfGame() {
        // The game name ends with an eight-digit year-month-day stamp in the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        final SgfGame sgfGame = new SgfGame();
        sgfGame.setGameName("星空弈赛AI人机对弈" + sdf.format(System.currentTimeMillis()));
        sgfGame.setBoardSize(19);
        sgfGame.setKomi(7.5f);
        sgfGame.setRootNode(new SgfNode());
        return sgfGame;
    }

    private void initData() {
        String sgf = Settings.getLastPlaySgf(this);
        // Resume is offered only when a saved SGF exists and its result is empty. Every other
        // path, including dismissing the dialog, starts a fresh 19x19 game.
        if (!TextUtils.isEmpty(sgf)) {
            final SgfGame sgfGame = Sgf.createFromString(sgf);
            if (TextUtils.isEmpty(sgfGame.getResult())) {
                showConfirmDialog(
                        "您有未下完棋盘，是否继续？",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        initSgfGameEditor(sgfGame, true);
                                        break;
                                    default:
                                        initSgfGameEditor(createNewSgfGame(), false);
                                        break;
                                }
                            }
                        }
                ).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        initSgfGameEditor(createNewSgfGame(), false);
                    }
                });
            } else {
                initSgfGameEditor(createNewSgfGame(), false);
            }
        } else {
            initSgfGameEditor(createNewSgfGame(), false);
        }
    }

    private void initSgfGameEditor(SgfGame sgfGame, final boolean continued) {
        // The player extras are read each time an editor is created; they may be null if the
        // launching intent lacks them.
        mPlayerName = getIntent().getStringExtra(KEY_PLAYER_NAME);
        mPlayerCompany = getIntent().getStringExtra(KEY_PLAYER_COMPANY);
        mPlayerImage = getIntent().getStringExtra(KEY_PLAYER_IMAGE);

        // Connects the analysis engine here, so its first use in score() or onGameScore comes
        // after connect().
        initScoreAnalyser();

        mSgfEditor = new SgfGameEditor(sgfGame);
        // Board changes are drawn on mBoardView. Game changes go to GameChangedImpl together with
        // the analyser and a sound player taken from the board theme.
        mSgfEditor.setBoardChangedListener(new BoardChangedImpl(mBoardView));
        mSgfEditor.setGameChangedListener(new GameChangedImpl(
                mScoreAnalyser,
                mSgfEditor.getGoGame(),
                new SoundEffectPlayer(this, mBoardView.getGoTheme().mSoundEffect)));
        if (continued) {
            // Deferred through post to the board view's queue. last() moves the editor to the end
            // of the resumed record, and the saved config reconnects the engine with newGame false
            // so it replays the history.
            mBoardView.post(new Runnable() {
                @Override
                public void run() {
                    mSgfEditor.last();
                    PlayConfig config = Settings.getLastPlayConfig(PlayActivity.this);
                    if (config != null) {
                        // Without a saved config the position is shown with no engine connected,
                        // and the next tap opens the settings dialog.
                        continuePlay(config, false);
                    }
                }
            });
        }
    }

    private void initScoreAnalyser() {
        GtpClient engine = EngineFactory.create(this, EngineManager.getDefaultKataConfig(this), null);
        mScoreAnalyser.setEngine(engine);
        // Ownership values are asked for because onParsing reads getTerritory.
        mScoreAnalyser.setRequestOwnership(true);
        mScoreAnalyser.addAnalyserStateListener(new IAnalyserStateListener() {
            @Override
            public void onParseStart() {

            }

            @Override
            public void onParsing() {
                // Null until the engine has produced ownership values. The first non-null array
                // stops parsing and analysis, so each request yields one update.
                final String[] values = mScoreAnalyser.getTerritory();
                if (values != null) {
                    mScoreAnalyser.stopParse();
                    mScoreAnalyser.stopAnalyse(true);
                    // The game and the views are changed on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateKataTerrainMap(values);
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
     * Ignored while connecting, or while the engine is thinking in a connected game.
     */
    private void clear() {
        if (mIsAIConnecting) {
            return;
        }
        if (mIsAIConnected) {
            if (mIsAIThinking) {
                return;
            }
            showConfirmDialog("确定要重新开始吗？", getString(R.string.aq_dialog_ok), getString(R.string.aq_dialog_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    switch (i) {
                        case DialogInterface.BUTTON_POSITIVE:
                            clearTerrainMap();
                            // Starts a new game with a new engine client. mSgfEditor clears only
                            // when the clear_board command completes in onCommandComplete.
                            resetGtpGame(true);
                            break;
                        default:
                            break;
                    }
                }
            });
        } else {
            settings();
        }
    }

    /**
     * onSave only records the sync choice. The caller's current flag is passed into the dialog,
     * and the sync itself takes place when the activity finishes.
     */
    private void save() {
        PermissionHelper.requestStoragePermission(this, new Runnable() {
            @Override
            public void run() {
                SgfSaveHelper.showSaveDialog(PlayActivity.this, mSgfEditor.getSgfGame(), new SgfSaveHelper.OnSgfSaveListener() {
                    @Override
                    public void onSave(String path, boolean sync) {
                        mIsSyncWhenFinish = sync;
                    }

                    @Override
                    public void onCancel() {
                        /* Nothing to do */
                    }
                }, true, mIsSyncWhenFinish);
            }
        });
    }

    private void pass() {
        if (mIsAIConnecting) {
            return;
        }
        if (mIsAIConnected) {
            if (mIsAIThinking) {
                return;
            }
            showConfirmDialog("确定要Pass吗？", getString(R.string.aq_dialog_ok), getString(R.string.aq_dialog_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    switch (i) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // onCommandComplete skips pass coordinates, so the pass reaches the
                            // record only through onGamePass.
                            mHumanClient.playMove(Go.pass(), mPlayConfig.getPlayerColor() == 1);
                            break;
                        default:
                            break;
                    }
                }
            });
        } else {
            settings();
        }
    }

    private void undo() {
        if (mIsAIConnecting) {
            return;
        }
        if (mIsAIConnected) {
            if (mIsAIThinking) {
                return;
            }
            showConfirmDialog("确定要悔棋吗？", getString(R.string.aq_dialog_ok), getString(R.string.aq_dialog_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    switch (i) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The undo goes to the engine client. Each successful undo completion
                            // retracts one node from mSgfEditor in onCommandComplete.
                            mAIClient.undo(true);
                            break;
                        default:
                            break;
                    }
                }
            });
        } else {
            settings();
        }
    }

    private void resign() {
        if (mIsAIConnecting) {
            return;
        }
        if (mIsAIConnected) {
            if (mIsAIThinking) {
                return;
            }
            showConfirmDialog("确定要认输吗？", getString(R.string.aq_dialog_ok), getString(R.string.aq_dialog_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    switch (i) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // onCommandComplete skips resign coordinates; the result is recorded
                            // in onGameResign.
                            mHumanClient.playMove(Go.resign(), mPlayConfig.getPlayerColor() == 1);
                            break;
                        default:
                            break;
                    }
                }
            });
        } else {
            settings();
        }
    }

    private void score() {
        // The positive button estimates, the negative button scores, and the neutral button clears
        // the map. Both analyses start for the side to move and end in updateKataTerrainMap, which
        // uses mScoreState to pick the path.
        showConfirmDialog("你要形势判断/点目吗？", "形势判断", "点目", "关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        mScoreState = STATE_START_ESTIMATE;
                        mScoreAnalyser.startAnalyse(mSgfEditor.getGoGame().getNextColor());
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        mScoreState = STATE_START_SCORE;
                        mScoreAnalyser.startAnalyse(mSgfEditor.getGoGame().getNextColor());
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        clearTerrainMap();
                        break;
                }
            }
        });
    }

    private void updateKataTerrainMap(String[] ownership) {
        // ownership must hold at least boardSize * boardSize entries; the result keeps the same
        // length and index order.
        float[] territory = new float[ownership.length];
        StringBuilder sb = new StringBuilder();
        sb.append("UpdateKataTerrainMap:\n");
        int boardSize = mSgfEditor.getGoGame().getBoardSize();
        for (int y = 0; y < boardSize; ++y) {
            for (int x = 0; x < boardSize; ++x) {
                // Row-major order: on 19x19, x=3 and y=2 give index 2*19+3 = 41. ownership must
                // hold at least boardSize*boardSize entries.
                int index = y * boardSize + x;
                float value = Util.parseFloat(ownership[index]);
                // Values are kept when black (1) is to move and negated otherwise. For example,
                // 0.8 with white to move is stored as -0.8.
                if (mSgfEditor.getGoGame().getNextColor() == 1) {
                    territory[index] = value;
                } else {
                    territory[index] = -value;
                }
                // Non-negative values get a leading space so they line up with negative ones in
                // the log dump, where each value has two decimals.
                if (value >= 0) {
                    sb.append(" ");
                }
                sb.append(Util.formatFloat(value, 2));
                sb.append(", ");
            }
            sb.append("\n");
        }
        Log.e("Play", sb.toString());
        // Runs the fate analysis on the game with these values before the score or the estimate
        // below reads the game.
        FateAnalyser.kataFateAnalyse(mSgfEditor.getGoGame(), territory);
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
     * Drops the overlay and any result, including one recorded by a resignation. Because
     * updateSgfNode calls this after every move, an estimate never outlives the position it was
     * made for.
     */
    private void clearTerrainMap() {
        mInfoView.setText(R.string.aq_info);
        mTerrainMapView.reset();
        mScoreResult = null;
        mScoreState = STATE_END;
    }

    /**
     * 点目
     */
    private void scoreInternal() {
        // Counts the position as it stands after the fate analysis in updateKataTerrainMap.
        mScoreResult = ScoreAnalyser.score(mSgfEditor.getGoGame());
        updateScoreResult();
    }

    /**
     * 形势判断
     */
    private void estimateInternal() {
        mScoreResult = TerrainAnalyser.estimate(mSgfEditor.getGoGame());
        updateScoreResult();
    }

    private void updateScoreResult() {
        // Shared points are split evenly; black area 180 with 4 shared points gives black 182.
        final float black = mScoreResult.mBlackArea + mScoreResult.mSharedArea / 2f;
        final float white = mScoreResult.mWhiteArea + mScoreResult.mSharedArea / 2f;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The lead is (black - white - komi) / 2. With black 185, white 176 and komi 7.5
                // it is (185 - 176 - 7.5) / 2 = 0.75, shown as black leading by 0.75.
                float lead = (black - white - mSgfEditor.getGoGame().getKomi()) / 2f;
                if (lead > 0) {
                    mInfoView.setText("黑棋:" + black + "子 白棋:" + white + "子 黑领先" + lead + "子");
                } else if (lead < 0) {
                    mInfoView.setText("黑棋:" + black + "子 白棋:" + white + "子 白领先" + (-lead) + "子");
                } else {
                    mInfoView.setText("黑棋:" + black + "子 白棋:" + white + "子 平局");
                }
                // mScoreResult is read when the runnable runs, not when it is posted.
                mTerrainMapView.setAliveMap(mScoreResult.mAliveMap);
                mTerrainMapView.setTerrainMap(mScoreResult.mTerrainMap);
            }
        });
    }

    private void settings() {
        if (mIsAIConnecting) {
            return;
        }
        // Before the first game mPlayConfig is null, so the dialog gets no previous config.
        PlaySettingsHelper.showSettingsDialog(this, mPlayConfig, new PlaySettingsHelper.OnConfigListener() {
            @Override
            public void onSet(PlayConfig config, boolean newGame) {
                continuePlay(config, newGame);
            }

            @Override
            public void onCancel() {
                /* Nothing to do */
            }
        });
    }

    /**
     * 继续对弈
     *
     * @param config       继续对弈配置
     * @param newGame      新开一盘游戏
     */
    private void continuePlay(PlayConfig config, boolean newGame) {
        // The config replaces the current one before the SGF names and the engine restart use it.
        mPlayConfig = config;
        SgfGame sgfGame = mSgfEditor.getSgfGame();
        String[] difficulties = getResources().getStringArray(R.array.aq_difficulty);
        // The user's name goes on the user's colour. The engine side is named by the difficulty
        // label at config.getRank().
        if (mPlayConfig.getPlayerColor() == 1) {
            sgfGame.setBlackName(mPlayerName);
            sgfGame.setWhiteName(difficulties[config.getRank()]);
        } else {
            sgfGame.setBlackName(difficulties[config.getRank()]);
            sgfGame.setWhiteName(mPlayerName);
        }
        mBlackNameTxt.setText(sgfGame.getBlackName());
        mWhiteNameTxt.setText(sgfGame.getWhiteName());
        // The user's avatar is loaded with ImageLoader from mPlayerImage. The engine side gets the
        // fixed aq_ai drawable and a fixed company label.
        if (mPlayConfig.getPlayerColor() == 1) {
            mBlackCompanyTxt.setText(mPlayerCompany);
            mWhiteCompanyTxt.setText("星空弈赛");
            ImageLoader.getInstance().displayImage(mPlayerImage, mBlackImageView);
            mWhiteImageView.setImageResource(R.drawable.aq_ai);
        } else {
            mBlackCompanyTxt.setText("星空弈赛");
            mWhiteCompanyTxt.setText(mPlayerCompany);
            mBlackImageView.setImageResource(R.drawable.aq_ai);
            ImageLoader.getInstance().displayImage(mPlayerImage, mWhiteImageView);
        }
        resetGtpGame(newGame);
    }

    private void resetGtpGame(final boolean newGame) {
        if (mGtpGame != null) {
            // Stops any running game before a new engine client replaces mAIClient.
            mGtpGame.stop();
        }
        // The human client's listener is set here; the engine's is attached in onConnectSuccess.
        mHumanClient.setGtpCommandListener(this);
        mAIClient = EngineFactory.create(this, mPlayConfig.getEngineConfig(), null);
        if (mPlayConfig.getPlayerColor() == 1) {
            // The human is passed first when playing black (colour 1), and the engine first
            // otherwise. The flag parses as (newGame && handicap == 0) || (!newGame && black to
            // move), so a new game with 2 handicap stones gives false, and a resumed game with
            // white to move gives false.
            mGtpGame = new GtpGame(
                    mHumanClient,
                    mAIClient,
                    newGame && mPlayConfig.getHandicap() == 0 || !newGame && mSgfEditor.getGoGame().getNextColor() == 1);
        } else {
            mGtpGame = new GtpGame(
                    mAIClient,
                    mHumanClient,
                    newGame && mPlayConfig.getHandicap() == 0 || !newGame && mSgfEditor.getGoGame().getNextColor() == 1);
        }
        mGtpGame.setGtpGameListener(new GtpGameListener() {
            @Override
            public void onConnectSuccess(GtpClient client, boolean first) {
                // Each client that connects gets the name, version, board size, komi and time
                // settings of the current game.
                client.sendName();
                client.sendVersion();
                client.sendBoardSize(mSgfEditor.getGoGame().getBoardSize());
                client.sendKomi(mSgfEditor.getGoGame().getKomi());
                client.sendTimeSettings(mPlayConfig.getByoyomi());
                if (client == mAIClient) {
                    mIsAIConnecting = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSettingsBtn.clearAnimation();
                        }
                    });
                    // On resume, the history is replayed up to and including the current move, so
                    // the engine's position matches the board shown. The listener is attached only
                    // after the replay commands are issued.
                    if (!newGame) {
                        for (Move move : mSgfEditor.getGoGame().getHistory()) {
                            client.playMove(move.getStone().intersection, move.getStone().color == 1);
                            if (move.equals(mSgfEditor.getGoGame().getCurrentMove())) {
                                break;
                            }
                        }
                        client.setGtpCommandListener(PlayActivity.this);
                    } else {
                        // Attached before clear_board, so its completion clears mSgfEditor. The
                        // handicap stones are then played as black, and their completions place
                        // them on the board through onCommandComplete.
                        client.setGtpCommandListener(PlayActivity.this);
                        client.clearBoard();
                        for (Intersection intersection : HandicapManager.getHandicapIntersections(mSgfEditor.getGoGame().getBoardSize(), mPlayConfig.getHandicap())) {
                            client.playMove(intersection, true);
                        }
                    }
                }
            }

            @Override
            public void onConnectFail(GtpClient client, boolean first) {
                // Runs for either client and clears the connecting flag. mIsAIConnected stays
                // false, so taps reopen the settings dialog.
                mIsAIConnecting = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSettingsBtn.clearAnimation();
                    }
                });
            }

            @Override
            public void onGameStart() {
                mIsAIConnected = true;
                // Both clocks restart at zero on every game start, resumed games included.
                mBlackUsedTime = mWhiteUsedTime = 0;
                startGameTimer();
            }

            @Override
            public void onGameStop() {
                mIsAIConnected = false;
                stopGameTimer();
            }

            @Override
            public void onGameScore() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Sets the state to scoring, so the analysis result ends in scoreInternal.
                        mScoreState = STATE_START_SCORE;
                        mScoreAnalyser.startAnalyse(mSgfEditor.getGoGame().getNextColor());
                    }
                });
            }

            @Override
            public void onGamePass(final boolean isBlack) {
                // Skipped once the activity is finishing or destroyed, so no dialog is shown on a
                // closing window.
                if (!isFinishing() && !isDestroyed()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Records the pass in the SGF. updateSgfNode then refreshes the
                            // capture counts and clears any overlay.
                            mSgfEditor.pass(isBlack);
                            updateSgfNode();
                            String color = isBlack ? getString(R.string.aq_black) : getString(R.string.aq_white);
                            showMessageDialog(getString(R.string.aq_dialog_pass_message, color));
                        }
                    });
                }
            }

            @Override
            public void onGameResign(final boolean isBlack) {
                if (!isFinishing() && !isDestroyed()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mScoreResult = new ScoreResult();
                            // isBlack names the side that resigned, so the opposite colour is
                            // recorded as the winner.
                            mScoreResult.mChangedWinner = isBlack ? "白胜" : "黑胜";
                            String color = isBlack ? getString(R.string.aq_black) : getString(R.string.aq_white);
                            showMessageDialog(getString(R.string.aq_dialog_resign_message, color));
                        }
                    });
                }
            }

            @Override
            public void onGamePause() {
                /* Nothing to do */
            }

            @Override
            public void onGameResume() {
                /* Nothing to do */
            }
        });
        // Set before start(), since onConnectSuccess for the engine or onConnectFail may come first;
        // it stays true until then. Meanwhile board input and the action buttons are ignored.
        mIsAIConnecting = true;
        mGtpGame.start();
        // The spinner runs while connecting and is cleared in onConnectSuccess for the engine or
        // in onConnectFail.
        mSettingsBtn.startAnimation(AnimationUtils.loadAnimation(this, R.anim.aq_rotate));
    }

    private void startGameTimer() {
        // Cancels any earlier timer, so two timers never tick together.
        stopGameTimer();
        mGameTimer = new Timer();
        // Runs on the Timer's own thread, first at once and then every 1000 ms. Views are only
        // touched through runOnUiThread.
        mGameTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!mGtpGame.isPause()) {
                    // Charges the second to the side to move: white when the next colour is -1,
                    // black otherwise. Paused games are not charged.
                    if (mSgfEditor.getGoGame().getNextColor() == -1) {
                        ++mWhiteUsedTime;
                    } else {
                        ++mBlackUsedTime;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateUsedTime();
                        }
                    });
                }
            }
        }, 0, 1000);
    }

    private void stopGameTimer() {
        if (mGameTimer != null) {
            // The field keeps the cancelled timer; startGameTimer always creates a new one.
            mGameTimer.cancel();
        }
    }

    private void updateUsedTime() {
        mBlackTimeTxt.setText(Util.formatTime(mBlackUsedTime));
        mWhiteTimeTxt.setText(Util.formatTime(mWhiteUsedTime));
    }

    private void updateSgfNode() {
        // Refreshes the capture counts, clears the terrain overlay and score, and removes the
        // highlight so the next tap starts fresh.
        mBlackCaptureTxt.setText("提" + mSgfEditor.getGoGame().getBlacksCaptures() + "子");
        mWhiteCaptureTxt.setText("提" + mSgfEditor.getGoGame().getWhitesCaptures() + "子");
        clearTerrainMap();
        mBoardView.setHighlightIntersection(null);
    }

    // ---------------- 实现GtpCommandListener接口 ----------------

    @Override
    public void onCommandComplete(GtpClient client, String command, String response) {
        // Failed responses are ignored, so the board keeps showing only moves that both sides
        // accepted.
        if (GtpClient.success(response)) { // 命令执行成功
            if (GtpCommand.PLAY.belongsTo(command)) { // 落子
                // Only three-part play commands are handled: the command, the colour and the
                // coordinate.
                List<String> params = GtpCommand.PLAY.decompose(command);
                if (params.size() == 3) {
                    String color = params.get(1);
                    String coordinate = params.get(2);
                    final Stone stone = new Stone();
                    // Any colour starting with "b" is black (1); anything else is white (-1).
                    if (color.startsWith("b")) { // 黑棋
                        stone.color = 1;
                    } else { // 白棋
                        stone.color = -1;
                    }
                    stone.intersection = GtpUtil.coordinate2Point(coordinate, mSgfEditor.getGoGame().getBoardSize());
                    // Pass and resign are handled by onGamePass and onGameResign, not here.
                    if (!Go.isPass(stone.intersection) && !Go.isResign(stone.intersection)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // If mSgfEditor refuses the move, the views are left unchanged.
                                if (mSgfEditor.play(stone.intersection, stone.color == 1)) {
                                    updateSgfNode();
                                }
                            }
                        });
                    }
                }
            } else if (GtpCommand.UNDO.belongsTo(command)) { // 悔棋
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null from retract means nothing was undone, so the views stay as they
                        // are.
                        if (mSgfEditor.retract() != null) {
                            updateSgfNode();
                        }
                    }
                });
            } else if (GtpCommand.CLEAR_BOARD.belongsTo(command)) { // 清空棋盘
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSgfEditor.clearBoard();
                        updateSgfNode();
                    }
                });
            }
        }
    }

    @Override
    public void onCommandStart(GtpClient client, String command) {
        // Other commands leave mIsAIThinking unchanged.
        if (GtpCommand.GEN_MOVE.belongsTo(command)) {
            mIsAIThinking = client == mAIClient;
        }
    }

    // ---------------- 生命周期 ----------------

    @Override
    protected void onResume() {
        super.onResume();
        // Re-applied on each resume, so changes made in SettingsActivity take effect on return.
        mBoardView.setDrawNumberStyle(Settings.getMoveNumber(this));
        // The OK button is shown only in confirm-button mode, because the other modes play
        // straight from touches.
        if (Settings.getMoveType(this) == Settings.MOVE_TYPE_CONFIRM_BUTTON) {
            mOkBtn.setVisibility(View.VISIBLE);
        } else {
            mOkBtn.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disconnects the analysis engine and stops the running game, if any.
        mScoreAnalyser.disconnect();
        if (mGtpGame != null) {
            mGtpGame.stop();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Before the resume dialog is answered there is no editor, and the saved game is unchanged.
        if (mSgfEditor == null) {
            return;
        }
        // Saves the same data as finish does, so initData can offer to resume the game if the
        // process is killed.
        Settings.setLastPlaySgf(this, mSgfEditor.getSgfGame().getGeneratedSgf());
        Settings.setLastPlayConfig(this, mPlayConfig);
    }
}
