/*
 * Keeps user preferences in one private SharedPreferences file through static getters and setters,
 * each of which opens that file on every call. Setters use apply(), which updates the in-memory
 * values at once and writes to disk in the background, so a getter called right after a setter
 * already sees the new value. setLastPlayConfig stores the last game setup as one space-separated
 * string and getLastPlayConfig parses it back, so the two must keep the same field order.
 */
package cn.garlavik.aq.appcloud.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.garlavik.aq.appcloud.PlayConfig;

public class Settings {

    /**
     * Private so the class is only used through its static methods.
     */
    private Settings() {

    }

    private static final String KEY_PREF_NAME = "Settings";

    private static final String KEY_MOVE_TYPE = "KEY_MOVE_TYPE";
    private static final String KEY_MOVE_NUMBER = "KEY_MOVE_NUMBER";
    private static final String KEY_SOUND_EFFECT = "KEY_SOUND_EFFECT";
    private static final String KEY_LAST_PLAY_SGF = "KEY_LAST_PLAY_SGF";
    private static final String KEY_LAST_PLAY_CONFIG = "KEY_LAST_PLAY_CONFIG";

    public static final int MOVE_TYPE_SECOND_TAP = 0;
    public static final int MOVE_TYPE_DIRECTLY = 1;
    public static final int MOVE_TYPE_CONFIRM_BUTTON = 2;

    public static void setMoveType(Context context, int type) {
        SharedPreferences pref = context.getSharedPreferences(KEY_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(KEY_MOVE_TYPE, type);
        editor.apply();
    }

    /**
     * Returns MOVE_TYPE_DIRECTLY until a type is saved; any stored int comes back unchecked.
     */
    public static int getMoveType(Context context) {
        SharedPreferences pref = context.getSharedPreferences(KEY_PREF_NAME, Context.MODE_PRIVATE);
        return pref.getInt(KEY_MOVE_TYPE, MOVE_TYPE_DIRECTLY);
    }

    public static void setMoveNumber(Context context, int type) {
        SharedPreferences pref = context.getSharedPreferences(KEY_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(KEY_MOVE_NUMBER, type);
        editor.apply();
    }

    /**
     * Defaults to 2 when nothing has been saved.
     */
    public static int getMoveNumber(Context context) {
        SharedPreferences pref = context.getSharedPreferences(KEY_PREF_NAME, Context.MODE_PRIVATE);
        return pref.getInt(KEY_MOVE_NUMBER, 2);
    }

    public static boolean isSoundEffectOn(Context context) {
        SharedPreferences pref = context.getSharedPreferences(KEY_PREF_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean(KEY_SOUND_EFFECT, true);
    }

    public static void setSoundEffectOn(Context context, boolean on) {
        SharedPreferences pref = context.getSharedPreferences(KEY_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(KEY_SOUND_EFFECT, on);
        editor.apply();
    }

    public static void setLastPlaySgf(Context context, String sgf) {
        SharedPreferences pref = context.getSharedPreferences(KEY_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_LAST_PLAY_SGF, sgf);
        editor.apply();
    }

    /**
     * Returns an empty string rather than null when nothing has been saved.
     */
    public static String getLastPlaySgf(Context context) {
        SharedPreferences pref = context.getSharedPreferences(KEY_PREF_NAME, Context.MODE_PRIVATE);
        return pref.getString(KEY_LAST_PLAY_SGF, "");
    }

    /**
     * A null config is ignored and leaves the old record in place. Otherwise the fields are joined
     * by single spaces as color, handicap, rank, byoyomi, for example "1 2 5 30". The engine
     * config is not stored.
     */
    public static void setLastPlayConfig(Context context, PlayConfig config) {
        if (null != config) {
            SharedPreferences pref = context.getSharedPreferences(KEY_PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(KEY_LAST_PLAY_CONFIG, config.getPlayerColor() + " " + config.getHandicap() + " " + config.getRank() + " " + config.getByoyomi());
            editor.apply();
        }
    }

    /**
     * Returns null when nothing is saved or the string does not split into exactly four tokens; a
     * token that is not a number makes the parse calls throw NumberFormatException.
     */
    public static PlayConfig getLastPlayConfig(Context context) {
        SharedPreferences pref = context.getSharedPreferences(KEY_PREF_NAME, Context.MODE_PRIVATE);
        String str = pref.getString(KEY_LAST_PLAY_CONFIG, "");
        if (!TextUtils.isEmpty(str)) {
            String[] args = str.split(" ");
            if (args.length == 4) {
                String color = args[0];
                String handicap = args[1];
                String engineLevel = args[2];
                String byoyomi = args[3];
                PlayConfig config = new PlayConfig();
                config.setPlayerColor(Byte.parseByte(color));
                config.setHandicap(Integer.parseInt(handicap));
                config.setRank(Integer.parseInt(engineLevel));
                // Must come after setRank, because the engine config is looked up from the rank
                // just restored.
                config.setEngineConfig(EngineManager.getEngineConfig(context, config.getRank()));
                config.setByoyomi(Integer.parseInt(byoyomi));
                return config;
            }
        }
        return null;
    }
}
