/*
 * Maps a playing-strength index to an engine configuration that points at a bundled network weight
 * file. Each index from 0 to 26 selects one of nine weight files and a visit count: the dan bands
 * use LocalKataConfig and the kyu bands use LocalLeelaConfig. A weight is copied from the app's
 * raw resources into the private "engines" directory the first time it is needed and is reused
 * after that. The config therefore carries only an absolute file path. findRank runs the mapping
 * backwards by rebuilding the config for every index and comparing each one with the given config.
 */
package cn.garlavik.aq.appcloud.common;

import android.content.Context;

import cn.garlavik.aq.appcloud.R;
import cn.garlavik.lib.go.engine.IEngineConfig;
import cn.garlavik.lib.go.engine.kata.LocalKataConfig;
import cn.garlavik.lib.go.engine.leela.LocalLeelaConfig;

import java.io.File;

public class EngineManager {

    /*
     * 难度分为：业余段位 业余级位
     * */
    private static final int DIFFICULTY_9D = 0;
    private static final int DIFFICULTY_8D = 1;
    private static final int DIFFICULTY_7D = 2;
    private static final int DIFFICULTY_6D = 3;
    private static final int DIFFICULTY_5D = 4;
    private static final int DIFFICULTY_4D = 5;
    private static final int DIFFICULTY_3D = 6;
    private static final int DIFFICULTY_2D = 7;
    /**
     * Only the 1 dan level is visible outside this class.
     */
    public static final int DIFFICULTY_1D = 8;
    private static final int DIFFICULTY_1K = 9;
    private static final int DIFFICULTY_2K = 10;
    private static final int DIFFICULTY_3K = 11;
    private static final int DIFFICULTY_4K = 12;
    private static final int DIFFICULTY_5K = 13;
    private static final int DIFFICULTY_6K = 14;
    private static final int DIFFICULTY_7K = 15;
    private static final int DIFFICULTY_8K = 16;
    private static final int DIFFICULTY_9K = 17;
    private static final int DIFFICULTY_10K = 18;
    private static final int DIFFICULTY_11K = 19;
    private static final int DIFFICULTY_12K = 20;
    private static final int DIFFICULTY_13K = 21;
    private static final int DIFFICULTY_14K = 22;
    private static final int DIFFICULTY_15K = 23;
    private static final int DIFFICULTY_16K = 24;
    private static final int DIFFICULTY_17K = 25;
    private static final int DIFFICULTY_18K = 26;

