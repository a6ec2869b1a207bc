/*
 * A single Robolectric run that reads its options from system properties, performs one module call
 * through Host, lets the looper run, then saves a screenshot and prints a report. When files are
 * given, a StandInServer is started and its base address is published through
 * ServerAddress.PROPERTY before Host is built. The report lists every callback, each outside
 * intent, the top screen's class and its visible texts.
 */
package cn.garlavik.aq.appcloud;

import android.net.Uri;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cn.garlavik.lib.go.util.ServerAddress;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubs.StandInServer;

/**
 * The start: runs one module call the way the host app does. Properties: module (AhQModule,
 * BoardModule, MiniQuPaiModule), method (the jsmethod_ name without its prefix), args (JSON),
 * seconds (looper time), pick (a file or URI that a picker or camera hands back), png (output),
 * serve (SGF files or folders, comma-separated: starts the stand-in web server and points the app at it;
 * "{server}" in args stands for its address).
 * See README.md.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h720dp")
public class HostExample {

    @Test
    public void run() throws Exception {
        String serve = System.getProperty("serve", "");
        StandInServer server = null;
        if (!serve.isEmpty()) {
            List<File> files = new ArrayList<>();
            // Names are split on commas without trimming, so "a.sgf, b.sgf" yields " b.sgf" with a
            // leading space.
            for (String name : serve.split(",")) {
                files.add(new File(name));
            }
            server = new StandInServer(0, files.toArray(new File[0]));
            server.start();
            // base() is read after start, and the same address is used for the property, the args
            // and the report.
            System.setProperty(ServerAddress.PROPERTY, server.base());
        }
        Host host = new Host(System.getProperty("module", "AhQModule"));
        String pick = System.getProperty("pick", "");
        if (!pick.isEmpty()) {
            // Anything containing "://" is parsed as a URI, anything else is taken as a file path;
            // e.g. "photo.jpg" becomes a file URI with the absolute path under the working
            // directory.
            host.setPickResult(pick.contains("://") ? Uri.parse(pick) : Uri.fromFile(new File(pick)));
        }
        String args = System.getProperty("args", "{}");
        // Without a server the args pass through unchanged, so a literal {server} stays in them.
        host.call(System.getProperty("method", "startMain"), server == null ? args : args.replace("{server}", server.base()));
        // seconds may be fractional: "1.5" gives 1500 ms of run time after the call.
        host.run((long) (Double.parseDouble(System.getProperty("seconds", "3")) * 1000));
        // Made absolute so the printed path works from any directory.
        File png = new File(System.getProperty("png", "target/example/screen.png")).getAbsoluteFile();
        host.png(png);

        StringBuilder out = new StringBuilder("\n== host example ==\n");
        if (server != null) {
            out.append("stand-in server: ").append(server.base()).append('\n');
        }
        for (UZModuleContext call : host.calls()) {
            for (String callback : call.getCallbacks()) {
                out.append("callback: ").append(callback).append('\n');
            }
        }
        for (String external : host.external()) {
            out.append("outside the app: ").append(external).append('\n');
        }
        out.append("top screen: ").append(host.top().getClass().getName()).append('\n');
        for (String text : host.texts()) {
            out.append("text: ").append(text.replace('\n', ' ')).append('\n');
        }
        out.append("png: ").append(png).append('\n');
        System.out.println(out);
        if (server != null) {
            server.stop();
        }
    }
}
