/*
 * Stand-in for MPAndroidChart (see ComponentBase). Settings shared by the X and Y axes.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.DashPathEffect;

import java.util.ArrayList;
import java.util.List;

public abstract class AxisBase extends ComponentBase {

    protected float mTextSize = 10f;
    protected int mTextColor = Color.BLACK;
    protected int mGridColor = Color.GRAY;
    protected boolean mDrawGridLines = true;
    protected DashPathEffect mGridDashPathEffect;
    protected boolean mCustomAxisMin;
    protected boolean mCustomAxisMax;
    protected float mAxisMinimum;
    protected float mAxisMaximum;
    protected int mLabelCount = 6;
    protected float mGranularity;
    protected final List<LimitLine> mLimitLines = new ArrayList<>();

    /**
     * Size in dp.
     */
    public void setTextSize(float size) {
        // The size is stored as given, while MPAndroidChart clamps it to 6–24 dp and converts it
        // to pixels.
        mTextSize = size;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public void setGridColor(int color) {
        mGridColor = color;
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
        mGridDashPathEffect = new DashPathEffect(new float[]{lineLength, spaceLength}, phase);
    }

    public void setAxisMinimum(float min) {
        mCustomAxisMin = true;
        mAxisMinimum = min;
    }

    public void setAxisMaximum(float max) {
        mCustomAxisMax = true;
        mAxisMaximum = max;
    }

    /**
     * force is accepted for the caller's sake; labels always fall on granularity steps here.
     */
    public void setLabelCount(int count, boolean force) {
        // Only the lower bound of 2 is applied here, while MPAndroidChart also caps the count at
        // 25.
        mLabelCount = Math.max(2, count);
    }

    public void setGranularity(float granularity) {
        // There is no granularity switch in this stub, while MPAndroidChart's setter also turns
        // granularity on.
        mGranularity = granularity;
    }

    public void addLimitLine(LimitLine limitLine) {
        mLimitLines.add(limitLine);
    }

    public float getTextSize() {
        return mTextSize;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public int getGridColor() {
        return mGridColor;
    }

    public boolean isDrawGridLinesEnabled() {
        return mDrawGridLines;
    }

    public DashPathEffect getGridDashPathEffect() {
        return mGridDashPathEffect;
    }

    public int getLabelCount() {
        return mLabelCount;
    }

    public float getGranularity() {
        return mGranularity;
    }

    public List<LimitLine> getLimitLines() {
        return mLimitLines;
    }

    /**
     * The set minimum, or dataMin when none was set.
     */
    public float getAxisMinimum(float dataMin) {
        return mCustomAxisMin ? mAxisMinimum : dataMin;
    }

    public float getAxisMaximum(float dataMax) {
        return mCustomAxisMax ? mAxisMaximum : dataMax;
    }
}
