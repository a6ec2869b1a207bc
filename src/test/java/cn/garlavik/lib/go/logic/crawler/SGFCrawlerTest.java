/*
 * Checks the Tencent, Sina and Yike list parsers through SGFCrawler, and their downloaders,
 * against three SGF files. A StandInServer serves the files from a temporary folder, and its base
 * address reaches the code under test through the ServerAddress system property. setUp writes the
 * files before starting the server, and tearDown clears the property before stopping it. The crawl
 * and download helpers turn the asynchronous callbacks into a blocking wait, so each test reads
 * its results in straight-line code.
 */
package cn.garlavik.lib.go.logic.crawler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.garlavik.lib.go.logic.crawler.sina.SinaListParser;
import cn.garlavik.lib.go.logic.crawler.tencent.TencentListParser;
import cn.garlavik.lib.go.logic.crawler.yike.LiveSGF;
import cn.garlavik.lib.go.logic.crawler.yike.YikeListParser;
import cn.garlavik.lib.go.sgf.Sgf;
import cn.garlavik.lib.go.sgf.SgfGame;
import cn.garlavik.lib.go.util.ServerAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.StandInServer;

/** The three sites' lists and game pages, read from the stand-in server as the app reads them. */
@RunWith(RobolectricTestRunner.class)
public class SGFCrawlerTest {

