/*
 * Draws per-move coincidence percentages for black and white as two lines on an MPAndroidChart
 * LineChart. initView fixes the look once and creates the two data sets over the two entry lists.
 * updateData rebuilds the line of game nodes around a given node, looks up each node's report in
 * the parser and refills those lists. It attaches the data to the chart on first use and clears it
 * when there is nothing to plot.
 */
package cn.garlavik.aq.appcloud.common;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import cn.garlavik.lib.go.logic.hawkeye.HawkEyeReport;
import cn.garlavik.lib.go.logic.hawkeye.HawkEyeReportParser;
import cn.garlavik.lib.go.sgf.SgfGame;
import cn.garlavik.lib.go.sgf.SgfNode;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 鹰眼重合度折线图
 */
public class HawkEyeCoincidenceChart extends LineChart {

    /**
     * These lists back the data sets built in initView, and updateData refills them in place.
     */
    private final ArrayList<Entry> mBlackCoincidenceData = new ArrayList<>();// 黑重合度
    private final ArrayList<Entry> mWhiteCoincidenceData = new ArrayList<>();// 白重合度
    private LineDataSet mBlackCoincidenceSet;
    private LineDataSet mWhiteCoincidenceSet;
    /**
     * Holds the nodes from the root to the end of the line; it is rebuilt on every updateData
     * call.
     */
    private final ArrayList<SgfNode> mGameNodes = new ArrayList<>();// 棋局的节点

    public HawkEyeCoincidenceChart(Context context) {
        super(context);
        initView();
    }

    public HawkEyeCoincidenceChart(Context context, AttributeSet attributeset) {
        super(context, attributeset);
        initView();
    }

    private void initView() {
        setTouchEnabled(true);
        setDragEnabled(true);
        setScaleEnabled(true);
        setPinchZoom(true);
        setBackgroundColor(Color.GRAY);

        getDescription().setEnabled(false);
        getLegend().setEnabled(false);

        XAxis xAxis = getXAxis();
        xAxis.setTextSize(11f);
        xAxis.setTextColor(Color.BLACK);
        xAxis.setGridColor(Color.BLACK);
        xAxis.enableGridDashedLine(10f, 10f, 0f);
        xAxis.setAxisMinimum(0f);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.setLabelCount(10, false);
        xAxis.setGranularity(1f);

        YAxis leftAxis = getAxisLeft();
        leftAxis.setTextSize(11f);
        leftAxis.setTextColor(Color.BLACK);
        leftAxis.setDrawGridLines(false);
        // Both axes span 0..100 because coincidence values are scaled by 100 before plotting.
        leftAxis.setAxisMaximum(100f);
        leftAxis.setAxisMinimum(0f);
        leftAxis.setDrawZeroLine(true);
        leftAxis.setLabelCount(10, false);
        leftAxis.setGranularity(1f);

        YAxis rightAxis = getAxisRight();
        rightAxis.setTextSize(11f);
        rightAxis.setTextColor(Color.BLACK);
        rightAxis.setGridColor(Color.BLACK);
        rightAxis.enableGridDashedLine(10f, 10f, 0f);
        rightAxis.setAxisMaximum(100f);
        rightAxis.setAxisMinimum(0f);
        rightAxis.setDrawZeroLine(true);
        rightAxis.setLabelCount(10, false);
        rightAxis.setGranularity(1f);

        // The yellow line at 70 sits on the right axis, which is the axis both data sets are bound
        // to.
        LimitLine ll1 = new LimitLine(70f, "");
        ll1.setLineColor(Color.YELLOW);
        ll1.setLineWidth(1f);
        rightAxis.addLimitLine(ll1);

        // The sets are created here but attached to the chart only in updateData, so until then
        // the chart has no data.
        mBlackCoincidenceSet = new LineDataSet(mBlackCoincidenceData, "Black coincidence");
        mBlackCoincidenceSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
        mBlackCoincidenceSet.setLineWidth(1.5f);
        mBlackCoincidenceSet.setColor(Color.BLACK);
        mBlackCoincidenceSet.setFillColor(Color.BLACK);
        mBlackCoincidenceSet.setDrawCircles(false);
        mBlackCoincidenceSet.setDrawCircleHole(false);

        mWhiteCoincidenceSet = new LineDataSet(mWhiteCoincidenceData, "White coincidence");
        mWhiteCoincidenceSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
        mWhiteCoincidenceSet.setLineWidth(1.5f);
        mWhiteCoincidenceSet.setColor(Color.WHITE);
        mWhiteCoincidenceSet.setFillColor(Color.WHITE);
        mWhiteCoincidenceSet.setDrawCircles(false);
        mWhiteCoincidenceSet.setDrawCircleHole(false);

        setNoDataText("重合度信息为空，请先进行分析");
        invalidate();
    }

