/*
 * Callbacks a GtpClient fires before sending each command and after getting its response.
 */
package cn.garlavik.lib.go.gtp;

public interface GtpCommandListener {

    void onCommandStart(GtpClient client, String command);

    void onCommandComplete(GtpClient client, String command, String response);
}
