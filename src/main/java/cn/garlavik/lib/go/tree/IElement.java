package cn.garlavik.lib.go.tree;

import android.graphics.Canvas;

/**
 * 棋谱树图元
 *
 */
public interface IElement {

    /**
     * 绘制图元
     *
     * @param canvas 画布
     * @param x 宽
     * @param y 高
     */
    void draw(Canvas canvas, int x, int y);

}
