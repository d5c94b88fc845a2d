/*
 * Callback with no arguments, fired when an event occurs.
 */
package app.data.convert;

public interface EventListener {
    void onEvent();
}
