/*
 * Tests for text with at least one character that trim keeps.
 */
package app.util;

public class StringUtils {

    /** True for a string that is neither null nor blank. */
    public static boolean isPresent(String s) {
        return s != null && !s.trim().isEmpty();
    }
}
