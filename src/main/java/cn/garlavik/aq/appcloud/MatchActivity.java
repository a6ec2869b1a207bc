/*
 * Runs one Go game between the local player and a GTP engine, keeps the clocks, and returns the
 * finished game record to the caller. onCreate builds the views, then initData creates a 19x19
 * game with 7.5 komi inside an SgfGameEditor, connects a separate scoring analyser, and calls
 * start. start reads the intent extras into a PlayConfig and calls resetGtpGame, which pairs the
 * human client with a new engine client in a GtpGame. Board taps are sent through mHumanClient,
 * and every successful play command from either client reaches onCommandComplete, which applies it
 * to the editor on the UI thread. A one-second Timer charges time to the side to move; scoring,
 * resignation, timeout or quitting set mScoreResult, and finish writes the SGF to a cache file and
 * puts the result and its path in the result intent.
 */
package cn.garlavik.aq.appcloud;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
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
import cn.garlavik.aq.appcloud.common.ScoreAnalyser;
import cn.garlavik.aq.appcloud.common.ScoreResult;
import cn.garlavik.aq.appcloud.common.Settings;
import cn.garlavik.aq.appcloud.common.SoundEffectPlayer;
import cn.garlavik.lib.go.Go;
import cn.garlavik.lib.go.HandicapManager;
import cn.garlavik.lib.go.Intersection;
import cn.garlavik.lib.go.Move;
import cn.garlavik.lib.go.Stone;
import cn.garlavik.lib.go.analyser.AhQAnalyser;
import cn.garlavik.lib.go.analyser.IAnalyser;
import cn.garlavik.lib.go.analyser.IAnalyserStateListener;
import cn.garlavik.lib.go.board.BoardView;
import cn.garlavik.lib.go.board.sound.SoundManager;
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

public class MatchActivity extends BaseActivity implements GtpCommandListener {

    public static final String KEY_PLAYER_NAME = "KEY_PLAYER_NAME";

    public static final String KEY_PLAYER_COMPANY = "KEY_PLAYER_COMPANY";

    public static final String KEY_PLAYER_IMAGE = "KEY_PLAYER_IMAGE";

    public static final String KEY_PLAYER_COLOR = "KEY_PLAYER_COLOR";

    public static final String KEY_DIFFICULT = "KEY_DIFFICULT";

    public static final String KEY_TIME_SETTINGS = "KEY_TIME_SETTINGS";

    public static final String KEY_HANDICAP = "KEY_HANDICAP";

    public static final String KEY_SGF_PATH = "KEY_SGF_PATH";

    public static final String KEY_RESULT = "KEY_RESULT";

    public static final String KEY_RECONSIDER = "KEY_RECONSIDER";

    /**
     * Set true in onGameStart and false in onGameStop; board taps, pass, resign and the OK button
     * play nothing while it is false.
     */
    private boolean mIsAIConnected = false;

    /**
     * True from the end of resetGtpGame until the engine connects or fails. While it is set,
     * touches are swallowed without highlighting and pass and resign do nothing.
     */
    private boolean mIsAIConnecting = false;

    /**
     * Updated in onCommandStart on each genmove: true when the command goes to the engine client,
     * false when it goes to the human client. Move input is refused while it is true.
     */
    private boolean mIsAIThinking = false;

    /**
     * The local player's side of the GtpGame. The UI sends moves, passes and resignations through
     * it, and this activity is its command listener.
     */
    private final GtpClient mHumanClient = new GtpHuman();

    /**
     * Rebuilt on every resetGtpGame; callbacks compare clients to it by identity to tell engine
     * events from human ones.
     */
    private GtpClient mAIClient = null;

    private GtpGame mGtpGame = null;

    /**
     * A second engine, separate from the opponent, used only to get an ownership map when the game
     * reaches scoring.
     */
    private IAnalyser mScoreAnalyser = new AhQAnalyser();

    /**
     * Set when the player picks the second button of the score dialog; finish then adds
     * KEY_RECONSIDER to the result.
     */
    private boolean mScoreReconsider = false;

    /**
     * Main time in seconds for each side. With the default 0, the first tick of a side's clock
     * already puts it into byoyomi.
     */
    private int mMainTime = 0;

    /**
     * Configured length of one byoyomi period in seconds; it is also the reset value for each
     * side's running period.
     */
    private int mByoyomi = 15;

    /**
     * Configured number of byoyomi periods. The timer uses it to detect the first period and to
     * choose the sound after each lost period.
     */
    private int mByoyomiCount = 1;

    /**
     * Seconds left in Black's current byoyomi period. It is reset to mByoyomi in onGameStart,
     * after each Black move and when a period runs out.
     */
    private int mBlackByoyomi = 15;

    /**
     * Byoyomi periods Black has left; once it reaches 0 Black loses on time.
     */
    private int mBlackByoyomiCount = 1;

    private int mWhiteByoyomi = 15;

    private int mWhiteByoyomiCount = 1;

    /**
     * Seconds charged to Black since onGameStart. It keeps counting through byoyomi, so "used time
     * minus main time > 0" is how the code tells that a side is in byoyomi.
     */
    private int mBlackUsedTime;

    private int mWhiteUsedTime;

    /**
     * Replaced on each startGameTimer, because a cancelled java.util.Timer cannot schedule again.
     */
    private Timer mGameTimer;

    private BoardView mBoardView;

    private TerrainMapView mTerrainMapView;

    private ImageView mPassBtn;

    private ImageView mResignBtn;

    private TextView mBlackNameTxt;

    private TextView mWhiteNameTxt;

    private TextView mBlackCaptureTxt;

    private TextView mWhiteCaptureTxt;

    private TextView mBlackTimeTxt;

    private TextView mWhiteTimeTxt;

    private TextView mBlackByoyomiCountTxt;

    private TextView mWhiteByoyomiCountTxt;

    private TextView mBlackCompanyTxt;

    private TextView mWhiteCompanyTxt;

    private ImageView mBlackImageView;

    private ImageView mWhiteImageView;

    private TextView mInfoView;

    private ImageView mSettingsBtn;

    /**
     * Shown only when the confirm-button move style is selected; see onResume.
     */
    private RelativeLayout mOkBtn;

