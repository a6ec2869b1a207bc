/*
 * Draws one move as a stone in a grid cell: a black or white disc by the node's colour, the move's
 * number in the opposite colour, optional lines to the neighbouring cells, a highlight background,
 * and a red bottom line when the node has a non-empty C property. create chooses the side lines
 * from the node's neighbours, while the one-argument setNode turns both lines on.
 */
package cn.garlavik.lib.go.tree;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;

import cn.garlavik.lib.go.sgf.SgfNode;

/**
 * 普通节点图元
 *
 */
public class TreeNodeElement implements INodeElement {

    private SgfNode mNode;

    private boolean mDrawLeftArrow;
    private boolean mDrawRightArrow;
    private Paint mPaint;
    private boolean mIsHighlight;
    private Rect mTextRect = new Rect();

    /**
     * The left line is drawn when the node has a previous node, and the right line only when the
     * next node exists and is a move.
     */
    public static TreeNodeElement create(SgfNode node) {
        boolean drawLeftArrow = node.getPrevNode() != null;
        boolean drawRightArrow = node.getNextNode() != null && node.getNextNode().isMove();
        TreeNodeElement element = new TreeNodeElement();
        element.setNode(node, drawLeftArrow, drawRightArrow);
        return element;
    }

    @Override
    public void setNode(SgfNode node) {
        setNode(node, true, true);
    }

    public void setNode(SgfNode node, boolean drawLeftArrow, boolean drawRightArrow) {
        mNode = node;
        mDrawLeftArrow = drawLeftArrow;
        mDrawRightArrow = drawRightArrow;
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

        float radius = x * 2f / 5f;

        // Any colour other than "B" or "W" leaves the paint at its previous colour, and a null
        // colour makes the switch throw.
        switch (mNode.getColor()) {
            case "B":
                mPaint.setColor(Color.BLACK);
                break;
            case "W":
                mPaint.setColor(Color.WHITE);
                break;
        }

        mPaint.setStyle(Paint.Style.FILL);
        float centerX = (float) x / 2;
        float centerY = (float) y / 2;
        canvas.drawCircle(centerX, centerY, radius, mPaint);

        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2);
        canvas.drawCircle(centerX, centerY, radius, mPaint);

        // Lines run from the cell edges to the disc edge, which sits 10% of the width in from each
        // side; for x = 50, that is 0 to 5 on the left and 45 to 50 on the right.
        if (mDrawLeftArrow) {
            canvas.drawLine(0, centerY, (x - radius * 2) / 2, centerY, mPaint);
        }
        if (mDrawRightArrow) {
            canvas.drawLine(x - (x - radius * 2) / 2, centerY, x, centerY, mPaint);
        }

        switch (mNode.getColor()) {
            case "B":
                mPaint.setColor(Color.WHITE);
                break;
            case "W":
                mPaint.setColor(Color.BLACK);
                break;
        }

        mPaint.setStyle(Paint.Style.FILL);
        // The display number is shown when it is positive; otherwise the move number is shown.
        String text = mNode.getDisplayNo() > 0 ? String.valueOf(mNode.getDisplayNo()) : String.valueOf(mNode.getMoveNo());
        // Longer numbers get smaller text: x = 45 gives size 22.5 for one character, 20 for two,
        // and 18 for three or more.
        float textSize = text.length() <= 1 ? centerX : x / (text.length() <= 2 ? 2.25f : 2.5f);
        mPaint.setTextSize(textSize);
        float textWidth = mPaint.measureText(text);
        mPaint.getTextBounds(text, 0, text.length(), mTextRect);
        canvas.drawText(text, (x - textWidth) / 2, (mTextRect.height() + y) / 2f, mPaint);

        if (mNode.containsProperty("C") &&
                !TextUtils.isEmpty(mNode.getProperty("C"))) {
            mPaint.setColor(Color.RED);
            mPaint.setStrokeWidth(4);
            canvas.drawLine(0, y, x, y, mPaint);
        }
    }
}
