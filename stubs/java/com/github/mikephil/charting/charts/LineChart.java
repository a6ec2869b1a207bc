/*
 * Stand-in for MPAndroidChart's LineChart (see components/ComponentBase): a View that draws its
 * line data sets, axes, grid lines and limit lines with plain Canvas calls. It has no gestures, so
 * the touch, drag and zoom switches change nothing; description and legend are not drawn.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

/**
 * Unlike the library's LineChart, whose Chart base extends ViewGroup, this class extends View
 * directly.
 */
public class LineChart extends View {

    private final Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private LineData mData;
    private String mNoDataText = "No chart data available.";

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTouchEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setPinchZoom(boolean enabled) {
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public LineData getData() {
        return mData;
    }

    public void setData(LineData data) {
        mData = data;
        notifyDataSetChanged();
    }

    /**
     * Drops the data, so the no-data text shows.
     */
    public void clear() {
        mData = null;
        invalidate();
    }

    /**
     * Recomputes the ranges from the data sets' current points.
     */
    public void notifyDataSetChanged() {
        if (mData != null) {
            mData.notifyDataChanged();
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        if (mData == null || mData.getEntryCount() == 0) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.BLACK);
            mPaint.setTextSize(12 * density);
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mPaint);
            return;
        }
        // Room for the labels: the axis text plus a margin on each side that has labels.
        float margin = 4 * density;
        float left = margin + (mAxisLeft.isEnabled() ? mAxisLeft.getTextSize() * density * 2.5f : 0);
        float right = getWidth() - margin - (mAxisRight.isEnabled() ? mAxisRight.getTextSize() * density * 2.5f : 0);
        float xLabelHeight = mXAxis.isEnabled() ? mXAxis.getTextSize() * density * 1.5f : 0;
        boolean xBottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float top = margin + (xBottom ? 0 : xLabelHeight);
        float bottom = getHeight() - margin - (xBottom ? xLabelHeight : 0);
        if (right <= left || bottom <= top) {
            return;
        }

        float xMin = mXAxis.getAxisMinimum(mData.getXMin());
        float xMax = mXAxis.getAxisMaximum(mData.getXMax());
        if (xMax <= xMin) {
            xMax = xMin + 1;
        }
        drawXAxis(canvas, left, top, right, bottom, xMin, xMax, xBottom, density);
        drawYAxis(canvas, mAxisLeft, YAxis.AxisDependency.LEFT, left, top, right, bottom, true, density);
        drawYAxis(canvas, mAxisRight, YAxis.AxisDependency.RIGHT, left, top, right, bottom, false, density);

