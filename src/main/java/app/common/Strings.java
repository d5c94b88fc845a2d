/*
 * Null-tolerant comparison of two strings, in a class that cannot be instantiated.
 */
package app.common;

/**
 * String helpers.
 */
public final class Strings {
    private Strings() {
    }

    /** Whether both are null or both hold the same text. */
    public static boolean areEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
