/*
 * Exposes the inherited timestamp's elapsed microseconds as the request clock's now().
 */
package app.timing;

/**
 * The clock of a tracked request: timing.Timestamp, read as now(), the microseconds passed
 * since it was made.
 */
public class Timestamp extends timing.Timestamp {
    public long now() {
        return getDurationMicros();
    }
}
