/*
 * Static helpers that parse strings into numbers with a fallback, format floats, playout counts
 * and second counts as display text, and move text or stream data to and from files. The parse and
 * file methods catch their own number-format and I/O errors, print the stack trace and return a
 * fallback or partial result, so callers must check the returned value rather than catch anything.
 */
package cn.garlavik.lib.go.util;

import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 辅助方法
 *
 */
public class Util {

    public static int parseInt(String str) {
        return parseInt(str, 0);
    }

    /**
     * A null or empty string skips parsing and returns defaultValue. Malformed text such as "12a",
     * text with surrounding spaces, or a number beyond int range logs the exception and also
     * returns defaultValue.
     */
    public static int parseInt(String str, int defaultValue) {
        if (TextUtils.isEmpty(str)) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(str);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    public static float parseFloat(String str) {
        return parseFloat(str, 0.0f);
    }

    /**
     * Float.parseFloat trims surrounding whitespace, so " 1.5" parses here even though parseInt
     * rejects " 5". Text like "NaN" is also accepted and returned as is.
     */
    public static float parseFloat(String str, float defaultValue) {
        if (TextUtils.isEmpty(str)) {
            return defaultValue;
        }
        try {
            return Float.parseFloat(str);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    /**
     * n is the number of digits after the point, so formatFloat(0.5234f, 1) gives "0.5".
     * String.format uses the default locale, so the decimal separator may be a comma.
     */
    public static String formatFloat(float f, int n) {
        return String.format("%." + n + "f", f);
    }

    /**
     * Counts of a thousand or more are scaled and given one decimal plus a suffix: 1500 gives
     * "1.5k" and 2345678 gives "2.3m". Smaller counts are printed as plain integers.
     */
    public static String formatPlayout(int playout) {
        if (playout >= 1000000) {
            return formatFloat(playout / 1000000.0f, 1) + "m";
        } else if (playout >= 1000) {
            return formatFloat(playout / 1000.0f, 1) + "k";
        } else {
            return String.valueOf(playout);
        }
    }

    /**
     * Turns a count of seconds into mm:ss, for example 75 gives "01:15" and 605 gives "10:05".
     * Once the minutes reach 60 the minute part stays at 60 while the seconds still vary, so 3725
     * gives "60:05".
     */
    public static String formatTime(int time) {
        if (time < 10) {
            return "00:0" + time;
        } else if (time < 60) {
            return "00:" + time;
        } else {
            int minute = time / 60;
            int second = time % 60;
            if (minute < 10) {
                if (second < 10) {
                    return "0" + minute + ":0" + second;
                }
                return "0" + minute + ":" + second;
            } else if (minute < 60) {
                if (second < 10) {
                    return minute + ":0" + second;
                }
                return minute + ":" + second;
            } else {
                if (second < 10) {
                    return "60:0" + second;
                }
                return "60:" + second;
            }
        }
    }

    /**
     * Lines are appended without their line terminators, so a file holding "a\nb" comes back as
     * "ab". If reading fails, the text gathered so far is returned, and a path that cannot be
     * opened yields "".
     */
    public static String readFile(String path) {
        File file = new File(path);
        StringBuilder sb = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            reader.close();
            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return sb.toString();
    }

    /**
     * Copies the stream into dstPath in 8192-byte chunks, replacing any existing file content. The
     * finally block closes in, so the caller cannot reuse the stream afterwards.
     */
    public static void writeFile(String dstPath, InputStream in) {
        OutputStream outputStream = null;
        try {
            outputStream = new BufferedOutputStream(new FileOutputStream(dstPath));
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer, 0, buffer.length)) != -1) {
                outputStream.write(buffer, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
