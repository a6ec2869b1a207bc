/*
 * Draws a red X across the middle third of a square cell, ignoring the label.
 */
package cn.garlavik.lib.go.board.markup;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class MarkPainter implements IMarkupPainter {

    @Override
    public void draw(Canvas canvas, float space, String label, Paint paint) {
        paint.setColor(Color.RED);
        paint.setStrokeWidth(5);
        paint.setStyle(Paint.Style.STROKE);
        // Each line is a diagonal of the middle third; for space 60 both run between 20 and 40 on
        // each axis.
        canvas.drawLine(space / 3, space / 3, space * 2 / 3, space * 2 / 3, paint);
        canvas.drawLine(space * 2 / 3, space / 3, space / 3, space * 2 / 3, paint);
    }

}
