package app.perf;

/**
 * Forwards the lifecycle notification to PerfTracker.
 */
public final class LifecycleCallback implements com.google.firebase.perf.application.a_2.a_3 {
    @Override
    public void a() {
        PerfTracker.onAppStateChanged();
    }
}
