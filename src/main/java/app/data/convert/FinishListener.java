/*
 * Callback with no arguments, run when something finishes.
 */
package app.data.convert;

public interface FinishListener {
    void onFinish();
}
