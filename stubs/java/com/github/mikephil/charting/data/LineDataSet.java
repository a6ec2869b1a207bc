/*
 * Stand-in for MPAndroidChart (see components/ComponentBase). One line: its points, drawn in
 * their list order, and how it looks.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.components.YAxis;

import java.util.List;

public class LineDataSet {

    private List<Entry> mValues;
    private YAxis.AxisDependency mAxisDependency = YAxis.AxisDependency.LEFT;
    private float mLineWidth = 1f;
    private int mColor = Color.BLUE;
    private boolean mDrawCircles = true;
    private boolean mDrawCircleHole = true;

    /**
     * Keeps the list itself, so points added to it later are drawn after the next notify. The
     * label would name the line in the legend, which this stand-in does not draw.
     */
    public LineDataSet(List<Entry> values, String label) {
        mValues = values;
    }

    public void setValues(List<Entry> values) {
        mValues = values;
    }

    public List<Entry> getValues() {
        return mValues;
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
        mAxisDependency = dependency;
    }

    public YAxis.AxisDependency getAxisDependency() {
        return mAxisDependency;
    }

    /**
     * Width in dp.
     */
    public void setLineWidth(float width) {
        // The width is stored unchanged, while MPAndroidChart clamps it to 0–10 dp and converts it
        // to pixels.
        mLineWidth = width;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }

    /**
     * This stand-in draws no filled area.
     */
    public void setFillColor(int color) {
    }

    public void setDrawCircles(boolean enabled) {
        mDrawCircles = enabled;
    }

    public boolean isDrawCirclesEnabled() {
        return mDrawCircles;
    }

    public void setDrawCircleHole(boolean enabled) {
        mDrawCircleHole = enabled;
    }

    public boolean isDrawCircleHoleEnabled() {
        return mDrawCircleHole;
    }
}
