/*
 * Stand-in for MPAndroidChart (see components/ComponentBase). The data sets of a line chart and
 * the ranges of their points.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LineData {

    private final List<LineDataSet> mDataSets;
    private float mXMin;
    private float mXMax;
    private final float[] mYMin = new float[2];
    private final float[] mYMax = new float[2];
    private int mEntryCount;

    public LineData(LineDataSet... dataSets) {
        mDataSets = new ArrayList<>(Arrays.asList(dataSets));
        notifyDataChanged();
    }

    public List<LineDataSet> getDataSets() {
        return mDataSets;
    }

    /**
     * Recomputes the ranges after the sets' points changed. With no points the ranges are 0.
     */
    public void notifyDataChanged() {
        mXMin = Float.MAX_VALUE;
        mXMax = -Float.MAX_VALUE;
        mYMin[0] = mYMin[1] = Float.MAX_VALUE;
        mYMax[0] = mYMax[1] = -Float.MAX_VALUE;
        mEntryCount = 0;
        for (LineDataSet set : mDataSets) {
            int axis = set.getAxisDependency().ordinal();
            for (Entry entry : set.getValues()) {
                mXMin = Math.min(mXMin, entry.getX());
                mXMax = Math.max(mXMax, entry.getX());
                mYMin[axis] = Math.min(mYMin[axis], entry.getY());
                mYMax[axis] = Math.max(mYMax[axis], entry.getY());
                mEntryCount++;
            }
        }
        if (mEntryCount == 0) {
            mXMin = mXMax = 0;
        }
        for (int i = 0; i < 2; i++) {
            if (mYMin[i] > mYMax[i]) {
                mYMin[i] = mYMax[i] = 0;
            }
        }
    }

    public int getEntryCount() {
        return mEntryCount;
    }

    public float getXMin() {
        return mXMin;
    }

    public float getXMax() {
        return mXMax;
    }

    public float getYMin(YAxis.AxisDependency axis) {
        return mYMin[axis.ordinal()];
    }

    public float getYMax(YAxis.AxisDependency axis) {
        return mYMax[axis.ordinal()];
    }
}
