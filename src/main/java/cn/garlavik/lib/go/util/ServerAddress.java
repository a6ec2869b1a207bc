/*
 * Rewrites an absolute web address onto a configured server when a system property is set, and
 * otherwise returns it unchanged. The property is read on every call, so a change takes effect at
 * once.
 */
package cn.garlavik.lib.go.util;

import android.text.TextUtils;

/**
 * The one setting for the web addresses the code names (game-record sites, kifu-snap upload,
 * avatar). Unset, they stay as given. With the system property aq.server set to a scheme and
 * host, such as http://127.0.0.1:8080, each address keeps its path and query on that server.
 */
public class ServerAddress {

    public static final String PROPERTY = "aq.server";

    public static String of(String url) {
        String server = System.getProperty(PROPERTY);
        if (TextUtils.isEmpty(server)) {
            return url;
        }
        // The search for the path starts after the scheme separator; an address with only a host
        // gives -1, so only the server is returned.
        int path = url.indexOf('/', url.indexOf("://") + 3);
        return server + (path < 0 ? "" : url.substring(path));
    }
}