        mPaint.setPathEffect(null);
        for (LineDataSet set : mData.getDataSets()) {
            YAxis axis = set.getAxisDependency() == YAxis.AxisDependency.LEFT ? mAxisLeft : mAxisRight;
            float yMin = axis.getAxisMinimum(mData.getYMin(set.getAxisDependency()));
            float yMax = axis.getAxisMaximum(mData.getYMax(set.getAxisDependency()));
            if (yMax <= yMin) {
                yMax = yMin + 1;
            }
            List<Entry> values = set.getValues();
            mPath.reset();
            for (int i = 0; i < values.size(); i++) {
                float x = left + (values.get(i).getX() - xMin) / (xMax - xMin) * (right - left);
                float y = bottom - (values.get(i).getY() - yMin) / (yMax - yMin) * (bottom - top);
                if (i == 0) {
                    mPath.moveTo(x, y);
                } else {
                    mPath.lineTo(x, y);
                }
                if (set.isDrawCirclesEnabled()) {
                    mPaint.setStyle(Paint.Style.FILL);
                    mPaint.setColor(set.getColor());
                    canvas.drawCircle(x, y, 3 * density, mPaint);
                    if (set.isDrawCircleHoleEnabled()) {
                        mPaint.setColor(Color.WHITE);
                        canvas.drawCircle(x, y, 1.5f * density, mPaint);
                    }
                }
            }
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(set.getColor());
            mPaint.setStrokeWidth(set.getLineWidth() * density);
            canvas.drawPath(mPath, mPaint);
        }
    }

    private void drawXAxis(Canvas canvas, float left, float top, float right, float bottom,
                           float xMin, float xMax, boolean xBottom, float density) {
        if (!mXAxis.isEnabled()) {
            return;
        }
        float step = labelStep(mXAxis, xMax - xMin);
        mPaint.setTextSize(mXAxis.getTextSize() * density);
        float labelY = xBottom ? bottom + mPaint.getTextSize() * 1.2f : top - mPaint.getTextSize() * 0.3f;
        for (float x = (float) Math.ceil(xMin / step) * step; x <= xMax + step / 1000; x += step) {
            float px = left + (x - xMin) / (xMax - xMin) * (right - left);
            if (mXAxis.isDrawGridLinesEnabled()) {
                setGridPaint(mXAxis, density);
                canvas.drawLine(px, top, px, bottom, mPaint);
            }
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(mXAxis.getTextColor());
            mPaint.setPathEffect(null);
            mPaint.setTextAlign(Paint.Align.CENTER);
            if (mXAxis.isAvoidFirstLastClippingEnabled()) {
                if (x == xMin) {
                    mPaint.setTextAlign(Paint.Align.LEFT);
                } else if (x + step > xMax + step / 1000) {
                    mPaint.setTextAlign(Paint.Align.RIGHT);
                }
            }
            canvas.drawText(formatLabel(x), px, labelY, mPaint);
        }
    }

    private void drawYAxis(Canvas canvas, YAxis axis, YAxis.AxisDependency dependency, float left,
                           float top, float right, float bottom, boolean isLeft, float density) {
        if (!axis.isEnabled()) {
            return;
        }
        float yMin = axis.getAxisMinimum(mData.getYMin(dependency));
        float yMax = axis.getAxisMaximum(mData.getYMax(dependency));
        if (yMax <= yMin) {
            yMax = yMin + 1;
        }
        float step = labelStep(axis, yMax - yMin);
        mPaint.setTextSize(axis.getTextSize() * density);
        for (float y = (float) Math.ceil(yMin / step) * step; y <= yMax + step / 1000; y += step) {
            float py = bottom - (y - yMin) / (yMax - yMin) * (bottom - top);
            if (axis.isDrawGridLinesEnabled()) {
                setGridPaint(axis, density);
                canvas.drawLine(left, py, right, py, mPaint);
            }
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(axis.getTextColor());
            mPaint.setPathEffect(null);
            mPaint.setTextAlign(isLeft ? Paint.Align.RIGHT : Paint.Align.LEFT);
            float labelX = isLeft ? left - 2 * density : right + 2 * density;
            canvas.drawText(formatLabel(y), labelX, py + mPaint.getTextSize() / 3, mPaint);
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setPathEffect(null);
        if (axis.isDrawZeroLineEnabled() && yMin <= 0 && yMax >= 0) {
            float py = bottom - (0 - yMin) / (yMax - yMin) * (bottom - top);
            mPaint.setColor(Color.GRAY);
            mPaint.setStrokeWidth(density);
            canvas.drawLine(left, py, right, py, mPaint);
        }
        for (LimitLine limitLine : axis.getLimitLines()) {
            if (limitLine.getLimit() < yMin || limitLine.getLimit() > yMax) {
                continue;
            }
            float py = bottom - (limitLine.getLimit() - yMin) / (yMax - yMin) * (bottom - top);
            mPaint.setColor(limitLine.getLineColor());
            mPaint.setStrokeWidth(limitLine.getLineWidth() * density);
            canvas.drawLine(left, py, right, py, mPaint);
        }
    }

    private void setGridPaint(AxisBase axis, float density) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(axis.getGridColor());
        mPaint.setStrokeWidth(density / 2);
        mPaint.setPathEffect(axis.getGridDashPathEffect());
    }

    /**
     * Distance between labels: the range split into the label count, rounded up to whole
     * granularity steps. For example a range of 0..100 with 10 labels and granularity 1 gives 10.
     */
    private static float labelStep(AxisBase axis, float range) {
        // MPAndroidChart first rounds the raw step to one significant digit, while this stub only
        // rounds it up to the granularity: 0..7 over 6 labels with granularity 1 steps by 2 here,
        // where the library steps by 1.
        float step = range / axis.getLabelCount();
        float granularity = axis.getGranularity();
        if (granularity > 0) {
            step = Math.max(granularity, (float) Math.ceil(step / granularity) * granularity);
        }
        return step > 0 ? step : 1;
    }

    private static String formatLabel(float value) {
        // The library's default axis formatter picks its decimals from the label step; here every
        // whole value prints bare and every other value with one decimal.
        return value == Math.round(value) ? String.valueOf(Math.round(value)) : String.format("%.1f", value);
    }
}
