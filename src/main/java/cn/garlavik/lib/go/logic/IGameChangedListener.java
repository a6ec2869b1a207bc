/*
 * Callbacks for game-level events: a move, placed stones, undo and clearing.
 */
package cn.garlavik.lib.go.logic;

import cn.garlavik.lib.go.Stone;

import java.util.ArrayList;

public interface IGameChangedListener {

    void onPlay(Stone stone, boolean bPlay);

    void onPlace(ArrayList<Stone> list);

    void onUndo();

    void onClearBoard();

}
