/*
 * Keeps one SoundPool, built on first use, and caches one sample id per path. The first call for a
 * path only starts loading; the load-complete listener plays the sample once it is ready and marks
 * it loaded. Later calls play from the pool only after that mark is set.
 */
package cn.garlavik.lib.go.board.sound;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.media.SoundPool;

import cn.garlavik.lib.go.board.theme.GoTheme;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 音效管理
 * <p>
 * Plays short sounds given as GoTheme.ResourcePath paths. Any thread may call it: SoundPool loads
 * and plays in the background. A sound is played when its first load completes and from the pool
 * afterwards. A null, unknown or still-loading path is skipped quietly.
 */
public class SoundManager {

    /**
     * Created lazily under the class lock by getInstance.
     */
    private static SoundManager sInstance;

    private SoundPool mSoundPool;
    /**
     * An id is cached as soon as load returns, before loading ends, so calls during loading
     * neither reload nor play.
     */
    private Map<String, Integer> mSoundIds = new HashMap<>();
    /**
     * Written from the listener through markLoaded, under the same lock that playSound holds.
     */
    private Set<Integer> mLoadedIds = new HashSet<>();

    private SoundManager() {
    }

    public static synchronized SoundManager getInstance() {
        if (sInstance == null) {
            sInstance = new SoundManager();
        }
        return sInstance;
    }

    public synchronized void playSound(Context context, String path) {
        String raw = GoTheme.ResourcePath.RAW.unwrap(path);
        if (raw == null) {
            return;
        }
        if (mSoundPool == null) {
            // Up to four sounds can play at once.
            mSoundPool = new SoundPool.Builder()
                    .setMaxStreams(4)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build())
                    .build();
            mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    // Status 0 means success; a failed sample is never marked, so its path stays
                    // silent on later calls.
                    if (status == 0) {
                        markLoaded(sampleId);
                        soundPool.play(sampleId, 1f, 1f, 1, 0, 1f);
                    }
                }
            });
        }
        Integer soundId = mSoundIds.get(path);
        if (soundId == null) {
            try {
                // The unwrapped text must parse as an integer resource id; if it doesn't, or the
                // resource is missing, nothing is cached and the next call tries again.
                soundId = mSoundPool.load(context, Integer.parseInt(raw), 1);
            } catch (NumberFormatException | Resources.NotFoundException e) {
                return;
            }
            mSoundIds.put(path, soundId);
        } else if (mLoadedIds.contains(soundId)) {
            mSoundPool.play(soundId, 1f, 1f, 1, 0, 1f);
        }
    }

    private synchronized void markLoaded(int soundId) {
        mLoadedIds.add(soundId);
    }
}
