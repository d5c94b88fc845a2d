/*
 * Callback handed a CallRecord when a state change is reported.
 */
package app.data.convert;

import app.calls.CallRecord;

public interface CoreStateListener {
    void onStateChanged(CallRecord callRecord);
}
