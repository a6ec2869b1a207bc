/*
 * Draws a square Go board from retained state. Callers push stones, markups and two highlights;
 * each setter invalidates, and onDraw paints in layers: the theme background, lines and star
 * points, coordinates, stone bitmaps with numbers or a last-move dot, markups, and the touch
 * cursor. onMeasure sets the square size to side / (size + 1), which also serves as the margin,
 * and toScreen and getNearestIntersection use it to convert between lines and pixels. Nothing is
 * drawn until measuring gives a square of at least one pixel, and stones also need a GoTheme.
 */
package cn.garlavik.lib.go.board;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import cn.garlavik.lib.go.Chain;
import cn.garlavik.lib.go.Intersection;
import cn.garlavik.lib.go.Stone;
import cn.garlavik.lib.go.board.markup.Markup;
import cn.garlavik.lib.go.board.theme.GoTheme;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 棋盘
 * <p>
 * A display model only: it keeps the stones, marks and highlights it is told about and draws them
 * with the GoTheme. Its geometry matches TerrainMapView and HeatMapView, which lie over it: 19
 * lines with coordinates shown, so a square and its margin are both side / 20. Call it on the UI
 * thread.
 */
public class BoardView extends View {

    /**
     * 显示全部手数 (style 1); style 0 shows none
     */
    private static final int DRAW_NUMBER_ALL = 1;

    /**
     * 只显示最后一手的手数 (style 2, the settings' default)
     */
    private static final int DRAW_NUMBER_LAST = 2;

    private static final String COLUMN_LABELS = "ABCDEFGHJKLMNOPQRST";

    /**
     * Draws the background and supplies the stone bitmaps; while it is null only lines,
     * coordinates, markups and the cursor appear.
     */
    private GoTheme mGoTheme;

    private int mBoardSize = 19;
    /**
     * Both stay zero until onMeasure runs, which onDraw checks.
     */
    private float mSquareSize;
    private float mPadding;

    private int mDrawNumberStyle = DRAW_NUMBER_LAST;

    /**
     * Stones by point. Removal goes by point, because stones for removal carry no colour.
     */
    private Map<Intersection, Stone> mStones = new HashMap<>();

    /**
     * The shared Markup constants, each kept once; their points are read when drawing.
     */
    private Set<Markup> mMarkups = new LinkedHashSet<>();

    /**
     * Only its point is used when drawing.
     */
    private Stone mHighlightStone;
    private Intersection mHighlightIntersection;

    private Paint mLinePaint;
    private Paint mStonePaint;
    private Paint mTextPaint;
    private Paint mMarkupPaint;
    /**
     * Reused by drawCentredText, so drawing allocates no new bounds.
     */
    private Rect mTextBounds = new Rect();

    public BoardView(Context context) {
        super(context);
        initBoard();
    }

