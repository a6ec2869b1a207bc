/*
 * Robolectric tests of the game-analysis feature: picking a game and analysing it with pause and
 * resume, opening its report, reading the report's lists, charts and heat map, and reloading saved
 * tasks. Progress is measured by counting the analysis entries written back into the game file.
 * The waits poll the main looper or the Host, each with a time limit. Task records are files in
 * the HawkEye folder under the cache directory, which the first and last tests check directly.
 */
package cn.garlavik.aq.appcloud;

import static cn.garlavik.aq.appcloud.JudgeJobsTest.untilPosted;
import static cn.garlavik.aq.appcloud.ReviewJobsTest.numberAllMoves;
import static cn.garlavik.aq.appcloud.ReviewJobsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cn.garlavik.aq.appcloud.common.HawkEyeTaskManager;
import cn.garlavik.aq.appcloud.common.HawkEyeTaskProxy;
import cn.garlavik.lib.go.Intersection;
import cn.garlavik.lib.go.board.BoardViewTest;
import cn.garlavik.lib.go.logic.hawkeye.HawkEyeTaskAnalyserTest;
import cn.garlavik.lib.go.tree.MoveTreeView;
import cn.garlavik.lib.go.util.Util;
import cn.garlavik.lib.go.view.HeatMapView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class HawkEyeJobsTest {

    /**
     * Ten moves after a header that names the game and both players, so the list row and the
     * report have text to wait on.
     */
    private static final String GAME = "(;GM[1]FF[4]SZ[19]KM[7.5]GN[Test Game]PB[Alice]PW[Bob]RE[B+R]"
            + ";B[pd];W[dp];B[pp];W[dd];B[fq];W[cn];B[dr];W[cq];B[jp];W[qf])";

    private final Context mContext = RuntimeEnvironment.getApplication();

    private static File write(File file, String sgf) {
        Util.writeFile(file.getAbsolutePath(), new ByteArrayInputStream(sgf.getBytes()));
        return file;
    }

    /**
     * Clicks a button of the most recent dialog, e.g. DialogInterface.BUTTON_POSITIVE to confirm.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    private static RecyclerView tasks(Host host) {
        return host.top().findViewById(R.id.list);
    }

    /**
     * The state button of the first task row; its label follows the task from start through pause
     * and resume, and it is hidden once the task is done.
     */
    private static TextView state(Host host) {
        return tasks(host).getChildAt(0).findViewById(R.id.state);
    }

    /**
     * Splitting on the marker gives one more piece than there are markers, e.g. two entries give
     * three pieces and so 2.
     */
    private static int analysedPositions(File sgf) {
        return Util.readFile(sgf.getAbsolutePath()).split("LZ\\[info ").length - 1;
    }

    @Test
    public void aPickedGameIsAnalysedWithPauseAndResumeThenReportedKeptAndDeleted() throws Exception {
        File sgf = write(new File(mContext.getFilesDir(), "game.sgf"), GAME);
        File saved = new File(mContext.getCacheDir(), "HawkEye");
        Host host = new Host("AhQModule");
        // The file picker hands this game back when the page opens it.
        host.setPickResult(Uri.fromFile(sgf));
        host.call("startHawkEye", "{}");
        host.top().findViewById(R.id.open).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        host.run(300);
        View row = tasks(host).getChildAt(0);
        assertEquals("Test Game", ((TextView) row.findViewById(R.id.game_name)).getText().toString());
        // A newly added task shows the label for starting analysis.
        assertEquals("分析", state(host).getText().toString());

        // Starting asks for a value in po_edit; 60 is entered and confirmed.
        state(host).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.po_edit)).setText("60");
        answer(DialogInterface.BUTTON_POSITIVE);
        // Waits for at least two saved positions and the pause label, which shows the analysis is
        // running.
        until(host, 60000, () -> analysedPositions(sgf) >= 2 && "暂停".equals(state(host).getText().toString()));
        assertEquals(View.VISIBLE, tasks(host).getChildAt(0).findViewById(R.id.progress).getVisibility());
        state(host).performClick();
        until(host, 60000, () -> "恢复".equals(state(host).getText().toString()));
        // The button turns at once; the engine's thread may still save the position it was on.
        host.run(1000);
        int paused = analysedPositions(sgf);
        host.run(1500);
        // No new entries during 1.5 seconds shows the pause holds.
        assertEquals(paused, analysedPositions(sgf));
        state(host).performClick();
        // Done once the last move is reached. The start and the positions after the ten moves get
        // the engine's analysis, but the one being analysed when paused may have had none yet.
        until(host, 60000, () -> state(host).getVisibility() == View.GONE && analysedPositions(sgf) >= 10);

        tasks(host).getChildAt(0).performClick();
        // The report is ready once its activity is on top and a player's name is shown.
        until(host, 60000, () -> host.top() instanceof HawkEyeReportActivity && host.texts().contains("Alice"));
        List<Entry> black = ((LineChart) host.top().findViewById(R.id.winning_rate_chart)).getData().getDataSets().get(0).getValues();
        // Six points fit the start plus Black's five moves, like the x values 0, 1, 3, 5 in the
        // other test's chart.
        assertEquals(6, black.size());
        host.top().findViewById(R.id.next).performClick();
        host.top().findViewById(R.id.next).performClick();
        numberAllMoves(host, host.top(), 15, 3, 1);
        host.top().findViewById(R.id.back).performClick();
        host.run(200);
        // Two backs leave the report and then the task list.
        host.top().findViewById(R.id.back).performClick();
        host.run(200);

        // Back in the list later, the finished task is still there; deleting it removes its record.
        host.call("startHawkEye", "{}");
        // Reopening the list loads the finished task from its saved record.
        until(host, 60000, () -> tasks(host).getChildCount() == 1);
        assertEquals(View.GONE, state(host).getVisibility());
        assertEquals(1, saved.list().length);
        tasks(host).getChildAt(0).findViewById(R.id.delete).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        // Confirming the delete removes both the row and its file in the HawkEye folder.
        host.run(300);
        assertEquals(0, tasks(host).getChildCount());
        assertEquals(0, saved.list().length);
    }

    @Test
    public void theReportShowsChartsSlipsGoodMovesAndTheHeatMap() throws Exception {
        // The game comes from HawkEyeTaskAnalyserTest with its analysis already in it.
        File sgf = write(new File(mContext.getFilesDir(), "analysed.sgf"), HawkEyeTaskAnalyserTest.ANALYSED_GAME);
        Activity report = Robolectric.buildActivity(HawkEyeReportActivity.class,
                new Intent().putExtra(HawkEyeReportActivity.KEY_SGF_PATH, sgf.getAbsolutePath())).setup().get();
        RecyclerView slips = report.findViewById(R.id.slip_list);
        // Real sleeps let the parsing thread run while the main looper is idled in 20 ms steps;
        // the loop fails after 10 seconds without a slip row.
        for (long end = System.currentTimeMillis() + 10000; slips.getChildCount() == 0; Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Worst first; the first move's slip, then the good move of White. C3 is listed once.
        assertEquals(2, slips.getAdapter().getItemCount());
        // Each row joins number, point, colour, value and lead with spaces, as built by row().
        assertEquals("5 C3 黑棋 -8.00% 0.00", row(slips, 0));
        assertEquals("1 Q16 黑棋 -2.00% -6.00", row(slips, 1));
        assertEquals("4 D16 白棋 7.00% 0.00", row(report.findViewById(R.id.tesuji_list), 0));
        // Each point is "x:y", with x the move number and y rounded to one decimal.
        assertEquals("[0.0:50.0, 1.0:52.0, 3.0:55.0, 5.0:45.0]", points(report, R.id.winning_rate_chart, 0));
        assertEquals("[0.0:0.0, 2.0:100.0, 4.0:75.0, 6.0:83.3]", points(report, R.id.coincidence_chart, 1));

        // The start's candidates D4 and Q16 are drawn on the board; K10 is not a candidate.
        HeatMapView heatMap = report.findViewById(R.id.heat_map);
        BoardViewTest.Recorder canvas = new BoardViewTest.Recorder();
        heatMap.draw(canvas);
        // Nineteen lines with a one-square margin make 20 squares, so point i lies at (i + 1) *
        // square; with a width of 400, a circle at x 80 maps back to 3.
        float square = heatMap.getWidth() / 20f;
        Set<Intersection> drawn = new HashSet<>();
        for (BoardViewTest.Recorder.Drawn d : canvas.drawn) {
            if (d.what().equals("circle")) {
                drawn.add(new Intersection(Math.round(d.x() / square) - 1, Math.round(d.y() / square) - 1));
            }
        }
        // {3, 15} is D4 and {15, 3} is Q16.
        assertEquals(Set.of(new Intersection(3, 15), new Intersection(15, 3)), drawn);

        // Tapping the first move's slip goes to the position before it, the start.
        report.findViewById(R.id.next).performClick();
        slips.getChildAt(1).performClick();
        // Column 0 is the start node, since a node's column is its node number.
        assertEquals(0, ((MoveTreeView) report.findViewById(R.id.sgf_tree)).getHighlightCol());
        // Idling fills the variation list before its first row is clicked, and that click starts
        // VariationActivity.
        shadowOf(Looper.getMainLooper()).idle();
        ((RecyclerView) report.findViewById(R.id.variation_list)).getChildAt(0).performClick();
        assertEquals(VariationActivity.class.getName(), shadowOf(report).getNextStartedActivity().getComponent().getClassName());

        // A count still on its way to the screen when the user moves on.
        report.findViewById(R.id.score).performClick();
        // The test passes if declining the count, letting it post and moving on throws nothing.
        answer(DialogInterface.BUTTON_NEGATIVE);
        shadowOf(Looper.getMainLooper()).idle();
        untilPosted();
        report.findViewById(R.id.next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String row(RecyclerView list, int position) {
        View row = list.getChildAt(position);
        StringBuilder sb = new StringBuilder();
        for (int id : new int[]{R.id.number, R.id.position, R.id.color, R.id.value, R.id.lead}) {
            sb.append(sb.length() > 0 ? " " : "").append(((TextView) row.findViewById(id)).getText());
        }
        return sb.toString();
    }

    /** The chart's points of one side (0 black, 1 white) as "x:y", y to one decimal. */
    private static String points(Activity activity, int chart, int side) {
        LineDataSet set = ((LineChart) activity.findViewById(chart)).getData().getDataSets().get(side);
        StringBuilder sb = new StringBuilder("[");
        for (Entry e : set.getValues()) {
            // Example: 83.333 becomes 833 after scaling and rounding, then 83.3.
            sb.append(sb.length() > 1 ? ", " : "").append(e.getX()).append(':').append(Math.round(e.getY() * 10) / 10f);
        }
        return sb.append(']').toString();
    }

    @Test
    public void savedTasksComeBackAfterARestartUnlessTheirGameIsGone() throws Exception {
        HawkEyeTaskManager manager = HawkEyeTaskManager.getInstance();
        // The manager is a single shared instance; a listener that does nothing keeps updates from
        // reaching any screen.
        manager.setHawkEyeTaskUpdateListener(proxy -> { });
        File kept = write(new File(mContext.getFilesDir(), "kept.sgf"), GAME);
        File gone = write(new File(mContext.getFilesDir(), "gone.sgf"), HawkEyeTaskAnalyserTest.ANALYSED_GAME);
        HawkEyeTaskProxy first = manager.add(mContext, kept);
        // Records are named by the time they were added.
        Thread.sleep(5);
        HawkEyeTaskProxy second = manager.add(mContext, gone);
        // Parsing on adding marks a fully analysed game as done.
        assertTrue(second.mIsCompleted);
        File dir = new File(mContext.getCacheDir(), "HawkEye");
        String[] records = new String[2];
        // Each record is read and written back at the same index, so the order listFiles returns
        // does not matter.
        File[] files = dir.listFiles();
        for (int i = 0; i < 2; i++) {
            records[i] = Util.readFile(files[i].getAbsolutePath());
        }
        // A restart: the manager forgets the tasks, their records stay on disk.
        manager.remove(mContext, first);
        manager.remove(mContext, second);
        for (int i = 0; i < 2; i++) {
            // Writing each saved text back restores the records as they were before removal,
            // whatever remove did to them.
            write(files[i], records[i]);
        }
        // The second task's game file is gone, so its record must not come back.
        assertTrue(gone.delete());
        // A record cut short or left empty by an interrupted write.
        write(new File(dir, "1"), "{\"Task\":");
        write(new File(dir, "2"), "");

        manager.load(mContext);
        List<HawkEyeTaskProxy> loaded = manager.get();
        // Only the first task loads: the two broken records and the one whose game is missing are
        // skipped.
        assertEquals(1, loaded.size());
        assertEquals(kept.getAbsolutePath(), loaded.get(0).mTask.mFile);
        assertEquals("Alice", loaded.get(0).mBlackName);
        // Removes the loaded task so the shared manager holds nothing after this test.
        manager.remove(mContext, loaded.get(0));
    }
}
