/*
 * Line chart that plots each move's best winning rate from analysis reports, with black and white
 * as separate series on a 0–100 scale and a red line at 50. updateData rebuilds the node order
 * (root, the moves before the given node, the node, then the moves after it) and looks up a report
 * for each. Black moves feed the black series and white moves feed the white series. The root
 * seeds both series at 50.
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

public class HawkEyeWinningRateChart extends LineChart {

    /**
     * Back the two datasets created once in initView. updateData refills them and passes them in
     * again with setValues.
     */
    private final ArrayList<Entry> mBlackValueData = new ArrayList<>();
    private final ArrayList<Entry> mWhiteValueData = new ArrayList<>();
    private final ArrayList<SgfNode> mGameNodes = new ArrayList<>();
    private LineDataSet mBlackValueSet;
    private LineDataSet mWhiteValueSet;

    public HawkEyeWinningRateChart(Context context) {
        super(context);
        initView();
    }

    public HawkEyeWinningRateChart(Context context, AttributeSet set) {
        super(context, set);
        initView();
    }

    private void initView() {
        // 图表配置
        setTouchEnabled(true);
        setDragEnabled(true);
        setScaleEnabled(true);
        setPinchZoom(true);
        setBackgroundColor(Color.GRAY);
        getDescription().setEnabled(false);
        getLegend().setEnabled(false);

        XAxis xAxis = getXAxis();
        xAxis.setTextSize(11F);
        xAxis.setTextColor(Color.BLACK);
        xAxis.setGridColor(Color.BLACK);
        xAxis.enableGridDashedLine(10f, 10f, 0f);
        // The x axis starts at 0 so the root entry at move 0 sits on the edge.
        xAxis.setAxisMinimum(0);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAvoidFirstLastClipping(true);
        xAxis.setLabelCount(10, false);
        xAxis.setGranularity(1);

        YAxis leftAxis = getAxisLeft();
        leftAxis.setTextSize(11F);
        leftAxis.setTextColor(Color.BLACK);
        leftAxis.setDrawGridLines(false);
        // The 0–100 range matches values scaled from fractions by insertNodeToChart.
        leftAxis.setAxisMaximum(100F);
        leftAxis.setAxisMinimum(0F);
        leftAxis.setDrawZeroLine(true);
        leftAxis.setLabelCount(10, false);
        leftAxis.setGranularity(1);

        YAxis rightAxis = getAxisRight();
        rightAxis.setTextSize(11f);
        rightAxis.setTextColor(Color.BLACK);
        rightAxis.setGridColor(Color.BLACK);
        rightAxis.enableGridDashedLine(10f, 10f, 0f);
        rightAxis.setAxisMaximum(100F);
        rightAxis.setAxisMinimum(0F);
        rightAxis.setDrawZeroLine(true);
        rightAxis.setLabelCount(10, false);
        rightAxis.setGranularity(1);

        // 50%胜率线
        LimitLine mileLine = new LimitLine(50, "");
        mileLine.setLineColor(Color.RED);
        mileLine.setLineWidth(1f);
        rightAxis.addLimitLine(mileLine);

        mBlackValueSet = new LineDataSet(mBlackValueData, "Black value");
        mBlackValueSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
        mBlackValueSet.setLineWidth(1.5f);
        mBlackValueSet.setColor(Color.BLACK);
        mBlackValueSet.setFillColor(Color.BLACK);
        mBlackValueSet.setDrawCircles(false);
        mBlackValueSet.setDrawCircleHole(false);

        mWhiteValueSet = new LineDataSet(mWhiteValueData, "White value");
        mWhiteValueSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
        mWhiteValueSet.setLineWidth(1.5f);
        mWhiteValueSet.setColor(Color.WHITE);
        mWhiteValueSet.setFillColor(Color.WHITE);
        mWhiteValueSet.setDrawCircles(false);
        mWhiteValueSet.setDrawCircleHole(false);

        // Shown while the chart has no data, including after updateData calls clear().
        setNoDataText("胜率信息为空，请先进行分析");
        invalidate();
    }

    @SuppressWarnings("ConstantConditions")
    public void updateData(SgfGame sgf, SgfNode node, HawkEyeReportParser reportParser) {
        // 更新胜率信息
        // 当前节点之前的节点
        ArrayList<SgfNode> mainNodes = new ArrayList<>();
        // 倒退获取节点链
        SgfNode retrogressNode = node;
        // Collects only move nodes, nearest first. For a node at move 3 this yields 2, 1, which is
        // reversed below to 1, 2.
        while ((retrogressNode = retrogressNode.getPrevStep()) != null) {
            if (retrogressNode.isMove()) {
                mainNodes.add(retrogressNode);
            }
        }
        // 当前节点之后的节点
        ArrayList<SgfNode> branchNodes = new ArrayList<>();
        // 前进获取节点链
        SgfNode advanceNode = node;
        while ((advanceNode = advanceNode.getNextStep()) != null) {
            if (advanceNode.isMove()) {
                branchNodes.add(advanceNode);
            }
        }

        mGameNodes.clear();
        mGameNodes.add(sgf.getRootNode());
        Collections.reverse(mainNodes);
        mGameNodes.addAll(mainNodes);
        // A non-move node such as the root is left out here; the root is added separately above.
        if (node.isMove()) {
            mGameNodes.add(node);
        }
        mGameNodes.addAll(branchNodes);

        mBlackValueData.clear();
        mWhiteValueData.clear();

        for (SgfNode sgfNode : mGameNodes) {
            // A node without a report adds no point, so the line skips it.
            HawkEyeReport report = reportParser.get(sgfNode);
            if (report != null) {
                if (sgfNode.isBlack()) {
                    insertNodeToChart(sgfNode.getMoveNo(), report.mBestValue, mBlackValueData);
                } else if (sgfNode.isWhite()) {
                    insertNodeToChart(sgfNode.getMoveNo(), report.mBestValue, mWhiteValueData);
                } else if (sgfNode.isRoot()) {
                    mBlackValueData.add(new Entry(0, 50));
                    mWhiteValueData.add(new Entry(0, 50));
                }
            }
        }
        mBlackValueSet.setValues(mBlackValueData);
        mWhiteValueSet.setValues(mWhiteValueData);

        // With at most one point per series, for example only the root seeded at 50, there is no
        // line to draw, so the chart is cleared.
        if (mBlackValueData.size() <= 1 && mWhiteValueData.size() <= 1) {
            clear();
        } else {
            // The LineData is built once; later updates only notify it of new values.
            if (getData() == null) {
                setData(new LineData(mBlackValueSet, mWhiteValueSet));
            }
            getData().notifyDataChanged();
            notifyDataSetChanged();
            invalidate();
        }

    }

    private void insertNodeToChart(int moveNo, float value, ArrayList<Entry> dataList) {
        // Drops negative move numbers and values. A value of 0.62 plots as 62.
        if (moveNo >= 0 && value >= 0) {
            dataList.add(new Entry(moveNo, value * 100));
        }
    }
}
