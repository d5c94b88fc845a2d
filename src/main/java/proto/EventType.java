/*
 * Lists the event kinds a session record can request.
 */
package proto;

/**
 * The kinds of events a session record asks to be collected.
 */
public enum EventType {
    GAUGES_AND_SYSTEM_EVENTS
}
