/*
 * Draws a red outlined triangle near the centre of a cell, with its point upward, ignoring the
 * label.
 */
package cn.garlavik.lib.go.board.markup;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

public class TrianglePainter implements IMarkupPainter {

    @Override
    public void draw(Canvas canvas, float space, String label, Paint paint) {
        paint.setColor(Color.RED);
        paint.setStrokeWidth(3);
        paint.setStyle(Paint.Style.STROKE);

        Path path = new Path();
        // The apex is at mid-width on the top third line, and the base spans 3/10 to 7/10 of the
        // width at two thirds; for space 60 the points are (30,20), (18,40) and (42,40).
        path.moveTo(space / 2, space / 3);
        path.lineTo(space * 3 / 10, space * 2 / 3);
        path.lineTo(space * 7 / 10, space * 2 / 3);
        // Closing the path draws the third edge from the base back to the apex.
        path.close();
        canvas.drawPath(path, paint);
    }

}
