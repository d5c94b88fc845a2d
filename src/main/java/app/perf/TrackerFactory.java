/*
 * Builds PerfTracker instances for injection. It holds one Provider per dependency. Each get call
 * pulls a value from every provider and passes them, in a fixed order, to the PerfTracker
 * constructor, so every call makes a new tracker. The remote config component and the metric
 * arrive wrapped in Lazy, so they resolve only when the tracker calls get on them.
 */
package app.perf;

import com.google.firebase.perf.config.ConfigResolver;
import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.session.SessionManager;
import com.google.firebase.remoteconfig.RemoteConfigComponent;

import events.EventLogger;
import javax.inject.Provider;
import dagger.Lazy;
import metrics.PerfMetric;
import transport.TransportFactory;

public final class TrackerFactory implements Provider {
    private final Provider<EventLogger> loggerProvider;
    private final Provider<Lazy<RemoteConfigComponent>> remoteConfigProvider;
    private final Provider<TransportFactory> transportProvider;
    private final Provider<Lazy<PerfMetric>> metricProvider;
    private final Provider<RemoteConfigManager> remoteConfigManagerProvider;
    private final Provider<ConfigResolver> draneTecProvider;
    private final Provider<SessionManager> sessionManagerProvider;

    public TrackerFactory(Provider<EventLogger> loggerProvider, Provider<Lazy<RemoteConfigComponent>> remoteConfigProvider, Provider<TransportFactory> transportProvider, Provider<Lazy<PerfMetric>> metricProvider, Provider<RemoteConfigManager> remoteConfigManagerProvider, Provider<ConfigResolver> draneTecProvider, Provider<SessionManager> sessionManagerProvider) {
        this.loggerProvider = loggerProvider;
        this.remoteConfigProvider = remoteConfigProvider;
        this.transportProvider = transportProvider;
        this.metricProvider = metricProvider;
        this.remoteConfigManagerProvider = remoteConfigManagerProvider;
        this.draneTecProvider = draneTecProvider;
        this.sessionManagerProvider = sessionManagerProvider;
    }

    /**
     * Same as calling the constructor; the argument order must match it.
     */
    public static TrackerFactory create(Provider<EventLogger> loggerProvider, Provider<Lazy<RemoteConfigComponent>> remoteConfigProvider, Provider<TransportFactory> transportProvider, Provider<Lazy<PerfMetric>> metricProvider, Provider<RemoteConfigManager> remoteConfigManagerProvider, Provider<ConfigResolver> draneTecProvider, Provider<SessionManager> sessionManagerProvider) {
        return new TrackerFactory(loggerProvider, remoteConfigProvider, transportProvider, metricProvider, remoteConfigManagerProvider, draneTecProvider, sessionManagerProvider);
    }

    /**
     * Builds a tracker from values that are already resolved. get uses it after calling each
     * provider.
     */
    public static PerfTracker newTracker(EventLogger logger, Lazy<RemoteConfigComponent> remoteConfig, TransportFactory transport, Lazy<PerfMetric> metric, RemoteConfigManager remoteConfigManager, ConfigResolver draneTec, SessionManager sessionManager) {
        return new PerfTracker(logger, remoteConfig, transport, metric, remoteConfigManager, draneTec, sessionManager);
    }

    @Override
    public PerfTracker get() {
        // Each provider is called once per get, so whether trackers share a dependency depends on
        // that provider's scope.
        return newTracker(loggerProvider.get(), remoteConfigProvider.get(), transportProvider.get(), metricProvider.get(), remoteConfigManagerProvider.get(), draneTecProvider.get(), sessionManagerProvider.get());
    }
}
