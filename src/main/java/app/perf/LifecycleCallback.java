/*
 * Forwards Firebase Performance's cold-start notification to PerfTracker's app-state handler.
 */
package app.perf;

public final class LifecycleCallback implements com.google.firebase.perf.application.AppStateMonitor.AppColdStartCallback {
    @Override
    public void onAppColdStart() {
        PerfTracker.onAppStateChanged();
    }
}
