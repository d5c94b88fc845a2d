/*
 * Callback with no arguments, run on quit.
 */
package app.data.convert;

public interface QuitListener {
    void onQuit();
}
