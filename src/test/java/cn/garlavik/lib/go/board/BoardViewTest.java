/*
 * Lays out a BoardView at a known size and checks how touches map to points and what is drawn.
 * Touches go through getNearestIntersection. Drawing is checked by passing a Recorder to
 * view.draw: it lists each item drawn, where it landed and in what colour, and is then asked
 * whether a named item landed near a point. Markup.MARK is shared static state, so its points are
 * cleared after every test.
 */
package cn.garlavik.lib.go.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import cn.garlavik.lib.go.Intersection;
import cn.garlavik.lib.go.Stone;
import cn.garlavik.lib.go.board.markup.Markup;
import cn.garlavik.lib.go.board.theme.GoTheme;
import cn.garlavik.lib.go.board.theme.WoodTheme;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BoardViewTest {

    @After
    public void clearSharedMarkups() {
        // MARK is reached statically and keeps its points between tests, so a (5,5) left in it
        // would show up in the next test.
        Markup.MARK.clearIntersections();
    }

    /** A 400 px side gives 20 px squares and a 20 px margin, as in the overlays. */
    private static BoardView layOut(int widthSpec, int heightSpec) {
        BoardView view = new BoardView(RuntimeEnvironment.getApplication());
        // The theme must be set before drawing, since the stone bitmaps used below come from it.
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
        // x = 5 and y = 391 lie more than half a square beyond the outer lines at 20 and 380, so
        // they hit no point.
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

        Recorder canvas = new Recorder();
        // The names match only if the view draws with the same bitmaps the theme returns here for
        // that colour and size.
        canvas.names.put(view.getGoTheme().getStoneBitmap((byte) 1, 20), "black");
        canvas.names.put(view.getGoTheme().getStoneBitmap((byte) -1, 20), "white");
        view.draw(canvas);
        assertTrue(canvas.has("black", screen(3), screen(3), 0));
        assertTrue(canvas.has("white", screen(15), screen(15), 0));
        // The mark is a red cross on its point.
        assertTrue(canvas.has("line", screen(5), screen(5), Color.RED));
        // With the default style only the last move is numbered, in red on its stone.
        assertTrue(canvas.has("2", screen(15), screen(15), Color.RED));
        assertFalse(canvas.has("1", screen(3), screen(3), 0));

        // Stones for removal carry only their point.
        Stone removal = new Stone();
        removal.intersection = new Intersection(3, 3);
        view.removeStone(removal, true);
        view.clearMarkups();
        canvas = new Recorder();
        view.draw(canvas);
        // Neither the removed stone nor the cleared mark is drawn again.
        assertFalse(canvas.has("black", screen(3), screen(3), 0));
        assertFalse(canvas.has("line", screen(5), screen(5), Color.RED));
    }

    /**
     * A canvas that notes what is drawn on it: each stone bitmap (by the name given to it), text,
     * line and circle, with the point its centre lands on (translations applied) and the colour
     * its paint had then.
     */
    public static class Recorder extends Canvas {

        /**
         * One drawn item: its name (bitmap name, text, line or circle), its centre in view
         * coordinates, and the paint colour, which is 0 when no paint was given.
         */
        public record Drawn(String what, float x, float y, int color) {
        }

        public final List<Drawn> drawn = new ArrayList<>();
        public final Map<Bitmap, String> names = new HashMap<>();
        /**
         * Each save() pushes the translation then in effect, and the matching restore() pops it
         * back.
         */
        private final Deque<float[]> mSaved = new ArrayDeque<>();
        /**
         * Sum of the translations now in effect. Only translate is tracked, so scaling or other
         * matrix changes do not move the recorded points.
         */
        private float mX, mY;

        /** Whether something was drawn within 5 px of (x, y), in the colour given unless 0. */
        public boolean has(String what, float x, float y, int color) {
            for (Drawn d : drawn) {
                // A colour of 0 matches any paint, so an item drawn with a fully transparent paint
                // cannot be singled out by colour.
                if (d.what.equals(what) && Math.abs(d.x - x) <= 5 && Math.abs(d.y - y) <= 5 && (color == 0 || d.color == color)) {
                    return true;
                }
            }
            return false;
        }

        private void note(String what, float x, float y, Paint paint) {
            // Adds the current translation, so recorded points are in view coordinates: text drawn
            // at (0, 0) after translate(60, 60) is noted at (60, 60).
            drawn.add(new Drawn(what, mX + x, mY + y, paint == null ? 0 : paint.getColor()));
        }

        @Override
        public int save() {
            mSaved.push(new float[]{mX, mY});
            return super.save();
        }

        @Override
        public void restore() {
            // Each restore must pair with an earlier save; an unmatched restore finds the stack
            // empty, and pop throws.
            float[] saved = mSaved.pop();
            mX = saved[0];
            mY = saved[1];
            super.restore();
        }

        @Override
        public void translate(float dx, float dy) {
            mX += dx;
            mY += dy;
            super.translate(dx, dy);
        }

        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            // A bitmap is noted at its centre, its top-left corner plus half its size, so a 20 px
            // stone with its corner at (50, 50) is noted at (60, 60). Bitmaps without a name are
            // all noted as bitmap.
            note(names.getOrDefault(bitmap, "bitmap"), left + bitmap.getWidth() / 2f, top + bitmap.getHeight() / 2f, paint);
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            note(text, x, y, paint);
        }

        @Override
        public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
            // A line is noted at its midpoint, so both strokes of a cross centred on a point are
            // noted at that point.
            note("line", (startX + stopX) / 2, (startY + stopY) / 2, paint);
        }

        @Override
        public void drawCircle(float cx, float cy, float radius, Paint paint) {
            note("circle", cx, cy, paint);
        }
    }
}
