/*
 * Provides a Go board's look. A subclass fixes the resource ids of the board and of the two
 * stones, and all drawing goes through a DrawableCache, which loads each drawable once and keeps
 * scaled stone bitmaps within a byte budget. The background is drawn straight from the cached
 * drawable, while stones come back as square bitmaps rendered from it, one per resource and side.
 * The move sound travels as a ResourcePath string held in mSoundEffect.
 */
package cn.garlavik.lib.go.board.theme;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.util.SparseArray;

/**
 * 棋盘主题
 * <p>
 * Supplies the board background, the stone images and the sounds. BoardView draws the grid, the
 * numbers and the marks itself.
 */
public abstract class GoTheme {

    /**
     * 音效，never null
     */
    public SoundEffect mSoundEffect = new SoundEffect();

    /**
     * Passed in rather than created here, so several themes can share one cache and its loaded
     * images.
     */
    private DrawableCache mDrawableCache;
    private int mBoardResId;
    private int mBlackStoneResId;
    private int mWhiteStoneResId;

    protected GoTheme(DrawableCache drawableCache, int boardResId, int blackStoneResId, int whiteStoneResId) {
        mDrawableCache = drawableCache;
        mBoardResId = boardResId;
        mBlackStoneResId = blackStoneResId;
        mWhiteStoneResId = whiteStoneResId;
    }

    /**
     * 绘制棋盘背景，stretched over the given rectangle
     */
    public void drawBoard(Canvas canvas, int width, int height) {
        // The cache hands out one Drawable object per id, and getBitmap moves that same object's
        // bounds, so the bounds are set again before every draw.
        Drawable board = mDrawableCache.getDrawable(mBoardResId);
        board.setBounds(0, 0, width, height);
        board.draw(canvas);
    }

    /**
     * 棋子图片，a square of the given side. Black is 1; any other colour gives the white stone.
     */
    public Bitmap getStoneBitmap(byte color, int size) {
        // For example, color 1 with size 48 gives the black stone as a 48x48 bitmap, while colors
        // 0, 2 or -1 all give the white stone.
        return mDrawableCache.getBitmap(color == 1 ? mBlackStoneResId : mWhiteStoneResId, size);
    }

    /**
     * 图片缓存
     * <p>
     * size is the byte budget of the scaled stone bitmaps. Drawables are kept by resource id.
     */
    public static class DrawableCache {

        private Resources mResources;
        /**
         * Keyed by resource id and never trimmed, so each drawable is loaded from Resources at
         * most once for the life of the cache.
         */
        private SparseArray<Drawable> mDrawables = new SparseArray<>();
        private LruCache<String, Bitmap> mBitmaps;

        public DrawableCache(Context context, int size) {
            mResources = context.getResources();
            // The sizeOf override makes the LruCache limit a byte count: a 64-pixel ARGB_8888
            // stone counts 64 x 64 x 4 = 16384 bytes, so a budget of 1048576 holds 64 of them.
            mBitmaps = new LruCache<String, Bitmap>(size) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };
        }

        Drawable getDrawable(int resId) {
            Drawable drawable = mDrawables.get(resId);
            if (drawable == null) {
                drawable = mResources.getDrawable(resId, null);
                mDrawables.put(resId, drawable);
            }
            return drawable;
        }

        /**
         * The drawable drawn into a size x size bitmap. A bitmap larger than the whole budget is
         * returned but not kept.
         */
        Bitmap getBitmap(int resId, int size) {
            // There is one entry per resource and side, so the same stone at 48 and at 64 pixels
            // gives two keys and two bitmaps.
            String key = resId + ":" + size;
            Bitmap bitmap = mBitmaps.get(key);
            if (bitmap == null) {
                // ARGB_8888 has an alpha channel, so whatever the drawable leaves unpainted stays
                // transparent in the stone bitmap.
                bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                Drawable drawable = getDrawable(resId);
                drawable.setBounds(0, 0, size, size);
                drawable.draw(new Canvas(bitmap));
                mBitmaps.put(key, bitmap);
            }
            return bitmap;
        }
    }

    /**
     * 音效，paths wrapped by ResourcePath for SoundManager
     */
    public static class SoundEffect {

        /**
         * 落子音效
         */
        public String mMove;
    }

    /**
     * 资源路径
     * <p>
     * Wraps a resource reference in a scheme SoundManager understands. RAW wraps the decimal id of
     * a raw resource, e.g. "raw://2131492864". The same id always gives the same string.
     */
    public enum ResourcePath {
        RAW("raw://");

        private String mScheme;

        ResourcePath(String scheme) {
            mScheme = scheme;
        }

        public String wrap(String path) {
            return mScheme + path;
        }

        /**
         * The wrapped part, or null when the path is not of this kind.
         */
        public String unwrap(String path) {
            if (path == null || !path.startsWith(mScheme)) {
                return null;
            }
            return path.substring(mScheme.length());
        }
    }
}
