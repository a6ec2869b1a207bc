/*
 * Measures the map views and BoardView under an upper bound, and draws a HeatMapView into a Canvas
 * that records its ovals, to check sizing and the ring's paint.
 */
package cn.garlavik.lib.go.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.View.MeasureSpec;

import java.util.ArrayList;
import java.util.List;

import cn.garlavik.lib.go.board.BoardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapViewsTest {

    @Test
    public void wrapContentStaysWithinTheParentsBound() {
        // The bound is AT_MOST 200 on both sides, and each view must come out exactly 200 square,
        // filling the bound without passing it.
        int bound = MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST);
        for (View view : new View[]{new TerrainMapView(RuntimeEnvironment.getApplication()), new HeatMapView(RuntimeEnvironment.getApplication()),
                new BoardView(RuntimeEnvironment.getApplication())}) {
            view.measure(bound, bound);
            assertEquals(200, view.getMeasuredWidth());
            assertEquals(200, view.getMeasuredHeight());
        }
    }

    @Test
    public void ringWithoutBlurIsDrawnAsAStroke() {
        HeatMapView view = new HeatMapView(RuntimeEnvironment.getApplication());
        view.setRingBlur(false);
        int side = MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY);
        view.measure(side, side);
        view.layout(0, 0, 400, 400);
        // A one-entry map gives a ring to draw; the measure and layout above give the view its
        // 400-pixel size first.
        view.setPlayoutMap(new int[]{1});
        List<Paint> rings = new ArrayList<>();
        // Overriding drawOval records each ring's paint, and all other drawing falls through to
        // the plain Canvas.
        view.draw(new Canvas() {
            @Override
            public void drawOval(RectF oval, Paint paint) {
                rings.add(paint);
            }
        });
        assertEquals(Paint.Style.STROKE, rings.get(0).getStyle());
        assertEquals(null, rings.get(0).getMaskFilter());
    }
}
