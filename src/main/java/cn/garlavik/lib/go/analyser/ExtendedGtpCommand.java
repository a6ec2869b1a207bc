/*
 * Adds analysis-specific command names on top of the base GTP commands. Each constant is a plain
 * GtpCommand built from its wire name.
 */
package cn.garlavik.lib.go.analyser;

import cn.garlavik.lib.go.gtp.GtpCommand;

public class ExtendedGtpCommand extends GtpCommand {

    public static final GtpCommand LZ_ANALYZE = new GtpCommand("lz-analyze");

    public static final GtpCommand LZ_GENMOVE_ANALYZE = new GtpCommand("lz-genmove_analyze");

    public static final GtpCommand KATA_ANALYZE = new GtpCommand("kata-analyze");

    public static final GtpCommand KATA_GENMOVE_ANALYZE = new GtpCommand("kata-genmove_analyze");

    public static final GtpCommand SET_POSITION = new GtpCommand("set_position");

    /**
     * Only passes the name up, so further command names can be created the same way.
     */
    public ExtendedGtpCommand(String command) {
        super(command);
    }
}
