/*
 * Turns analysis lines from a GTP engine into a list of AnalyseMove candidates and an ownership
 * array, and tells IAnalyserStateListener instances when parsing or analysis starts and stops.
 * Lines are read only between startParse(color) and stopParse(). In that window each info line
 * replaces the heat map with its parsed candidates, each stamped with the color given to
 * startParse. A resign or pass line replaces the heat map with a single entry. The heat map and
 * listener lists are copy-on-write, so getHeatMap can take a snapshot while parse rewrites the
 * list.
 */
package cn.garlavik.lib.go.analyser;

import cn.garlavik.lib.go.gtp.GtpMessageParser;
import cn.garlavik.lib.go.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AhQAnalyseMessageParser implements GtpMessageParser {

    private static final String ZEN_RESIGN = "I resign.";

    private static final String ZEN_PASS = "I pass.";

    public static final String INFO_START = "info ";

    public static final String INFO_SPLIT = " info ";

    private static final String OWNERSHIP_START = "ownership ";

    private final List<IAnalyserStateListener> mAnalyserStateListeners = new CopyOnWriteArrayList<>();

    private final List<AnalyseMove> mTempHeatMap = new CopyOnWriteArrayList<>();

    /**
     * Ownership values, split into strings, from the latest line that had an ownership part. It is
     * null after startParse or clearHeatMap until such a line arrives, and info lines without that
     * part leave it unchanged.
     */
    private String[] mTerritory;

    /**
     * Color stamped on every parsed move; only startParse sets it, and it is 1 until then.
     */
    private byte mTempColor = 1;

    public static final int STATE_STOP = 0;
    public static final int STATE_START = 1;
    /**
     * This is the gate for parse: while it is STATE_STOP every line is ignored. It is volatile so
     * a change made on one thread is seen by parse on another.
     */
    private volatile int mParseState = STATE_STOP;

    public int getParseState() {
        return mParseState;
    }

    public void addAnalyserStateListener(IAnalyserStateListener listener) {
        // Duplicate registrations are dropped (by equals), so each listener gets one callback per
        // event.
        if (!mAnalyserStateListeners.contains(listener)) {
            mAnalyserStateListeners.add(listener);
        }
    }

    public void removeAnalyserStateListener(IAnalyserStateListener listener) {
        mAnalyserStateListeners.remove(listener);
    }

    @Override
    public boolean parse(String message) {
        if (mParseState == STATE_START) {
            boolean hit = false;
            if (message.startsWith(INFO_START)) {
                // The heat map is cleared before parsing, so an info line whose entries all fail
                // leaves it empty and fires no onParsing.
                mTempHeatMap.clear();
                // The split on " ownership " keeps only the text before it, and the leading "info
                // " is then cut off: "info move D4 visits 9 ownership 0.1 -0.2" leaves "move D4
                // visits 9".
                String dataLine = message.split(" " + OWNERSHIP_START)[0].substring(INFO_START.length());
                // After the leading "info " and any ownership part are removed, the line is split
                // on " info ", giving one entry per candidate. For example, "info move A visits 9
                // info move B visits 4" gives two entries.
                String[] dataList = dataLine.split(INFO_SPLIT);
                for (String data : dataList) {
                    AnalyseMove move = fromInfo(data);
                    if (move != null) {
                        move.mColor = mTempColor;
                        mTempHeatMap.add(move);
                        hit = true;
                    }
                }
                // This split is on "ownership " without the leading space, and only the text after
                // the first occurrence is kept, so "... ownership 0.1 -0.2" gives territory
                // ["0.1", "-0.2"].
                String[] ownershipArray = message.split(OWNERSHIP_START);
                if (ownershipArray.length > 1) {
                    mTerritory = ownershipArray[1].split(" ");
                }
            } else if (message.contains(ZEN_RESIGN)) {
                AnalyseMove move = new AnalyseMove();
                move.mCoordinate = "resign";
                move.mPlayouts = Integer.MAX_VALUE;
                move.mColor = mTempColor;
                move.mValue = 0.0f;
                mTempHeatMap.clear();
                mTempHeatMap.add(move);
                hit = true;
            } else if (message.contains(ZEN_PASS)) {
                AnalyseMove move = new AnalyseMove();
                move.mCoordinate = "pass";
                move.mPlayouts = Integer.MAX_VALUE;
                move.mColor = mTempColor;
                move.mValue = 0.5f;
                mTempHeatMap.clear();
                mTempHeatMap.add(move);
                hit = true;
            }
            // onParsing fires only when the heat map was just replaced with at least one entry.
            if (hit) {
                for (IAnalyserStateListener listener : mAnalyserStateListeners) {
                    listener.onParsing();
                }
            }
        }
        // The result does not depend on the message: ignored lines also return true.
        return true;
    }

    public void startAnalyse() {
        for (IAnalyserStateListener listener : mAnalyserStateListeners) {
            listener.onAnalyseStart();
        }
    }

    public void stopAnalyse() {
        for (IAnalyserStateListener listener : mAnalyserStateListeners) {
            listener.onAnalyseStop();
        }
    }

    /**
     * A second call while started is ignored, which keeps the old color and heat map; stopParse
     * must come first for a new color to apply.
     */
    public void startParse(byte color) {
        if (mParseState == STATE_START) {
            return;
        }
        mTempHeatMap.clear();
        mTerritory = null;
        mTempColor = color;
        mParseState = STATE_START;
        for (IAnalyserStateListener listener : mAnalyserStateListeners) {
            listener.onParseStart();
        }
    }

    /**
     * Stopping leaves the heat map and territory as they are; only clearHeatMap or the next
     * startParse empties them.
     */
    public void stopParse() {
        if (mParseState == STATE_STOP) {
            return;
        }
        mParseState = STATE_STOP;
        for (IAnalyserStateListener listener : mAnalyserStateListeners) {
            listener.onParseStop();
        }
    }

    /**
     * Returns a copy, so callers can keep or modify it without touching the parser's list.
     */
    public ArrayList<AnalyseMove> getHeatMap() {
        return new ArrayList<>(mTempHeatMap);
    }

    public String[] getTerritory() {
        return mTerritory;
    }

    public void clearHeatMap() {
        mTempHeatMap.clear();
        mTerritory = null;
    }

    /**
     * Reads tokens as key/value pairs until "pv", whose following tokens all become the variation.
     * Unknown keys are skipped together with their value. scoreMean, scoreLead and areas all write
     * mLead, so the last one on the line wins. Values without a dot are taken as ten-thousandths:
     * winrate 5312 gives 0.5312, while 0.53 is used as is. Any exception, such as a key with
     * nothing after it, is printed and gives null, which parse drops.
     */
    public static AnalyseMove fromInfo(String aline) {
        try {
            AnalyseMove move = new AnalyseMove();
            String[] tokens = aline.trim().split(" ");
            for (int i = 0; i < tokens.length; i++) {
                String key = tokens[i];
                if (key.equals("pv")) {
                    List<String> path = new ArrayList<>(Arrays.asList(tokens))
                            .subList(i + 1, tokens.length);
                    move.mVariations = new String[path.size()];
                    path.toArray(move.mVariations);
                    break;
                }
                String value = tokens[++i];
                switch (key) {
                    case "move":
                        move.mCoordinate = value;
                        break;
                    case "visits":
                        move.mPlayouts = Util.parseInt(value);
                        break;
                    case "winrate":
                        if (value.contains(".")) {
                            move.mValue = Util.parseFloat(value);
                        } else {
                            move.mValue = Util.parseInt(value) / 10000.0f;
                        }
                        break;
                    case "scoreMean":
                    case "scoreLead":
                        move.mLead = Util.parseFloat(value);
                        break;
                    case "prior":
                        if (value.contains(".")) {
                            move.mPolicy = Util.parseFloat(value);
                        } else {
                            move.mPolicy = Util.parseInt(value) / 10000.0f;
                        }
                        break;
                    case "lcb":
                        if (value.contains(".")) {
                            move.mLcb = Util.parseFloat(value);
                        } else {
                            move.mLcb = Util.parseInt(value) / 10000.0f;
                        }
                        break;
                    case "areas":
                        move.mLead = Util.parseInt(value) / 10000.0f;
                        break;
                    case "order":
                        // The order in the line is zero-based and is stored one-based, so "order
                        // 0" becomes 1.
                        move.mOrder = Util.parseInt(value) + 1;
                        break;
                }
            }
            // mInfo gets the "info " prefix back, so it reads like a single-candidate info line.
            move.mInfo = INFO_START + aline;
            return move;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
