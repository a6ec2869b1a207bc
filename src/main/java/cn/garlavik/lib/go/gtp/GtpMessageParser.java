package cn.garlavik.lib.go.gtp;

/**
 * Receives every engine output line that is not part of a command's response, such as analysis
 * "info" lines and diagnostics.
 */
public interface GtpMessageParser {

    /**
     * @return true when the message was handled
     */
    boolean parse(String message);
}
