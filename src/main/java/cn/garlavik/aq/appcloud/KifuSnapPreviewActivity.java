/*
 * Shows a Go position recognised from a photo beside the photo itself, lets the user correct
 * stones, scores or estimates it with an ownership-reporting engine, and returns the image path,
 * SGF path and winner text to the caller. onCreate wires the views, then initData loads the SGF
 * named in the intent, builds the SgfGameEditor and connects the analyser once the board is
 * posted. A score request sets mScoreState and starts analysis. The first territory array from the
 * analyser passes through updateKataTerrainMap into scoreInternal or estimateInternal, and
 * updateScoreResult fills the views. Board edits rewrite the SGF file and clear the score, so done
 * and change ask for a new score first.
 */
package cn.garlavik.aq.appcloud;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import cn.garlavik.aq.appcloud.common.EngineFactory;
import cn.garlavik.aq.appcloud.common.EngineManager;
import cn.garlavik.aq.appcloud.common.FateAnalyser;
import cn.garlavik.aq.appcloud.common.PermissionHelper;
import cn.garlavik.aq.appcloud.common.ScoreAnalyser;
import cn.garlavik.aq.appcloud.common.ScoreResult;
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
import cn.garlavik.lib.go.sgf.PropertySet;
import cn.garlavik.lib.go.sgf.Sgf;
import cn.garlavik.lib.go.sgf.SgfGame;
import cn.garlavik.lib.go.util.Util;
import cn.garlavik.lib.go.view.TerrainMapView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class KifuSnapPreviewActivity extends BaseActivity {

    /**
     * Intent extra keys. initData reads KEY_SGF_PATH and KEY_IMG_PATH, and done writes all three
     * into the result intent.
     */
    public static final String KEY_SGF_PATH = "KEY_SGF_PATH";
    public static final String KEY_IMG_PATH = "KEY_IMG_PATH";
    public static final String KEY_RESULT = "KEY_RESULT";

    // 对比识谱局与原图
    private ImageView mOriginalView;

    // 识谱局盘面
    private BoardView mBoardView;

    // 目标图谱文件
    private File mSgfFile;

    private ImageView mRefreshBtn;

    private ImageView mShareBtn;

    private ImageView mSaveBtn;

    // 展示棋谱类
    private SgfGame mSgfGame;

    // 目标图谱图片
    private File mImgFile;

    private ImageView mScoreBtn;

    /**
     * Last score or estimate result. It is null until updateKataTerrainMap has scored once and
     * again after clearTerrainMap; done and change check it before using it.
     */
    private ScoreResult mScoreResult;
    /**
     * Overlay that draws the alive and terrain maps, and takes touches only in mark-dead mode.
     */
    private TerrainMapView mTerrainMapView;
    private TextView mInfoView;
    private TextView mResultView;
    private ImageView mBlackBtn;

    private ImageView mWhiteBtn;

    private ImageView mEraserBtn;

    /**
     * Edit modes choose what a finished touch does: the first three act on the board view, and
     * mark-dead acts on the terrain map view.
     */
    private static final int EDIT_MODE_BLACK = 0;
    private static final int EDIT_MODE_WHITE = 1;
    private static final int EDIT_MODE_ERASER = 2;
    private static final int EDIT_MODE_MARK_DEAD = 3;

    // 当前编辑动作
    private int mEditMode = EDIT_MODE_MARK_DEAD;
    private ImageView mMarkDeadBtn;

    private Button mDoneBtn;
    private Button mChangeBtn;

    /**
     * Kind of result last asked for. With STATE_END, neither an incoming territory array nor a
     * dead-stone toggle recomputes anything.
     */
    private static final int STATE_END = 0;
    private static final int STATE_START_SCORE = 1;
    private static final int STATE_START_ESTIMATE = 2;

    private int mScoreState = STATE_END;

    /**
     * Shown only when a score is requested while the engine is still connecting. onConnectSuccess
     * starts analysis only if it is still showing, and updateScoreResult dismisses it.
     */
    private ProgressDialog mScoringDialog;
    /**
     * Created in the constructor so the field exists before onCreate, and onDestroy can always
     * disconnect it.
     */
    private IAnalyser mAnalyser;
    /**
     * True from just before connect() until the success or failure callback. While it is true,
     * score() shows the progress dialog instead of starting analysis.
     */
    private boolean mIsAIConnecting = false;

    private SgfGameEditor mSgfEditor;

    /**
     * The AhQAnalyser is built here; its engine is set later in initData.
     */
    public KifuSnapPreviewActivity() {
        super();
        mAnalyser = new AhQAnalyser();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initView must run before initData, because initData uses mBoardView and mOriginalView
        // and may finish the activity.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aq_activity_kifu_snap_preview);
        initView();
        initData();
    }

    private void initView() {
        mBoardView = findViewById(R.id.board);
        mBoardView.setGoTheme(new WoodTheme(new GoTheme.DrawableCache(this, 360 * 1024)));
        // Down and move highlight the nearest intersection. Up applies the current edit mode there
        // and then clears the highlight. Touches with no nearest intersection are ignored.
        // Returning true in every case keeps the whole gesture on this view.
        mBoardView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Intersection intersection = mBoardView.getNearestIntersection(event.getX(), event.getY());
                if (intersection != null) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_MOVE:
                            mBoardView.setHighlightIntersection(intersection);
                            break;
                        case MotionEvent.ACTION_UP:
                            switch (mEditMode) {
                                case EDIT_MODE_BLACK:
                                    // true places black and false places white. Only a placement
                                    // the editor accepts clears the score and rewrites mSgfFile,
                                    // so the file on disk follows each edit.
                                    if (mSgfEditor.place(intersection, true)) {
                                        clearTerrainMap();
                                        // 更新棋谱
                                        Sgf.writeToFile(mSgfGame, mSgfFile);
                                    }
                                    break;
                                case EDIT_MODE_WHITE:
                                    if (mSgfEditor.place(intersection, false)) {
                                        clearTerrainMap();
                                        // 更新棋谱
                                        Sgf.writeToFile(mSgfGame, mSgfFile);
                                    }
                                    break;
                                case EDIT_MODE_ERASER:
                                    // At the root node the eraser works on the game's own property
                                    // set; otherwise it works on the current node.
                                    PropertySet propertySet = mSgfEditor.getSgfNode().isRoot() ? mSgfEditor.getSgfGame() : mSgfEditor.getSgfNode();
                                    if (mSgfEditor.erase(propertySet, intersection)) {
                                        clearTerrainMap();
                                        // 更新棋谱
                                        Sgf.writeToFile(mSgfGame, mSgfFile);
                                    }
                                    break;
                                // Dead-stone marking is handled by the terrain map listener, so a
                                // board tap does nothing in this mode.
                                case EDIT_MODE_MARK_DEAD:
                                    break;
                            }
                            mBoardView.setHighlightIntersection(null);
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
        // Active only in mark-dead mode. It returns false in other modes, so the event is not
        // consumed here.
        mTerrainMapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Intersection intersection = mTerrainMapView.getNearestIntersection(event.getX(), event.getY());
                if (intersection != null) {
                    switch (mEditMode) {
                        case EDIT_MODE_MARK_DEAD:
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    mTerrainMapView.setHighlightIntersection(intersection);
                                    break;
                                case MotionEvent.ACTION_MOVE:
                                    mTerrainMapView.setHighlightIntersection(intersection);
                                    break;
                                case MotionEvent.ACTION_UP:
                                    // Tapping a stone flips the alive flag of its whole chain. An
                                    // empty point gives no chain, so nothing changes. A toggle is
                                    // then rescored with whichever method was last requested; with
                                    // STATE_END it is only stored.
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
                            break;
                    }
                }
                return mEditMode == EDIT_MODE_MARK_DEAD;
            }
        });

        // Holds the original photo, decoded in initData.
        mOriginalView = findViewById(R.id.img);

        mRefreshBtn = findViewById(R.id.refresh);
        mRefreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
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

        mScoreBtn = findViewById(R.id.score);
        mScoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                score();
            }
        });

        mBlackBtn = findViewById(R.id.black);
        mBlackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                black();
            }
        });

        mWhiteBtn = findViewById(R.id.white);
        mWhiteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                white();
            }
        });

        mEraserBtn = findViewById(R.id.eraser);
        mEraserBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eraser();
            }
        });

        mMarkDeadBtn = findViewById(R.id.mark_dead);
        // Matches the initial mEditMode of EDIT_MODE_MARK_DEAD.
        mMarkDeadBtn.setSelected(true);
        mMarkDeadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markDead();
            }
        });

        // done and change both fall back to the score dialog when there is no result yet.
        mDoneBtn = findViewById(R.id.done);
        mDoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                done();
            }
        });

        mChangeBtn = findViewById(R.id.change);
        mChangeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                change();
            }
        });


        mInfoView = findViewById(R.id.info);
        mResultView = findViewById(R.id.result);
    }

    /**
     * A missing or empty SGF path, a read error or a null parse leaves mSgfGame null. The activity
     * then finishes before any other setup.
     */
    private void initData() {
        String filePath = getIntent().getStringExtra(KEY_SGF_PATH);
        if (!TextUtils.isEmpty(filePath)) {
            mSgfFile = new File(filePath);
            try (InputStream inputStream = new BufferedInputStream(new FileInputStream(mSgfFile))) {
                mSgfGame = Sgf.createFromInputStream(inputStream);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (mSgfGame == null) {
            finish();
            return;
        }
        // The image path is used without a check, so callers must supply KEY_IMG_PATH.
        mImgFile = new File(getIntent().getStringExtra(KEY_IMG_PATH));

        // The editor works on mSgfGame itself, and this is the object the touch handlers write
        // back to mSgfFile.
        mSgfEditor = new SgfGameEditor(mSgfGame);
        mSgfEditor.setSupportPlace(true);
        mSgfEditor.setBoardChangedListener(new BoardChangedImpl(mBoardView));
        mOriginalView.setImageBitmap(BitmapFactory.decodeFile(mImgFile.getAbsolutePath()));

        // Ownership is requested so that the analyser can supply the territory array read in
        // onParsing.
        GtpClient engine = EngineFactory.create(this, EngineManager.getDefaultKataConfig(this), null);
        mAnalyser.setEngine(engine);
        mAnalyser.setRequestOwnership(true);
        // Both success and failure clear the connecting flag. On success the editor seeks its
        // current node again on the UI thread. If the user asked for a score while connecting,
        // analysis then starts for the side to move.
        mAnalyser.addAnalyserConnectionListener(new IAnalyserConnectionListener() {
            @Override
            public void onConnectSuccess(GtpClient client) {
                mIsAIConnecting = false;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSgfEditor.seek(mSgfEditor.getSgfNode());
                        if (mScoringDialog != null && mScoringDialog.isShowing()) {
                            mAnalyser.startAnalyse(mSgfEditor.getGoGame().getNextColor());
                        }
                    }
                });
            }

            @Override
            public void onConnectFail(GtpClient client, ConnectResult result) {
                mIsAIConnecting = false;
            }

            @Override
            public void onDisconnect(GtpClient client) {
            }
        });
        // Only onParsing acts. As soon as a territory array is available, parsing and analysis are
        // stopped so one array yields one score. The array is then handled on the UI thread.
        mAnalyser.addAnalyserStateListener(new IAnalyserStateListener() {
            @Override
            public void onParseStart() {
            }

            @Override
            public void onParsing() {
                final String[] territory = mAnalyser.getTerritory();
                if (territory != null) {
                    mAnalyser.stopParse();
                    mAnalyser.stopAnalyse(true);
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

        // Posting defers this until the board view has been laid out. Jumping to the last move
        // first makes that position the one the engine is synced to.
        mBoardView.post(new Runnable() {
            @Override
            public void run() {
                // 跳到最后一手
                mSgfEditor.last();
                // 连接到AI; the flag is set first, as the connection callbacks may come before
                // connect returns and clear it.
                mIsAIConnecting = true;
                mAnalyser.connect();
                // 使能AI
                mSgfEditor.setGameChangedListener(new GameChangedImpl(mAnalyser, mSgfEditor.getGoGame()));
            }
        });
    }

    /**
     * territory is read row-major, board size by board size. For a 19 board, row 2 column 3 is
     * index 2 * 19 + 3 = 41.
     */
    private void updateKataTerrainMap(String[] territory) {
        // Sized from the array, while the loops cover boardSize squared entries; both must match.
        float[] fateMap = new float[territory.length];
        StringBuilder builder = new StringBuilder();
        builder.append("UpdateKataTerrainMap:\n");
        int boardSize = mSgfGame.getBoardSize();
        for (int i = 0; i < boardSize; i++) {
            for (int j = 0; j < boardSize; j++) {
                int index = i * boardSize + j;
                float value = Util.parseFloat(territory[index]);
                // 根据下一手颜色调整符号
                if (mSgfEditor.getGoGame().getNextColor() == 1) {
                    fateMap[index] = value;
                } else {
                    fateMap[index] = -value;
                }
                // A leading space before non-negative values keeps the logged grid columns aligned
                // with negative ones.
                if (value >= 0) {
                    builder.append(" ");
                }
                builder.append(Util.formatFloat(value, 2)).append(", ");
            }
            builder.append("\n");
        }
        Log.e("KifuSnapPreview", builder.toString());
        // Marks the game's stones from the fate map before scoring, then uses the method matching
        // the pending request.
        FateAnalyser.kataFateAnalyse(mSgfEditor.getGoGame(), fateMap);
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
     * Drops the result and returns to STATE_END. Called after each accepted edit, after a refresh
     * and on the dialog's close choice.
     */
    private void clearTerrainMap() {
        mInfoView.setText("");
        mResultView.setText("");
        mTerrainMapView.reset();
        mScoreResult = null;
        mScoreState = STATE_END;
    }

    /**
     * Area score of the current game, recomputed in full each time a chain is toggled in this
     * state.
     */
    private void scoreInternal() {
        mScoreResult = ScoreAnalyser.score(mSgfEditor.getGoGame());
        updateScoreResult();
    }

    /**
     * Same flow as scoreInternal, but with TerrainAnalyser's estimate.
     */
    private void estimateInternal() {
        mScoreResult = TerrainAnalyser.estimate(mSgfEditor.getGoGame());
        updateScoreResult();
    }

    private void updateScoreResult() {
        // Shared points are split evenly between the two sides.
        float blackScore = mScoreResult.mBlackArea + mScoreResult.mSharedArea / 2f;
        float whiteScore = mScoreResult.mWhiteArea + mScoreResult.mSharedArea / 2f;
        // The analyser callback posts updateKataTerrainMap to the UI thread, so the views below
        // are touched there at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Example: black 190, white 171, no shared points, komi 7.5 gives (190 - 171 -
                // 7.5) / 2 = 5.75, so the black-lead text. A result of exactly zero shows the draw
                // text.
                float leadPoint = (blackScore - whiteScore - mSgfEditor.getGoGame().getKomi()) / 2f;
                if (leadPoint > 0) {
                    mInfoView.setText("黑棋:" + blackScore + "子 白棋:" + whiteScore + "子 黑领先" + leadPoint + "子");
                } else if (leadPoint < 0) {
                    mInfoView.setText("黑棋:" + blackScore + "子 白棋:" + whiteScore + "子 白领先" + -leadPoint + "子");
                } else {
                    mInfoView.setText("黑棋:" + blackScore + "子 白棋:" + whiteScore + "子 平局");
                }
                // Winner text, both maps and the progress dialog are all updated together, so the
                // overlay and texts always match one result.
                mResultView.setText(mScoreResult.getWinner(mSgfEditor.getGoGame().getKomi()));
                mTerrainMapView.setAliveMap(mScoreResult.mAliveMap);
                mTerrainMapView.setTerrainMap(mScoreResult.mTerrainMap);
                if (mScoringDialog != null && mScoringDialog.isShowing()) {
                    mScoringDialog.dismiss();
                }
            }
        });
    }

    /**
     * Asks for confirmation, then sends the image for remote recognition. If the new SGF parses,
     * the game, file and editor all switch to it and the score is cleared. If parsing fails or
     * returns null, the current game stays.
     */
    private void refresh() {
        showConfirmDialog("当前识谱不精准？要重新进行高精度识别吗？", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    new KifuSnapHelper().kifuSnapByRemote(KifuSnapPreviewActivity.this, mImgFile.getAbsolutePath(), new KifuSnapHelper.OnKifuSnapCallback() {
                        @Override
                        public void onKifuSnap(File sgf) {
                            try (InputStream inputStream = new BufferedInputStream(new FileInputStream(sgf))) {
                                SgfGame newSgf = Sgf.createFromInputStream(inputStream);
                                if (newSgf != null) {
                                    // The helper calls back on its worker thread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // All three are replaced together so that later edits,
                                            // sharing and done use the new file and game.
                                            mSgfFile = sgf;
                                            mSgfGame = newSgf;
                                            // 更新棋盘
                                            mSgfEditor.setSgfGame(mSgfGame);
                                            mSgfEditor.last();
                                            // 重置终局结果
                                            clearTerrainMap();
                                        }
                                    });
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * On Android N and later a FileProvider content URI is used, because file URIs cannot be
     * shared across apps there. The read grant lets the receiver open it. Any failure is caught
     * and only printed.
     */
    private void share() {
        try {
            Uri sgfUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                sgfUri = FileProvider.getUriForFile(this, Utils.getPackageName(this) + ".fileProvider", mSgfFile);
            } else {
                sgfUri = Uri.fromFile(mSgfFile);
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setType("*/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, sgfUri);
            // Without a game name, the share text becomes the player names, as in black name VS
            // white name.
            if (TextUtils.isEmpty(mSgfGame.getGameName())) {
                shareIntent.putExtra(Intent.EXTRA_TEXT, mSgfGame.getBlackName() + " VS " + mSgfGame.getWhiteName());
            } else {
                shareIntent.putExtra(Intent.EXTRA_TEXT, mSgfGame.getGameName());
            }
            startActivity(Intent.createChooser(shareIntent, Utils.getAppName(this)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * After storage permission is granted, the save dialog opens. A successful save repoints
     * mSgfFile, so later edits and done use the saved path.
     */
    private void save() {
        PermissionHelper.requestStoragePermission(this, new Runnable() {
            @Override
            public void run() {
                SgfSaveHelper.showSaveDialog(KifuSnapPreviewActivity.this, mSgfGame, new SgfSaveHelper.OnSgfSaveListener() {
                    @Override
                    public void onSave(String filePath, boolean sync) {
                        mSgfFile = new File(filePath);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }
        });
    }

    /**
     * Positive asks for an estimate, negative asks for a score, and neutral closes and clears. In
     * each branch mScoreState is set before analysis starts, so the territory callback knows which
     * method to run.
     */
    private void score() {
        showConfirmDialog("你要形势判断/点目吗？", "形势判断", "点目", "关闭", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        mScoreState = STATE_START_ESTIMATE;
                        if (mIsAIConnecting) {
                            // Cancelable by back but not by an outside touch. onConnectSuccess
                            // starts analysis once the engine is ready.
                            mScoringDialog = ProgressDialog.show(KifuSnapPreviewActivity.this, "", "正在形势判断...", false, true);
                            mScoringDialog.setCanceledOnTouchOutside(false);
                        } else {
                            mAnalyser.startAnalyse(mSgfEditor.getGoGame().getNextColor());
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        mScoreState = STATE_START_SCORE;
                        if (mIsAIConnecting) {
                            mScoringDialog = ProgressDialog.show(KifuSnapPreviewActivity.this, "", "正在点目...", false, true);
                            mScoringDialog.setCanceledOnTouchOutside(false);
                        } else {
                            mAnalyser.startAnalyse(mSgfEditor.getGoGame().getNextColor());
                        }
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        clearTerrainMap();
                        break;
                }
            }
        });
    }

    /**
     * Each mode button sets the mode and refreshes the selection, so exactly one tool appears
     * selected.
     */
    private void black() {
        mEditMode = EDIT_MODE_BLACK;
        updateEditModeState();
    }

    private void white() {
        mEditMode = EDIT_MODE_WHITE;
        updateEditModeState();
    }

    private void eraser() {
        mEditMode = EDIT_MODE_ERASER;
        updateEditModeState();
    }

    private void markDead() {
        mEditMode = EDIT_MODE_MARK_DEAD;
        updateEditModeState();
    }

    /**
     * Keeps exactly one of the four tool buttons selected, matching mEditMode.
     */
    private void updateEditModeState() {
        switch (mEditMode) {
            case EDIT_MODE_BLACK:
                mBlackBtn.setSelected(true);
                mWhiteBtn.setSelected(false);
                mEraserBtn.setSelected(false);
                mMarkDeadBtn.setSelected(false);
                break;
            case EDIT_MODE_WHITE:
                mBlackBtn.setSelected(false);
                mWhiteBtn.setSelected(true);
                mEraserBtn.setSelected(false);
                mMarkDeadBtn.setSelected(false);
                break;
            case EDIT_MODE_ERASER:
                mBlackBtn.setSelected(false);
                mWhiteBtn.setSelected(false);
                mEraserBtn.setSelected(true);
                mMarkDeadBtn.setSelected(false);
                break;
            case EDIT_MODE_MARK_DEAD:
                mBlackBtn.setSelected(false);
                mWhiteBtn.setSelected(false);
                mEraserBtn.setSelected(false);
                mMarkDeadBtn.setSelected(true);
                break;
        }
    }

    /**
     * Without a result this opens the score dialog instead of returning. Otherwise it returns
     * RESULT_OK with both paths and the winner text for the current komi.
     */
    private void done() {
        if (mScoreResult == null) {
            score();
            return;
        }
        Intent intent = new Intent();
        intent.putExtra(KEY_IMG_PATH, mImgFile.getAbsolutePath());
        intent.putExtra(KEY_SGF_PATH, mSgfFile.getAbsolutePath());
        intent.putExtra(KEY_RESULT, mScoreResult.getWinner(mSgfEditor.getGoGame().getKomi()));
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Needs a result as well. The radio button is preselected from the winner text: "黑胜" selects
     * black, "白胜" selects white, and any other text selects draw.
     */
    private void change() {
        if (mScoreResult == null) {
            score();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View layout = LayoutInflater.from(this).inflate(R.layout.aq_dialog_kifu_snap_change_result, null);
        // 根据点目结果判断默认选项
        final RadioGroup resultGroup = layout.findViewById(R.id.result_group);
        String winner = mScoreResult.getWinner(mSgfEditor.getGoGame().getKomi());
        if (winner.equals("黑胜")) {
            resultGroup.check(R.id.black_win);
        } else if (winner.equals("白胜")) {
            resultGroup.check(R.id.white_win);
        } else {
            resultGroup.check(R.id.draw);
        }

        builder.setView(layout);
        builder.setPositiveButton(getString(R.string.aq_dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the OK button stores the chosen outcome in mChangedWinner and shows it;
                // cancel leaves the result unchanged.
                int checkedId = resultGroup.getCheckedRadioButtonId();
                if (checkedId == R.id.black_win) {
                    mScoreResult.mChangedWinner = "黑胜";
                } else if (checkedId == R.id.white_win) {
                    mScoreResult.mChangedWinner = "白胜";
                } else {
                    mScoreResult.mChangedWinner = "和棋";
                }
                mResultView.setText(mScoreResult.mChangedWinner);
            }
        });
        builder.setNegativeButton(getString(R.string.aq_dialog_cancel), null);
        builder.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disconnects the analyser's engine connection when the activity is destroyed.
        mAnalyser.disconnect();
    }
}
