/*
 * Turns a string into a non-negative int id by clearing its hash's sign bit; null gives 0.
 */
package app.auth;

/**
 * Stable notification ids from a session id, number or call id, so the same source updates or
 * cancels its own notification.
 */
public class HashUtility {

    public static int notificationId(String key) {
        return key == null ? 0 : key.hashCode() & 0x7fffffff;
    }
}
