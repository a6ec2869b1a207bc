/*
 * Callbacks for changes to what the board shows: stones or chains played and captured, placement
 * stones, clearing, the highlighted last move and markups.
 */
package cn.garlavik.lib.go.logic;

import cn.garlavik.lib.go.Chain;
import cn.garlavik.lib.go.Stone;
import cn.garlavik.lib.go.board.markup.Markup;

import java.util.List;

/**
 * 棋盘变化监听器
 * <p>
 * 落子、贴目、让子都是Stone，在棋盘就是普通的棋子
 */
public interface IBoardChangedListener {

    // 落子
    void onPlayStone(Stone stone);

    void onPlayChain(Chain chain);

    // 吃子
    void onCaptureStone(Stone stone, boolean bPlay);

    /**
     * BoardChangedImpl passes this flag to the view as its animation switch.
     */
    void onCaptureChain(Chain chain, boolean bPlay);

    // 贴目/让子/摆棋
    void onPlacePlacementStones(List<Stone> stoneList);

    void onRemovePlacementStones(List<Stone> stoneList);

    // 全清
    void onClearBoard();

    // 最后一手标记
    void onHighlightStoneUpdated(Stone stone);

    // 标记
    void onAddMarkup(Markup markup);

    void onClearMarkups();

}
