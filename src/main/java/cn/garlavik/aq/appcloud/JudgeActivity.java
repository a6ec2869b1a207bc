/*
 * Loads a Go game record from one of several intent sources on a background thread, shows it on a
 * board with a move tree, and lets the user step through it, play variations, auto-play, comment
 * on it, and share or save it. Once loading ends, startGame wires a SgfGameEditor to the board and
 * connects an analyser engine that reports per-point ownership. score() sets mScoreState and
 * starts an analysis. onParsing then hands the first ownership map to updateKataTerrainMap, which
 * passes it with the game to FateAnalyser and runs scoreInternal or estimateInternal. The
 * resulting ScoreResult drives mInfoView and the terrain overlay until a move or any navigation
 * calls clearTerrainMap. Back press asks for a score until a result exists, and finish returns the
 * winner and the user's comment to the caller.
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
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import cn.garlavik.aq.appcloud.common.EngineFactory;
import cn.garlavik.aq.appcloud.common.EngineManager;
import cn.garlavik.aq.appcloud.common.FateAnalyser;
import cn.garlavik.aq.appcloud.common.PermissionHelper;
import cn.garlavik.aq.appcloud.common.ScoreAnalyser;
import cn.garlavik.aq.appcloud.common.ScoreResult;
import cn.garlavik.aq.appcloud.common.Settings;
import cn.garlavik.aq.appcloud.common.SoundEffectPlayer;
import cn.garlavik.aq.appcloud.common.TerrainAnalyser;
import cn.garlavik.aq.appcloud.common.Utils;
import cn.garlavik.lib.go.Chain;
import cn.garlavik.lib.go.Intersection;
import cn.garlavik.lib.go.analyser.AhQAnalyser;
import cn.garlavik.lib.go.analyser.IAnalyser;
import cn.garlavik.lib.go.analyser.IAnalyserConnectionListener;
import cn.garlavik.lib.go.analyser.IAnalyserStateListener;
import cn.garlavik.lib.go.board.BoardView;
import cn.garlavik.lib.go.board.theme.GoTheme;
import cn.garlavik.lib.go.board.theme.WoodTheme;
import cn.garlavik.lib.go.gtp.ConnectResult;
import cn.garlavik.lib.go.gtp.GtpClient;
import cn.garlavik.lib.go.logic.BoardChangedImpl;
import cn.garlavik.lib.go.logic.GameChangedImpl;
import cn.garlavik.lib.go.logic.SgfGameEditor;
import cn.garlavik.lib.go.sgf.Sgf;
import cn.garlavik.lib.go.sgf.SgfGame;
import cn.garlavik.lib.go.sgf.SgfNode;
import cn.garlavik.lib.go.tree.MoveTreeView;
import cn.garlavik.lib.go.util.Util;
import cn.garlavik.lib.go.view.TerrainMapView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class JudgeActivity extends BaseActivity {

    /**
     * Input extras read by initData in the order URI (or the intent's data), path, URL, then raw
     * SGF text; only the first one present is used.
     */
    public static final String KEY_SGF_URI = "KEY_SGF_URI";
    public static final String KEY_SGF_PATH = "KEY_SGF_PATH";
    public static final String KEY_SGF_URL = "KEY_SGF_URL";
    public static final String KEY_SGF = "KEY_SGF";
    /**
     * Result extras put by finish: the winner when a score is shown, and the comment the user
     * typed.
     */
    public static final String KEY_RESULT = "KEY_RESULT";
    public static final String KEY_COMMENT = "KEY_COMMENT";

    private BoardView mBoardView;
    private TerrainMapView mTerrainMapView;
    private MoveTreeView mSgfTreeView;
    private HorizontalScrollView mSgfScrollView;
    private ImageView mShareBtn;
    private ImageView mSaveBtn;
    private ImageView mCommentBtn;
    private ImageView mPrevBtn;
    private ImageView mNextBtn;
    private ImageView mScoreBtn;
    private ImageView mLastBtn;
    private ImageView mFirstBtn;
    private ImageView mAutoPlayBtn;
    private RelativeLayout mOkBtn;
    private TextView mBlackNameTxt;
    private TextView mWhiteNameTxt;
    private TextView mBlackCaptureTxt;
    private TextView mWhiteCaptureTxt;
    private ImageView mSettingsBtn;
    private TextView mInfoView;

    /**
     * Set when the record came from a content URI; share() uses it only when mSgfFile is null.
     */
    private Uri mSgfUri;
    /**
     * Local copy of the record: the given path, or a timestamped file in the external cache dir
     * for URL and text sources; share() prefers it.
     */
    private File mSgfFile;
    private SgfGame mSgfGame;
    private SgfGameEditor mSgfEditor;

    private ProgressDialog mScoringDialog;
    /**
     * Selects the routine that runs after ownership arrives or a chain is toggled; STATE_END also
     * makes the terrain map ignore touches.
     */
    private static final int STATE_END = 0;
    private static final int STATE_START_SCORE = 1;
    private static final int STATE_START_ESTIMATE = 2;
    private int mScoreState = STATE_END;
    /**
     * Non-null only while a score or estimate is shown; it decides whether back press scores or
     * leaves, and whether finish returns a winner.
     */
    private ScoreResult mScoreResult;
    private IAnalyser mAnalyser = new AhQAnalyser();
    /**
     * True from connect() until either connection callback; while it is true, score() shows a
     * progress dialog and leaves starting the analysis to onConnectSuccess.
     */
    private boolean mIsAIConnecting = false;

    private boolean mIsAutoPlay = false;
    /**
     * Seconds between auto-play steps; the handler delay is this times 1000, so 5 gives 5000 ms.
     */
    private int mAutoPlayInterval = 5;
    private final Handler mAutoPlayHandler = new Handler(Looper.getMainLooper());
    private final Runnable mAutoPlayRunnable = new Runnable() {
        @Override
        public void run() {
            // The runnable keeps reposting while mIsAutoPlay is true, even after next() reaches
            // the end of the line. Only stopAutoPlay, or leaving the screen, ends it.
            next();
            if (mIsAutoPlay) {
                mAutoPlayHandler.postDelayed(mAutoPlayRunnable, mAutoPlayInterval * 1000);
            }
        }
    };

    /**
     * Text written in editComment; shown in mInfoView whenever no score is displayed, and returned
     * by finish.
     */
    private String mResultComment = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.aq_activity_judge);

        initView();
        initData();
    }

    private void initView() {
        mBoardView = findViewById(R.id.board);
        mBoardView.setGoTheme(new WoodTheme(new GoTheme.DrawableCache(this, 360 * 1024)));
        // Every touch is consumed. How a move is played depends on the move-type setting, which is
        // read on each event so a change made in SettingsActivity applies at once. A successful
        // play refreshes the tree, since a new branch may appear, and then the node, which also
        // clears any shown score.
        mBoardView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                Intersection intersection = mBoardView.getNearestIntersection(event.getX(), event.getY());
                if (intersection != null) {
                    // Move type 1: play on release
                    if (Settings.getMoveType(JudgeActivity.this) == Settings.MOVE_TYPE_DIRECTLY) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                            case MotionEvent.ACTION_MOVE:
                                mBoardView.setHighlightIntersection(intersection);
                                break;
                            case MotionEvent.ACTION_UP: {
                                // play returns false when the editor does not accept the move;
                                // nothing is refreshed then, and the highlight stays.
                                if (mSgfEditor.play(intersection)) {
                                    updateSgfGame();
                                    updateSgfNode();
                                }
                            }
                            break;
                            case MotionEvent.ACTION_CANCEL:
                                mBoardView.setHighlightIntersection(null);
                                break;
                        }
                    } else if (Settings.getMoveType(JudgeActivity.this) == Settings.MOVE_TYPE_SECOND_TAP) {
                        // Move type 0: play when tapping the highlighted intersection again
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN: {
                                // Only a fresh press on the point that is already highlighted
                                // plays; a press elsewhere moves the highlight, so two taps are
                                // needed. ACTION_UP is ignored in this mode.
                                if (intersection.equals(mBoardView.getHighlightIntersection())) {
                                    if (mSgfEditor.play(intersection)) {
                                        updateSgfGame();
                                        updateSgfNode();
                                    }
                                } else {
                                    mBoardView.setHighlightIntersection(intersection);
                                }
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
                        // Other move types only highlight; the OK button plays the move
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
                return true;
            }
        });

        mTerrainMapView = findViewById(R.id.terrain_map);
        // Active only while a score or estimate is shown: tapping a chain flips its alive flag and
        // reruns the same routine, so the user can correct life and death by hand. In STATE_END
        // the listener returns false and leaves the event unconsumed.
        mTerrainMapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                Intersection intersection = mTerrainMapView.getNearestIntersection(event.getX(), event.getY());
                if (intersection != null && mScoreState != STATE_END) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            mTerrainMapView.setHighlightIntersection(intersection);
                            break;
                        case MotionEvent.ACTION_UP:
                            // A tap on an empty point yields no chain, so only the highlight is
                            // cleared.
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
                        case MotionEvent.ACTION_MOVE:
                            mTerrainMapView.setHighlightIntersection(intersection);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            mTerrainMapView.setHighlightIntersection(null);
                            break;
                    }
                }
                return mScoreState != STATE_END;
            }
        });

        mSgfScrollView = findViewById(R.id.sgf_scroll);
        mSgfTreeView = findViewById(R.id.sgf_tree);
        mSgfTreeView.setClickSgfNodeListener(new MoveTreeView.OnClickSgfNodeListener() {
            @Override
            public void onClick(SgfNode sgfNode) {
                seek(sgfNode);
            }
        });
        mShareBtn = findViewById(R.id.share);
        mShareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });
        mSaveBtn = findViewById(R.id.save);
        mSaveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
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
        mBlackCaptureTxt = findViewById(R.id.black_capture);
        mWhiteCaptureTxt = findViewById(R.id.white_capture);
        mSettingsBtn = findViewById(R.id.settings);
        mSettingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(JudgeActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });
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

        mInfoView = findViewById(R.id.info);
        mOkBtn = findViewById(R.id.ok);
        // Plays the highlighted point; onResume shows this button only for the confirm-button move
        // type.
        mOkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intersection intersection = mBoardView.getHighlightIntersection();
                if (intersection != null && mSgfEditor.play(intersection)) {
                    updateSgfGame();
                    updateSgfNode();
                }
            }
        });

        mAutoPlayBtn = findViewById(R.id.auto_play);
        mAutoPlayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                autoPlay();
            }
        });
        mLastBtn = findViewById(R.id.last);
        mLastBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                last();
            }
        });
        mFirstBtn = findViewById(R.id.first);
        mFirstBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                first();
            }
        });
        mCommentBtn = findViewById(R.id.edit_comment);
        mCommentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editComment();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The activity can be reused with a new record: setIntent makes initData read the new
        // extras, and startGame replaces the editor and the analyser.
        setIntent(intent);
        initData();
    }

    private void initData() {
        // The dialog is shown on the UI thread before the loader thread starts, and it is
        // dismissed from runOnUiThread when loading ends.
        final ProgressDialog loadingDialog = ProgressDialog.show(this, "", "棋谱加载中...", false, true);
        loadingDialog.setCanceledOnTouchOutside(false);
        new Thread() {
            @Override
            public void run() {
                Uri uri = getIntent().getParcelableExtra(KEY_SGF_URI);
                if (uri == null) {
                    uri = getIntent().getData();
                }
                if (uri != null) {
                    mSgfUri = uri;
                    String charsetName = "UTF-8";
                    // Two streams are opened because Sgf.getCharset reads the first one, so
                    // parsing needs a fresh stream. If the first stream cannot be opened, parsing
                    // still tries with UTF-8.
                    try {
                        InputStream inputStream = getContentResolver().openInputStream(uri);
                        charsetName = Sgf.getCharset(inputStream);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }

                    try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
                        if (inputStream != null) {
                            mSgfGame = Sgf.createFromInputStream(inputStream, charsetName);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    String path = getIntent().getStringExtra(KEY_SGF_PATH);
                    if (!TextUtils.isEmpty(path)) {
                        mSgfFile = new File(path);
                        String charsetName = "UTF-8";
                        try {
                            InputStream inputStream = new FileInputStream(mSgfFile);
                            charsetName = Sgf.getCharset(inputStream);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }

                        try (InputStream inputStream = new BufferedInputStream(new FileInputStream(mSgfFile))) {
                            mSgfGame = Sgf.createFromInputStream(inputStream, charsetName);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        String url = getIntent().getStringExtra(KEY_SGF_URL);
                        if (!TextUtils.isEmpty(url)) {
                            String charsetName = "UTF-8";
                            try {
                                InputStream inputStream = new URL(url).openStream();
                                charsetName = Sgf.getCharset(inputStream);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            try (InputStream inputStream = new URL(url).openStream()) {
                                mSgfGame = Sgf.createFromInputStream(inputStream, charsetName);
                                mSgfGame.setUrl(url);
                                // A URL source gets a local file so that share() has a file to
                                // attach; its name is the current time in milliseconds plus .sgf.
                                mSgfFile = new File(getExternalCacheDir(), System.currentTimeMillis() + ".sgf");
                                Sgf.writeToFile(mSgfGame, mSgfFile);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            String sgf = getIntent().getStringExtra(KEY_SGF);
                            if (!TextUtils.isEmpty(sgf)) {
                                mSgfGame = Sgf.createFromString(sgf);
                                mSgfGame.setUrl(url);
                                mSgfFile = new File(getExternalCacheDir(), System.currentTimeMillis() + ".sgf");
                                Sgf.writeToFile(mSgfGame, mSgfFile);
                            }
                        }
                    }
                }
                // Back on the UI thread: if no source produced a game, the activity ends, and
                // finish then returns only the comment because no score exists.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadingDialog.dismiss();
                        if (mSgfGame == null) {
                            finish();
                            return;
                        }
                        // The old game is stopped before the new one starts, so a reload through
                        // onNewIntent keeps neither the previous board nor the previous engine
                        // connection.
                        stopGame();
                        startGame();
                    }
                });
            }
        }.start();
    }

    /**
     * Clears the old board through the editor when one exists, then disconnects the analyser.
     */
    private void stopGame() {
        if (mSgfEditor != null) {
            mSgfEditor.clearBoard();
        }
        mAnalyser.disconnect();
        // A disconnected analyser's thread has ended, so the next game connects a new one, with
        // none of the old listeners.
        mAnalyser = new AhQAnalyser();
    }

    private void startGame() {
        updateUserInfo();

        mSgfEditor = new SgfGameEditor(mSgfGame);
        mSgfEditor.setBoardChangedListener(new BoardChangedImpl(mBoardView));
        // The sound player receives the jump to the last move made in the posted runnable below;
        // GameChangedImpl then replaces it and forwards later changes to the analyser.
        mSgfEditor.setGameChangedListener(new SoundEffectPlayer(JudgeActivity.this, mBoardView.getGoTheme().mSoundEffect));

        // Engine built from the default Kata config; ownership is requested so that onParsing can
        // obtain a territory map.
        GtpClient engine = EngineFactory.create(this, EngineManager.getDefaultKataConfig(this), null);
        mAnalyser.setEngine(engine);
        mAnalyser.setRequestOwnership(true);
        mAnalyser.addAnalyserConnectionListener(new IAnalyserConnectionListener() {
            // Connection callbacks may arrive off the UI thread, so work on the editor and the
            // views goes through runOnUiThread.
            @Override
            public void onConnectSuccess(GtpClient engine) {
                mIsAIConnecting = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSgfEditor.seek(mSgfEditor.getSgfNode());
                        // If the user asked for a score while connecting, the progress dialog is
                        // showing, and the analysis that score() deferred starts here for the side
                        // to move.
                        if (mScoringDialog != null && mScoringDialog.isShowing()) {
                            mAnalyser.startAnalyse(mSgfEditor.getGoGame().getNextColor());
                            mSettingsBtn.clearAnimation();
                        }
                    }
                });
            }

            @Override
            public void onConnectFail(GtpClient engine, ConnectResult result) {
                mIsAIConnecting = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSettingsBtn.clearAnimation();
                    }
                });
            }

            @Override
            public void onDisconnect(GtpClient client) {

            }
        });
        mAnalyser.addAnalyserStateListener(new IAnalyserStateListener() {
            @Override
            public void onParsing() {
                // The territory stays null until the engine has sent ownership. The first non-null
                // map stops parsing and analysis, so each score request uses a single map.
                final String[] terrain = mAnalyser.getTerritory();
                if (terrain != null) {
                    mAnalyser.stopParse();
                    mAnalyser.stopAnalyse(true);
                    // The game and the views are changed on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateKataTerrainMap(terrain);
                        }
                    });
                }
            }

            @Override
            public void onParseStart() {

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

        // Runs once the board view is attached and the current UI work is done. The record opens
        // at its last move, and the engine connects only after the editor is in place.
        mBoardView.post(new Runnable() {
            @Override
            public void run() {
                mSgfEditor.last();
                // Set before connecting: the connection callbacks may come first and clear it.
                mIsAIConnecting = true;
                mAnalyser.connect();
                mSgfEditor.setGameChangedListener(new GameChangedImpl(mAnalyser, mSgfEditor.getGoGame()));
                updateSgfGame();
                updateSgfNode();
            }
        });
    }

    /**
     * Falls back to fixed labels for black and white when the record has no player names.
     */
    private void updateUserInfo() {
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
     * Rebuilds the tree from the whole game; it is called after a move because play may add a node
     * or a branch.
     */
    private void updateSgfGame() {
        mSgfTreeView.setSgfGame(mSgfGame);
    }

    /**
     * Moves the tree highlight to the current node and centres it with left = col * size - (width
     * - size) / 2. With size 40, col 10 and a 400 px view, left is 400 - 180 = 220, which places
     * the element at 180..220 within the view. Early columns give a negative left, which the
     * scroll view clamps to 0.
     */
    private void updateSgfNode() {
        mSgfTreeView.setSgfNode(mSgfEditor.getSgfNode());
        int size = getResources().getDimensionPixelSize(R.dimen.aq_move_tree_element_size);
        int left = mSgfTreeView.getHighlightCol() * size - (mSgfScrollView.getWidth() - size) / 2;
        mSgfScrollView.smoothScrollTo(left, 0);

        mBlackCaptureTxt.setText(String.valueOf(mSgfEditor.getGoGame().getBlacksCaptures()));
        mWhiteCaptureTxt.setText(String.valueOf(mSgfEditor.getGoGame().getWhitesCaptures()));

        // Every node change drops the shown score and returns to STATE_END, because the result
        // belongs to the previous position.
        clearTerrainMap();
        mBoardView.setHighlightIntersection(null);
    }

    private void share() {
        try {
            Uri uri = null;
            if (mSgfFile != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    uri = FileProvider.getUriForFile(this, Utils.getPackageName(this) + ".fileProvider", mSgfFile);
                } else {
                    uri = Uri.fromFile(mSgfFile);
                }
            } else if (mSgfUri != null) {
                uri = mSgfUri;
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // The text is the game name, or the two player names joined by VS when the record has
            // no name.
            if (TextUtils.isEmpty(mSgfGame.getGameName())) {
                intent.putExtra(Intent.EXTRA_TEXT, mSgfGame.getBlackName() + " VS " + mSgfGame.getWhiteName());
            } else {
                intent.putExtra(Intent.EXTRA_TEXT, mSgfGame.getGameName());
            }
            startActivity(Intent.createChooser(intent, Utils.getAppName(this)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void save() {
        // The save dialog opens from the callback given to PermissionHelper, so saving waits on
        // the storage permission request.
        PermissionHelper.requestStoragePermission(this, new Runnable() {
            @Override
            public void run() {
                SgfSaveHelper.showSaveDialog(JudgeActivity.this, mSgfGame);
            }
        });
    }

    private void seek(SgfNode sgfNode) {
        mSgfEditor.seek(sgfNode);
        updateSgfNode();
    }

    private void prev() {
        // prev and next refresh only when the editor returned a node; at either end of the line
        // nothing changes.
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
        // Asks which analysis to run. The neutral button clears any shown result, the negative
        // button sets STATE_START_SCORE, and the positive button sets STATE_START_ESTIMATE. The
        // state is set first because updateKataTerrainMap reads it to choose scoreInternal or
        // estimateInternal.
        showConfirmDialog("你要形势判断/点目吗？", "形势判断", "点目", "关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case AlertDialog.BUTTON_NEUTRAL:
                        clearTerrainMap();
                        break;
                    case AlertDialog.BUTTON_NEGATIVE:
                        mScoreState = STATE_START_SCORE;
                        // While the engine is still connecting it cannot analyse, so only the
                        // progress dialog is shown here.
                        if (mIsAIConnecting) {
                            mScoringDialog = ProgressDialog.show(JudgeActivity.this, "", "正在点目...", false, true);
                            mScoringDialog.setCanceledOnTouchOutside(false);
                        } else {
                            mAnalyser.startAnalyse(mSgfEditor.getGoGame().getNextColor());
                        }
                        break;
                    case AlertDialog.BUTTON_POSITIVE:
                        mScoreState = STATE_START_ESTIMATE;
                        if (mIsAIConnecting) {
                            mScoringDialog = ProgressDialog.show(JudgeActivity.this, "", "正在形势判断...", false, true);
                            mScoringDialog.setCanceledOnTouchOutside(false);
                        } else {
                            mAnalyser.startAnalyse(mSgfEditor.getGoGame().getNextColor());
                        }
                        break;
                }
            }
        });
    }

    /**
     * The new comment reaches mInfoView at once only when no score text is shown; otherwise it
     * appears when clearTerrainMap restores it.
     */
    private void editComment() {
        View inputView = LayoutInflater.from(this).inflate(R.layout.aq_dialog_edit_comment, null);
        final EditText commentEdit = inputView.findViewById(R.id.comment_edit);
        commentEdit.setText(mResultComment);
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.aq_dialog_edit_comment_title);
        dialog.setView(inputView);
        dialog.setPositiveButton(R.string.aq_dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                mResultComment = commentEdit.getText().toString();
                if (mScoreResult == null) {
                    mInfoView.setText(mResultComment);
                }
            }
        });
        dialog.setNegativeButton(R.string.aq_dialog_cancel, null);
        dialog.show();
    }

    private void first() {
        // Unlike prev and next, first and last always refresh, even when the editor is already at
        // that end.
        mSgfEditor.first();
        updateSgfNode();
    }

    private void last() {
        mSgfEditor.last();
        updateSgfNode();
    }

    /**
     * Toggles auto-play. A running auto-play stops at once; otherwise a dialog asks for the
     * interval in seconds, and text that does not parse falls back to 5.
     */
    private void autoPlay() {
        if (mIsAutoPlay) {
            stopAutoPlay();
        } else {
            View inputView = LayoutInflater.from(this).inflate(R.layout.aq_dialog_auto_play, null);
            final EditText intervalEdit = inputView.findViewById(R.id.interval_edit);
            intervalEdit.setText(String.valueOf(mAutoPlayInterval));
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setView(inputView);
            dialog.setPositiveButton(R.string.aq_dialog_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    int interval = Util.parseInt(intervalEdit.getText().toString(), 5);
                    startAutoPlay(interval);
                }
            });
            dialog.setNegativeButton(R.string.aq_dialog_cancel, null);
            dialog.show();
        }
    }

    /**
     * The first step comes after one full interval, not at once; the runnable then reschedules
     * itself.
     */
    private void startAutoPlay(int interval) {
        mIsAutoPlay = true;
        mAutoPlayInterval = interval;
        mAutoPlayHandler.postDelayed(mAutoPlayRunnable, mAutoPlayInterval * 1000);
        mAutoPlayBtn.setImageResource(R.drawable.aq_icon_pause);
    }

    private void stopAutoPlay() {
        mIsAutoPlay = false;
        // removeCallbacks drops the pending step, so next() is not called again after this.
        mAutoPlayHandler.removeCallbacks(mAutoPlayRunnable);
        mAutoPlayBtn.setImageResource(R.drawable.aq_icon_auto_play);
    }

    /**
     * Converts the engine's ownership strings, one per point in row-major order, into floats with
     * a fixed sign for each side. The index is row * boardSize + col, so row 2, col 3 on a 19x19
     * board is 41, and the array must hold at least boardSize squared entries. The map and the
     * game then go to FateAnalyser, and the routine chosen by mScoreState runs. If a move or
     * navigation reset the state to STATE_END before the map arrived, no score is shown.
     */
    private void updateKataTerrainMap(String[] terrainStr) {
        float[] terrain = new float[terrainStr.length];
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("UpdateKataTerrainMap:\n");
        int boardSize = mSgfGame.getBoardSize();
        for (int i = 0; i < boardSize; i++) {
            for (int j = 0; j < boardSize; j++) {
                float value = Util.parseFloat(terrainStr[i * boardSize + j]);
                // Ownership is relative to the side to move; flip it unless that side is color 1
                if (mSgfEditor.getGoGame().getNextColor() == 1) {
                    terrain[i * boardSize + j] = value;
                } else {
                    terrain[i * boardSize + j] = -value;
                }
                // The log pads non-negative values with a space so their columns line up with
                // negative ones; the logged values are the raw, unflipped ones.
                if (value >= 0) {
                    stringBuilder.append(" ");
                }
                stringBuilder.append(Util.formatFloat(value, 2));
                stringBuilder.append(", ");
            }
            stringBuilder.append("\n");
        }
        Log.e("Judge", stringBuilder.toString());
        FateAnalyser.kataFateAnalyse(mSgfEditor.getGoGame(), terrain);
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
     * Restores the comment text, empties the overlay and ends scoring, so the terrain map stops
     * taking touches and back press asks for a score again.
     */
    private void clearTerrainMap() {
        mInfoView.setText(mResultComment);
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
        // Shared points count half to each side. For example, black area 190, white area 169,
        // shared 2 and komi 7.5 give 191 against 170 and a result of 13.5, shown as black ahead by
        // 6.75; a result of exactly 0 is shown as a draw.
        float blackScore = mScoreResult.mBlackArea + mScoreResult.mSharedArea / 2f;
        float whiteScore = mScoreResult.mWhiteArea + mScoreResult.mSharedArea / 2f;
        // The analyser state callback posts updateKataTerrainMap to the UI thread, so the view
        // updates below run there at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                float result = blackScore - whiteScore - mSgfEditor.getGoGame().getKomi();
                if (result > 0) {
                    mInfoView.setText("黑棋:" + blackScore + "子 白棋:" + whiteScore + "子 黑领先" + result / 2 + "子");
                } else if (result < 0) {
                    mInfoView.setText("黑棋:" + blackScore + "子 白棋:" + whiteScore + "子 白领先" + (-result / 2) + "子");
                } else {
                    mInfoView.setText("黑棋:" + blackScore + "子 白棋:" + whiteScore + "子 平局");
                }
                // The overlay draws the alive map and the terrain map of the same result; the
                // progress dialog from score() closes only once a result exists.
                mTerrainMapView.setAliveMap(mScoreResult.mAliveMap);
                mTerrainMapView.setTerrainMap(mScoreResult.mTerrainMap);
                if (mScoringDialog != null && mScoringDialog.isShowing()) {
                    mScoringDialog.dismiss();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mBoardView.setDrawNumberStyle(Settings.getMoveNumber(this));
        // Move type 2 confirms moves with the OK button
        if (Settings.getMoveType(this) == Settings.MOVE_TYPE_CONFIRM_BUTTON) {
            mOkBtn.setVisibility(View.VISIBLE);
        } else {
            mOkBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        if (mScoreResult == null) {
            score();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        Intent data = new Intent();
        if (mScoreResult != null) {
            data.putExtra(KEY_RESULT, mScoreResult.getWinner(mSgfEditor.getGoGame().getKomi()));
        }
        data.putExtra(KEY_COMMENT, mResultComment);
        setResult(RESULT_OK, data);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Removes any pending auto-play step and disconnects the engine, so neither outlives the
        // activity.
        super.onDestroy();

        mAutoPlayHandler.removeCallbacks(mAutoPlayRunnable);
        mAnalyser.disconnect();
    }
}
