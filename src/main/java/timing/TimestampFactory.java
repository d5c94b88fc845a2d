/*
 * Hands out a new Timestamp of the current moment on each call.
 */
package timing;

/**
 * Makes Timestamps of the current moment.
 */
public class TimestampFactory {
    public Timestamp createTimestamp() {
        return new Timestamp();
    }
}
