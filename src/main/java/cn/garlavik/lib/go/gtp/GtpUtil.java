package cn.garlavik.lib.go.gtp;

import cn.garlavik.lib.go.Go;
import cn.garlavik.lib.go.Intersection;

import java.util.Locale;

/**
 * Converts between board points and GTP vertices. Columns are lettered from the left without I,
 * and rows are numbered from the bottom: on 19x19, (3,15) is "D4".
 */
public class GtpUtil {

    /**
     * Twenty-five letters, A to Z without I, so a column index is its position in this string: J
     * is 8 and Q is 15.
     */
    private static final String COLUMNS = "ABCDEFGHJKLMNOPQRSTUVWXYZ";

    private GtpUtil() {
    }

    /**
     * Resign gives "resign"; pass and any point off the board give "pass".
     */
    public static String point2Coordinate(Intersection p, int boardSize) {
        if (Go.isResign(p)) {
            return "resign";
        }
        // The range is checked before charAt, so a negative or too large coordinate becomes "pass"
        // instead of an exception.
        if (p.x < 0 || p.y < 0 || p.x >= boardSize || p.y >= boardSize) {
            return "pass";
        }
        // For example, (15,3) on 19x19 is column Q and row 19 - 3 = 16, which gives "Q16".
        return COLUMNS.charAt(p.x) + String.valueOf(boardSize - p.y);
    }

    /**
     * The same for an {x, y} pair such as SgfNode.getCoordinate(); null gives "".
     */
    public static String point2Coordinate(int[] p, int boardSize) {
        return p == null ? "" : point2Coordinate(new Intersection(p[0], p[1]), boardSize);
    }

    /**
     * Reads a vertex in either case. "resign" gives Go.resign(); "pass" and anything that is not a
     * point on the board give Go.pass(), so the result is never null.
     */
    public static Intersection coordinate2Point(String vertex, int boardSize) {
        // Null becomes "" and so a pass, and trimming and upper-casing make " q16 " read as "Q16".
        String v = vertex == null ? "" : vertex.trim().toUpperCase(Locale.ROOT);
        if ("RESIGN".equals(v)) {
            return Go.resign();
        }
        if (v.length() < 2) {
            return Go.pass();
        }
        int x = COLUMNS.indexOf(v.charAt(0));
        int row;
        try {
            // The rest of the vertex must be a plain number. "PASS" gets column P, but "ASS" fails
            // to parse, so the result is a pass.
            row = Integer.parseInt(v.substring(1));
        } catch (NumberFormatException e) {
            return Go.pass();
        }
        if (x < 0 || x >= boardSize || row < 1 || row > boardSize) {
            return Go.pass();
        }
        // Inverse of point2Coordinate: "Q16" on 19x19 gives x 15 and y 19 - 16 = 3.
        return new Intersection(x, boardSize - row);
    }
}
