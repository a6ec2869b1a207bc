/*
 * Computes the ordered list of handicap points from the board size and the stone count, adding
 * corners, sides and the centre at thresholds of a capped count.
 */
package cn.garlavik.lib.go;

import java.util.ArrayList;
import java.util.List;

/**
 * The fixed handicap star points. Two stones go to Black's upper right and lower left, three add
 * the lower right, four take all corners, six and eight add the side points, and odd counts from
 * five on add the centre. Boards of 13 and more use the fourth line, smaller ones the third.
 */
public class HandicapManager {

    public static List<Intersection> getHandicapIntersections(int boardSize, int handicap) {
        List<Intersection> points = new ArrayList<>();
        // Fewer than two stones, or a board smaller than 7, gives an empty list.
        if (handicap < 2 || boardSize < 7) {
            return points;
        }
        int edge = boardSize >= 13 ? 3 : 2;
        int lo = edge;
        int hi = boardSize - 1 - edge;
        int mid = boardSize / 2;
        // Even boards have no centre line, so only the four corners are available.
        int n = Math.min(handicap, boardSize % 2 == 0 ? 4 : 9);
        points.add(new Intersection(lo, hi));
        points.add(new Intersection(hi, lo));
        if (n >= 3) {
            points.add(new Intersection(hi, hi));
        }
        if (n >= 4) {
            points.add(new Intersection(lo, lo));
        }
        if (n >= 6) {
            points.add(new Intersection(lo, mid));
            points.add(new Intersection(hi, mid));
        }
        if (n >= 8) {
            points.add(new Intersection(mid, lo));
            points.add(new Intersection(mid, hi));
        }
        if (n % 2 == 1 && n >= 5) {
            points.add(new Intersection(mid, mid));
        }
        return points;
    }
}
