/*
 * Draws a red outlined square over the middle third of a cell, ignoring the label.
 */
package cn.garlavik.lib.go.board.markup;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class SquarePainter implements IMarkupPainter {

    @Override
    public void draw(Canvas canvas, float space, String label, Paint paint) {
        paint.setColor(Color.RED);
        paint.setStrokeWidth(4);
        paint.setStyle(Paint.Style.STROKE);
        // For space 60 the corners are (20,20) and (40,40).
        canvas.drawRect(space / 3, space / 3, space * 2 / 3, space * 2 / 3, paint);
    }

}
