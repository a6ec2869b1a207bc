/*
 * Draws a label's text in red, centred in a square cell.
 */
package cn.garlavik.lib.go.board.markup;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;

public class LabelPainter implements IMarkupPainter {

    @Override
    public void draw(Canvas canvas, float space, String label, Paint paint) {
        // Null or empty labels draw nothing and leave the paint unchanged.
        if (TextUtils.isEmpty(label)) {
            return;
        }
        paint.setColor(Color.RED);
        // Text height scales with the cell; space 60 gives size 40.
        paint.setTextSize(space / 1.5f);
        paint.setStyle(Paint.Style.FILL);
        float textWidth = paint.measureText(label);
        Rect bounds = new Rect();
        paint.getTextBounds(label, 0, label.length(), bounds);
        // x centres the measured width, and the baseline sits half the glyph-bounds height below
        // the midpoint, so glyphs above the baseline are roughly centred vertically.
        canvas.drawText(label, (space - textWidth) / 2, (space + bounds.height()) / 2, paint);
    }

}
