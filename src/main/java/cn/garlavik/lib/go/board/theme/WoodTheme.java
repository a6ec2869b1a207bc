package cn.garlavik.lib.go.board.theme;

import cn.garlavik.aq.appcloud.R;

/**
 * 木纹主题
 */
public class WoodTheme extends GoTheme {

    public WoodTheme(GoTheme.DrawableCache drawableCache) {
        super(drawableCache, R.drawable.aq_theme_wood_board, R.drawable.aq_theme_black_stone,
                R.drawable.aq_theme_white_stone);
        mSoundEffect.mMove = ResourcePath.RAW.wrap(String.valueOf(R.raw.aq_theme_move));
    }
}
