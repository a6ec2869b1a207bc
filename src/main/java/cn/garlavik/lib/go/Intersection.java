/*
 * Defines board points as value objects that can serve as hash keys and be serialized.
 */
package cn.garlavik.lib.go;

import java.io.Serializable;

/**
 * An immutable board point: x is the column from the left and y the row from the top, both
 * 0-based. Negative coordinates stand for pass and resign (see {@link Go}).
 */
public class Intersection implements Serializable {

    private static final long serialVersionUID = 1L;

    public final int x;

    public final int y;

    public Intersection(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Intersection)) {
            return false;
        }
        Intersection that = (Intersection) o;
        return x == that.x && y == that.y;
    }

    @Override
    public int hashCode() {
        // Equal points give equal hashes, as HashSet and HashMap keys need; for example (1,2)
        // hashes to 33 and the pass point (-1,-1) to -32.
        return 31 * x + y;
    }

    @Override
    public String toString() {
        return "(" + x + "," + y + ")";
    }
}
