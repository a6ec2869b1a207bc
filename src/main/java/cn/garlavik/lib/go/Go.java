/*
 * Provides shared pass and resign points; isPass and isResign use equals, so an Intersection(-1,
 * -1) built elsewhere also counts as a pass.
 */
package cn.garlavik.lib.go;

/**
 * The pass and resign points. Both have negative coordinates, so they are never on the board and
 * are compared by value.
 */
public class Go {

    private static final Intersection PASS = new Intersection(-1, -1);

    private static final Intersection RESIGN = new Intersection(-2, -2);

    public static Intersection pass() {
        return PASS;
    }

    public static Intersection resign() {
        return RESIGN;
    }

    public static boolean isPass(Intersection p) {
        return PASS.equals(p);
    }

    public static boolean isResign(Intersection p) {
        return RESIGN.equals(p);
    }
}
