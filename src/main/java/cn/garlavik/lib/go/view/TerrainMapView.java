/*
 * Draws analysis overlays for a Go board in a square view. It paints small filled squares where a
 * point's terrain value passes the threshold, red squares where a point is marked not alive, and a
 * red outline around one highlighted point. onMeasure sets the square size and padding from the
 * board size and the coordinate-margin flag. The drawers and getNearestIntersection both use those
 * two values, so drawn cells and touch lookup line up. Geometry setters request a new layout,
 * while data setters only post a redraw and so can be called from a worker thread. Layers are
 * drawn terrain, then alive, then highlight, each painting over the last.
 */
package cn.garlavik.lib.go.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import cn.garlavik.lib.go.Intersection;

/**
 * 地图
 */
public class TerrainMapView extends View {

    private Paint mTerrainMapPaint;

    /**
     * Terrain values, one per point in row-major order (index = row * mBoardSize + column); the
     * drawer clamps each to [-1, 1] and compares it with mThreshold.
     */
    private float[] mTerrainMap;
    /**
     * Same row-major layout as mTerrainMap; each false entry gets a red square.
     */
    private boolean[] mAliveMap;

    private int mBoardSize = 19;
    /**
     * Both values are derived in onMeasure from the measured side and shared by the drawers and
     * getNearestIntersection; mPadding is the offset from the view edge to the first grid line.
     */
    private float mSquareSize;
    private float mPadding;

    private Intersection mHighlightIntersection;

    private boolean mIsDisplayCoordinate = true;

    private float mThreshold = 0.5f;

    /**
     * Parsed by Color.parseColor on every draw, so a malformed string makes drawing throw
     * IllegalArgumentException.
     */
    private String mBlackAreaColor = "#FF000000";
    private String mWhiteAreaColor = "#FFFFFFFF";

    public TerrainMapView(Context context) {
        super(context);
        initTerrainMap();
    }

