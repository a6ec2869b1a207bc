/*
 * Square Android view that paints per-point engine analysis for a Go board as translucent disks
 * with one or two lines of numbers on them. Callers pass arrays of policy, win rate, lead and
 * playout through setHeatMap or the single-array setters, each stored by reference and followed by
 * a redraw request. onMeasure forces a square size and derives the cell size and padding from the
 * board size and the coordinate flag. draw runs drawHeatMap after the normal View drawing; it
 * walks every point in row-major order and paints only points with a positive playout, using the
 * style constant to choose which numbers appear.
 */
package cn.garlavik.lib.go.view;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import cn.garlavik.lib.go.util.Util;

/**
 * 热力图
 *
 */
public class HeatMapView extends View {

    /**
     * 胜率与计算量
     */
    public static final int SHOW_WIN_RATE_AND_PLAYOUT = 0;

    /**
     * 胜率与目数差
     */
    public static final int SHOW_WIN_RATE_AND_LEAD = 1;

    /**
     * 目数差与计算量
     */
    public static final int SHOW_LEAD_AND_PLAYOUT = 2;

    /**
     * 热力值Paint
     */
    private Paint mHeatMapPaint;

    /**
     * 高亮环Paint
     */
    private Paint mRingPaint;

    /**
     * 热力值TextPaint
     */
    private TextPaint mTextPaint;

    /**
     * 前一候选招率
     */
    private float[] mPolicyMap;

    /**
     * 胜率
     */
    private float[] mValueMap;

    /**
     * 目数差
     */
    private float[] mLeadMap;

    /**
     * 计算量
     */
    private int[] mPlayoutMap;

    /**
     * 是否显示高亮环模糊效果
     */
    private boolean mRingBlur = true;

    /**
     * 高亮环外边距，单位px
     */
    private int mRingPadding = 2;

    /**
     * 高亮环宽度，单位px
     */
    private int mRingWidth = 4;

    /**
     * 热力图样式
     */
    private int mHeatMapStyle = SHOW_WIN_RATE_AND_PLAYOUT;

    /**
     * 视图高亮的位置
     */
    protected int mHighlightPosition = -1;

    /**
     * 正方形的边长
     */
    private float mSquareSize;

    /**
     * 边距
     */
    private float mPadding;

    /**
     * 棋盘尺寸 如 9，13，19
     */
    private int mBoardSize = 19;

    /**
     * 是否显示坐标
     */
    private boolean mIsDisplayCoordinate = true;

    /**
     * Both constructors call initHeatMap so the paints exist before the first draw. drawHeatMap
     * uses them without null checks, except the ring paint, which is guarded by mRingWidth.
     */
    public HeatMapView(Context context) {
        super(context);
        initHeatMap();
    }