    public void updateData(SgfGame game, SgfNode moveNode, HawkEyeReportParser parser) {
        List<SgfNode> prevMoveNodes = new ArrayList<>();
        SgfNode prevNode = moveNode;
        while (true) {
            // Walking back with getPrevStep until null collects every earlier move, newest first,
            // and drops non-move nodes along the way.
            prevNode = prevNode.getPrevStep();
            if (prevNode == null) {
                break;
            }
            if (prevNode.isMove()) {
                prevMoveNodes.add(prevNode);
            }
        }

        List<SgfNode> subNodes = new ArrayList<>();
        SgfNode subNode = moveNode;
        while (true) {
            // The forward walk follows getNextStep to its end, so the chart covers the whole line
            // through moveNode, not only the moves up to it.
            subNode = subNode.getNextStep();
            if (subNode == null) {
                break;
            }
            if (subNode.isMove()) {
                subNodes.add(subNode);
            }
        }

        mGameNodes.clear();
        mGameNodes.add(game.getRootNode());
        // Reversing restores play order, so the list runs: root, earlier moves, moveNode if it is
        // a move, then later moves.
        Collections.reverse(prevMoveNodes);
        mGameNodes.addAll(prevMoveNodes);
        if (moveNode.isMove()) {
            mGameNodes.add(moveNode);
        }
        mGameNodes.addAll(subNodes);

        mBlackCoincidenceData.clear();
        mWhiteCoincidenceData.clear();
        for (SgfNode gameNode : mGameNodes) {
            HawkEyeReport report = parser.get(gameNode);
            // Nodes without a report are skipped; this includes the root, in which case the origin
            // point is not added either.
            if (report == null) {
                continue;
            }
            if (gameNode.isBlack()) {
                int x = gameNode.getMoveNo();
                float y = report.mCoincidence;
                // Points with a negative move number or a negative coincidence are dropped; a
                // coincidence of 0.72 becomes y = 72.
                if (x >= 0 && y >= 0) {
                    mBlackCoincidenceData.add(new Entry(x, y * 100));
                }
            } else if (gameNode.isWhite()) {
                int x = gameNode.getMoveNo();
                float y = report.mCoincidence;
                if (x >= 0 && y >= 0) {
                    mWhiteCoincidenceData.add(new Entry(x, y * 100));
                }
            } else if (gameNode.isRoot()) {
                mBlackCoincidenceData.add(new Entry(0, 0));
                mWhiteCoincidenceData.add(new Entry(0, 0));
            }
        }

        mBlackCoincidenceSet.setValues(mBlackCoincidenceData);
        mWhiteCoincidenceSet.setValues(mWhiteCoincidenceData);

        // One point or fewer per color, such as only the root's origin, counts as empty. clear()
        // then removes the chart data so the no-data text shows, and the next update attaches the
        // data sets again.
        if (mBlackCoincidenceData.size() <= 1 && mWhiteCoincidenceData.size() <= 1) {
            clear();
        } else {
            if (getData() == null) {
                setData(new LineData(mBlackCoincidenceSet, mWhiteCoincidenceSet));
            }

            // Later updates reuse the same data sets, so both the data and the chart must be told
            // the values changed and recompute their ranges before redrawing.
            getData().notifyDataChanged();
            notifyDataSetChanged();
            invalidate();
        }
    }
}
