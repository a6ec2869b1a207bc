/*
 * Holds the outcome of a connect attempt as a code and a message. GtpProgram reports 2 when the
 * process cannot start and 3 when it does not answer, and only code 0 counts as connected.
 */
package cn.garlavik.lib.go.gtp;

/**
 * Outcome of GtpClient.connect: code 0 means connected, any other code comes with a message.
 */
public class ConnectResult {

    private final int mCode;
    private final String mMessage;

    public ConnectResult(int code, String message) {
        mCode = code;
        mMessage = message;
    }

    public boolean isConnected() {
        return mCode == 0;
    }

    @Override
    public String toString() {
        return "ConnectResult{" +
                "mCode=" + mCode +
                ", mMessage='" + mMessage + '\'' +
                '}';
    }
}
