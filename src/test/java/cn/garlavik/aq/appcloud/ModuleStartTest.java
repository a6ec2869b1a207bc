package cn.garlavik.aq.appcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import cn.garlavik.lib.go.board.BoardView;
import cn.garlavik.lib.go.view.TerrainMapView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each module started the way the host starts it, and the screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class ModuleStartTest {

    @Test
    public void startMainOpensTheHomeScreenWithItsEightEntries() throws Exception {
        Host host = new Host("AhQModule");
        host.call("startMain", "{}");
        assertSame(MainActivity.class, host.top().getClass());
        assertEquals(8, host.texts().size());
        assertTrue(host.texts().contains("鹰眼"));
    }

    @Test
    public void openBoardPutsTheBoardAndTerrainOverThePageAndCloseBoardTakesThemAway() throws Exception {
        Host host = new Host("BoardModule");
        host.call("openBoard", "{\"x\":0,\"y\":0,\"w\":300,\"h\":300}");
        ViewGroup page = host.top().findViewById(android.R.id.content);
        // The page itself is the first child; the board goes over it, the terrain over the board.
        assertEquals(3, page.getChildCount());
        assertTrue(page.getChildAt(1) instanceof BoardView);
        assertTrue(page.getChildAt(2) instanceof TerrainMapView);
        host.call("closeBoard", "{}");
        assertEquals(1, page.getChildCount());
    }
}