    public HeatMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHeatMap();
    }

    /**
     * Every branch below replaces the result of super.onMeasure through setMeasuredDimension. The
     * call to super is still kept before them.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // 强制让View为正方形
        int measuredWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeightMode = MeasureSpec.getMode(heightMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        // 未指定的一边按另一边的尺寸以AT_MOST处理
        if (widthMeasureSpec == 0) {
            measuredWidthMode = MeasureSpec.getMode(MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.AT_MOST));
            measuredWidth = MeasureSpec.getSize(MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.AT_MOST));
        }
        if (heightMeasureSpec == 0) {
            measuredHeightMode = MeasureSpec.getMode(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.AT_MOST));
            measuredHeight = MeasureSpec.getSize(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.AT_MOST));
        }

        if (measuredWidthMode == MeasureSpec.AT_MOST && measuredHeightMode == MeasureSpec.AT_MOST) {
            // Both sides are AT_MOST, as with wrap_content. The side is the shorter screen
            // dimension, capped by the parent's limit unless both specs were 0 (no limit at all).
            int size = Math.min(this.getResources().getDisplayMetrics().widthPixels, this.getResources().getDisplayMetrics().heightPixels);
            if (widthMeasureSpec != 0 || heightMeasureSpec != 0) {
                size = Math.min(size, Math.min(measuredWidth, measuredHeight));
            }
            setMeasuredDimension(size, size);
        } else if (measuredWidthMode == MeasureSpec.AT_MOST) {
            // Only the width is AT_MOST here, so the height decides both sides. An exact height of
            // 600 px gives a 600 by 600 view even if the width limit is smaller.
            setMeasuredDimension(measuredHeight, measuredHeight);
        } else if (measuredHeightMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(measuredWidth, measuredWidth);
        } else {
            // Neither side is AT_MOST, for example both exact, so the shorter side wins: 1080 by
            // 1500 becomes 1080 by 1080.
            int size = Math.min(measuredWidth, measuredHeight);
            setMeasuredDimension(size, size);
        }

        // 初始化size
        int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
        // With coordinates the side is split into boardSize + 1 cells and the padding is one full
        // cell, so 1000 px on 19 lines gives 50 px for both. Without them it is split into
        // boardSize cells with half a cell of padding, about 52.6 and 26.3 px.
        if (mIsDisplayCoordinate) {
            mSquareSize = mPadding = size * 1.0f / (mBoardSize + 1);
        } else {
            mSquareSize = size * 1.0f / mBoardSize;
            mPadding = mSquareSize / 2;
        }
    }

    /**
     * 初始化热力图
     */
    private void initHeatMap() {
        // 关闭硬件加速
        setLayerType(LAYER_TYPE_SOFTWARE, null);

        // Every call builds new paints and replaces the old ones. That is harmless because
        // drawHeatMap sets colour, alpha and text size on them again for each point.
        mHeatMapPaint = new Paint();
        mHeatMapPaint.setAntiAlias(true);

        // BlurMaskFilter is why the software layer is set above. This paint is configured from
        // mRingWidth and mRingBlur; setRingWidth and setRingBlur run this again to rebuild it.
        if (mRingWidth > 0) {
            // When mRingWidth is zero or less, mRingPaint keeps its previous value, possibly null.
            // drawHeatMap skips the ring under the same condition.
            mRingPaint = new Paint();
            mRingPaint.setAntiAlias(true);
            if (mRingBlur) {
                mRingPaint.setColor(Color.RED);
                // OUTER blur paints only a glow outside the edge of the filled circle, with
                // mRingWidth used as the blur radius in pixels.
                mRingPaint.setMaskFilter(new BlurMaskFilter(mRingWidth, BlurMaskFilter.Blur.OUTER));
            } else {
                mRingPaint.setColor(Color.RED);
                // 0xE0 is 224 of 255, the same alpha the highlighted disk uses in drawHeatMap.
                mRingPaint.setAlpha(0xE0);
                mRingPaint.setStyle(Paint.Style.STROKE);
                mRingPaint.setStrokeWidth(mRingWidth);
            }
        }

        mTextPaint = new TextPaint();
        mTextPaint.setAntiAlias(true);
    }


    /**
     * 获取高亮点位
     *
     * @return 高亮点位
     */
    public int getHighlightPosition() {
        return mHighlightPosition;
    }

    /**
     * 设置高亮点位
     *
     * @param position 高亮点位
     */
    public void setHighlightPosition(int position) {
        // position is an index into the heat arrays, row * boardSize + column. The initial -1
        // matches no point, since the draw loop starts at 0. postInvalidate lets this be called
        // off the UI thread.
        if (mHighlightPosition != position) {
            mHighlightPosition = position;
            postInvalidate();
        }
    }

    /**
     * 设置热力图样式
     *
     * @param heatMapStyle 热力图样式
     */
    public void setHeatMapStyle(int heatMapStyle) {
        // This uses invalidate rather than postInvalidate, which Android requires to run on the UI
        // thread, unlike the data setters.
        if (mHeatMapStyle != heatMapStyle) {
            mHeatMapStyle = heatMapStyle;
            invalidate();
        }
    }

    /**
     * 获取热力图样式
     *
     * @return 热力图样式
     */
    public int getHeatMapStyle() {
        return mHeatMapStyle;
    }

    /**
     * 设置正方形边长
     *
     * @param squareSize 正方形边长
     */
    public void setSquareSize(float squareSize) {
        // onMeasure also assigns mSquareSize, so a value set here is overwritten whenever a
        // measure pass runs.
        if (mSquareSize != squareSize) {
            mSquareSize = squareSize;
            requestLayout();
            invalidate();
        }
    }

    /**
     * 获取正方形边长
     *
     */
    public float getSquareSize() {
        return mSquareSize;
    }

    /**
     * 重置热力图
     */
    public void reset() {
        // With all four arrays null, drawHeatMap returns before translating or drawing anything.
        setHeatMap(null, null, null, null);
    }

    /**
     * 设置热力图，会刷新视图
     *
     * @param policy  前一招率
     * @param value   胜率
     * @param lead    目数差
     * @param playout 计算量
     */
    public void setHeatMap(float[] policy, float[] value, float[] lead, int[] playout) {
        // The arrays are kept by reference, so later changes the caller makes to them appear on
        // the next draw. Each is indexed row * boardSize + column and may be null or shorter than
        // boardSize * boardSize.
        mPolicyMap = policy;
        mValueMap = value;
        mLeadMap = lead;
        mPlayoutMap = playout;
        postInvalidate();
    }

    /**
     * 设置前一候选招率热力值，会刷新视图
     *
     * @param policy 热力值
     */
    public void setPolicyMap(float[] policy) {
        // Each single-array setter replaces only its own field and leaves the other three arrays
        // as they were.
        mPolicyMap = policy;
        postInvalidate();
    }

    /**
     * 设置胜率热力值，会刷新视图
     *
     * @param value 热力值
     */
    public void setValueMap(float[] value) {
        mValueMap = value;
        postInvalidate();
    }

    /**
     * 设置目数差热力值，会刷新视图
     *
     * @param lead 热力值
     */
    public void setLeadMap(float[] lead) {
        mLeadMap = lead;
        postInvalidate();
    }

    /**
     * 设置计算量热力值，会刷新视图
     *
     * @param playout 热力值
     */
    public void setPlayoutMap(int[] playout) {
        mPlayoutMap = playout;
        postInvalidate();
    }

    /**
     * 设置棋盘尺寸
     *
     * @param boardSize 棋盘尺寸
     */
    public void setBoardSize(int boardSize) {
        if (mBoardSize != boardSize) {
            // Cell size and padding are derived from the board size in onMeasure, so a change
            // needs a new layout pass as well as a redraw.
            mBoardSize = boardSize;
            requestLayout();
            invalidate();
        }
    }

    /**
     * 获取棋盘尺寸
     *
     * @return 棋盘尺寸
     */
    public int getBoardSize() {
        return mBoardSize;
    }

    /**
     * 设置显示坐标
     *
     * @param displayCoordinate 是否显示坐标
     */
    public void setDisplayCoordinate(boolean displayCoordinate) {
        if (mIsDisplayCoordinate != displayCoordinate) {
            // The flag changes only spacing, by switching onMeasure between the two cell-size
            // formulas. Nothing in this view draws coordinate labels.
            mIsDisplayCoordinate = displayCoordinate;
            requestLayout();
            invalidate();
        }
    }

    /**
     * 返回是否显示坐标
     *
     * @return 是否显示坐标
     */
    public boolean isDisplayCoordinate() {
        return mIsDisplayCoordinate;
    }

    /**
     * 获取高亮环外边距
     *
     * @return 外边距
     */
    public int getRingPadding() {
        return mRingPadding;
    }

    /**
     * 设置高亮环外边距
     *
     * @param ringPadding 外边距
     */
    public void setRingPadding(int ringPadding) {
        // No redraw is requested here. The padding, which shrinks the ring and the disk radius,
        // applies at the next draw.
        this.mRingPadding = ringPadding;
    }

    /**
     * 获取高亮环宽度，单位px
     *
     * @return 高亮环宽度，单位px
     */
    public int getRingWidth() {
        return mRingWidth;
    }

    /**
     * 设置高亮环宽度，单位px
     *
     * @param ringWidth 单位px
     */
    public void setRingWidth(int ringWidth) {
        // initHeatMap rebuilds all paints so the ring paint picks up the new width. No redraw is
        // requested.
        this.mRingWidth = ringWidth;
        initHeatMap();
    }

    /**
     * 返回是否显示高亮环模糊效果
     *
     * @return 是否显示高亮环模糊效果
     */
    public boolean isRingBlur() {
        return mRingBlur;
    }

    /**
     * 设置是否显示高亮环模糊效果
     *
     * @param ringBlur 是否显示高亮环模糊效果
     */
    public void setRingBlur(boolean ringBlur) {
        this.mRingBlur = ringBlur;
        initHeatMap();
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawing after super.draw places the heat map on top of everything the View paints,
        // including the background, onDraw content and foreground.
        super.draw(canvas);
        // 绘热力图
        drawHeatMap(canvas);
    }

    /**
     * 绘制热力图
     *
     * @param canvas 画布
     */
    private void drawHeatMap(Canvas canvas) {
        // Read once, as reset or setHeatMap may replace the fields from another thread mid-draw.
        final float[] policyMap = mPolicyMap, valueMap = mValueMap, leadMap = mLeadMap;
        final int[] playoutMap = mPlayoutMap;
        if (policyMap == null && valueMap == null && leadMap == null && playoutMap == null) {
            return;
        }
        mHeatMapPaint.setStyle(Paint.Style.FILL);

        // Shifts the origin so each cell's square, centred on a board intersection, starts at
        // (column * squareSize, row * squareSize). With a padding and cell size of 50 px the shift
        // is 25 px. The translate at the end of the method undoes it.
        canvas.translate(mPadding - mSquareSize / 2, mPadding - mSquareSize / 2);

        int playout, highestPlayout = 0;
        float policy, value, lead, highestValue = -1;
        String valueStr, leadStr, playoutStr, textStr;
        int x1, x2, y1, y2, left, top, right, bottom;
        float x3, y3, mapSize, mapHeight, radius;
        float newWidth;

        // Both maxima span the whole arrays, including entries past boardSize * boardSize. They
        // serve as the denominators of the alpha weight below.
        if (valueMap != null) {
            for (float pointValue : valueMap) {
                if (highestValue < pointValue) {
                    highestValue = pointValue;
                }
            }
        }

        if (playoutMap != null) {
            for (int pointPlayout : playoutMap) {
                if (highestPlayout < pointPlayout) {
                    highestPlayout = pointPlayout;
                }
            }
        }

        // Missing or short arrays fall back to policy 0, value -1, lead 0 and playout -1. A value
        // of -1 also marks a point with no evaluation for the alpha and text layout choices.
        for (int i = 0; i < mBoardSize * mBoardSize; i++) {
            policy = 0;
            if (policyMap != null && i < policyMap.length) {
                policy = policyMap[i];
            }

            value = -1;
            if (valueMap != null && i < valueMap.length) {
                value = valueMap[i];
            }

            lead = 0;
            if (leadMap != null && i < leadMap.length) {
                lead = leadMap[i];
            }

            playout = -1;
            if (playoutMap != null && i < playoutMap.length) {
                playout = playoutMap[i];
            }

            // Only points with a positive playout are drawn. A policy-only map with no playout
            // array therefore draws nothing.
            if (playout > 0) {
                // Each edge is rounded on its own so neighbouring cells meet without gaps. With
                // 52.6 px cells, column 1 spans 53 to 105, so mapSize can differ by one pixel
                // between cells.
                left = Math.round((i % mBoardSize) * mSquareSize);
                top = Math.round((i / mBoardSize) * mSquareSize);
                right = Math.round(((i % mBoardSize) + 1) * mSquareSize);
                bottom = Math.round(((i / mBoardSize) + 1) * mSquareSize);
                mapSize = right - left;
                mapHeight = bottom - top;

                x1 = left;
                y1 = top;
                x2 = right;
                y2 = bottom;
                x3 = (x1 + x2) / 2f;
                y3 = (y1 + y2) / 2f;

                if (mRingWidth > 0) {
                    if (mRingBlur) {
                        // The blurred ring is a filled circle whose outer glow forms the ring. The
                        // stroked variant uses an oval 1 px larger on each side than that circle's
                        // bounds.
                        canvas.drawCircle(x3, y3, mapSize / 2 - mRingPadding, mRingPaint);
                    } else {
                        canvas.drawOval(new RectF(x1 + mRingPadding - 1,
                                y1 + mRingPadding - 1,
                                x2 - mRingPadding + 1,
                                y2 - mRingPadding + 1), mRingPaint);
                    }
                }

                // A highlighted point always gets yellow at alpha 224, whatever its values are.
                if (mHighlightPosition == i) {
                    mHeatMapPaint.setColor(Color.YELLOW);
                    mHeatMapPaint.setAlpha(0xE0);
                } else {
                    mHeatMapPaint.setColor(Color.GREEN);
                    if (value != -1) {
                        // Averages value and playout, each relative to its maximum, and squares
                        // the result so weaker points fade faster. For example, value 0.5 against
                        // a highest of 0.625 gives 0.8 and playout 200 of 400 gives 0.5. That
                        // makes weight 0.65 and alpha round(224 * 0.4225) = 95.
                        float weight = (value / highestValue + playout * 1f / highestPlayout) / 2;
                        mHeatMapPaint.setAlpha(Math.round(0xE0 * weight * weight));
                    } else {
                        // Without a win rate, alpha follows the policy alone, so a policy of 0.25
                        // gives round(224 * 0.25) = 56.
                        mHeatMapPaint.setAlpha(Math.round(0xE0 * policy));
                    }
                }

                // The disk has the same radius as the blurred ring circle, so the glow starts
                // right at the disk edge.
                canvas.drawCircle(x3, y3, mapSize / 2 - mRingPadding, mHeatMapPaint);

                // The win rate is shown as a percentage, so 0.523 becomes "52.3". When there is no
                // value the string is "-100.0", but it is only drawn when a value exists.
                valueStr = Util.formatFloat(value * 100, 1);
                leadStr = Util.formatFloat(lead, 1);
                playoutStr = Util.formatPlayout(playout);

                radius = mapSize / 2; // 半径
                if (mHeatMapStyle == SHOW_WIN_RATE_AND_LEAD) { // 胜率与目数差
                    // textStr is the lower line and valueStr the upper one. In the
                    // lead-and-playout style the upper line therefore shows the lead and the lower
                    // line shows the playouts.
                    textStr = leadStr;
                } else if (mHeatMapStyle == SHOW_LEAD_AND_PLAYOUT) { // 目数差与计算量
                    textStr = playoutStr;
                    valueStr = leadStr;
                } else { // 胜率与计算量
                    textStr = playoutStr;
                }

                // 热力图关键数据
                if (value != -1) { // 有评估数据
                    mTextPaint.setColor(Color.BLACK);
                    // Longer strings get smaller text so they fit the cell. With a 50 px cell,
                    // "1.5k" has 4 characters and gets 50 / 3.2 ≈ 15.6 px.
                    if (textStr.length() <= 3) {
                        mTextPaint.setTextSize(mapSize / 2.7f);
                    } else if (textStr.length() <= 4) {
                        mTextPaint.setTextSize(mapSize / 3.2f);
                    } else {
                        mTextPaint.setTextSize(mapSize / 3.7f);
                    }
                } else { // 无评估数据
                    if (textStr.length() <= 3) {
                        // Without an evaluation only this one line is drawn, so it gets larger
                        // text and is centred in the cell.
                        mTextPaint.setTextSize(radius);
                    } else if (textStr.length() <= 4) {
                        mTextPaint.setTextSize(mapSize / 2.5f);
                    } else {
                        mTextPaint.setTextSize(mapSize / 3f);
                    }
                }
                // measureText gives the advance width used for horizontal centring. getTextBounds
                // gives the ink height used to place the baseline.
                newWidth = mTextPaint.measureText(textStr);
                Rect textBound = new Rect();
                mTextPaint.getTextBounds(textStr, 0, textStr.length(), textBound);
                if (value != -1) {
                    // The baseline sits about two thirds down the cell: with a 50 px cell and 11
                    // px text height, it lands at y1 + (61 * 2 / 3) - 2 ≈ y1 + 38.7.
                    canvas.drawText(textStr, x1 + (mapSize - newWidth) / 2, y1 + (mapHeight + textBound.height()) * 2 / 3 - 2, mTextPaint);
                } else {
                    // (50 + 11) / 2 puts the baseline 30.5 px below the top, roughly centring the
                    // single line.
                    canvas.drawText(textStr, x1 + (mapSize - newWidth) / 2, y1 + (mapHeight + textBound.height()) / 2, mTextPaint);
                }

                // 热力图关键数据
                if (value != -1) { // 有评估数据
                    mTextPaint.setColor(Color.BLACK);
                    if (valueStr.length() <= 3) {
                        mTextPaint.setTextSize(mapSize / 2.25f);
                    } else if (valueStr.length() <= 4) {
                        mTextPaint.setTextSize(mapSize / 2.75f);
                    } else {
                        mTextPaint.setTextSize(mapSize / 3.25f);
                    }
                    newWidth = mTextPaint.measureText(valueStr);
                    Rect textBound2 = new Rect();
                    mTextPaint.getTextBounds(valueStr, 0, valueStr.length(), textBound2);
                    // The upper line's baseline is (50 + 14) / 3 + 2 ≈ 23.3 px below the top for
                    // 14 px text, which keeps it clear of the lower line.
                    canvas.drawText(valueStr, x1 + (mapSize - newWidth) / 2, y1 + (mapHeight + textBound2.height()) / 3 + 2, mTextPaint);
                }
            }
        }

        // Undoes the opening translate so the canvas leaves this method in the state it arrived
        // in.
        canvas.translate(-mPadding + mSquareSize / 2, -mPadding + mSquareSize / 2);
    }
}
