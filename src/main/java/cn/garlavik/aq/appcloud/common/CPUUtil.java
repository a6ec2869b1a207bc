/*
 * True only when Build.SUPPORTED_64_BIT_ABIS contains arm64-v8a; a 32-bit-only device has an empty
 * array and so gives false.
 */
package cn.garlavik.aq.appcloud.common;

import android.os.Build;

import java.util.Arrays;

/**
 * Picks between the arm64-v8a and armeabi-v7a builds of the bundled executables.
 */
public class CPUUtil {

    private CPUUtil() {

    }

    public static boolean isARM64Support() {
        return Arrays.asList(Build.SUPPORTED_64_BIT_ABIS).contains("arm64-v8a");
    }
}
