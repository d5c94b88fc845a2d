package app.perf;

import c5.g_2;

import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.session.SessionManager;

import h9.b_2;

/**
 * Provider that builds a new PerfTracker from seven providers on each get call.
 */
public final class TrackerFactory implements kb.a_2 {
    private final kb.a_2<g8.d_2> loggerProvider;
    private final kb.a_2<b_2<com.google.firebase.remoteconfig.c_2>> remoteConfigProvider;
    private final kb.a_2<i9.d_2> transportProvider;
    private final kb.a_2<b_2<g_2>> configProvider;
    private final kb.a_2<com.google.firebase.perf.config.RemoteConfigManager> remoteConfigManagerProvider;
    private final kb.a_2<com.google.firebase.perf.config.a_2> draneTecProvider;
    private final kb.a_2<SessionManager> sessionManagerProvider;

    public TrackerFactory(kb.a_2<g8.d_2> loggerProvider, kb.a_2<b_2<com.google.firebase.remoteconfig.c_2>> remoteConfigProvider, kb.a_2<i9.d_2> transportProvider, kb.a_2<b_2<g_2>> configProvider, kb.a_2<com.google.firebase.perf.config.RemoteConfigManager> remoteConfigManagerProvider, kb.a_2<com.google.firebase.perf.config.a_2> draneTecProvider, kb.a_2<SessionManager> sessionManagerProvider) {
        this.loggerProvider = loggerProvider;
        this.remoteConfigProvider = remoteConfigProvider;
        this.transportProvider = transportProvider;
        this.configProvider = configProvider;
        this.remoteConfigManagerProvider = remoteConfigManagerProvider;
        this.draneTecProvider = draneTecProvider;
        this.sessionManagerProvider = sessionManagerProvider;
    }

    public static TrackerFactory create(kb.a_2<g8.d_2> loggerProvider, kb.a_2<b_2<com.google.firebase.remoteconfig.c_2>> remoteConfigProvider, kb.a_2<i9.d_2> transportProvider, kb.a_2<b_2<g_2>> configProvider, kb.a_2<com.google.firebase.perf.config.RemoteConfigManager> remoteConfigManagerProvider, kb.a_2<com.google.firebase.perf.config.a_2> draneTecProvider, kb.a_2<SessionManager> sessionManagerProvider) {
        return new TrackerFactory(loggerProvider, remoteConfigProvider, transportProvider, configProvider, remoteConfigManagerProvider, draneTecProvider, sessionManagerProvider);
    }

    /**
     * Takes already resolved dependencies, in the same order as the constructor of PerfTracker.
     */
    public static PerfTracker newTracker(g8.d_2 logger, b_2<com.google.firebase.remoteconfig.c_2> remoteConfig, i9.d_2 transport, b_2<g_2> config, com.google.firebase.perf.config.RemoteConfigManager remoteConfigManager, com.google.firebase.perf.config.a_2 draneTec, SessionManager sessionManager) {
        return new PerfTracker(logger, remoteConfig, transport, config, remoteConfigManager, draneTec, sessionManager);
    }

    @Override
    public PerfTracker get() {
        // Every call asks each provider again, so whether dependencies are shared depends on the
        // providers.
        return newTracker(loggerProvider.get(), remoteConfigProvider.get(), transportProvider.get(), configProvider.get(), remoteConfigManagerProvider.get(), draneTecProvider.get(), sessionManagerProvider.get());
    }
}
