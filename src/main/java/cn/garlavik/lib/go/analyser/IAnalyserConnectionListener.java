/*
 * Callbacks for a connection outcome: success, failure with a ConnectResult, or disconnect, each
 * receiving the client concerned.
 */
package cn.garlavik.lib.go.analyser;

import cn.garlavik.lib.go.gtp.ConnectResult;
import cn.garlavik.lib.go.gtp.GtpClient;

public interface IAnalyserConnectionListener {

    void onConnectSuccess(GtpClient client);

    void onConnectFail(GtpClient client, ConnectResult result);

    void onDisconnect(GtpClient client);

}
