/*
 * Keeps an analyser in step with a Game: each game event is first replayed on the analyser. The
 * analyser's colour to analyse is then set from the game's next colour, and only after that is the
 * optional listener told. The colour used is whatever the Game reports at that moment, so the Game
 * should already show the event's result when these callbacks arrive.
 */
package cn.garlavik.lib.go.logic;

import cn.garlavik.lib.go.Game;
import cn.garlavik.lib.go.Stone;
import cn.garlavik.lib.go.analyser.IAnalyser;

import java.util.ArrayList;

/**
 * Game的变动实现
 */
public class GameChangedImpl implements IGameChangedListener {

    private Game mGame;
    private IAnalyser mAnalyser;
    private IGameChangedListener mGameListener;

    public GameChangedImpl(IAnalyser analyser, Game game) {
        // With no listener, events only update the analyser.
        this(analyser, game, null);
    }

    public GameChangedImpl(IAnalyser analyser, Game game, IGameChangedListener listener) {
        this.mAnalyser = analyser;
        this.mGame = game;
        this.mGameListener = listener;
    }

    @Override
    public void onPlay(Stone stone, boolean animation) {
        // AI
        mAnalyser.playMove(stone.intersection, stone.color == 1);
        mAnalyser.setAnalyseColor(mGame.getNextColor());

        // 监听器回调
        if (mGameListener != null) {
            mGameListener.onPlay(stone, animation);
        }
    }

    @Override
    public void onPlace(ArrayList<Stone> list) {
        // AI
        mAnalyser.place(list);
        mAnalyser.setAnalyseColor(mGame.getNextColor());

        // 监听器回调
        if (mGameListener != null) {
            mGameListener.onPlace(list);
        }
    }

    @Override
    public void onUndo() {
        // AI
        mAnalyser.undo(false);
        mAnalyser.setAnalyseColor(mGame.getNextColor());

        // 监听器回调
        if (mGameListener != null) {
            mGameListener.onUndo();
        }
    }

    @Override
    public void onClearBoard() {
        // AI
        mAnalyser.clearBoard();
        mAnalyser.setAnalyseColor(mGame.getNextColor());

        // 监听器回调
        if (mGameListener != null) {
            mGameListener.onClearBoard();
        }
    }
}
