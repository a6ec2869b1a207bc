/*
 * Stand-in for MPAndroidChart (see ComponentBase). A horizontal line at a fixed value of a Y axis.
 */
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class LimitLine {

    private final float mLimit;
    private int mLineColor = Color.RED;
    private float mLineWidth = 2f;

    /**
     * The label is not drawn; the project passes none.
     */
    public LimitLine(float limit, String label) {
        mLimit = limit;
    }

    public void setLineColor(int color) {
        mLineColor = color;
    }

    /**
     * Width in dp.
     */
    public void setLineWidth(float width) {
        // The width is stored as given, while MPAndroidChart clamps it to 0.2–12 dp and converts
        // it to pixels.
        mLineWidth = width;
    }

    public float getLimit() {
        return mLimit;
    }

    public int getLineColor() {
        return mLineColor;
    }

    public float getLineWidth() {
        return mLineWidth;
    }
}