    public TerrainMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTerrainMap();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSize;
        int heightSize;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // A spec of 0 means UNSPECIFIED with size 0, so the open side borrows the other side's
        // size as an AT_MOST bound and the result stays square. When both are 0, width becomes
        // AT_MOST 0 first and height then copies that 0.
        if (widthMeasureSpec == 0) {
            int measureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST);
            widthMode = MeasureSpec.getMode(measureSpec);
            widthSize = MeasureSpec.getSize(measureSpec);
        }
        if (heightMeasureSpec == 0) {
            int measureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST);
            heightMode = MeasureSpec.getMode(measureSpec);
            heightSize = MeasureSpec.getSize(measureSpec);
        }

        // Both sides are bounded but not fixed, so the side falls back to the shorter screen
        // dimension.
        if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST) {
            int size = Math.min(getResources().getDisplayMetrics().widthPixels,
                    getResources().getDisplayMetrics().heightPixels);
            // The parent's bound caps the screen side, unless both specs were 0 (no bound at all).
            if (widthMeasureSpec != 0 || heightMeasureSpec != 0) {
                size = Math.min(size, Math.min(widthSize, heightSize));
            }
            setMeasuredDimension(size, size);
        } else if (widthMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(heightSize, heightSize);
        } else if (heightMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(widthSize, widthSize);
        } else {
            // Both sides are fixed, so the smaller one wins and the board fits.
            int size = Math.min(widthSize, heightSize);
            setMeasuredDimension(size, size);
        }

        int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
        // Example with a 1000 px side and 19 lines: with coordinates the side splits into 20
        // squares of 50 px and the first line sits 50 px in, leaving a full square for labels.
        // Without them each square is about 52.6 px and the padding half of that, so the outer
        // lines sit about 26.3 px from each edge.
        if (mIsDisplayCoordinate) {
            mSquareSize = size * 1f / (mBoardSize + 1);
            mPadding = mSquareSize;
        } else {
            mSquareSize = size * 1f / mBoardSize;
            mPadding = mSquareSize / 2;
        }
    }

    private void initTerrainMap() {
        mTerrainMapPaint = new Paint();
        mTerrainMapPaint.setAntiAlias(true);
    }

    public void setSquareSize(float squareSize) {
        if (mSquareSize != squareSize) {
            mSquareSize = squareSize;
            requestLayout();
            invalidate();
        }
    }

    public float getSquareSize() {
        return mSquareSize;
    }

    /**
     * 设置地图数据
     */
    public void setTerrainMap(float[] terrainMap) {
        // The array is kept by reference, so later edits by the caller show on the next redraw;
        // postInvalidate lets this be called off the UI thread.
        mTerrainMap = terrainMap;
        postInvalidate();
    }

    public float[] getTerrainMap() {
        return mTerrainMap;
    }

    public void setAliveMap(boolean[] aliveMap) {
        mAliveMap = aliveMap;
        postInvalidate();
    }

    public boolean[] getAliveMap() {
        return mAliveMap;
    }

    /**
     * Clears only the three overlays; board size, threshold, colours and geometry stay as they
     * are.
     */
    public void reset() {
        mTerrainMap = null;
        mAliveMap = null;
        mHighlightIntersection = null;
        postInvalidate();
    }

    public void setBoardSize(int boardSize) {
        if (mBoardSize != boardSize) {
            // Geometry depends on the board size, so a change re-runs onMeasure before the redraw.
            mBoardSize = boardSize;
            requestLayout();
            invalidate();
        }
    }

    public int getBoardSize() {
        return mBoardSize;
    }

    /**
     * 设置是否显示坐标
     */
    public void setDisplayCoordinate(boolean isDisplayCoordinate) {
        if (mIsDisplayCoordinate != isDisplayCoordinate) {
            mIsDisplayCoordinate = isDisplayCoordinate;
            requestLayout();
            invalidate();
        }
    }

    public boolean isDisplayCoordinate() {
        return mIsDisplayCoordinate;
    }

    public void setHighlightIntersection(Intersection highlightIntersection) {
        mHighlightIntersection = highlightIntersection;
        postInvalidate();
    }

    public Intersection getHighlightIntersection() {
        return mHighlightIntersection;
    }

    public void setThreshold(float threshold) {
        // Points whose clamped value lies within [-threshold, threshold] are left blank. With 0.5,
        // a value of 0.7 gets the black-area colour, -0.6 the white-area colour and 0.3 nothing. A
        // threshold of 1 or more hides every point, since clamped values never exceed 1.
        mThreshold = threshold;
        postInvalidate();
    }

    public float getThreshold() {
        return mThreshold;
    }

    public String getBlackAreaColor() {
        return mBlackAreaColor;
    }

    public void setBlackAreaColor(String blackAreaColor) {
        mBlackAreaColor = blackAreaColor;
        postInvalidate();
    }

    public String getWhiteAreaColor() {
        return mWhiteAreaColor;
    }

    public void setWhiteAreaColor(String whiteAreaColor) {
        mWhiteAreaColor = whiteAreaColor;
        postInvalidate();
    }

    /**
     * 获取给定位置附近的交叉点
     */
    public Intersection getNearestIntersection(float x, float y) {
        // Shifting by the padding puts the first grid line at 0, so rounding the quotient picks
        // the nearest line. With 50 px squares and 50 px padding, x = 130 gives 80 / 50 = 1.6,
        // column 2; x = 30 gives -0.4, column 0; x = 10 gives -0.8, which rounds to -1 and yields
        // null.
        x -= mPadding;
        y -= mPadding;
        int nearestX = Math.round(x / mSquareSize);
        int nearestY = Math.round(y / mSquareSize);

        if (nearestX >= 0 && nearestX < mBoardSize
                && nearestY >= 0 && nearestY < mBoardSize) {
            return new Intersection(nearestX, nearestY);
        }
        return null;
    }

    @Override
    public void draw(Canvas canvas) {
        // super.draw paints the background and onDraw first, so the three overlays land on top,
        // the highlight last.
        super.draw(canvas);
        drawTerrainMap(canvas);
        drawAliveMap(canvas);
        drawHighlightIntersection(canvas);
    }

    // 绘制地图
    private void drawTerrainMap(Canvas canvas) {
        // Read once, as reset() may clear the field from another thread during the draw.
        final float[] terrainMap = mTerrainMap;
        if (terrainMap == null) {
            return;
        }
        // The paint is shared with the highlight drawer, which leaves it in STROKE style, so the
        // fill style is set again on each draw.
        mTerrainMapPaint.setStyle(Paint.Style.FILL);
        // The origin moves half a square before the first grid line, so cell i spans one square
        // centred on its intersection.
        canvas.translate(mPadding - mSquareSize / 2, mPadding - mSquareSize / 2);
        for (int i = 0; i < terrainMap.length; i++) {
            float terrain = terrainMap[i];
            terrain = terrain < -1 ? -1 : (terrain > 1 ? 1f : terrain);
            if (terrain < -mThreshold) {
                // 白色区域
                mTerrainMapPaint.setColor(Color.parseColor(mWhiteAreaColor));
            } else if (terrain > mThreshold) {
                // 黑色区域
                mTerrainMapPaint.setColor(Color.parseColor(mBlackAreaColor));
            } else {
                continue;
            }
            // Insetting a third of a square on each side leaves a square one third as wide,
            // centred on the point. With 50 px squares, column 2 row 0 spans 100 to 150 before the
            // inset and about 116.7 to 133.3 after, centred at 125, which is 150 px from the view
            // edge once the 25 px shift is added back.
            float padding = mSquareSize / 3;
            // Column is i % mBoardSize and row is i / mBoardSize; cell edges are rounded to whole
            // pixels before the inset is applied.
            canvas.drawRect(Math.round((i % mBoardSize) * mSquareSize) + padding,
                    Math.round((i / mBoardSize) * mSquareSize) + padding,
                    Math.round((i % mBoardSize + 1) * mSquareSize) - padding,
                    Math.round((i / mBoardSize + 1) * mSquareSize) - padding, mTerrainMapPaint);
        }
        // Undoes the shift exactly, so the next drawer starts from the view origin.
        canvas.translate(-mPadding + mSquareSize / 2, -mPadding + mSquareSize / 2);
    }

    // 绘制死活图
    private void drawAliveMap(Canvas canvas) {
        final boolean[] aliveMap = mAliveMap;
        if (aliveMap == null) {
            return;
        }
        mTerrainMapPaint.setStyle(Paint.Style.FILL);
        canvas.translate(mPadding - mSquareSize / 2, mPadding - mSquareSize / 2);
        for (int i = 0; i < aliveMap.length; i++) {
            // Drawn after the terrain with the same geometry, so a dead point's red square covers
            // any terrain square at that point.
            if (!aliveMap[i]) {
                // 死亡区域
                mTerrainMapPaint.setColor(Color.RED);
                float padding = mSquareSize / 3;
                canvas.drawRect(Math.round((i % mBoardSize) * mSquareSize) + padding,
                        Math.round((i / mBoardSize) * mSquareSize) + padding,
                        Math.round((i % mBoardSize + 1) * mSquareSize) - padding,
                        Math.round((i / mBoardSize + 1) * mSquareSize) - padding, mTerrainMapPaint);
            }
        }
        canvas.translate(-mPadding + mSquareSize / 2, -mPadding + mSquareSize / 2);
    }

    // 绘制选中点
    private void drawHighlightIntersection(Canvas canvas) {
        final Intersection highlightIntersection = mHighlightIntersection;
        if (highlightIntersection == null) {
            return;
        }
        // These stroke settings stay on the shared paint after this method returns.
        mTerrainMapPaint.setColor(Color.RED);
        mTerrainMapPaint.setStrokeWidth(3f);
        mTerrainMapPaint.setStyle(Paint.Style.STROKE);
        // Only the padding is applied here, so the intersection itself is the reference point and
        // the outline spans half a square to each side, one full cell around the point.
        canvas.translate(mPadding, mPadding);
        canvas.drawRect(Math.round((highlightIntersection.x - 0.5f) * mSquareSize), Math.round((highlightIntersection.y - 0.5f) * mSquareSize),
                Math.round((highlightIntersection.x + 0.5f) * mSquareSize), Math.round((highlightIntersection.y + 0.5f) * mSquareSize), mTerrainMapPaint);
        canvas.translate(-mPadding, -mPadding);
    }

}
