/*
 * Runs the cloud-records and live-games screens against a StandInServer that serves twelve
 * generated SGF files, checking paging, source switching, refresh, a failed refresh and opening a
 * game in the review screen. setUp writes the files and points the server address property at the
 * server; tearDown undoes both and stops the shared LiveKifuManager singleton, so no polling
 * carries into the next test. The pull and tap helpers stand in for gestures Robolectric does not
 * complete on its own.
 */
package cn.garlavik.aq.appcloud;

import static cn.garlavik.aq.appcloud.ReviewJobsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.garlavik.aq.appcloud.common.KifuListAdapter;
import cn.garlavik.aq.appcloud.common.LiveKifuListAdapter;
import cn.garlavik.aq.appcloud.common.LiveKifuManager;
import cn.garlavik.lib.go.tree.MoveTreeView;
import cn.garlavik.lib.go.util.ServerAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.StandInServer;

/** Cloud records (A9) and live games (A10), started from the module against the stand-in sites. */
@RunWith(RobolectricTestRunner.class)
public class KifuListJobsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * One server per test, started in setUp and stopped in tearDown.
     */
    private StandInServer mServer;

    @Before
    public void setUp() throws Exception {
        // Twelve games, two pages on each site; game 3 has no result, so it is live with ten moves.
        for (int i = 1; i <= 12; i++) {
            // Game 1 has a non-ASCII black name that the tests later look for; the others are
            // named Black i and White i.
            String sgf = "(;GM[1]FF[4]SZ[19]GN[Game " + i + "]PB[" + (i == 1 ? "李世石" : "Black " + i) + "]PW[White " + i
                    + "]DT[2024-01-" + i + "]" + (i == 3 ? "" : "RE[B+R]") + ";B[pd];W[dd];B[pp];W[dp]"
                    + (i == 3 ? ";B[fc];W[cf];B[jd];W[qn];B[nq];W[pj])" : ")");
            // %02d gives names 01.sgf to 12.sgf; the live test later loads 01.sgf by that name.
            Files.write(new File(folder.getRoot(), String.format("%02d.sgf", i)).toPath(), sgf.getBytes(StandardCharsets.UTF_8));
        }
        mServer = new StandInServer(0, folder.getRoot());
        mServer.start();
        System.setProperty(ServerAddress.PROPERTY, mServer.base());
    }

    @After
    public void tearDown() {
        // LiveKifuManager is a singleton, so a poll left running would outlive this test.
        LiveKifuManager.getInstance().stop();
        System.clearProperty(ServerAddress.PROPERTY);
        mServer.stop();
    }

    /** Robolectric does not end the spinner's view animation that calls the listener, so the pull calls it. */
    private static void pull(SwipeRefreshLayout refresh) throws Exception {
        // mListener is private in SwipeRefreshLayout, so it is read by reflection; it holds
        // whatever listener the screen registered.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
    }

    private static void tap(Host host, RecyclerView list, int position) throws Exception {
        list.scrollToPosition(position);
        // Running the host lets the list lay out the scrolled-to row; without it
        // findViewHolderForAdapterPosition can return null and the click would throw.
        host.run(0);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void cloudRecordsPageSwitchSourceRefreshAndOpenAGameInReview() throws Exception {
        Host host = new Host("AhQModule");
        host.call("startCloudKifu", "{}");
        final CloudKifuActivity cloud = (CloudKifuActivity) host.top();
        final RecyclerView list = cloud.findViewById(R.id.list);
        final KifuListAdapter games = (KifuListAdapter) list.getAdapter();
        // Tencent lists only finished games: nine on its first page; scrolling to the end adds two.
        until(host, 10000, () -> games.getItemCount() == 9);
        list.smoothScrollToPosition(8);
        // 9 + 2 = 11, every game that has a result.
        until(host, 10000, () -> games.getItemCount() == 11);

        // Sina lists all ten games of a page; its next page appends, a pull reloads the first.
        ((Spinner) cloud.findViewById(R.id.cloud_source)).setSelection(1);
        until(host, 10000, () -> games.getItemCount() == 10);
        list.smoothScrollToPosition(9);
        // 10 + 2 = 12: the second page holds the remaining two of the twelve games.
        until(host, 10000, () -> games.getItemCount() == 12);
        SwipeRefreshLayout refresh = cloud.findViewById(R.id.refresh);
        pull(refresh);
        // Both conditions are needed: the count is back to 10 and the refresh indicator has
        // stopped.
        until(host, 10000, () -> games.getItemCount() == 10 && !refresh.isRefreshing());

        // The game is read from its GBK record and stepped through.
        tap(host, list, 0);
        // Row 0 is game 1, so finding its non-ASCII black name shows the record's encoding was
        // read correctly.
        until(host, 10000, () -> host.top() instanceof ReviewActivity && host.texts().contains("李世石"));
        Activity review = host.top();
        MoveTreeView tree = review.findViewById(R.id.sgf_tree);
        // The review opens at the root, index 0, and each next click moves one node.
        assertEquals(0, tree.getHighlightIndex());
        review.findViewById(R.id.next).performClick();
        review.findViewById(R.id.next).performClick();
        assertEquals(2, tree.getHighlightIndex());

        // With the sites gone, a refresh fails: the rows stay, the indicator stops, the screen stays open.
        review.findViewById(R.id.back).performClick();
        until(host, 10000, () -> host.top() == cloud);
        // With the server stopped, the next refresh cannot reach either site.
        mServer.stop();
        pull(refresh);
        until(host, 10000, () -> !refresh.isRefreshing());
        assertEquals(10, games.getItemCount());
        assertFalse(cloud.isFinishing());
    }

    @Test
    public void liveGameOpensAtItsLastMoveAndANewMoveArrives() throws Exception {
        Host host = new Host("AhQModule");
        host.call("startLiveKifu", "{}");
        RecyclerView list = host.top().findViewById(R.id.list);
        final LiveKifuListAdapter games = (LiveKifuListAdapter) list.getAdapter();
        until(host, 10000, () -> games.getItemCount() == 10);
        // Row 2 is game 3, the only game without RE, and it is reported as live.
        assertEquals("直播中", games.getSgfGames().get(2).getResult());
        assertTrue(games.getSgfGames().get(2).isLive());

        tap(host, list, 2);
        until(host, 10000, () -> host.top() instanceof ReviewActivity && host.texts().contains("Black 3"));
        MoveTreeView tree = host.top().findViewById(R.id.sgf_tree);
        // The highlight leaves the root once the screen jumps to the last of game 3's moves.
        until(host, 10000, () -> tree.getHighlightIndex() > 0);
        final int shown = tree.getHighlightIndex();
        // No node after the shown one shows the screen opened at the last move received.
        assertNull(tree.findNode(shown + 1));
        // The room is polled every thirty seconds and shows one move more each time.
        until(host, 60000, () -> tree.getHighlightIndex() == shown + 1);
        // The new move arrived in the same screen; no other screen was opened.
        assertSame(ReviewActivity.class, host.top().getClass());

        // Another game loaded in the same screen ends the live updates.
        host.setPickResult(Uri.fromFile(new File(folder.getRoot(), "01.sgf")));
        // Loading game 1 from a picked file replaces the live game in this screen.
        host.top().findViewById(R.id.load).performClick();
        ReviewJobsTest.press(host, AlertDialog.BUTTON_POSITIVE);
        until(host, 10000, () -> host.texts().contains("李世石"));
        // A null mLiveSgfUrl in the manager is how the test sees that the live updates ended.
        assertNull(PlayJobsTest.field(LiveKifuManager.getInstance(), "mLiveSgfUrl"));
    }
}
