package lib.math.fixed.point;

/**
 * Stand-in for the fixed-point maths library the game was written against: 16.16 fixed-point
 * ints, with only the members the game calls.
 */
public final class FixedPoint {

    /** Pi in 16.16. */
    public static final int PI = 205887;

    private FixedPoint() {
    }

    public static int toFixed(int value) {
        return value << 16;
    }

    public static int toInt(int fixed) {
        return fixed >> 16;
    }

    public static int add(int a, int b) {
        return a + b;
    }

    public static int mul(int a, int b) {
        return (int) (((long) a * b) >> 16);
    }

    public static int div(int a, int b) {
        return (int) (((long) a << 16) / b);
    }

    /** Sine of an angle in radians, both 16.16. */
    public static int sin(int radians) {
        return (int) (Math.sin(radians / 65536.0) * 65536.0);
    }

    /** Cosine of an angle in radians, both 16.16. */
    public static int cos(int radians) {
        return (int) (Math.cos(radians / 65536.0) * 65536.0);
    }
}
