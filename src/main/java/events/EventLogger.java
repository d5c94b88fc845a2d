package events;

/**
 * One of the seven dependencies that PerfTracker is built from; the tracker does not use it.
 */
public class EventLogger {
}
