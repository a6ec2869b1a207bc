/*
 * A RelativeLayout that the user can drag with one finger, where a touch that moves no more than
 * 10 pixels counts as a click. dispatchTouchEvent moves the view with layout() as the finger moves
 * and stores the new bounds. onLayout puts those bounds back after a parent pass, so the view
 * stays where it was dropped. With setDraggable(false), touches go straight to the normal
 * dispatch.
 */
package cn.garlavik.aq.appcloud.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class DraggableRelativeLayout extends RelativeLayout {

	private boolean mIsDraggable = true;

	private boolean mIsDragged = false;

	/**
	 * Touch point inside the view at ACTION_DOWN; the view moves with the finger, so a later
	 * getX() minus this is the step to apply.
	 */
	private float mMoveX;

	private float mMoveY;

	/**
	 * Screen coordinates at ACTION_DOWN, used for the drag threshold.
	 */
	private float mDownX;

	private float mDownY;

	/**
	 * Last bounds set by a drag; mRight stays 0 until the first move.
	 */
	private int mLeft;

	private int mTop;

	private int mRight;

	private int mBottom;

	public DraggableRelativeLayout(Context context) {
		super(context);
	}

	public DraggableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDraggable(boolean draggable) {
		mIsDraggable = draggable;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// mRight != 0 means a drag has happened; without laying out again at the saved bounds, a
		// parent layout pass would send the view back to its first place.
		if (mRight != 0 && changed) {
			layout(mLeft, mTop, mRight, mBottom);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (!mIsDraggable) {
			return super.dispatchTouchEvent(event);
		}

		float x;
		float y;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mMoveX = event.getX();
			mMoveY = event.getY();
			mDownX = event.getRawX();
			mDownY = event.getRawY();
			// Returning true claims the gesture without passing the down event on, so child views
			// never see it.
			return true;

		case MotionEvent.ACTION_MOVE:
			x = event.getX();
			y = event.getY();
			float offsetX = x - mMoveX;
			float offsetY = y - mMoveY;
			// Example: the view is grabbed at x 50 and the finger is now at x 58, so offsetX is 8
			// and all four edges move right by 8.
			mLeft = Math.round(getLeft() + offsetX);
			mTop = Math.round(getTop() + offsetY);
			mRight = Math.round(getRight() + offsetX);
			mBottom = Math.round(getBottom() + offsetY);
			int screenWidth = getResources().getDisplayMetrics().widthPixels;
			int screenHeight = getResources().getDisplayMetrics().heightPixels;
			// Each clamp keeps the view's size and pins it to that edge of the display, not the
			// parent.
			if (mLeft < 0) {
				mLeft = 0;
				mRight = getWidth();
			}
			if (mTop < 0) {
				mTop = 0;
				mBottom = getHeight();
			}
			if (mRight > screenWidth) {
				mRight = screenWidth;
				mLeft = screenWidth - getWidth();
			}
			if (mBottom > screenHeight) {
				mBottom = screenHeight;
				mTop = screenHeight - getHeight();
			}
			layout(mLeft, mTop, mRight, mBottom);

			// The 10-pixel threshold applies to the total distance since the touch went down, so a
			// slow drag of small steps is a drag too.
			if (Math.abs(event.getRawX() - mDownX) > 10 || Math.abs(event.getRawY() - mDownY) > 10) {
				mIsDragged = true;
			}
			break;

		case MotionEvent.ACTION_UP:
			if (!mIsDragged) {
				// A drag suppresses the click, and the flag resets so the next gesture starts
				// fresh.
				performClick();
			}
			mIsDragged = false;
			break;

		default:
			break;
		}

		return super.dispatchTouchEvent(event);
	}
}
