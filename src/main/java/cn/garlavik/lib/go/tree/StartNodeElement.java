/*
 * Draws the start cell of the tree: an optional cyan highlight background, a yellow disc with a
 * black outline and the letter S at its centre, and a line from the disc's right edge to the right
 * edge of the cell.
 */
package cn.garlavik.lib.go.tree;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import cn.garlavik.lib.go.sgf.SgfNode;

/**
 * 开始节点图元
 *
 */
public class StartNodeElement implements INodeElement {

    private SgfNode mNode;
    private Paint mPaint;
    private boolean mIsHighlight;
    private Rect mTextRect = new Rect();

    @Override
    public void setNode(SgfNode node) {
        mNode = node;
    }

    @Override
    public SgfNode getNode() {
        return mNode;
    }

    @Override
    public void setHighlight(boolean highlight) {
        mIsHighlight = highlight;
    }

    @Override
    public void draw(Canvas canvas, int x, int y) {
        if (mPaint == null) {
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
        if (mIsHighlight) {
            mPaint.setColor(Color.CYAN);
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0, 0, x, y, mPaint);
        }

        // The radius depends only on the width, at 2/5 of it, so the disc spans 80% of the cell
        // width; x = 50 gives radius 20.
        float radius = x * 2f / 5f;

        mPaint.setColor(Color.YELLOW);
        mPaint.setStyle(Paint.Style.FILL);
        float centerX = (float) x / 2;
        float centerY = (float) y / 2;
        canvas.drawCircle(centerX, centerY, radius, mPaint);

        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2);
        canvas.drawCircle(centerX, centerY, radius, mPaint);

        // Starts at the disc's right edge, which is x minus half the side margin; for x = 50 the
        // line runs from 45 to 50.
        canvas.drawLine(x - (x - radius * 2) / 2, centerY, x, centerY, mPaint);

        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.FILL);
        float textSize = centerX;
        mPaint.setTextSize(textSize);
        String text = "S";
        float textWidth = mPaint.measureText(text);
        mPaint.getTextBounds(text, 0, text.length(), mTextRect);
        // The left x centres the measured width, and a baseline of (text height + y) / 2 puts the
        // middle of the glyph bounds near the middle of the cell.
        canvas.drawText(text, (x - textWidth) / 2, (mTextRect.height() + y) / 2f, mPaint);
    }
}
