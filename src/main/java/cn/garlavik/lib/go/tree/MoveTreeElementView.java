/*
 * A view that passes its own width and height to an attached element, which does all of the
 * drawing.
 */
package cn.garlavik.lib.go.tree;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public class MoveTreeElementView extends View {

    private IElement mStonePainter;

    public MoveTreeElementView(Context context) {
        super(context);
    }

    public MoveTreeElementView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStonePainter(IElement stonePainter) {
        mStonePainter = stonePainter;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // With no element set, as for an empty grid cell, only the plain view is drawn.
        if (mStonePainter != null) {
            mStonePainter.draw(canvas, getWidth(), getHeight());
        }
    }
}
