/*
 * Callback contract that reports a new on/off state to its implementer.
 */
package app.data.convert;

public interface ToggleListener {

	void onToggle(boolean state);
}
