/*
 * Bridges script calls from a web view to an interactive Go board. openBoard places a board view
 * and a same-sized terrain overlay, loads or creates an SGF game, and starts a GTP game between
 * two locally driven clients, one for the player and one for the other side. Moves from taps and
 * script calls wait in mPlayLock. A background thread plays one of them each time a genmove token
 * lands in mGenMoveLock. Successful play, undo and clear_board completions are then applied to the
 * SGF editor. Scoring asks an analyser for ownership, marks dead chains and reports areas through
 * mScoreCallback, while mScoreState decides which view accepts touches.
 */
package cn.garlavik.aq.appcloud;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cn.garlavik.aq.appcloud.common.EngineFactory;
import cn.garlavik.aq.appcloud.common.EngineManager;
import cn.garlavik.aq.appcloud.common.FateAnalyser;
import cn.garlavik.aq.appcloud.common.ScoreAnalyser;
import cn.garlavik.aq.appcloud.common.ScoreResult;
import cn.garlavik.aq.appcloud.common.SoundEffectPlayer;
import cn.garlavik.aq.appcloud.common.TerrainAnalyser;
import cn.garlavik.lib.go.Chain;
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

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoardModule extends UZModule implements GtpCommandListener, IAnalyserStateListener {

    /**
     * Values of the "type" field sent through mPlayCallback.
     */
    private static final int CALLBACK_TYPE_CLICK = 0;
    private static final int CALLBACK_TYPE_CONFIRM_PLAY = 1;

    /**
     * Scoring phase. The board view takes touches only in STATE_END, and the terrain overlay acts
     * only while scoring or estimating. STATE_SCORE_WAITING makes neither act.
     */
    private static final int STATE_END = 0;
    private static final int STATE_START_SCORE = 1;
    private static final int STATE_START_ESTIMATE = 2;
    private static final int STATE_SCORE_WAITING = 3;

    private TerrainMapView mTerrainMapView;
    private BoardView mBoardView;

    private IAnalyser mScoreAnalyser;
    /**
     * True unless openBoard received color "W"; decides which client a queued move goes to.
     */
    private boolean mIsPlayBlack;
    private int mHandicap;

    /**
     * Set on every genmove start. It is true while mOtherClient is asked for a move, which blocks
     * the player's undo, pass, resign and confirm and marks clicks as invalid.
     */
    private boolean mIsOtherThinking = false;
    /**
     * Both sides are GtpHuman clients whose moves are fed by the play thread below.
     */
    private final GtpClient mMineClient = new GtpHuman();
    private final GtpClient mOtherClient = new GtpHuman();
    private GtpGame mGtpGame = null;

    /**
     * Kept for reuse: every click, confirmation and handicap stone is reported through this same
     * context until closeBoard clears it.
     */
    private UZModuleContext mPlayCallback;
    /**
     * Set by score, agreeScore and estimate; receives score results when a callback is requested.
     */
    private UZModuleContext mScoreCallback;

    /**
     * Queued moves as (intersection, isBlack); pass and resign travel as the special intersections
     * from Go. The queue is unbounded, so offer always succeeds.
     */
    private final BlockingQueue<Pair<Intersection, Boolean>> mPlayLock = new LinkedBlockingDeque<>();
    /**
     * Capacity one. Each genmove start offers a token, and offer drops it while one is still
     * pending. The play thread takes a token before each move, so at most one queued move is
     * played per token.
     */
    private final BlockingQueue<Boolean> mGenMoveLock = new LinkedBlockingDeque<>(1);
    private Thread mPlayThread;

    private SgfGame mSgfGame;
    private SgfGameEditor mSgfEditor;
    private ScoreResult mScoreResult;
    private int mScoreState = STATE_END;

    public BoardModule(UZWebView uzWebView) {
        super(uzWebView);
    }

    /**
     * Views are built together and attached only when they have no parent, so calling again reuses
     * them. A zero or missing w or h becomes MATCH_PARENT, x and y become left and top margins,
     * and both views get identical bounds so the overlay covers the board.
     */
    public void jsmethod_openBoard(final UZModuleContext moduleContext) {
        Log.e("BoardModule", "openBoard");
        mPlayCallback = moduleContext;

        int x = moduleContext.optInt("x");
        int y = moduleContext.optInt("y");
        int w = moduleContext.optInt("w");
        int h = moduleContext.optInt("h");
        if (w == 0) {
            w = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        if (h == 0) {
            h = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        if (mBoardView == null || mTerrainMapView == null) {
            initBoardView();
            initTerrainMapView();
        }
        String fixedOn = moduleContext.optString("fixedOn");
        boolean fixed = moduleContext.optBoolean("fixed", true);
        if (mBoardView.getParent() == null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
            params.leftMargin = x;
            params.topMargin = y;
            insertViewToCurWindow(mBoardView, params, fixedOn, fixed);
        }
        if (mTerrainMapView.getParent() == null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
            params.leftMargin = x;
            params.topMargin = y;
            insertViewToCurWindow(mTerrainMapView, params, fixedOn, fixed);
        }
        // Any color except "W", including none, means the player takes black; handicap defaults to
        // 0, and an empty sgf starts a fresh game.
        mIsPlayBlack = !"W".equals(moduleContext.optString("color", ""));
        mHandicap = moduleContext.optInt("handicap", 0);
        startGame(moduleContext.optString("sgf", ""));
    }

    private void initBoardView() {
        mBoardView = new BoardView(context());

        GoTheme theme = new WoodTheme(
                new GoTheme.DrawableCache(context(), 360 * 1024));

        mBoardView.setGoTheme(theme);
        mBoardView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.e("BoardModule", "BoardView onTouch");
                Intersection nearest = mBoardView.getNearestIntersection(event.getX(), event.getY());
                // Touches count only near an intersection and while no scoring is in progress; the
                // listener returns true in every case.
                if (nearest != null && mScoreState == STATE_END) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_MOVE:
                            mBoardView.setHighlightIntersection(nearest);
                            break;
                        case MotionEvent.ACTION_UP:
                            // Reports the highlighted point rather than the one under the finger,
                            // and leaves the highlight set so confirmPlay can read it later. valid
                            // is true only when the other side is not thinking and the point is
                            // legal in the current position.
                            Intersection intersection = mBoardView.getHighlightIntersection();
                            callbackPlay(intersection, CALLBACK_TYPE_CLICK,
                                    !mIsOtherThinking && intersection != null && mSgfEditor.getGoGame().isLegal(intersection));
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            mBoardView.setHighlightIntersection(null);
                            break;
                    }
                }
                return true;
            }
        });
    }

    // 点击落子
    private void callbackPlay(Intersection intersection, int type, boolean legal) {
        // Nothing is sent before openBoard or after closeBoard. color names the side to move: a
        // next color of -1 gives W and anything else gives B. x and y are left out when the
        // intersection is null.
        if (mPlayCallback != null) {
            Log.e("BoardModule", "callbackPlay");
            try {
                JSONObject result = new JSONObject();
                if (intersection != null) {
                    result.put("x", intersection.x);
                    result.put("y", intersection.y);
                }
                result.put("color", mSgfEditor.getGoGame().getNextColor() == -1 ? "W" : "B");
                result.put("type", type); // 0点击 1确认按钮
                result.put("valid", legal); // 是否可以落子
                mPlayCallback.success(result, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void initTerrainMapView() {
        mTerrainMapView = new TerrainMapView(context());
        // While scoring or estimating, lifting a finger on one of the player's own chains flips it
        // between alive and dead and recomputes the result with a callback. In STATE_END the event
        // is left unconsumed, so it may reach the board view; in any other state it is swallowed.
        mTerrainMapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                Log.e("BoardModule", "TerrainMapView onTouch");
                boolean consume = false;

                Intersection intersection = mTerrainMapView.getNearestIntersection(event.getX(), event.getY());
                if (intersection != null && (mScoreState == STATE_START_SCORE || mScoreState == STATE_START_ESTIMATE)) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            mTerrainMapView.setHighlightIntersection(intersection);
                            break;

                        case MotionEvent.ACTION_MOVE:
                            mTerrainMapView.setHighlightIntersection(intersection);
                            break;

                        case MotionEvent.ACTION_UP:
                            Chain chain = mSgfEditor.getGoGame().getChain(intersection);
                            // 黑棋颜色为1
                            if (chain != null && (chain.getColor() == 1) == mIsPlayBlack) {
                                chain.setAlive(!chain.isAlive());
                                List<Intersection> lastSwitchedDeath = new ArrayList<>();
                                // One stone stands for the whole chain in the toggleDeath list
                                // sent to script.
                                lastSwitchedDeath.add(chain.getStones().iterator().next().intersection);
                                switch (mScoreState) {
                                    case STATE_START_SCORE:
                                        scoreInternal(lastSwitchedDeath, true);
                                        break;
                                    case STATE_START_ESTIMATE:
                                        estimateInternal(lastSwitchedDeath, true);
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
                if (mScoreState != STATE_END) {
                    // 整盘状态下拦截事件，不允许点击
                    consume = true;
                }
                return consume;
            }
        });
    }

    /**
     * A fresh 19x19 game with komi 7.5, an empty root node, and a name made of a fixed prefix plus
     * today's date as yyyyMMdd in the default locale.
     */
    private SgfGame createNewSgfGame() {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

        SgfGame game = new SgfGame();
        game.setGameName("星空弈赛" + df.format(System.currentTimeMillis()));
        game.setBoardSize(19);
        game.setKomi(7.5f);
        game.setRootNode(new SgfNode());
        return game;
    }

    /**
     * The analyser and the play thread are created only when missing, so they survive a second
     * openBoard but are rebuilt after closeBoard. The editor is always new and drives the board
     * view and the game-change listener.
     */
    private void startGame(String gameStr) {
        final boolean continuePlay = !TextUtils.isEmpty(gameStr);
        if (continuePlay) {
            mSgfGame = Sgf.createFromString(gameStr);
        } else {
            mSgfGame = createNewSgfGame();
        }

        initScoreAnalyser();
        initPlayThread();

        mSgfEditor = new SgfGameEditor(mSgfGame);
        mSgfEditor.setBoardChangedListener(new BoardChangedImpl(mBoardView));
        mSgfEditor.setGameChangedListener(new GameChangedImpl(mScoreAnalyser, mSgfEditor.getGoGame(),
                new SoundEffectPlayer(activity(), mBoardView.getGoTheme().mSoundEffect)));

        // Deferred onto the board view's queue: moves to the last node of the loaded game, then
        // starts GTP, resetting the engine board only for a new game.
        mBoardView.post(new Runnable() {
            @Override
            public void run() {
                mSgfEditor.last();

                resetGtpGame(!continuePlay);
            }
        });
    }

    /**
     * Requesting ownership is what later lets onParsing receive territory values. The listener is
     * removed before being added, so this module is registered once.
     */
    private void initScoreAnalyser() {
        if (mScoreAnalyser == null) {
            GtpClient client = EngineFactory.create(context(),
                    EngineManager.getDefaultKataConfig(context()), null);
            mScoreAnalyser = new AhQAnalyser();
            mScoreAnalyser.setEngine(client);
            mScoreAnalyser.setRequestOwnership(true);

            mScoreAnalyser.removeAnalyserStateListener(this);
            mScoreAnalyser.addAnalyserStateListener(this);
            mScoreAnalyser.connect();
        }
    }

    private void initPlayThread() {
        if (mPlayThread == null) {
            mPlayThread = new Thread() {
                @Override
                public void run() {
                    // The loop ends once stopGame nulls mScoreAnalyser. Its interrupt wakes a
                    // blocked take, the exception is logged, and the loop condition is checked
                    // again.
                    while (mScoreAnalyser != null) {
                        try {
                            // Waits for a genmove token first, so a queued move is played only
                            // after a move has been requested.
                            mGenMoveLock.take();
                            Pair<Intersection, Boolean> move = mPlayLock.take();
                            Log.e("BoardModule", "take:" + move);
                            if (move != null) {
                                // A move of the player's color goes to mMineClient and any other
                                // goes to mOtherClient with the opposite color. For example, when
                                // playing white, a script move with color B has second true, which
                                // differs from false, so mOtherClient plays it as black.
                                if (move.second == mIsPlayBlack) {
                                    mMineClient.playMove(move.first, mIsPlayBlack);
                                } else {
                                    mOtherClient.playMove(move.first, !mIsPlayBlack);
                                }
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            mPlayThread.start();
        }
    }

    private void resetGtpGame(boolean reset) {
        // A board opened again stops its previous game, which plays on the same two clients.
        if (mGtpGame != null) {
            mGtpGame.stop();
        }
        // mMineClient reports its commands from the start; mOtherClient gets this listener only
        // once connected.
        mMineClient.setGtpCommandListener(this);

        // 下一手颜色为1时黑方先行
        if (mIsPlayBlack) {
            // The player's client is passed first when playing black and second when playing
            // white.
            mGtpGame = new GtpGame(mMineClient, mOtherClient,
                    mSgfEditor.getGoGame().getNextColor() == 1);
        } else {
            mGtpGame = new GtpGame(mOtherClient, mMineClient,
                    mSgfEditor.getGoGame().getNextColor() == 1);
        }
        mGtpGame.setGtpGameListener(new GtpGameListener() {
            @Override
            public void onGameScore() {
            }

            @Override
            public void onGamePass(boolean isBlackPass) {
            }

            @Override
            public void onGameResign(boolean isBlackResign) {
            }

            @Override
            public void onGamePause() {
            }

            @Override
            public void onGameResume() {
            }

            @Override
            public void onGameStart() {
                Log.e("BoardModule", "onGameStart");
            }

            @Override
            public void onGameStop() {
                Log.e("BoardModule", "onGameStop");
            }

            @Override
            public void onConnectSuccess(GtpClient gtpClient, boolean first) {
                Log.e("BoardModule", "onConnectSuccess");

                // Only the other client's connection triggers setup. Continuing a loaded game
                // replays its history into that client. A new game clears the board, and that
                // completion also clears the editor. It then places handicap stones as black and
                // reports each to script as a confirmed play.
                if (gtpClient == mOtherClient) {
                    if (!reset) {
                        for (Move move : mSgfEditor.getGoGame().getHistory()) {
                            gtpClient.playMove(move.getStone().intersection, move.getStone().color == 1);
                            // Stops at the move the editor is on, so later moves in the history
                            // are not replayed.
                            if (move.equals(mSgfEditor.getGoGame().getCurrentMove())) {
                                break;
                            }
                        }
                        gtpClient.setGtpCommandListener(BoardModule.this);
                        return;
                    }
                    gtpClient.setGtpCommandListener(BoardModule.this);
                    gtpClient.clearBoard();

                    List<Intersection> handicapPoints = HandicapManager.getHandicapIntersections(
                            mSgfEditor.getGoGame().getBoardSize(), mHandicap);
                    for (Intersection intersection : handicapPoints) {
                        gtpClient.playMove(intersection, true);
                        callbackPlay(intersection, CALLBACK_TYPE_CONFIRM_PLAY, true);
                    }
                }
            }

            @Override
            public void onConnectFail(GtpClient gtpClient, boolean first) {
                Log.e("BoardModule", "onConnectFail");
            }
        });
        mGtpGame.start();
    }

    /**
     * Tears down in order: the editor board is cleared and dropped, and the overlay is reset. The
     * analyser is disconnected and nulled so the play thread's loop ends, then the thread is
     * interrupted, the GTP game stopped, and both queues emptied.
     */
    private void stopGame() {
        if (mSgfEditor != null) {
            mSgfEditor.clearBoard();
            mSgfEditor = null;
        }
        clearTerrainMap();
        if (mScoreAnalyser != null) {
            mScoreAnalyser.removeAnalyserStateListener(this);
            mScoreAnalyser.disconnect();
            mScoreAnalyser = null;
        }
        if (mPlayThread != null) {
            mPlayThread.interrupt();
            mPlayThread = null;
        }
        if (mGtpGame != null) {
            mGtpGame.stop();
            mGtpGame = null;
        }
        // Moves and genmove signals left unconsumed belong to this game, not to the next one.
        mPlayLock.clear();
        mGenMoveLock.clear();
    }

    /**
     * territory holds boardSize*boardSize values in row-major order, so with 19 lines the point
     * x=3, y=2 is at index 2*19+3=41. Each value is kept when black is to move and negated
     * otherwise, so 0.8 with white to move becomes -0.8 and the sign no longer depends on whose
     * turn it is.
     */
    private void updateKataTerrainMap(final String[] territory) {
        float[] ownership = new float[territory.length];
        StringBuilder sb = new StringBuilder();
        sb.append("UpdateKataTerrainMap:\n");
        int boardSize = mSgfGame.getBoardSize();
        for (int y = 0; y < boardSize; y++) {
            for (int x = 0; x < boardSize; x++) {
                int valuePos = y * boardSize + x;
                float value = Util.parseFloat(territory[valuePos]);
                if (mSgfEditor.getGoGame().getNextColor() == 1) {
                    ownership[valuePos] = value;
                } else {
                    ownership[valuePos] = -value;
                }
                // Pads non-negative values with a space so logged columns line up with negative
                // ones.
                if (value >= 0) {
                    sb.append(" ");
                }
                sb.append(Util.formatFloat(value, 2));
                sb.append(", ");
            }
            sb.append("\n");
        }
        Log.e("BoardModule", sb.toString());

        // FateAnalyser sets each chain's alive flag from these values; one stone from each chain
        // left dead is then sent to script.
        FateAnalyser.kataFateAnalyse(mSgfEditor.getGoGame(), ownership);

        List<Intersection> lastSwitchedDeath = new ArrayList<>();
        for (Chain chain : mSgfEditor.getGoGame().getChains()) {
            if (!chain.isAlive()) {
                lastSwitchedDeath.add(chain.getStones().iterator().next().intersection);
            }
        }
        // If scoring was cancelled or frozen before the values arrived, the chains are still
        // marked, but no result is computed or sent.
        switch (mScoreState) {
            case STATE_START_SCORE:
                scoreInternal(lastSwitchedDeath, true);
                break;
            case STATE_START_ESTIMATE:
                estimateInternal(lastSwitchedDeath, true);
                break;
        }
    }

    /**
     * Returning to STATE_END hands touches back to the board.
     */
    private void clearTerrainMap() {
        mTerrainMapView.reset();
        mScoreResult = null;
        mScoreState = STATE_END;
    }

    /**
     * Scores from the chains' current alive flags; estimateInternal differs only in using
     * TerrainAnalyser.
     */
    private void scoreInternal(final List<Intersection> lastSwitchedDeath, final boolean callback) {
        mScoreResult = ScoreAnalyser.score(mSgfEditor.getGoGame());
        updateScoreResult(lastSwitchedDeath, callback);
    }

    private void estimateInternal(final List<Intersection> lastSwitchedDeath, final boolean callback) {
        mScoreResult = TerrainAnalyser.estimate(mSgfEditor.getGoGame());
        updateScoreResult(lastSwitchedDeath, callback);
    }

    /**
     * Shared points are split evenly: a black area of 180, a white area of 170 and 11 shared
     * points give 185.5 and 175.5. Komi is not added here. With callback false, only the overlay
     * is redrawn.
     */
    private void updateScoreResult(final List<Intersection> lastSwitchedDeath, final boolean callback) {
        // Read once here: the UI thread may clear mScoreResult before the runnable runs.
        final ScoreResult scoreResult = mScoreResult;
        final float blackScore = scoreResult.mBlackArea + scoreResult.mSharedArea / 2.0F;
        final float whiteScore = scoreResult.mWhiteArea + scoreResult.mSharedArea / 2.0F;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mScoreCallback != null && callback) {
                    Log.e("BoardModule", "callbackScore");
                    try {
                        JSONObject result = new JSONObject();
                        JSONArray swapDead = new JSONArray();
                        for (Intersection intersection : lastSwitchedDeath) {
                            JSONObject point = new JSONObject();
                            point.put("x", intersection.x);
                            point.put("y", intersection.y);
                            swapDead.put(point);
                        }
                        result.put("toggleDeath", swapDead);
                        result.put("blackScore", blackScore);
                        result.put("whiteScore", whiteScore);
                        mScoreCallback.success(result, false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                mTerrainMapView.setAliveMap(scoreResult.mAliveMap);
                mTerrainMapView.setTerrainMap(scoreResult.mTerrainMap);
            }
        });
    }

    /**
     * Any change of position discards a score shown on the overlay.
     */
    private void updateSgfNode() {
        clearTerrainMap();
    }

    ///////////////////////////////////////////////////////////////////////////
    // JS调用方法
    ///////////////////////////////////////////////////////////////////////////

    // 关闭
    public void jsmethod_closeBoard(final UZModuleContext moduleContext) {
        // Both views are created together and nulled together. stopGame runs before they are
        // detached.
        if (mBoardView != null || mTerrainMapView != null) {
            mPlayCallback = null;
            mScoreCallback = null;

            stopGame();
            mBoardView.setOnTouchListener(null);
            mTerrainMapView.setOnTouchListener(null);
            removeViewFromCurWindow(mBoardView);
            removeViewFromCurWindow(mTerrainMapView);
            mBoardView = null;
            mTerrainMapView = null;
            Log.e("BoardModule", "closeBoard");
        }
    }

    // 悔棋
    public void jsmethod_undo(final UZModuleContext moduleContext) {
        Log.e("BoardModule", "undo:" + mIsOtherThinking);
        if (!mIsOtherThinking) {
            // The board is rolled back only when the undo completes in onCommandComplete.
            mOtherClient.undo(true);
        }
    }

    // 跳过
    public void jsmethod_pass(final UZModuleContext moduleContext) {
        Log.e("BoardModule", "pass:" + mIsOtherThinking);
        if (!mIsOtherThinking) {
            // Queued with the player's color; it is played when the next genmove token arrives.
            mPlayLock.offer(new Pair<>(Go.pass(), mIsPlayBlack));
        }
    }

    // 认输
    public void jsmethod_resign(final UZModuleContext moduleContext) {
        Log.e("BoardModule", "resign:" + mIsOtherThinking);
        if (!mIsOtherThinking) {
            // Queued like a pass, so it also waits for a genmove token.
            mPlayLock.offer(new Pair<>(Go.resign(), mIsPlayBlack));
        }
    }

    // 确认落子
    public void jsmethod_confirmPlay(final UZModuleContext moduleContext) {
        Log.e("BoardModule", "confirmPlay:" + mIsOtherThinking);
        if (!mIsOtherThinking) {
            // Uses the point left highlighted by the last touch and rechecks legality, since the
            // position may have changed after the click.
            Intersection intersection = mBoardView.getHighlightIntersection();
            if (intersection != null && mSgfEditor.getGoGame().isLegal(intersection)) {
                mPlayLock.offer(new Pair<>(intersection, mIsPlayBlack));
                callbackPlay(intersection, CALLBACK_TYPE_CONFIRM_PLAY, true);
            }
        }
    }

    // 落子
    public void jsmethod_play(final UZModuleContext moduleContext) {
        // Unlike the other move methods, this ignores mIsOtherThinking, so script can supply moves
        // for either side. Color B means black and anything else white, and a missing x or y reads
        // as 0.
        int x = moduleContext.optInt("x");
        int y = moduleContext.optInt("y");
        String color = moduleContext.optString("color");
        Log.e("BoardModule", "play:" + x + " " + y + " " + color);
        Intersection intersection = new Intersection(x, y);
        if (mSgfEditor.getGoGame().isLegal(intersection)) {
            mPlayLock.offer(new Pair<>(intersection, "B".equals(color)));
        }
    }

    // 死活模式切换
    public void jsmethod_toggleDeath(final UZModuleContext moduleContext) {
        Log.e("BoardModule", "toggleDeath");
        int x = moduleContext.optInt("x");
        int y = moduleContext.optInt("y");
        // Any chain can be toggled here, whatever its color. The result is always recomputed with
        // score rather than estimate, and no callback is sent.
        Chain chain = mSgfEditor.getGoGame().getChain(new Intersection(x, y));
        if (chain != null) {
            chain.setAlive(!chain.isAlive());
            scoreInternal(new ArrayList<Intersection>(), false);
        }
    }

    // 结束死活模式，开始确认胜负
    public void jsmethod_stopToggleDeath(final UZModuleContext moduleContext) {
        // Overlay touches are then swallowed without effect, and the board stays locked because
        // the state is not STATE_END.
        mScoreState = STATE_SCORE_WAITING;
    }

    // 继续死活模式
    public void jsmethod_continueToggleDeath(final UZModuleContext moduleContext) {
        mScoreState = STATE_START_SCORE;
    }

    // 申请点目
    public void jsmethod_score(final UZModuleContext moduleContext) {
        Log.e("BoardModule", "score");
        mScoreCallback = moduleContext;
        mScoreState = STATE_START_SCORE;
        // The ownership result arrives later through onParsing; with no analyser, only the state
        // changes.
        if (mScoreAnalyser != null) {
            mScoreAnalyser.startAnalyse(mSgfEditor.getGoGame().getNextColor());
        }
    }

    // 同意点目
    public void jsmethod_agreeScore(final UZModuleContext moduleContext) {
        Log.e("BoardModule", "agreeScore");
        // Scores at once from the current alive flags, without asking the analyser and without
        // sending a result.
        mScoreCallback = moduleContext;
        mScoreState = STATE_START_SCORE;
        scoreInternal(new ArrayList<Intersection>(), false);
    }

    // 申请虚函
    public void jsmethod_estimate(final UZModuleContext moduleContext) {
        Log.e("BoardModule", "estimate");
        mScoreCallback = moduleContext;
        mScoreState = STATE_START_ESTIMATE;
        // Same flow as score, but the result is computed with estimateInternal.
        if (mScoreAnalyser != null) {
            mScoreAnalyser.startAnalyse(mSgfEditor.getGoGame().getNextColor());
        }
    }

    // 取消点目虚函
    public void jsmethod_cancelEstimate(final UZModuleContext moduleContext) {
        // Drops the callback and returns to STATE_END. Analysis already running is not stopped
        // here, so values that arrive later only mark chains.
        Log.e("BoardModule", "cancelScoreOrEstimate");
        mScoreCallback = null;
        clearTerrainMap();
    }

    @Override
    public void onCommandStart(GtpClient gtpClient, String command) {
        Log.e("BoardModule", "onCommandStart:" + gtpClient + " " + command);
        // Each genmove start records who must move and offers a token to the play thread. offer
        // returns at once and drops the token if one is still pending.
        if (GtpCommand.GEN_MOVE.belongsTo(command)) {
            mIsOtherThinking = gtpClient == mOtherClient;
            mGenMoveLock.offer(mIsOtherThinking);
        }
    }

    @Override
    public void onCommandComplete(GtpClient gtpClient, String command, String response) {
        Log.e("BoardModule", "onCommandComplete:" + gtpClient + " " + command + " " + response);
        // Only successful responses change the editor, and each change clears any score overlay on
        // the UI thread.
        if (GtpClient.success(response)) {
            if (GtpCommand.PLAY.belongsTo(command)) {
                List<String> items = GtpCommand.PLAY.decompose(command);
                // A play command decomposes into the command name, a color and a coordinate; a
                // command with any other item count is ignored.
                if (items.size() == 3) {
                    String colorStr = items.get(1);
                    String coord = items.get(2);

                    Stone stone = new Stone();
                    // 黑为1，白为-1
                    if (colorStr.startsWith("b")) {
                        stone.color = 1;
                    } else {
                        stone.color = -1;
                    }
                    // The coordinate string is converted using the current board size.
                    stone.intersection = GtpUtil.coordinate2Point(coord, mSgfEditor.getGoGame().getBoardSize());
                    // The overlay is cleared only when the editor accepts the move.
                    if (mSgfEditor.play(stone.intersection, stone.color == 1)) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateSgfNode();
                            }
                        });
                    }
                }
            } else if (GtpCommand.UNDO.belongsTo(command)) {
                // A null from retract means nothing was taken back, so the overlay is kept.
                if (mSgfEditor.retract() != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateSgfNode();
                        }
                    });
                }
            } else if (GtpCommand.CLEAR_BOARD.belongsTo(command)) {
                mSgfEditor.clearBoard();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateSgfNode();
                    }
                });
            }
        }
    }

    @Override
    public void onAnalyseStart() {
    }

    @Override
    public void onAnalyseStop() {
    }

    @Override
    public void onParseStart() {
    }

    @Override
    public void onParseStop() {
    }

    @Override
    public void onParsing() {
        // 收到子力归属
        final String[] territory = mScoreAnalyser.getTerritory();
        // With no territory yet, nothing happens and parsing goes on. Once values appear, parsing
        // and analysis are stopped, so only this result is applied.
        if (territory != null) {
            mScoreAnalyser.stopParse();
            mScoreAnalyser.stopAnalyse(true);

            // The game and the board are changed on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateKataTerrainMap(territory);
                }
            });
        }
    }

    @Override
    protected void onClean() {
        Log.e("BoardModule", "onClean");
        // closeBoard ignores its argument, so null is passed; it does nothing when the views were
        // never opened.
        jsmethod_closeBoard(null);
        super.onClean();
    }

}
