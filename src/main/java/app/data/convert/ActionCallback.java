/*
 * Callback with no arguments, run when some action occurs.
 */
package app.data.convert;

public interface ActionCallback {
    void onAction();
}