    /**
     * Holds player colour (1 for black, -1 for white), handicap, rank, engine config and time
     * settings built in start; later code reads the colour and time from here.
     */
    private PlayConfig mPlayConfig;

    /**
     * Owns the SGF tree and the GoGame that validation, scoring and the clocks read. Moves are
     * applied to it on the UI thread.
     */
    private SgfGameEditor mSgfEditor;

    /**
     * Null while the game is still open. A resignation, timeout, scoring or forfeit fills it in;
     * onBackPressed and finish read it. clearTerrainMap sets it back to null after every accepted
     * move.
     */
    private ScoreResult mScoreResult;

    private String mPlayerName;

    private String mPlayerCompany;

    private String mPlayerImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView must run before initData, because initData reads the board view's theme and
        // start writes to the name, company and image views.
        setContentView(R.layout.aq_activity_match);
        initView();
        initData();
    }

    private void initView() {
        mBoardView = findViewById(R.id.board);
        // The theme is set here because initData later reads its sound effect through
        // mBoardView.getGoTheme().
        mBoardView.setGoTheme(new WoodTheme(new GoTheme.DrawableCache(this, 360 * 1024)));
        // The listener always returns true, so the board consumes every touch. How a touch becomes
        // a move depends on the move-type setting, which is read again on each event.
        mBoardView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Intersection intersection = mBoardView.getNearestIntersection(event.getX(), event.getY());
                // Touches that do not map to an intersection are swallowed without changing the
                // highlight.
                if (intersection == null) {
                    return true;
                }
                // While the engine is still connecting, touches do not even move the highlight.
                if (mIsAIConnecting) {
                    return true;
                }
                // Direct mode: pressing or dragging moves the highlight, and lifting the finger
                // plays at the point under the release position.
                if (Settings.getMoveType(MatchActivity.this) == Settings.MOVE_TYPE_DIRECTLY) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_MOVE:
                            mBoardView.setHighlightIntersection(intersection);
                            break;

                        case MotionEvent.ACTION_UP:
                            // A move is sent only when the game is running, the engine is not
                            // generating a move, and the point is legal in the editor's game. The
                            // second argument is true when the human plays black.
                            if (mIsAIConnected && !mIsAIThinking && mSgfEditor.getGoGame().isLegal(intersection)) {
                                mHumanClient.playMove(intersection, mPlayConfig.getPlayerColor() == 1);
                            }
                            break;

                        case MotionEvent.ACTION_CANCEL:
                            mBoardView.setHighlightIntersection(null);
                            break;
                    }
                } else if (Settings.getMoveType(MatchActivity.this) == Settings.MOVE_TYPE_SECOND_TAP) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            if (intersection.equals(mBoardView.getHighlightIntersection())) {
                                if (mIsAIConnected && !mIsAIThinking && mSgfEditor.getGoGame().isLegal(intersection)) {
                                    mHumanClient.playMove(intersection, mPlayConfig.getPlayerColor() == 1);
                                }
                            } else {
                                mBoardView.setHighlightIntersection(intersection);
                            }
                            break;

                        case MotionEvent.ACTION_MOVE:
                            mBoardView.setHighlightIntersection(intersection);
                            break;

                        case MotionEvent.ACTION_UP:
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

                        case MotionEvent.ACTION_UP:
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
        mPassBtn = findViewById(R.id.pass);
        mPassBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pass();
            }
        });
        mResignBtn = findViewById(R.id.resign);
        mResignBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resign();
            }
        });
        mBlackNameTxt = findViewById(R.id.black_name);
        mWhiteNameTxt = findViewById(R.id.white_name);
        mBlackCaptureTxt = findViewById(R.id.black_capture);
        mWhiteCaptureTxt = findViewById(R.id.white_capture);
        mBlackTimeTxt = findViewById(R.id.black_time);
        mWhiteTimeTxt = findViewById(R.id.white_time);
        mBlackByoyomiCountTxt = findViewById(R.id.black_byoyomi_count);
        mWhiteByoyomiCountTxt = findViewById(R.id.white_byoyomi_count);
        mBlackCompanyTxt = findViewById(R.id.black_company);
        mWhiteCompanyTxt = findViewById(R.id.white_company);
        mBlackImageView = findViewById(R.id.black_image);
        mWhiteImageView = findViewById(R.id.white_image);
        mSettingsBtn = findViewById(R.id.settings);
        mSettingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MatchActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });
        // The back arrow and the title both go through onBackPressed, so the forfeit prompt
        // applies to them too.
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
        // Plays the highlighted point with the same connected, not-thinking and legality checks as
        // a tap. Nothing happens if no point is highlighted.
        mOkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsAIConnected) {
                    Intersection intersection = mBoardView.getHighlightIntersection();
                    if (intersection != null) {
                        if (mIsAIThinking) {
                            return;
                        }
                        if (mSgfEditor.getGoGame().isLegal(intersection)) {
                            mHumanClient.playMove(intersection, mPlayConfig.getPlayerColor() == 1);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // A null result means the game is still in progress. Confirming the prompt records a loss
        // for the human (the engine's colour wins) before the default back handling finishes the
        // activity; cancelling keeps the game going.
        if (mScoreResult == null) {
            showConfirmDialog("对局未结束，此时退出将自动判负？",
                getString(R.string.aq_dialog_ok), getString(R.string.aq_dialog_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            mScoreResult = new ScoreResult();
                            mScoreResult.mChangedWinner = mPlayConfig.getPlayerColor() == 1 ? "白胜" : "黑胜";
                            MatchActivity.super.onBackPressed();
                        }
                    }
                });
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        // The winner text comes from ScoreResult.getWinner with the game's komi, and it is written
        // both to the SGF result and to the returned intent.
        if (mScoreResult != null) {
            String winner = mScoreResult.getWinner(mSgfEditor.getGoGame().getKomi());
            mSgfEditor.getSgfGame().setResult(winner);
            intent.putExtra(KEY_RESULT, winner);
            if (mScoreReconsider) {
                intent.putExtra(KEY_RECONSIDER, true);
            }
        }
        // The record is written even when no result exists, under a name taken from the current
        // time in milliseconds, and its absolute path is returned with RESULT_OK.
        File file = new File(getExternalCacheDir(), System.currentTimeMillis() + ".sgf");
        Sgf.writeToFile(mSgfEditor.getSgfGame(), file);
        intent.putExtra(KEY_SGF_PATH, file.getAbsolutePath());
        setResult(RESULT_OK, intent);
        super.finish();
    }

    private void initData() {
        // The game name ends with today's date as yyyyMMdd in the default locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        SgfGame sgfGame = new SgfGame();
        sgfGame.setGameName("示例棋社AI人机对弈" + dateFormat.format(System.currentTimeMillis()));
        sgfGame.setBoardSize(19);
        sgfGame.setKomi(7.5f);
        sgfGame.setRootNode(new SgfNode());
        mPlayerName = getIntent().getStringExtra(KEY_PLAYER_NAME);
        mPlayerCompany = getIntent().getStringExtra(KEY_PLAYER_COMPANY);
        mPlayerImage = getIntent().getStringExtra(KEY_PLAYER_IMAGE);
        // The analyser has to exist before GameChangedImpl is built, because GameChangedImpl is
        // given mScoreAnalyser together with the game and a sound player taken from the board
        // theme.
        initScoreAnalyser();
        mSgfEditor = new SgfGameEditor(sgfGame);
        // Board changes made by the editor are drawn on mBoardView through this listener.
        mSgfEditor.setBoardChangedListener(new BoardChangedImpl(mBoardView));
        mSgfEditor.setGameChangedListener(new GameChangedImpl(mScoreAnalyser,
            mSgfEditor.getGoGame(), new SoundEffectPlayer(this, mBoardView.getGoTheme().mSoundEffect)));
        start();
    }

    private void initScoreAnalyser() {
        // The scoring engine uses the default Kata configuration, not the rank-based one that the
        // opponent gets in resetGtpGame.
        GtpClient client = EngineFactory.create(this, EngineManager.getDefaultKataConfig(this), null);
        mScoreAnalyser.setEngine(client);
        // Ownership must be requested, otherwise getTerritory in onParsing has nothing to return
        // and scoring never finishes.
        mScoreAnalyser.setRequestOwnership(true);
        mScoreAnalyser.addAnalyserStateListener(new IAnalyserStateListener() {
            @Override
            public void onParseStart() {

            }

            @Override
            public void onParseStop() {

            }

            // Called repeatedly during analysis. The first non-null territory stops both parsing
            // and analysing, so only one ownership map is scored for each scoring request.
            @Override
            public void onParsing() {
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
            public void onAnalyseStart() {

            }

            @Override
            public void onAnalyseStop() {

            }
        });
        // Connection starts here, before any game exists; analysis is only requested later, in
        // onGameScore.
        mScoreAnalyser.connect();
    }

    private void start() {
        // Only the exact extra "W" makes the human white; a missing or other value makes the human
        // black.
        boolean playerIsBlack = !"W".equals(getIntent().getStringExtra(KEY_PLAYER_COLOR));
        String difficultyStr = getIntent().getStringExtra(KEY_DIFFICULT);
        if (TextUtils.isEmpty(difficultyStr)) {
            difficultyStr = "1D";
        }
        // 8 is the fallback index when no label matches. The loop compares without case and does
        // not break, so if labels repeat the last match wins.
        int difficulty = 8;
        String[] difficultyStrs = getResources().getStringArray(R.array.aq_difficulty);
        for (int i = 0; i < difficultyStrs.length; i++) {
            String difficultyToCompare = difficultyStrs[i];
            if (difficultyToCompare.toLowerCase().equals(difficultyStr.toLowerCase())) {
                difficulty = i;
            }
        }
        // The extra must hold exactly three space-separated numbers: main time, byoyomi seconds
        // and byoyomi count. For example "600 30 3" gives 600, 30 and 3. Any other token count
        // keeps the defaults 0, 15 and 1.
        String timeSettingsStr = getIntent().getStringExtra(KEY_TIME_SETTINGS);
        if (!TextUtils.isEmpty(timeSettingsStr)) {
            String[] settings = timeSettingsStr.split(" ");
            if (settings.length == 3) {
                mMainTime = Util.parseInt(settings[0]);
                mByoyomi = Util.parseInt(settings[1]);
                mByoyomiCount = Util.parseInt(settings[2]);
            }
        }
        mPlayConfig = new PlayConfig();
        mPlayConfig.setPlayerColor(playerIsBlack ? (byte) 1 : (byte) -1);
        mPlayConfig.setHandicap(getIntent().getIntExtra(KEY_HANDICAP, 0));
        mPlayConfig.setRank(difficulty);
        mPlayConfig.setEngineConfig(EngineManager.getEngineConfig(this, difficulty));
        mPlayConfig.setMainTime(mMainTime);
        mPlayConfig.setByoyomi(mByoyomi);
        mPlayConfig.setByoyomiCount(mByoyomiCount);
        SgfGame sgfGame = mSgfEditor.getSgfGame();
        // The engine's display name is the difficulty label at the chosen rank, on whichever side
        // the human is not playing.
        String[] difficulties = getResources().getStringArray(R.array.aq_difficulty);
        if (mPlayConfig.getPlayerColor() == 1) {
            sgfGame.setBlackName(mPlayerName);
            sgfGame.setWhiteName(difficulties[mPlayConfig.getRank()]);
        } else {
            sgfGame.setBlackName(difficulties[mPlayConfig.getRank()]);
            sgfGame.setWhiteName(mPlayerName);
        }
        mBlackNameTxt.setText(sgfGame.getBlackName());
        mWhiteNameTxt.setText(sgfGame.getWhiteName());
        // The human side shows the given company and loads the image from mPlayerImage; the engine
        // side gets a fixed company label and the built-in AI drawable.
        if (mPlayConfig.getPlayerColor() == 1) {
            mBlackCompanyTxt.setText(mPlayerCompany);
            mWhiteCompanyTxt.setText("示例棋社");
            ImageLoader.getInstance().displayImage(mPlayerImage, mBlackImageView);
            mWhiteImageView.setImageResource(R.drawable.aq_ai);
        } else {
            mBlackCompanyTxt.setText("示例棋社");
            mWhiteCompanyTxt.setText(mPlayerCompany);
            mBlackImageView.setImageResource(R.drawable.aq_ai);
            ImageLoader.getInstance().displayImage(mPlayerImage, mWhiteImageView);
        }
        // true makes resetGtpGame start from an empty board with handicap stones instead of
        // replaying history.
        resetGtpGame(true);
    }

    private void pass() {
        // Pass needs the same conditions as a move: not connecting, connected and not thinking.
        // Only after confirmation is the pass sent; the board is updated later in onGamePass.
        if (mIsAIConnecting) {
            return;
        }
        if (mIsAIConnected) {
            if (mIsAIThinking) {
                return;
            }
            showConfirmDialog("确定要Pass吗？",
                getString(R.string.aq_dialog_ok), getString(R.string.aq_dialog_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            mHumanClient.playMove(Go.pass(), mPlayConfig.getPlayerColor() == 1);
                        }
                    }
                });
        }
    }

    private void resign() {
        // Resignation is guarded like pass. After confirmation it goes through the human client,
        // and onGameResign records the result and closes the screen.
        if (mIsAIConnecting) {
            return;
        }
        if (mIsAIConnected) {
            if (mIsAIThinking) {
                return;
            }
            showConfirmDialog("确定要认输吗？",
                getString(R.string.aq_dialog_ok), getString(R.string.aq_dialog_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            mHumanClient.playMove(Go.resign(), mPlayConfig.getPlayerColor() == 1);
                        }
                    }
                });
        }
    }

    private void updateKataTerrainMap(String[] ownership) {
        // Ownership is read row by row as index = y * boardSize + x, so on 19x19 the point x=3,
        // y=2 is entry 41. The array must have at least boardSize squared entries.
        float[] territory = new float[ownership.length];
        StringBuilder builder = new StringBuilder();
        builder.append("UpdateKataTerrainMap:\n");
        int boardSize = mSgfEditor.getGoGame().getBoardSize();
        for (int y = 0; y < boardSize; y++) {
            for (int x = 0; x < boardSize; x++) {
                int index = y * boardSize + x;
                float value = Util.parseFloat(ownership[index]);
                // Values are kept when black (1) is to move and negated otherwise, so 0.8 is
                // stored as -0.8 on white's turn. Only the stored array is flipped; the log shows
                // the raw value.
                if (mSgfEditor.getGoGame().getNextColor() == 1) {
                    territory[index] = value;
                } else {
                    territory[index] = -value;
                }
                // A space is put before non-negative numbers so they line up with negative ones in
                // the two-decimal log table.
                if (value >= 0f) {
                    builder.append(" ");
                }
                builder.append(Util.formatFloat(value, 2));
                builder.append(", ");
            }
            builder.append("\n");
        }
        Log.e("Match", builder.toString());
        // FateAnalyser applies the territory to the game before scoreInternal scores it; scoring
        // depends on that call running first.
        FateAnalyser.kataFateAnalyse(mSgfEditor.getGoGame(), territory);
        scoreInternal();
    }

    private void clearTerrainMap() {
        // Runs after every accepted move or pass. Because mScoreResult goes back to null, a later
        // back press asks for the forfeit again.
        mInfoView.setText(R.string.aq_info);
        mTerrainMapView.reset();
        mScoreResult = null;
    }

    private void scoreInternal() {
        // Called on the UI thread from updateKataTerrainMap; it replaces any earlier result with
        // the score of the current game.
        mScoreResult = ScoreAnalyser.score(mSgfEditor.getGoGame());
        updateScoreResult();
    }

    /**
     * 更新形势信息
     */
    private void updateScoreResult() {
        // Each side counts its own area plus half of the shared area; with shared area 2, black
        // area 184 gives 185.
        final float blackScore = (mScoreResult.mBlackArea + mScoreResult.mSharedArea / 2f);
        final float whiteScore = (mScoreResult.mWhiteArea + mScoreResult.mSharedArea / 2f);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The lead is (black - white - komi) / 2. For example black 185 and white 176 with
                // komi 7.5 give (185 - 176 - 7.5) / 2 = 0.75, so black leads by 0.75. Exactly zero
                // is shown as a draw.
                float result = (blackScore - whiteScore - mSgfEditor.getGoGame().getKomi()) / 2f;
                if (result > 0) {
                    mInfoView.setText("黑棋:" + blackScore + "子 白棋:" + whiteScore + "子 黑领先" + result + "子");
                } else if (result < 0) {
                    mInfoView.setText("黑棋:" + blackScore + "子 白棋:" + whiteScore + "子 白领先" + (-result) + "子");
                } else {
                    mInfoView.setText("黑棋:" + blackScore + "子 白棋:" + whiteScore + "子 平局");
                }
                mTerrainMapView.setAliveMap(mScoreResult.mAliveMap);
                mTerrainMapView.setTerrainMap(mScoreResult.mTerrainMap);
                // The dialog repeats the info text. Either button finishes the screen through the
                // default back handling, which skips the forfeit prompt; the second button also
                // marks the result for reconsideration.
                showConfirmDialog(mInfoView.getText().toString(), "同意结果", "申请复议",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_NEGATIVE) {
                                mScoreReconsider = true;
                            }
                            MatchActivity.super.onBackPressed();
                        }
                    });
            }
        });
    }

    private void resetGtpGame(final boolean newGame) {
        // The previous game is stopped first so two GtpGames never run at once; a fresh engine
        // client is then built from the rank-based config.
        if (mGtpGame != null) {
            mGtpGame.stop();
        }
        mHumanClient.setGtpCommandListener(this);
        mAIClient = EngineFactory.create(this, mPlayConfig.getEngineConfig(), null);
        if (mPlayConfig.getPlayerColor() == 1) {
            // The human comes first when the human plays black. The flag is true for a fresh game
            // without handicap or a resumed game with black to move, and false for a fresh
            // handicap game.
            mGtpGame = new GtpGame(mHumanClient, mAIClient,
                (newGame && mPlayConfig.getHandicap() == 0) ||
                    (!newGame && (mSgfEditor.getGoGame().getNextColor() == 1)));
        } else {
            mGtpGame = new GtpGame(mAIClient, mHumanClient,
                (newGame && mPlayConfig.getHandicap() == 0) ||
                    (!newGame && (mSgfEditor.getGoGame().getNextColor() == 1)));
        }
        mGtpGame.setGtpGameListener(new GtpGameListener() {
            @Override
            public void onConnectSuccess(final GtpClient client, boolean first) {
                // Every client, human or engine, gets name, version, board size, komi and the
                // configured time settings before any move.
                client.sendName();
                client.sendVersion();
                client.sendBoardSize(mSgfEditor.getGoGame().getBoardSize());
                client.sendKomi(mSgfEditor.getGoGame().getKomi());
                client.sendTimeSettings(mPlayConfig.getMainTime(), mPlayConfig.getByoyomi(), mPlayConfig.getByoyomiCount());
                if (client == mAIClient) {
                    // Connection ends here only for the engine; the spinner is cleared on the UI
                    // thread because this callback may arrive on another thread.
                    mIsAIConnecting = false;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mSettingsBtn.clearAnimation();
                        }
                    });
                    if (!newGame) {
                        // For a resumed game the editor's history is replayed to the engine up to
                        // the current move, so later moves after the current position are not
                        // sent. The listener is attached after these calls are issued.
                        for (Move move : mSgfEditor.getGoGame().getHistory()) {
                            client.playMove(move.getStone().intersection, move.getStone().color == 1);
                            if (move.equals(mSgfEditor.getGoGame().getCurrentMove())) {
                                break;
                            }
                        }
                        client.setGtpCommandListener(MatchActivity.this);
                    } else {
                        // The listener is attached before the handicap plays, so their successful
                        // responses reach onCommandComplete, which puts the stones on the local
                        // board. Each handicap stone is played as black.
                        client.setGtpCommandListener(MatchActivity.this);
                        client.clearBoard();
                        for (Intersection intersection : HandicapManager.getHandicapIntersections(
                            mSgfEditor.getGoGame().getBoardSize(), mPlayConfig.getHandicap())) {
                            client.playMove(intersection, true);
                        }
                    }
                }
            }

            @Override
            public void onGameStart() {
                // Both clocks start fresh from the configured values whenever a game starts,
                // including after a reset.
                mIsAIConnected = true;
                mBlackUsedTime = 0;
                mWhiteUsedTime = 0;
                mBlackByoyomi = mByoyomi;
                mWhiteByoyomi = mByoyomi;
                mBlackByoyomiCount = mByoyomiCount;
                mWhiteByoyomiCount = mByoyomiCount;
                startGameTimer();
                SoundManager.getInstance().playSound(getApplication(),
                    GoTheme.ResourcePath.RAW.wrap(String.valueOf(R.raw.s_start)));
            }

            @Override
            public void onGameStop() {
                // Clearing the flag blocks further move input. The end sound is skipped when the
                // activity is closing.
                mIsAIConnected = false;
                stopGameTimer();
                if (!isFinishing() && !isDestroyed()) {
                    SoundManager.getInstance().playSound(getApplication(),
                        GoTheme.ResourcePath.RAW.wrap(String.valueOf(R.raw.s_end)));
                }
            }

            @Override
            public void onConnectFail(GtpClient client, boolean first) {
                // Only the connecting flag is cleared. mIsAIConnected stays false, so touches
                // highlight again but moves are still refused.
                mIsAIConnecting = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSettingsBtn.clearAnimation();
                    }
                });
            }

            @Override
            public void onGamePause() {
            }

            @Override
            public void onGameResume() {

            }

            @Override
            public void onGamePass(final boolean isBlack) {
                // Late callbacks are ignored once the activity is finishing or destroyed, because
                // they would touch the editor and open dialogs.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Passes are applied here and not in onCommandComplete, which skips pass
                        // coordinates; updateSgfNode then refreshes captures and clears the score
                        // overlay.
                        mSgfEditor.pass(isBlack);
                        updateSgfNode();
                        String passPlayer = isBlack ? getString(R.string.aq_black) : getString(R.string.aq_white);
                        showMessageDialog(getString(R.string.aq_dialog_pass_message, passPlayer));
                    }
                });
            }

            @Override
            public void onGameResign(final boolean isBlack) {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // isBlack means black resigned, so the opponent is recorded as the
                        // winner.
                        mScoreResult = new ScoreResult();
                        mScoreResult.mChangedWinner = isBlack ? "白胜" : "黑胜";
                        String resignPlayer = isBlack ? getString(R.string.aq_black) : getString(R.string.aq_white);
                        showMessageDialog(getString(R.string.aq_dialog_resign_message, resignPlayer),
                            getString(R.string.aq_dialog_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    MatchActivity.super.onBackPressed();
                                }
                            });
                    }
                });
            }

            // Asks the scoring engine to analyse the current position with the colour to move. The
            // answer returns through onParsing and then updateKataTerrainMap, which shows the
            // score dialog.
            @Override
            public void onGameScore() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mScoreAnalyser.startAnalyse(mSgfEditor.getGoGame().getNextColor());
                    }
                });
            }
        });
        // Once the game is started the screen is marked as connecting and the settings button
        // spins until onConnectSuccess or onConnectFail clears it.
        mGtpGame.start();
        mIsAIConnecting = true;
        mSettingsBtn.startAnimation(AnimationUtils.loadAnimation(this, R.anim.aq_rotate));
    }

    /**
     * 是否为包干计时（无读秒）
     */
    private boolean isBaoGan() {
        // Sudden death: with no byoyomi seconds or no periods, main time is all a side has. This
        // chooses which one-minute and thirty-second warnings play and enables the
        // last-ten-seconds countdown in main time.
        return mByoyomi == 0 || mByoyomiCount == 0;
    }

    private void startGameTimer() {
        // Any earlier timer is cancelled so only one ticks. The task first runs with no delay and
        // then every 1000 ms on the Timer's own thread, so views are touched only through
        // runOnUiThread.
        stopGameTimer();
        mGameTimer = new Timer();
        mGameTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // While the game is paused no time is charged to either side.
                if (mGtpGame.isPause()) {
                    return;
                }
                // A second is charged to white when white (-1) is to move and to black otherwise.
                if (mSgfEditor.getGoGame().getNextColor() == -1) {
                    mWhiteUsedTime++;
                    // Used time past main time means byoyomi. With main time 600, the tick that
                    // brings used time to 601 is the first one spent in byoyomi.
                    if (mWhiteUsedTime - mMainTime > 0) {
                        if (mWhiteByoyomiCount > 0) {
                            // The period-start sound plays only while the side still has its first
                            // full period, that is when both counters equal the configured values.
                            if (mWhiteByoyomiCount == mByoyomiCount && mWhiteByoyomi == mByoyomi) {
                                SoundManager.getInstance().playSound(getApplication(),
                                    GoTheme.ResourcePath.RAW.wrap(String.valueOf(R.raw.s_b_c_1)));
                            }
                            // Countdown sounds are checked before the decrement, so a value of 11
                            // means 10 seconds are left after this tick, and 2 means 1 second is
                            // left.
                            if (mWhiteByoyomi == 11) {
                                SoundManager.getInstance().playSound(getApplication(),
                                    GoTheme.ResourcePath.RAW.wrap(String.valueOf(R.raw.s_b_10)));
                            } else if (mWhiteByoyomi == 6) {
                                SoundManager.getInstance().playSound(getApplication(),
                                    GoTheme.ResourcePath.RAW.wrap(String.valueOf(R.raw.s_b_5)));
                            } else if (mWhiteByoyomi == 5) {
                                SoundManager.getInstance().playSound(getApplication(),
                                    GoTheme.ResourcePath.RAW.wrap(String.valueOf(R.raw.s_b_4)));
                            } else if (mWhiteByoyomi == 4) {
                                SoundManager.getInstance().playSound(getApplication(),
                                    GoTheme.ResourcePath.RAW.wrap(String.valueOf(R.raw.s_b_3)));
                            } else if (mWhiteByoyomi == 3) {
                                SoundManager.getInstance().playSound(getApplication(),
                                    GoTheme.ResourcePath.RAW.wrap(String.valueOf(R.raw.s_b_2)));
                            } else if (mWhiteByoyomi == 2) {
                                SoundManager.getInstance().playSound(getApplication(),
                                    GoTheme.ResourcePath.RAW.wrap(String.valueOf(R.raw.s_b_1)));
                            }
                            mWhiteByoyomi--;
                            // When a period runs out, one count is used and the seconds refill.
                            // With 3 periods, the first loss leaves 2, so 3 - 2 = 1 selects
                            // s_b_c_2; losing the last one ends the game.
                            if (mWhiteByoyomi <= 0) {
                                mWhiteByoyomiCount--;
                                mWhiteByoyomi = mByoyomi;
                                if (mWhiteByoyomiCount <= 0) {
                                    // White's last period ran out: the game is stopped and black
                                    // is recorded as the winner before the message is shown on the
                                    // UI thread.
                                    mGtpGame.stop();
                                    mScoreResult = new ScoreResult();
                                    mScoreResult.mChangedWinner = "黑胜";
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showMessageDialog("白棋超时负");
                                        }
                                    });
                                } else {
                                    if (mByoyomiCount - mWhiteByoyomiCount == 1) {
                                        SoundManager.getInstance().playSound(getApplication(),
                                            GoTheme.ResourcePath.RAW.wrap(String.valueOf(R.raw.s_b_c_2)));
                                    } else if (mByoyomiCount - mWhiteByoyomiCount == 2) {
                                        SoundManager.getInstance().playSound(getApplication(),
                                            GoTheme.ResourcePath.RAW.wrap(String.valueOf(R.raw.s_b_c_3)));
                                    } else if (mByoyomiCount - mWhiteByoyomiCount == 3) {
                                        SoundManager.getInstance().playSound(getApplication(),
                                            GoTheme.ResourcePath.RAW.wrap(String.valueOf(R.raw.s_b_c_4)));
                                    } else if (mByoyomiCount - mWhiteByoyomiCount == 4) {
                                        SoundManager.getInstance().playSound(getApplication(),
                                            GoTheme.ResourcePath.RAW.wrap(String.valueOf(R.raw.s_b_c_5)));
                                    }
                                }
                            }
                        } else {
                            // White reached byoyomi with no periods at all, for example with a
                            // configured count of 0, so the first tick past main time is a loss.
                            mGtpGame.stop();
                            mScoreResult = new ScoreResult();
                            mScoreResult.mChangedWinner = "黑胜";
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showMessageDialog("白棋超时负");
                                }
                            });
                        }
                    } else {
                        // Main-time warnings are checked after the increment, so a difference of
                        // 61 here means 61 seconds remain. The last-ten-seconds countdown plays
                        // only in sudden death, since otherwise byoyomi follows.
                        if (mMainTime - mWhiteUsedTime == 61) {
                            if (isBaoGan()) {
                                SoundManager.getInstance().playSound(getApplication(),
                                    GoTheme.ResourcePath.RAW.wrap(String.valueOf(R.raw.s_b_60)));
                            } else {
                                SoundManager.getInstance().playSound(getApplication(),
                                    GoTheme.ResourcePath.RAW.wrap(String.valueOf(R.raw.s_m_60)));
                            }
                        } else if (mMainTime - mWhiteUsedTime == 31) {
                            if (isBaoGan()) {
                                SoundManager.getInstance().playSound(getApplication(),
                                    GoTheme.ResourcePath.RAW.wrap(String.valueOf(R.raw.s_b_30)));
                            } else {
                                SoundManager.getInstance().playSound(getApplication(),
                                    GoTheme.ResourcePath.RAW.wrap(String.valueOf(R.raw.s_m_30)));
                            }
                        } else if (mMainTime - mWhiteUsedTime == 11) {
                            if (isBaoGan()) {
                                SoundManager.getInstance().playSound(getApplication(),
                                    GoTheme.ResourcePath.RAW.wrap(String.valueOf(R.raw.s_b_10)));
                            }
                        } else if (mMainTime - mWhiteUsedTime == 6) {
                            if (isBaoGan()) {
                                SoundManager.getInstance().playSound(getApplication(),
                                    GoTheme.ResourcePath.RAW.wrap(String.valueOf(R.raw.s_b_5)));
                            }
                        } else if (mMainTime - mWhiteUsedTime == 5) {
                            if (isBaoGan()) {
                                SoundManager.getInstance().playSound(getApplication(),
                                    GoTheme.ResourcePath.RAW.wrap(String.valueOf(R.raw.s_b_4)));
                            }
                        } else if (mMainTime - mWhiteUsedTime == 4) {
                            if (isBaoGan()) {
                                SoundManager.getInstance().playSound(getApplication(),
                                    GoTheme.ResourcePath.RAW.wrap(String.valueOf(R.raw.s_b_3)));
                            }
                        } else if (mMainTime - mWhiteUsedTime == 3) {
                            if (isBaoGan()) {
                                SoundManager.getInstance().playSound(getApplication(),
                                    GoTheme.ResourcePath.RAW.wrap(String.valueOf(R.raw.s_b_2)));
                            }
                        } else if (mMainTime - mWhiteUsedTime == 2) {
                            if (isBaoGan()) {
                                SoundManager.getInstance().playSound(getApplication(),
                                    GoTheme.ResourcePath.RAW.wrap(String.valueOf(R.raw.s_b_1)));
                            }
                        }
                    }
                } else {
                    mBlackUsedTime++;
                    // Black's branch follows the same rules as white's: period start sound,
                    // countdown before the decrement, one period lost at zero, and a loss when
                    // none remain.
                    if (mBlackUsedTime - mMainTime > 0) {
                        if (mBlackByoyomiCount > 0) {
                            if (mBlackByoyomiCount == mByoyomiCount && mBlackByoyomi == mByoyomi) {
                                SoundManager.getInstance().playSound(getApplication(),
                                    GoTheme.ResourcePath.RAW.wrap(String.valueOf(R.raw.s_b_c_1)));
                            }
                            if (mBlackByoyomi == 11) {
                                SoundManager.getInstance().playSound(getApplication(),
                                    GoTheme.ResourcePath.RAW.wrap(String.valueOf(R.raw.s_b_10)));
                            } else if (mBlackByoyomi == 6) {
                                SoundManager.getInstance().playSound(getApplication(),
                                    GoTheme.ResourcePath.RAW.wrap(String.valueOf(R.raw.s_b_5)));
                            } else if (mBlackByoyomi == 5) {
                                SoundManager.getInstance().playSound(getApplication(),
                                    GoTheme.ResourcePath.RAW.wrap(String.valueOf(R.raw.s_b_4)));
                            } else if (mBlackByoyomi == 4) {
                                SoundManager.getInstance().playSound(getApplication(),
                                    GoTheme.ResourcePath.RAW.wrap(String.valueOf(R.raw.s_b_3)));
                            } else if (mBlackByoyomi == 3) {
                                SoundManager.getInstance().playSound(getApplication(),
                                    GoTheme.ResourcePath.RAW.wrap(String.valueOf(R.raw.s_b_2)));
                            } else if (mBlackByoyomi == 2) {
                                SoundManager.getInstance().playSound(getApplication(),
                                    GoTheme.ResourcePath.RAW.wrap(String.valueOf(R.raw.s_b_1)));
                            }
                            mBlackByoyomi--;
                            if (mBlackByoyomi <= 0) {
                                mBlackByoyomiCount--;
                                mBlackByoyomi = mByoyomi;
                                if (mBlackByoyomiCount <= 0) {
                                    // Black's last period ran out: the game stops and white is
                                    // recorded as the winner.
                                    mGtpGame.stop();
                                    mScoreResult = new ScoreResult();
                                    mScoreResult.mChangedWinner = "白胜";
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            showMessageDialog("黑棋超时负");
                                        }
                                    });
                                } else {
                                    if (mByoyomiCount - mBlackByoyomiCount == 1) {
                                        SoundManager.getInstance().playSound(getApplication(),
                                            GoTheme.ResourcePath.RAW.wrap(String.valueOf(R.raw.s_b_c_2)));
                                    } else if (mByoyomiCount - mBlackByoyomiCount == 2) {
                                        SoundManager.getInstance().playSound(getApplication(),
                                            GoTheme.ResourcePath.RAW.wrap(String.valueOf(R.raw.s_b_c_3)));
                                    } else if (mByoyomiCount - mBlackByoyomiCount == 3) {
                                        SoundManager.getInstance().playSound(getApplication(),
                                            GoTheme.ResourcePath.RAW.wrap(String.valueOf(R.raw.s_b_c_4)));
                                    } else if (mByoyomiCount - mBlackByoyomiCount == 4) {
                                        SoundManager.getInstance().playSound(getApplication(),
                                            GoTheme.ResourcePath.RAW.wrap(String.valueOf(R.raw.s_b_c_5)));
                                    }
                                }
                            }
                        } else {
                            // Black entered byoyomi with no periods configured, so the first tick
                            // past main time loses.
                            mGtpGame.stop();
                            mScoreResult = new ScoreResult();
                            mScoreResult.mChangedWinner = "白胜";
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showMessageDialog("黑棋超时负");
                                }
                            });
                        }
                    } else {
                        // Black's main-time warnings match white's: 61 and 31 in every mode, the
                        // final countdown only in sudden death.
                        if (mMainTime - mBlackUsedTime == 61) {
                            if (isBaoGan()) {
                                SoundManager.getInstance().playSound(getApplication(),
                                    GoTheme.ResourcePath.RAW.wrap(String.valueOf(R.raw.s_b_60)));
                            } else {
                                SoundManager.getInstance().playSound(getApplication(),
                                    GoTheme.ResourcePath.RAW.wrap(String.valueOf(R.raw.s_m_60)));
                            }
                        } else if (mMainTime - mBlackUsedTime == 31) {
                            if (isBaoGan()) {
                                SoundManager.getInstance().playSound(getApplication(),
                                    GoTheme.ResourcePath.RAW.wrap(String.valueOf(R.raw.s_b_30)));
                            } else {
                                SoundManager.getInstance().playSound(getApplication(),
                                    GoTheme.ResourcePath.RAW.wrap(String.valueOf(R.raw.s_m_30)));
                            }
                        } else if (mMainTime - mBlackUsedTime == 11) {
                            if (isBaoGan()) {
                                SoundManager.getInstance().playSound(getApplication(),
                                    GoTheme.ResourcePath.RAW.wrap(String.valueOf(R.raw.s_b_10)));
                            }
                        } else if (mMainTime - mBlackUsedTime == 6) {
                            if (isBaoGan()) {
                                SoundManager.getInstance().playSound(getApplication(),
                                    GoTheme.ResourcePath.RAW.wrap(String.valueOf(R.raw.s_b_5)));
                            }
                        } else if (mMainTime - mBlackUsedTime == 5) {
                            if (isBaoGan()) {
                                SoundManager.getInstance().playSound(getApplication(),
                                    GoTheme.ResourcePath.RAW.wrap(String.valueOf(R.raw.s_b_4)));
                            }
                        } else if (mMainTime - mBlackUsedTime == 4) {
                            if (isBaoGan()) {
                                SoundManager.getInstance().playSound(getApplication(),
                                    GoTheme.ResourcePath.RAW.wrap(String.valueOf(R.raw.s_b_3)));
                            }
                        } else if (mMainTime - mBlackUsedTime == 3) {
                            if (isBaoGan()) {
                                SoundManager.getInstance().playSound(getApplication(),
                                    GoTheme.ResourcePath.RAW.wrap(String.valueOf(R.raw.s_b_2)));
                            }
                        } else if (mMainTime - mBlackUsedTime == 2) {
                            if (isBaoGan()) {
                                SoundManager.getInstance().playSound(getApplication(),
                                    GoTheme.ResourcePath.RAW.wrap(String.valueOf(R.raw.s_b_1)));
                            }
                        }
                    }
                }
                // The clock labels are refreshed on the UI thread after every tick that is not
                // paused, even one that just ended the game.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateUsedTime();
                    }
                });
            }
        }, 0, 1000);
    }

    private void stopGameTimer() {
        // Nothing happens when no timer was started yet; startGameTimer always creates a new one
        // after this.
        if (mGameTimer != null) {
            mGameTimer.cancel();
        }
    }

    private void updateUsedTime() {
        // In byoyomi the label turns red and shows the seconds left in the current period. Before
        // that it is gray and shows elapsed main time, not time remaining.
        if (mBlackUsedTime - mMainTime > 0) {
            mBlackTimeTxt.setTextColor(Color.RED);
            mBlackTimeTxt.setText(Util.formatTime(mBlackByoyomi));
        } else {
            mBlackTimeTxt.setTextColor(getColor(R.color.aq_gray));
            mBlackTimeTxt.setText(Util.formatTime(mBlackUsedTime));
        }
        if (mWhiteUsedTime - mMainTime > 0) {
            mWhiteTimeTxt.setTextColor(Color.RED);
            mWhiteTimeTxt.setText(Util.formatTime(mWhiteByoyomi));
        } else {
            mWhiteTimeTxt.setTextColor(getColor(R.color.aq_gray));
            mWhiteTimeTxt.setText(Util.formatTime(mWhiteUsedTime));
        }
        // Period counts are always shown, even while a side is still in main time.
        mBlackByoyomiCountTxt.setText(String.valueOf(mBlackByoyomiCount));
        mWhiteByoyomiCountTxt.setText(String.valueOf(mWhiteByoyomiCount));
    }

    /**
     * 更新提子数，并清除形势和高亮
     */
    private void updateSgfNode() {
        mBlackCaptureTxt.setText("提" + mSgfEditor.getGoGame().getBlacksCaptures() + "子");
        mWhiteCaptureTxt.setText("提" + mSgfEditor.getGoGame().getWhitesCaptures() + "子");
        // Any score shown earlier no longer matches the new position, so the overlay and
        // mScoreResult are cleared and the highlight is removed.
        clearTerrainMap();
        mBoardView.setHighlightIntersection(null);
    }

    @Override
    public void onCommandComplete(final GtpClient client, String gtpCommand, String gtpResponse) {
        // Only successful play commands are used here, whether they came from the human or the
        // engine client; every other command is ignored.
        if (GtpClient.success(gtpResponse)) {
            if (GtpCommand.PLAY.belongsTo(gtpCommand)) {
                List<String> commands = GtpCommand.PLAY.decompose(gtpCommand);
                // A play command splits into the command, the colour and the point. A colour
                // starting with "b" is black and any other is white; the point is converted for
                // the current board size.
                if (commands.size() == 3) {
                    String colorStr = commands.get(1);
                    String pointStr = commands.get(2);
                    final Stone stone = new Stone();
                    if (colorStr.startsWith("b")) {
                        stone.color = 1;
                    } else {
                        stone.color = -1;
                    }
                    stone.intersection = GtpUtil.coordinate2Point(pointStr, mSgfEditor.getGoGame().getBoardSize());
                    // Pass and resign are not placed here; onGamePass and onGameResign handle
                    // them. Other moves go into the editor on the UI thread, and the views are
                    // refreshed only when the editor accepts the move.
                    if (!Go.isPass(stone.intersection) && !Go.isResign(stone.intersection)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mSgfEditor.play(stone.intersection, stone.color == 1)) {
                                    updateSgfNode();
                                }
                            }
                        });
                    }
                    // The mover gets a full byoyomi period back after every move, handicap
                    // placements included. Periods already lost are not restored.
                    if (stone.color == 1) {
                        mBlackByoyomi = mByoyomi;
                    } else {
                        mWhiteByoyomi = mByoyomi;
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateUsedTime();
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onCommandStart(GtpClient client, String gtpCommand) {
        // Each genmove tells whose turn it is to produce a move: sent to the engine sets thinking,
        // sent to the human client clears it.
        if (GtpCommand.GEN_MOVE.belongsTo(gtpCommand)) {
            mIsAIThinking = client == mAIClient;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The move-number style and move input mode are read again on every resume, so changes
        // made in SettingsActivity apply when the player returns.
        mBoardView.setDrawNumberStyle(Settings.getMoveNumber(this));
        if (Settings.getMoveType(this) == Settings.MOVE_TYPE_CONFIRM_BUTTON) {
            mOkBtn.setVisibility(View.VISIBLE);
        } else {
            mOkBtn.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The scoring engine is disconnected and any running game is stopped when the screen is
        // destroyed.
        mScoreAnalyser.disconnect();
        if (mGtpGame != null) {
            mGtpGame.stop();
        }
    }
}
