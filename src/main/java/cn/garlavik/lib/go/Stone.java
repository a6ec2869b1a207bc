/*
 * Carries a stone's colour, point and two numbers as public mutable fields. BoardView draws number
 * when it is above zero, and isPassStone compares the point with Go's pass point by value.
 */
package cn.garlavik.lib.go;

import java.io.Serializable;

/**
 * A stone played or placed on the board. The colour is 1 for black, -1 for white and 0 when
 * unknown (stones made only for removal carry just their point).
 */
public class Stone implements Serializable {

    private static final long serialVersionUID = 1L;

    public byte color;

    public Intersection intersection;

    /** The number shown on the board. */
    public int number;

    /** The real move number. */
    public int actualNumber;

    public boolean isPassStone() {
        return Go.isPass(intersection);
    }
}
