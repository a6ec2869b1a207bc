/*
 * Draws a red outlined circle centred in a square cell, ignoring the label.
 */
package cn.garlavik.lib.go.board.markup;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class CirclePainter implements IMarkupPainter {

    @Override
    public void draw(Canvas canvas, float space, String label, Paint paint) {
        paint.setColor(Color.RED);
        paint.setStrokeWidth(4);
        paint.setStyle(Paint.Style.STROKE);
        // The centre is the cell midpoint and the radius is a fifth of the side; for space 60 that
        // is centre (30,30) and radius 12.
        canvas.drawCircle(space / 2, space / 2, space / 5, paint);
    }

}
