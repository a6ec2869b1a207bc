/*
 * Runs a game between two GTP clients on a background thread. After both clients connect, the loop
 * asks the side to move for a move with genMove, reports passes and resignations, relays the move
 * to the other client with playMove and then switches sides. The loop and stop() share the
 * volatile mIsStopped flag: stop() disconnects both clients, which releases a move request that is
 * still waiting, and the loop checks the flag after every genMove. Every callback goes to
 * mListener, so setGtpGameListener comes before start().
 */
package cn.garlavik.lib.go.gtp;

import cn.garlavik.lib.go.Go;
import cn.garlavik.lib.go.Intersection;

/**
 * Plays a game between two GTP clients on its own thread: each move that one client generates is
 * played on the other, passes included. Two passes in a row end the game for counting, and a
 * resignation ends it at once.
 */
public class GtpGame {

    private final GtpClient mBlack;
    private final GtpClient mWhite;
    private final boolean mBlackFirst;
    private volatile GtpGameListener mListener;
    private volatile boolean mIsStopped;

    /**
     * @param blackFirst true when black moves next
     */
    public GtpGame(GtpClient black, GtpClient white, boolean blackFirst) {
        mBlack = black;
        mWhite = white;
        mBlackFirst = blackFirst;
    }

    public void setGtpGameListener(GtpGameListener listener) {
        mListener = listener;
    }

    /**
     * Connects both clients and plays, without blocking the caller. The connect callbacks return
     * before the first move is asked for.
     */
    public void start() {
        new Thread("GtpGame") {
            @Override
            public void run() {
                play();
            }
        }.start();
    }

    /**
     * Ends the game and disconnects both clients, which wakes a waiting GtpHuman. Only the first
     * call, from any thread, fires onGameStop.
     */
    public void stop() {
        // The check and the set happen as one step under the lock, so two threads that call stop()
        // together disconnect the clients and notify only once.
        synchronized (this) {
            if (mIsStopped) {
                return;
            }
            mIsStopped = true;
        }
        mBlack.disconnect();
        mWhite.disconnect();
        mListener.onGameStop();
    }

    /**
     * Nothing pauses a game, so the clocks always run.
     */
    public boolean isPause() {
        return false;
    }

    private void play() {
        // The non-short-circuit & tries the white connect even when black fails, so both clients
        // always get a connect attempt and a success or fail callback.
        boolean connected = connect(mBlack, mBlackFirst) & connect(mWhite, !mBlackFirst);
        if (mIsStopped) {
            // Stopped while connecting: close what was started since.
            mBlack.disconnect();
            mWhite.disconnect();
            return;
        }
        if (!connected) {
            // Going through stop() disconnects whichever client did connect and fires onGameStop
            // once.
            stop();
            return;
        }
        mListener.onGameStart();
        boolean black = mBlackFirst;
        boolean lastPassed = false;
        while (true) {
            GtpClient mover = black ? mBlack : mWhite;
            GtpClient other = black ? mWhite : mBlack;
            Intersection move = mover.genMove(black);
            // A client disconnected by stop() answers with a pass, which is not a move.
            if (mIsStopped) {
                return;
            }
            // A resignation ends the loop before anything is relayed, so the other client never
            // receives it as a move.
            if (Go.isResign(move)) {
                mListener.onGameResign(black);
                break;
            }
            if (Go.isPass(move)) {
                mListener.onGamePass(black);
            }
            // Passes are relayed too, so both clients keep the same move sequence and the same
            // side to move.
            other.playMove(move, black);
            // For example, black passes, so lastPassed becomes true, and then white passes:
            // white's pass is relayed to black and onGameScore ends the game. If white plays a
            // stone instead, lastPassed resets to false.
            if (Go.isPass(move) && lastPassed) {
                mListener.onGameScore();
                break;
            }
            lastPassed = Go.isPass(move);
            black = !black;
        }
        // After a normal end this disconnects both clients and fires onGameStop. A game stopped
        // elsewhere has already returned above without reaching this line.
        stop();
    }

    private boolean connect(GtpClient client, boolean first) {
        if (client.connect().isConnected()) {
            mListener.onConnectSuccess(client, first);
            return true;
        }
        mListener.onConnectFail(client, first);
        return false;
    }
}