    /**
     * A new folder is made for each test and removed afterwards, so files from one test never
     * reach another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StandInServer mServer;

    @Before
    public void setUp() throws Exception {
        // 1.sgf is a white win by resignation with four moves; 2.sgf is a black win by 3.5 whose
        // main line has three moves and one side variation; 3.sgf has no RE, and the tests treat
        // it as the live game.
        write("1.sgf", "(;GM[1]FF[4]SZ[19]GN[Final]PB[Lee Sedol]PW[古力]DT[2012-05-01]RE[W+R];B[pd];W[dp];B[pq];W[dd])");
        write("2.sgf", "(;GM[1]FF[4]SZ[19]GN[Open]PB[Ke Jie]PW[Park]DT[2017-01-02]RE[B+3.5];B[qd](;W[dd];B[pq])(;W[dc]))");
        write("3.sgf", "(;GM[1]FF[4]SZ[19]GN[Live]PB[Shin]PW[Iyama]DT[2024-03-03];B[pd];W[dd];B[pp];W[dp])");
        mServer = new StandInServer(0, folder.getRoot());
        mServer.start();
        System.setProperty(ServerAddress.PROPERTY, mServer.base());
    }

    @After
    public void tearDown() {
        System.clearProperty(ServerAddress.PROPERTY);
        mServer.stop();
    }

    private void write(String name, String sgf) throws Exception {
        Files.write(new File(folder.getRoot(), name).toPath(), sgf.getBytes(StandardCharsets.UTF_8));
    }

    private static List<SgfGame> crawl(SGFCrawler crawler, int page, String keyword) throws Exception {
        // Capacity is one because each callback runs once per call; a failure becomes an empty
        // list, so it shows up as a wrong count instead of a wait.
        final BlockingQueue<List<SgfGame>> result = new ArrayBlockingQueue<>(1);
        crawler.crawl(page, keyword, new SGFCrawlCallback() {
            @Override
            public void onResponse(ArrayList<SgfGame> sgfList) {
                result.add(sgfList);
            }

            @Override
            public void onFailure() {
                result.add(new ArrayList<SgfGame>());
            }
        });
        // Waits at most 20 seconds and gives null when no callback came, which then fails the test
        // where the result is first used.
        return result.poll(20, TimeUnit.SECONDS);
    }

    private static Object[] download(SGFDownloader downloader, String url) throws Exception {
        final BlockingQueue<Object[]> result = new ArrayBlockingQueue<>(1);
        downloader.download(url, new SGFDownloadCallback() {
            @Override
            public void onResponse(String sgfContent, Object extra) {
                result.add(new Object[]{sgfContent, extra});
            }

            @Override
            public void onFailure() {
                // A failed download yields a pair of nulls instead of an exception, which keeps
                // the two-slot shape the tests index into.
                result.add(new Object[]{null, null});
            }
        });
        return result.poll(20, TimeUnit.SECONDS);
    }

    @Test
    public void tencentListNamesTheWinnerFirstAndItsPageHoldsTheGame() throws Exception {
        SGFCrawler crawler = new SGFCrawler(new TencentListParser());
        List<SgfGame> games = crawl(crawler, 0, "");
        // The live game has no result, so its row carries no winner and matches no game.
        assertEquals(2, games.size());
        SgfGame whiteWon = games.get(0);
        assertEquals("Final", whiteWon.getGameName());
        // The W+R of 1.sgf comes back as this Chinese result text, not as the raw SGF value.
        assertEquals("白中盘胜", whiteWon.getResult());
        assertEquals("Lee Sedol", whiteWon.getBlackName());
        assertEquals("古力", whiteWon.getWhiteName());
        assertEquals("2012-05-01", whiteWon.getDate());
        assertEquals("Ke Jie", games.get(1).getBlackName());
        // The URL points back at the same server, so the download below is also served from the
        // temporary folder.
        assertTrue(whiteWon.getUrl().startsWith(mServer.base() + "/"));

        // The downloaded text parses back to 1.sgf: the same white player and four moves.
        SgfGame game = Sgf.createFromString((String) download(crawler.getSGFDownloader(), whiteWon.getUrl())[0]);
        assertEquals("古力", game.getWhiteName());
        assertEquals(4, game.getMoveNos());
    }

    @Test
    public void sinaListTakesEveryThirdLinkAndItsRowsNameTheGame() throws Exception {
        List<SgfGame> all = crawl(new SGFCrawler(new SinaListParser()), 0, "");
        assertEquals(3, all.size());
        // 3.sgf has no RE, so its result is an empty string, not null.
        assertEquals("", all.get(2).getResult());

        SgfGame found = all.get(0);
        assertEquals("2012-05-01", found.getDate());
        assertEquals("Lee Sedol", found.getBlackName());
        assertEquals("古力", found.getWhiteName());
        assertEquals("Final", found.getGameName());
        assertEquals("白中盘胜", found.getResult());
        // The file name carries over unchanged into the cgibo path.
        assertEquals(mServer.base() + "/cgibo/1.sgf", found.getUrl());
    }

    @Test
    public void yikeListMarksTheLiveGameAndItsRoomGivesTheSgf() throws Exception {
        SGFCrawler crawler = new SGFCrawler(new YikeListParser());
        List<SgfGame> games = crawl(crawler, 0, "");
        assertEquals(3, games.size());
        SgfGame finished = games.get(1);
        // Index 1 is 2.sgf: its B+3.5 is shown as a Chinese result, and the game is not live.
        assertEquals("黑3.5目胜", finished.getResult());
        assertEquals(false, finished.isLive());
        SgfGame live = games.get(2);
        // 3.sgf, which has no result, is the live game: its result is a fixed live marker and its
        // extra holds a LiveSGF with the players.
        assertEquals("直播中", live.getResult());
        assertTrue(live.isLive());
        assertEquals("Iyama", ((LiveSGF) live.getExtra()).getWhiteName());
        assertEquals(mServer.base() + "/yike/cache/rooms/3.php", live.getUrl());

        SGFDownloader downloader = crawler.getSGFDownloader();
        // Downloading a room also returns a non-null extra next to the SGF text.
        Object[] room = download(downloader, finished.getUrl());
        assertNotNull(room[1]);
        SgfGame game = Sgf.createFromString((String) room[0]);
        assertEquals("Ke Jie", game.getBlackName());
        // The room gives the main line only.
        assertEquals(3, game.getMoveNos());
    }
}
