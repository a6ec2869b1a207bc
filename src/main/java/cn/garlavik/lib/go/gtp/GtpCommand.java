/*
 * Wraps one GTP command word, with helpers that write a command line from it and that test or
 * split a line read back. The constants name the standard commands the clients send. build joins
 * arguments with single spaces, while decompose and belongsTo split on any run of whitespace, so a
 * line built by a constant is always recognised by that same constant.
 */
package cn.garlavik.lib.go.gtp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A GTP command name, which builds command lines and recognises them.
 */
public class GtpCommand {

    public static final GtpCommand NAME = new GtpCommand("name");
    public static final GtpCommand VERSION = new GtpCommand("version");
    public static final GtpCommand LIST_COMMANDS = new GtpCommand("list_commands");
    public static final GtpCommand KNOWN_COMMAND = new GtpCommand("known_command");
    public static final GtpCommand BOARD_SIZE = new GtpCommand("boardsize");
    public static final GtpCommand CLEAR_BOARD = new GtpCommand("clear_board");
    public static final GtpCommand KOMI = new GtpCommand("komi");
    public static final GtpCommand TIME_SETTINGS = new GtpCommand("time_settings");
    public static final GtpCommand PLAY = new GtpCommand("play");
    public static final GtpCommand GEN_MOVE = new GtpCommand("genmove");
    public static final GtpCommand UNDO = new GtpCommand("undo");
    public static final GtpCommand SHOW_BOARD = new GtpCommand("showboard");
    public static final GtpCommand FINAL_SCORE = new GtpCommand("final_score");

    private final String mCommand;

    public GtpCommand(String command) {
        mCommand = command;
    }

    /**
     * The name followed by each argument after one space: PLAY.build("b", "D4") gives "play b D4".
     * Without arguments it is the bare name.
     */
    public String build(String... args) {
        StringBuilder sb = new StringBuilder(mCommand);
        for (String arg : args) {
            sb.append(' ').append(arg);
        }
        return sb.toString();
    }

    /**
     * True when the first word of the line is this name, so "genmove b" belongs to GEN_MOVE but
     * "kata-genmove_analyze b" does not.
     */
    public boolean belongsTo(String command) {
        // The whole first word is compared, not a prefix. An empty or blank line splits to [""]
        // and so matches no command.
        return command != null && mCommand.equals(decompose(command).get(0));
    }

    /**
     * The words of the line, command word included: "play b D4" gives [play, b, D4].
     */
    public List<String> decompose(String command) {
        // Splitting does not use mCommand, so any constant can split any line. The line is trimmed
        // first, so "  genmove  b " gives [genmove, b], and the result is a new ArrayList that the
        // caller may change.
        return new ArrayList<>(Arrays.asList(command.trim().split("\\s+")));
    }
}
