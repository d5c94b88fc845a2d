/*
 * Holds one process-wide tracker and its current Session. The constructor stores itself in the
 * static instance, so the tracker built last is the one that getInstance and onAppStateChanged
 * use. onAppStateChanged replaces an expired session, and startTrace hands out unstarted Trace
 * objects named by the caller.
 */
package app.perf;

import com.google.firebase.perf.config.ConfigResolver;
import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.metrics.Trace;
import com.google.firebase.perf.session.SessionManager;
import com.google.firebase.remoteconfig.RemoteConfigComponent;

import app.dranetec.di.PerfDependencies;
import app.performance.PerformanceComponent;
import app.trace.Session;
import events.EventLogger;
import dagger.Lazy;
import metrics.PerfMetric;
import transport.TransportFactory;

/**
 * The performance tracker that TrackerFactory builds from seven dependencies, which it takes but
 * does not use. It keeps the current Session, renewed when the app state changes after it
 * expired, and makes named traces.
 */
public class PerfTracker {
    /**
     * Volatile, so a tracker built on one thread is seen by readers on other threads.
     */
    private static volatile PerfTracker instance;

    private Session session;

    public PerfTracker(EventLogger logger, Lazy<RemoteConfigComponent> remoteConfig, TransportFactory transport, Lazy<PerfMetric> metric, RemoteConfigManager remoteConfigManager, ConfigResolver configResolver, SessionManager sessionManager) {
        // Each tracker starts with a fresh session.
        this.session = Session.create();
        instance = this;
    }

    /**
     * The tracker built last; when there is none, one is built through a PerformanceComponent.
     */
    public static synchronized PerfTracker getInstance() {
        if (instance == null) {
            // The component is built only for its side effect. getInstance returns whatever
            // instance holds afterwards, and the constructor is what sets it.
            PerformanceComponent.newBuilder()
                    .setModule(new PerfDependencies(new EventLogger(), new TransportFactory(), RemoteConfigComponent::new, PerfMetric::new))
                    .build()
                    .getSessionComponent();
        }
        return instance;
    }

    /**
     * Starts a new session when the current one has expired.
     */
    public static void onAppStateChanged() {
        PerfTracker tracker = getInstance();
        // A session that has not expired is kept, so repeated state changes reuse it.
        if (tracker.session.isExpired()) {
            tracker.session = Session.create();
        }
    }

    /**
     * A new trace of the given name; the caller starts and stops it.
     */
    public Trace startTrace(String name) {
        return new Trace(name);
    }
}
