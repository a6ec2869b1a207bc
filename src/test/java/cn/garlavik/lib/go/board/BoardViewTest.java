package cn.garlavik.lib.go.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import cn.garlavik.lib.go.Intersection;
import cn.garlavik.lib.go.Stone;
import cn.garlavik.lib.go.board.markup.Markup;
import cn.garlavik.lib.go.board.theme.GoTheme;
import cn.garlavik.lib.go.board.theme.WoodTheme;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardViewTest {

    @After
    public void clearSharedMarkups() {
        Markup.MARK.clearIntersections();
    }

    /** A 400 px side gives 20 px squares and a 20 px margin, as in the overlays. */
    private static BoardView layOut(int widthSpec, int heightSpec) {
        BoardView view = new BoardView(RuntimeEnvironment.getApplication());
        view.setGoTheme(new WoodTheme(new GoTheme.DrawableCache(RuntimeEnvironment.getApplication(), 360 * 1024)));
        view.measure(widthSpec, heightSpec);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        return view;
    }

    private static Stone stone(int x, int y, int color, int number) {
        Stone stone = new Stone();
        stone.intersection = new Intersection(x, y);
        stone.color = (byte) color;
        stone.number = number;
        return stone;
    }

    private static Bitmap render(BoardView view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static int screen(int line) {
        return 20 + line * 20;
    }

    @Test
    public void touchesMapToIntersectionsAndOffBoardToNull() {
        // Width fixed, height loose: the view squares itself on the width.
        BoardView view = layOut(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        assertEquals(400, view.getMeasuredHeight());

        assertEquals(new Intersection(0, 0), view.getNearestIntersection(20, 20));
        assertEquals(new Intersection(0, 0), view.getNearestIntersection(29.9f, 11));
        assertEquals(new Intersection(1, 0), view.getNearestIntersection(30.1f, 11));
        assertEquals(new Intersection(18, 18), view.getNearestIntersection(389, 389));
        assertEquals(new Intersection(3, 15), view.getNearestIntersection(screen(3), screen(15)));
        assertNull(view.getNearestIntersection(5, 200));
        assertNull(view.getNearestIntersection(200, 391));
    }

    @Test
    public void drawsStonesLastMoveAndMarkupsAndRemovesByPoint() {
        BoardView view = layOut(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        Stone white = stone(15, 15, -1, 2);
        view.addStone(stone(3, 3, 1, 1));
        view.addStone(white);
        view.setHighlightStone(white);
        view.addMarkup(Markup.MARK.addIntersection(new Intersection(5, 5)));

        Bitmap bitmap = render(view);
        int board = bitmap.getPixel(screen(10) + 10, screen(10) + 10);
        assertTrue(Color.red(board) > 150 && Color.blue(board) < 150);
        int black = bitmap.getPixel(screen(3) - 6, screen(3) - 6);
        assertTrue(Color.red(black) < 60 && Color.green(black) < 60 && Color.blue(black) < 60);
        int whitePixel = bitmap.getPixel(screen(15) - 6, screen(15) - 6);
        assertTrue(Color.red(whitePixel) > 220 && Color.green(whitePixel) > 220 && Color.blue(whitePixel) > 220);
        int mark = bitmap.getPixel(screen(5), screen(5));
        assertTrue(Color.red(mark) > 200 && Color.green(mark) < 80);
        // With the default style only the last move is numbered, in red on its stone.
        assertTrue(hasRed(bitmap, screen(15), screen(15)));
        assertTrue(!hasRed(bitmap, screen(3), screen(3)));

        // Stones for removal carry only their point.
        Stone removal = new Stone();
        removal.intersection = new Intersection(3, 3);
        view.removeStone(removal, true);
        view.clearMarkups();
        bitmap = render(view);
        assertEquals(board, bitmap.getPixel(screen(3) - 6, screen(3) - 6));
        assertEquals(board, bitmap.getPixel(screen(5) + 3, screen(5) + 3));
    }

    private static boolean hasRed(Bitmap bitmap, int cx, int cy) {
        for (int x = cx - 8; x <= cx + 8; x++) {
            for (int y = cy - 8; y <= cy + 8; y++) {
                int p = bitmap.getPixel(x, y);
                if (Color.red(p) > 200 && Color.green(p) < 80 && Color.blue(p) < 80) {
                    return true;
                }
            }
        }
        return false;
    }
}
