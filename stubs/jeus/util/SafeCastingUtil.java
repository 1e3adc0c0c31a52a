package jeus.util;

/**
 * Stand-in for the host server's narrowing casts: a long is clamped to the int range instead of
 * being truncated.
 */
public final class SafeCastingUtil {
    private SafeCastingUtil() {
    }

    public static int casting2Int(long value) {
        if (value > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        if (value < Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        return (int) value;
    }
}
