/*
 * Draws the connector lines that join stones in the tree grid, inside a cell of width x and height
 * y. The type set beforehand chooses a vertical line, a corner line, or both.
 */
package cn.garlavik.lib.go.tree;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * 填充图元
 *
 */
public class GlueElement implements IElement {

    private GlueElementType mType;
    private Paint mPaint;

    public void setType(GlueElementType type) {
        mType = type;
    }

    public GlueElementType getType() {
        return mType;
    }

    @Override
    public void draw(Canvas canvas, int x, int y) {
        if (mPaint == null) {
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaint.setColor(Color.BLACK);
        }

        // The type must be set before drawing, because a switch on a null enum throws.
        switch (mType) {
            case VERTICAL:
                canvas.drawLine((float) x / 2, 0f, (float) x / 2, y, mPaint);
                break;
            case DIAGONAL:
                // Runs from the top centre to the middle of the right edge, turning the line
                // toward the cell on the right.
                canvas.drawLine((float) x / 2, 0f, x, (float) y / 2, mPaint);
                break;
            case MULTIPLE:
                canvas.drawLine((float) x / 2, 0f, (float) x / 2, y, mPaint);
                canvas.drawLine((float) x / 2, 0f,  x, (float) y / 2, mPaint);
                break;
        }
    }
}
