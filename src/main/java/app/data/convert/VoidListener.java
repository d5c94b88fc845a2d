/*
 * Callback with no arguments, fired on a trigger.
 */
package app.data.convert;

public interface VoidListener {
    void onTrigger();
}
