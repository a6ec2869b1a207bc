/*
 * Listener interface for the command and response log of a GtpClient, called once per logged text.
 */
package cn.garlavik.lib.go.gtp;

import android.util.Pair;

/**
 * Gets each logged exchange: the text with 1 for a command or 2 for a response.
 */
public interface GtpLogListener {

    void onGtpLogUpdated(GtpClient client, Pair<String, Integer> log);
}
