/*
 * Feeds HawkEyeWinningRateChart a HawkEyeReportParser whose get builds a report from each node's
 * stored value.
 */
package cn.garlavik.aq.appcloud.common;

import android.content.Context;
import android.util.AttributeSet;

import cn.garlavik.lib.go.logic.hawkeye.HawkEyeReport;
import cn.garlavik.lib.go.logic.hawkeye.HawkEyeReportParser;
import cn.garlavik.lib.go.sgf.SgfGame;
import cn.garlavik.lib.go.sgf.SgfNode;

/**
 * Win-rate line chart of the review screen: the HawkEye chart, fed with the values that the
 * review analysis stores on the nodes themselves (SgfNode.getValue, negative when never analysed).
 */
public class WinningRateChart extends HawkEyeWinningRateChart {

    public WinningRateChart(Context context) {
        super(context);
    }

    public WinningRateChart(Context context, AttributeSet set) {
        super(context, set);
    }

    /**
     * node must not be null. The stored value is the mover's win rate, e.g. 0.38 plots as 38.
     */
    public void updateData(SgfGame sgf, SgfNode node) {
        updateData(sgf, node, new HawkEyeReportParser(sgf) {
            @Override
            public HawkEyeReport get(SgfNode sgfNode) {
                // Null marks the node as not analysed; a value of exactly 0 still counts as
                // analysed.
                if (sgfNode.getValue() < 0) {
                    return null;
                }
                HawkEyeReport report = new HawkEyeReport();
                // Only mBestValue is filled in; the other report fields keep their defaults.
                report.mBestValue = sgfNode.getValue();
                return report;
            }
        });
    }
}