    /**
     * The local file is named weight_kata_default.txt.gz, but it is filled from the same raw
     * resource as the 7-9 dan band, so the same bytes end up on disk under two names.
     */
    public static LocalKataConfig getDefaultKataConfig(Context context) {
        File weight = new File(context.getDir("engines", Context.MODE_PRIVATE),
            "weight_kata_default.txt.gz");
        // The copy runs only when the file is absent, so an existing file is reused untouched on
        // every later call.
        if (!weight.exists()) {
            try {
                Utils.copyStreamToFile(context.getResources().openRawResource(R.raw.weight_d_7_9),
                    weight);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LocalKataConfig kataConfig = new LocalKataConfig();
        // mVisit is not assigned here, so it keeps whatever value LocalKataConfig starts with.
        kataConfig.mWeight = weight.getAbsolutePath();
        return kataConfig;
    }

    /**
     * This works the same way as the Kata default, but it uses its own file name, its own raw
     * resource and a LocalLeelaConfig.
     */
    public static LocalLeelaConfig getDefaultLeelaConfig(Context context) {
        File weight = new File(context.getDir("engines", Context.MODE_PRIVATE),
            "weight_leela_default.gz");
        if (!weight.exists()) {
            try {
                Utils.copyStreamToFile(
                    context.getResources().openRawResource(R.raw.weight_leela_default),
                    weight);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LocalLeelaConfig config = new LocalLeelaConfig();
        config.mWeight = weight.getAbsolutePath();
        return config;
    }

    /**
     * Each band getter from here on follows the same extract-once pattern; only the local file
     * name, the raw resource and the config type differ.
     */
    private static LocalKataConfig getRandD7To9Config(Context context) {
        File weight = new File(context.getDir("engines", Context.MODE_PRIVATE),
            "weight_d_7_9.txt.gz");
        if (!weight.exists()) {
            try {
                Utils.copyStreamToFile(context.getResources().openRawResource(R.raw.weight_d_7_9),
                    weight);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LocalKataConfig kataConfig = new LocalKataConfig();
        kataConfig.mWeight = weight.getAbsolutePath();
        return kataConfig;
    }

    private static LocalKataConfig getRandD4To6Config(Context context) {
        File weight = new File(context.getDir("engines", Context.MODE_PRIVATE),
            "weight_d_4_6.txt.gz");
        if (!weight.exists()) {
            try {
                Utils.copyStreamToFile(context.getResources().openRawResource(R.raw.weight_d_4_6),
                    weight);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LocalKataConfig kataConfig = new LocalKataConfig();
        kataConfig.mWeight = weight.getAbsolutePath();
        return kataConfig;
    }

    private static LocalKataConfig getRandD1To3Config(Context context) {
        File weight = new File(context.getDir("engines", Context.MODE_PRIVATE),
            "weight_d_1_3.bin.gz");
        if (!weight.exists()) {
            try {
                Utils.copyStreamToFile(context.getResources().openRawResource(R.raw.weight_d_1_3),
                    weight);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LocalKataConfig kataConfig = new LocalKataConfig();
        kataConfig.mWeight = weight.getAbsolutePath();
        return kataConfig;
    }

    /**
     * Kyu bands return LocalLeelaConfig, with local files named weight_k_1_3.gz, weight_k_4_6.gz
     * and so on.
     */
    private static LocalLeelaConfig getRandK1To3Config(Context context) {
        File weight = new File(context.getDir("engines", Context.MODE_PRIVATE), "weight_k_1_3.gz");
        if (!weight.exists()) {
            try {
                Utils.copyStreamToFile(context.getResources().openRawResource(R.raw.weight_k_1_3),
                    weight);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LocalLeelaConfig config = new LocalLeelaConfig();
        config.mWeight = weight.getAbsolutePath();
        return config;
    }

    private static LocalLeelaConfig getRandK4To6Config(Context context) {
        File weight = new File(context.getDir("engines", Context.MODE_PRIVATE), "weight_k_4_6.gz");
        if (!weight.exists()) {
            try {
                Utils.copyStreamToFile(context.getResources().openRawResource(R.raw.weight_k_4_6),
                    weight);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LocalLeelaConfig config = new LocalLeelaConfig();
        config.mWeight = weight.getAbsolutePath();
        return config;
    }

    private static LocalLeelaConfig getRandK7To9Config(Context context) {
        File weight = new File(context.getDir("engines", Context.MODE_PRIVATE), "weight_k_7_9.gz");
        if (!weight.exists()) {
            try {
                Utils.copyStreamToFile(context.getResources().openRawResource(R.raw.weight_k_7_9),
                    weight);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LocalLeelaConfig config = new LocalLeelaConfig();
        config.mWeight = weight.getAbsolutePath();
        return config;
    }

    private static LocalLeelaConfig getRandK10To12Config(Context context) {
        File weight = new File(context.getDir("engines", Context.MODE_PRIVATE), "weight_k_10_12.gz");
        if (!weight.exists()) {
            try {
                Utils.copyStreamToFile(context.getResources().openRawResource(R.raw.weight_k_10_12),
                    weight);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LocalLeelaConfig config = new LocalLeelaConfig();
        config.mWeight = weight.getAbsolutePath();
        return config;
    }

    private static LocalLeelaConfig getRandK13To15Config(Context context) {
        File weight = new File(context.getDir("engines", Context.MODE_PRIVATE), "weight_k_13_15.gz");
        if (!weight.exists()) {
            try {
                Utils.copyStreamToFile(context.getResources().openRawResource(R.raw.weight_k_13_15),
                    weight);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LocalLeelaConfig config = new LocalLeelaConfig();
        config.mWeight = weight.getAbsolutePath();
        return config;
    }

    private static LocalLeelaConfig getRandK16To18Config(Context context) {
        File weight = new File(context.getDir("engines", Context.MODE_PRIVATE), "weight_k_16_18.gz");
        if (!weight.exists()) {
            try {
                Utils.copyStreamToFile(context.getResources().openRawResource(R.raw.weight_k_16_18),
                    weight);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LocalLeelaConfig config = new LocalLeelaConfig();
        config.mWeight = weight.getAbsolutePath();
        return config;
    }

    /**
     * The weight file is chosen by the three-level band the index falls in, and the visit count by
     * the index's place inside that band. For example, 13 (5 kyu) hits the 4-6 kyu case, loads
     * weight_k_4_6.gz into a LocalLeelaConfig and gets mVisit 150.
     */
    public static IEngineConfig getEngineConfig(Context context, int difficulty) {
        switch (difficulty) {
            case DIFFICULTY_1D:
            case DIFFICULTY_2D:
            case DIFFICULTY_3D: {
                LocalKataConfig config = getRandD1To3Config(context);
                config.mVisit = getPlayoutLimit(difficulty);
                return config;
            }
            case DIFFICULTY_4D:
            case DIFFICULTY_5D:
            case DIFFICULTY_6D: {
                LocalKataConfig config = getRandD4To6Config(context);
                config.mVisit = getPlayoutLimit(difficulty);
                return config;
            }
            case DIFFICULTY_7D:
            case DIFFICULTY_8D:
            case DIFFICULTY_9D: {
                LocalKataConfig config = getRandD7To9Config(context);
                config.mVisit = getPlayoutLimit(difficulty);
                return config;
            }
            case DIFFICULTY_1K:
            case DIFFICULTY_2K:
            case DIFFICULTY_3K: {
                LocalLeelaConfig config = getRandK1To3Config(context);
                config.mVisit = getPlayoutLimit(difficulty);
                return config;
            }
            case DIFFICULTY_4K:
            case DIFFICULTY_5K:
            case DIFFICULTY_6K: {
                LocalLeelaConfig config = getRandK4To6Config(context);
                config.mVisit = getPlayoutLimit(difficulty);
                return config;
            }
            case DIFFICULTY_7K:
            case DIFFICULTY_8K:
            case DIFFICULTY_9K: {
                LocalLeelaConfig config = getRandK7To9Config(context);
                config.mVisit = getPlayoutLimit(difficulty);
                return config;
            }
            case DIFFICULTY_10K:
            case DIFFICULTY_11K:
            case DIFFICULTY_12K: {
                LocalLeelaConfig config = getRandK10To12Config(context);
                config.mVisit = getPlayoutLimit(difficulty);
                return config;
            }
            case DIFFICULTY_13K:
            case DIFFICULTY_14K:
            case DIFFICULTY_15K: {
                LocalLeelaConfig config = getRandK13To15Config(context);
                config.mVisit = getPlayoutLimit(difficulty);
                return config;
            }
            case DIFFICULTY_16K:
            case DIFFICULTY_17K:
            case DIFFICULTY_18K: {
                LocalLeelaConfig config = getRandK16To18Config(context);
                config.mVisit = getPlayoutLimit(difficulty);
                return config;
            }
        }
        // Any index outside 0..26, such as -1 or 27, falls through to the 7-9 dan weight.
        // getPlayoutLimit returns 1 for such an index, so the config searches with a single visit.
        LocalKataConfig kataConfig = getRandD7To9Config(context);
        kataConfig.mVisit = getPlayoutLimit(difficulty);
        return kataConfig;
    }

    /**
     * @return 如果没找到，返回0
     */
    public static int findRank(Context context, IEngineConfig config) {
        // Each iteration builds a fresh config and may extract weight files not yet copied, so the
        // first call can copy every bundled weight. A match relies on the config classes' equals
        // comparing their contents; with plain reference equality, a freshly built object never
        // matches.
        for (int i = DIFFICULTY_9D; i <= DIFFICULTY_18K; i++) {
            if (getEngineConfig(context, i).equals(config)) {
                return i;
            }
        }
        // A miss returns 0, which is also the value of DIFFICULTY_9D.
        return 0;
    }

    /**
     * Within each band the strongest level gets 200 visits, the middle one 150 and the weakest
     * 100. In the 1-3 dan band, 3D (6) gets 200 and 1D (8) gets 100; in the 1-3 kyu band, 1K (9)
     * gets 200 and 3K (11) gets 100.
     */
    private static int getPlayoutLimit(int difficulty) {
        switch (difficulty) {
            case DIFFICULTY_1K:
            case DIFFICULTY_4K:
            case DIFFICULTY_7K:
            case DIFFICULTY_10K:
            case DIFFICULTY_13K:
            case DIFFICULTY_16K:
            case DIFFICULTY_9D:
            case DIFFICULTY_6D:
            case DIFFICULTY_3D:
                return 200;
            case DIFFICULTY_2K:
            case DIFFICULTY_5K:
            case DIFFICULTY_8K:
            case DIFFICULTY_11K:
            case DIFFICULTY_14K:
            case DIFFICULTY_17K:
            case DIFFICULTY_8D:
            case DIFFICULTY_5D:
            case DIFFICULTY_2D:
                return 150;
            case DIFFICULTY_3K:
            case DIFFICULTY_6K:
            case DIFFICULTY_9K:
            case DIFFICULTY_12K:
            case DIFFICULTY_15K:
            case DIFFICULTY_18K:
            case DIFFICULTY_7D:
            case DIFFICULTY_4D:
            case DIFFICULTY_1D:
                return 100;
        }
        // Any index not listed gets 1 visit, and this is the count the fallback path in
        // getEngineConfig ends up using.
        return 1;
    }
}
