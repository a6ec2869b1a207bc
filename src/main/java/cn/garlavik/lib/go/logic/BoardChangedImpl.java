/*
 * Bridges board events to a BoardView: every callback posts the matching view change to the
 * Android main looper, then, on the caller's thread, passes the same event on to an optional
 * second listener. The view is thus only touched on the main thread. The forwarded listener is
 * called at once, so it may hear of an event before the posted view change has run. Every callback
 * follows this post-then-forward pattern, so a new callback needs both steps.
 */
package cn.garlavik.lib.go.logic;

import android.os.Handler;
import android.os.Looper;

import cn.garlavik.lib.go.Chain;
import cn.garlavik.lib.go.Stone;
import cn.garlavik.lib.go.board.BoardView;
import cn.garlavik.lib.go.board.markup.Markup;

import java.util.List;

/**
 * BoardView的变动实现
 */
public class BoardChangedImpl implements IBoardChangedListener {

    /**
     * Bound to the main looper explicitly, so this object can be built on any thread and still
     * deliver view updates to the UI thread.
     */
    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Must be non-null; a null view would not fail here but later, inside a posted runnable on the
     * main thread.
     */
    private BoardView mBoardView;
    /**
     * Optional; when null, every callback skips the forwarding step.
     */
    private IBoardChangedListener mBoardListener;

    public BoardChangedImpl(BoardView boardView) {
        // Without an extra listener, events only update the view.
        this(boardView, null);
    }

    public BoardChangedImpl(BoardView boardView, IBoardChangedListener listener) {
        this.mBoardView = boardView;
        this.mBoardListener = listener;
    }

    @Override
    public void onPlayStone(final Stone stone) {
        // Posting, rather than calling the view directly, keeps the BoardView call on the main
        // thread whichever thread reports the move; the stone reference is captured and read only
        // when the runnable runs.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mBoardView.addStone(stone);
            }
        });
        if (mBoardListener != null) {
            mBoardListener.onPlayStone(stone);
        }
    }

    @Override
    public void onPlayChain(final Chain chain) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mBoardView.addChain(chain);
            }
        });
        if (mBoardListener != null) {
            mBoardListener.onPlayChain(chain);
        }
    }

    @Override
    public void onCaptureStone(final Stone stone, final boolean animation) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The animation flag goes to the view unchanged; the interface names this
                // parameter bPlay.
                mBoardView.removeStone(stone, animation);
            }
        });
        if (mBoardListener != null) {
            mBoardListener.onCaptureStone(stone, animation);
        }
    }

    @Override
    public void onCaptureChain(final Chain chain, final boolean animation) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mBoardView.removeChain(chain, animation);
            }
        });
        if (mBoardListener != null) {
            mBoardListener.onCaptureChain(chain, animation);
        }
    }

    @Override
    public void onPlacePlacementStones(final List<Stone> stones) {
        // The list itself, not a copy, is captured, so any change the caller makes to it before
        // the runnable runs is what the view receives.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mBoardView.addStones(stones);
            }
        });
        if (mBoardListener != null) {
            mBoardListener.onPlacePlacementStones(stones);
        }
    }

    @Override
    public void onRemovePlacementStones(final List<Stone> stones) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mBoardView.removeStones(stones);
            }
        });
        if (mBoardListener != null) {
            mBoardListener.onRemovePlacementStones(stones);
        }
    }

    @Override
    public void onClearBoard() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Clearing the board maps to a full view reset.
                mBoardView.reset();
            }
        });
        if (mBoardListener != null) {
            mBoardListener.onClearBoard();
        }
    }

    @Override
    public void onHighlightStoneUpdated(final Stone stone) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Replaces the view's highlighted stone with the one just reported.
                mBoardView.setHighlightStone(stone);
            }
        });
        if (mBoardListener != null) {
            mBoardListener.onHighlightStoneUpdated(stone);
        }
    }

    @Override
    public void onAddMarkup(final Markup markup) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mBoardView.addMarkup(markup);
            }
        });
        if (mBoardListener != null) {
            mBoardListener.onAddMarkup(markup);
        }
    }

    @Override
    public void onClearMarkups() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Removes all markups from the view, matching onAddMarkup's additions.
                mBoardView.clearMarkups();
            }
        });
        if (mBoardListener != null) {
            mBoardListener.onClearMarkups();
        }
    }
}
