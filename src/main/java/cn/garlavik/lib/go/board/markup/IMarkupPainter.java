/*
 * Contract for painting one markup symbol into a cell whose coordinates run from 0 to space.
 */
package cn.garlavik.lib.go.board.markup;

import android.graphics.Canvas;
import android.graphics.Paint;

public interface IMarkupPainter {

    void draw(Canvas canvas, float space, String label, Paint paint);
}
