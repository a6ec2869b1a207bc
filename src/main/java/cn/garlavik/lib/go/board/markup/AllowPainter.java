/*
 * Implements the markup painter contract for the ALLOW kind, leaving the canvas and paint
 * untouched.
 */
package cn.garlavik.lib.go.board.markup;

import android.graphics.Canvas;
import android.graphics.Paint;

public class AllowPainter implements IMarkupPainter {

    @Override
    public void draw(Canvas canvas, float space, String label, Paint paint) {

    }

}
