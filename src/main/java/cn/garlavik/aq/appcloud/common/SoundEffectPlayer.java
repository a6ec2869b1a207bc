/*
 * Plays the move sound through SoundManager when a stone is played; clearing, placing and undoing
 * make no sound.
 */
package cn.garlavik.aq.appcloud.common;

import android.app.Activity;

import cn.garlavik.lib.go.Stone;
import cn.garlavik.lib.go.board.sound.SoundManager;
import cn.garlavik.lib.go.board.theme.GoTheme;
import cn.garlavik.lib.go.logic.IGameChangedListener;

import java.util.ArrayList;

/**
 * 负责播放音效
 */
public class SoundEffectPlayer implements IGameChangedListener {

    private Activity mContext;
    private GoTheme.SoundEffect mSoundEffect;

    public SoundEffectPlayer(Activity context, GoTheme.SoundEffect soundEffect) {
        mContext = context;
        mSoundEffect = soundEffect;
    }

    @Override
    public void onClearBoard() {
        // do nothing
    }

    @Override
    public void onPlay(Stone stone, boolean previousStoneRemoved) {
        // Plays only for a real stone, not a pass, with previousStoneRemoved true and the setting
        // on; the setting is read on every move, so a toggle applies to the next stone.
        if (!stone.isPassStone() && previousStoneRemoved && Settings.isSoundEffectOn(mContext)) {
            SoundManager.getInstance().playSound(mContext.getApplication(), mSoundEffect.mMove);
        }
    }

    @Override
    public void onPlace(ArrayList<Stone> stones) {
        // do nothing
    }

    @Override
    public void onUndo() {
        // do nothing
    }
}
