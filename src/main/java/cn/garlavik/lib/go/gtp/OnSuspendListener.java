/*
 * Interface for being told that a GtpClient has suspended, with a code whose meaning that client
 * defines.
 */
package cn.garlavik.lib.go.gtp;

/**
 * Told when an engine cannot go on, with a client-specific code such as
 * LocalLeelaClient.LOCAL_WEIGHT_INCOMPATIBLE.
 */
public interface OnSuspendListener {

    void onSuspend(GtpClient client, int code);
}