    public BoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBoard();
    }

    private void initBoard() {
        mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLinePaint.setColor(Color.BLACK);
        mStonePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mMarkupPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The same square rules as TerrainMapView, so the overlays line up.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // A spec of 0 is UNSPECIFIED with size 0; the other side's size is borrowed, so that side
        // alone decides.
        if (widthMeasureSpec == 0) {
            widthMode = MeasureSpec.AT_MOST;
            widthSize = heightSize;
        }
        if (heightMeasureSpec == 0) {
            heightMode = MeasureSpec.AT_MOST;
            heightSize = widthSize;
        }

        // Example: both AT_MOST at 1080 x 1500 on a 1080 x 2340 screen gives min(1080, 1080) =
        // 1080, a 1080-pixel square.
        if (widthMode == MeasureSpec.AT_MOST && heightMode == MeasureSpec.AT_MOST) {
            int size = Math.min(getResources().getDisplayMetrics().widthPixels,
                    getResources().getDisplayMetrics().heightPixels);
            // The parent's bound caps the screen side, unless both specs were 0 (no bound at all).
            if (widthMeasureSpec != 0 || heightMeasureSpec != 0) {
                size = Math.min(size, Math.min(widthSize, heightSize));
            }
            setMeasuredDimension(size, size);
        } else if (widthMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(heightSize, heightSize);
        } else if (heightMode == MeasureSpec.AT_MOST) {
            setMeasuredDimension(widthSize, widthSize);
        } else {
            // Both exact: the smaller side makes the square fit.
            int size = Math.min(widthSize, heightSize);
            setMeasuredDimension(size, size);
        }

        // Coordinates are always shown: one extra square is shared out as the margin.
        int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
        // Example: a 1080-pixel side with 19 lines gives 1080 / 20 = 54, the first line at 54 and
        // the last at 54 + 18 * 54 = 1026, leaving 54 pixels past it.
        mSquareSize = size * 1f / (mBoardSize + 1);
        mPadding = mSquareSize;
    }

    public void setGoTheme(GoTheme goTheme) {
        mGoTheme = goTheme;
        invalidate();
    }

    public GoTheme getGoTheme() {
        return mGoTheme;
    }

    /**
     * 0 draws no numbers, 1 the number of every stone and 2 only that of the last move.
     */
    public void setDrawNumberStyle(int drawNumberStyle) {
        mDrawNumberStyle = drawNumberStyle;
        invalidate();
    }

    /**
     * 获取给定位置附近的交叉点, rounded as in TerrainMapView; null off the board.
     */
    public Intersection getNearestIntersection(float x, float y) {
        // Example with a 54-pixel square: x = 80 gives (80 - 54) / 54 ≈ 0.48, column 0, and x = 82
        // gives ≈ 0.52, column 1. A touch up to half a square outside the grid rounds onto an edge
        // line; one further out gives -1 or 19 and so null.
        int nearestX = Math.round((x - mPadding) / mSquareSize);
        int nearestY = Math.round((y - mPadding) / mSquareSize);
        if (nearestX >= 0 && nearestX < mBoardSize && nearestY >= 0 && nearestY < mBoardSize) {
            return new Intersection(nearestX, nearestY);
        }
        return null;
    }

    /**
     * 触摸选中点, null clears it
     */
    public void setHighlightIntersection(Intersection intersection) {
        mHighlightIntersection = intersection;
        invalidate();
    }

    public Intersection getHighlightIntersection() {
        return mHighlightIntersection;
    }

    /**
     * 最后一手标记. It shows only while a stone lies at its point, so a pass shows none.
     */
    public void setHighlightStone(Stone stone) {
        mHighlightStone = stone;
        invalidate();
    }

    public void addStone(Stone stone) {
        if (!stone.isPassStone()) {
            // A stone at an occupied point replaces the old one.
            mStones.put(stone.intersection, stone);
            invalidate();
        }
    }

    /**
     * Removes whatever stone lies at the stone's point. The removal is immediate; animation is
     * not drawn.
     */
    public void removeStone(Stone stone, boolean animation) {
        mStones.remove(stone.intersection);
        invalidate();
    }

    public void addStones(List<Stone> stones) {
        for (Stone stone : stones) {
            addStone(stone);
        }
    }

    public void removeStones(List<Stone> stones) {
        for (Stone stone : stones) {
            removeStone(stone, false);
        }
    }

    public void addChain(Chain chain) {
        for (Stone stone : chain.getStones()) {
            addStone(stone);
        }
    }

    public void removeChain(Chain chain, boolean animation) {
        for (Stone stone : chain.getStones()) {
            removeStone(stone, animation);
        }
    }

    public void addMarkup(Markup markup) {
        mMarkups.add(markup);
        invalidate();
    }

    public void clearMarkups() {
        mMarkups.clear();
        invalidate();
    }

    /**
     * 清空棋子、标记与最后一手标记. The touch cursor stays: the touch handlers set and clear it.
     */
    public void reset() {
        mStones.clear();
        mMarkups.clear();
        mHighlightStone = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Before the first measure the square size is 0, so nothing is drawn.
        if (mSquareSize < 1) {
            return;
        }
        if (mGoTheme != null) {
            mGoTheme.drawBoard(canvas, getWidth(), getHeight());
        }
        // Each layer paints over the ones before it, so stones cover the lines, and markups and
        // the cursor sit on top of the stones.
        drawLines(canvas);
        drawCoordinates(canvas);
        drawStones(canvas);
        drawMarkups(canvas);
        drawHighlightIntersection(canvas);
    }

    private float toScreen(int line) {
        return mPadding + line * mSquareSize;
    }

    // 绘制棋盘线与星位
    private void drawLines(Canvas canvas) {
        float start = toScreen(0);
        float end = toScreen(mBoardSize - 1);
        // Example: 54 / 30 = 1.8 pixels, with a floor of 1 pixel on small views. Setting it on
        // every frame also undoes the width the cursor leaves on the shared paint.
        mLinePaint.setStrokeWidth(Math.max(1f, mSquareSize / 30));
        for (int i = 0; i < mBoardSize; i++) {
            canvas.drawLine(start, toScreen(i), end, toScreen(i), mLinePaint);
            canvas.drawLine(toScreen(i), start, toScreen(i), end, mLinePaint);
        }
        int edge = mBoardSize >= 13 ? 3 : 2;
        int[] stars = {edge, mBoardSize / 2, mBoardSize - 1 - edge};
        for (int x : stars) {
            for (int y : stars) {
                canvas.drawCircle(toScreen(x), toScreen(y), mSquareSize / 10, mLinePaint);
            }
        }
    }

    // 绘制坐标: letters without I across the top, numbers counted from the bottom on the left
    private void drawCoordinates(Canvas canvas) {
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setTextSize(mSquareSize / 2);
        for (int i = 0; i < mBoardSize; i++) {
            // Letters are centred half a margin above the top line and numbers half a margin left
            // of the first line; row 0 is labelled with the board size, so 1 marks the bottom row.
            drawCentredText(canvas, String.valueOf(COLUMN_LABELS.charAt(i)), toScreen(i), mPadding / 2);
            drawCentredText(canvas, String.valueOf(mBoardSize - i), mPadding / 2, toScreen(i));
        }
    }

    private void drawStones(Canvas canvas) {
        if (mGoTheme == null) {
            return;
        }
        // The bitmap is one square wide, so neighbouring stones touch: 54 pixels wide, 54 pixels
        // apart.
        int size = Math.round(mSquareSize);
        // Looked up by point, so the marked stone is whatever stone now lies there; a pass or an
        // emptied point finds none.
        Stone lastStone = mHighlightStone == null ? null : mStones.get(mHighlightStone.intersection);
        mTextPaint.setTextSize(mSquareSize / 2);
        for (Stone stone : mStones.values()) {
            float cx = toScreen(stone.intersection.x);
            float cy = toScreen(stone.intersection.y);
            Bitmap bitmap = mGoTheme.getStoneBitmap(stone.color, size);
            canvas.drawBitmap(bitmap, cx - size / 2f, cy - size / 2f, mStonePaint);

            boolean isLast = stone == lastStone;
            // A number of 0 or below is never drawn, so a last move without one falls back to the
            // red dot.
            boolean drawNumber = stone.number > 0 && (mDrawNumberStyle == DRAW_NUMBER_ALL
                    || (mDrawNumberStyle == DRAW_NUMBER_LAST && isLast));
            if (drawNumber) {
                // The last move's number is red; the others take the colour opposite the stone.
                mTextPaint.setColor(isLast ? Color.RED : (stone.color == 1 ? Color.WHITE : Color.BLACK));
                drawCentredText(canvas, String.valueOf(stone.number), cx, cy);
            } else if (isLast) {
                mTextPaint.setColor(Color.RED);
                // The dot uses the text paint's fill, with a radius of a sixth of a square.
                canvas.drawCircle(cx, cy, mSquareSize / 6, mTextPaint);
            }
        }
    }

    // 绘制标记, each painter drawing into the square centred on its point
    private void drawMarkups(Canvas canvas) {
        for (Markup markup : mMarkups) {
            for (Intersection p : markup.getIntersections()) {
                canvas.save();
                // Moves the origin to the top-left corner of the square around the point; save and
                // restore keep the translations from adding up across iterations.
                canvas.translate(toScreen(p.x) - mSquareSize / 2, toScreen(p.y) - mSquareSize / 2);
                markup.getPainter().draw(canvas, mSquareSize, markup.getLabel(p), mMarkupPaint);
                canvas.restore();
            }
        }
    }

    // 绘制选中点
    private void drawHighlightIntersection(Canvas canvas) {
        if (mHighlightIntersection == null) {
            return;
        }
        // The shared line paint is changed here and set back to black fill at the end, because
        // drawLines uses it on the next frame.
        mLinePaint.setColor(Color.BLUE);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(3f);
        float half = mSquareSize / 2;
        float cx = toScreen(mHighlightIntersection.x);
        float cy = toScreen(mHighlightIntersection.y);
        canvas.drawRect(cx - half, cy - half, cx + half, cy + half, mLinePaint);
        mLinePaint.setColor(Color.BLACK);
        mLinePaint.setStyle(Paint.Style.FILL);
    }

    private void drawCentredText(Canvas canvas, String text, float cx, float cy) {
        mTextPaint.getTextBounds(text, 0, text.length(), mTextBounds);
        // Example: bounds from -20 to 0 around the baseline give exactCenterY -10, so the baseline
        // goes 10 pixels below cy and the glyphs centre on cy.
        canvas.drawText(text, cx, cy - mTextBounds.exactCenterY(), mTextPaint);
    }
}
