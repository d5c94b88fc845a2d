package app.performance;

import com.google.firebase.perf.config.ConfigResolver;
import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.session.SessionManager;
import com.google.firebase.remoteconfig.RemoteConfigComponent;

import app.dranetec.di.ConfigResolverFactory;
import app.dranetec.di.ConfigSourceFactory;
import app.dranetec.di.DraneTecFactory;
import app.dranetec.di.PerfDependencies;
import app.dranetec.di.RemoteConfigManagerFactory;
import app.dranetec.di.RemoteConfigProviderFactory;
import app.dranetec.di.SessionConfigProviderFactory;
import app.dranetec.di.SessionManagerFactory;
import app.perf.PerfTracker;
import app.perf.TrackerFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import events.EventLogger;
import javax.inject.Provider;
import dagger.Lazy;
import metrics.PerfMetric;
import transport.TransportFactory;

/**
 * Builds the performance session graph from one PerfDependencies module, once per instance;
 * getSessionComponent() reads the resulting provider.
 */
public final class PerformanceComponent implements PerformanceProvider {
  private Provider<EventLogger> loggerProvider;

  private Provider<Lazy<RemoteConfigComponent>> remoteConfigProvider;

  private Provider<TransportFactory> transportProvider;

  private Provider<Lazy<PerfMetric>> metricProvider;

  private Provider<RemoteConfigManager> remoteConfigManager;

  private Provider<ConfigResolver> configResolver;

  private Provider<SessionManager> sessionManager;

  private Provider<PerfTracker> sessionComponent;

  /**
   * Every provider handed to TrackerFactory.create below is assigned first, so this order must hold; a provider
   * used before assignment would be passed in as null.
   */
  private void initialize(final PerfDependencies module) {
    this.loggerProvider = ConfigResolverFactory.create(module);
    this.remoteConfigProvider = RemoteConfigProviderFactory.create(module);
    this.transportProvider = ConfigSourceFactory.create(module);
    this.metricProvider = SessionConfigProviderFactory.create(module);
    this.remoteConfigManager = RemoteConfigManagerFactory.create(module);
    this.configResolver = DraneTecFactory.create(module);
    this.sessionManager = SessionManagerFactory.create(module);
    // All seven dependencies are bound here, in the order the TrackerFactory.create call takes them.
    this.sessionComponent = DoubleCheck.provider(TrackerFactory.create(loggerProvider, remoteConfigProvider, transportProvider, metricProvider, remoteConfigManager, configResolver, sessionManager));
  }

  /**
   * Only reachable through Builder.build(), so the module has already been passed to Preconditions.checkBuilderRequirement.
   */
  private PerformanceComponent(PerfDependencies module) {

    initialize(module);

  }

  public static Builder newBuilder() {
    return new Builder();
  }

  @Override
  public PerfTracker getSessionComponent() {
    return sessionComponent.get();
  }

  public static final class Builder {
    private PerfDependencies module;

    private Builder() {
    }

    /**
     * Must be called before build(); the stored module is the only input to the component.
     */
    public Builder setModule(PerfDependencies module) {
      this.module = Preconditions.checkNotNull(module);
      return this;
    }

    /**
     * Without an earlier setModule call, the module field is still null when it is checked here.
     */
    public PerformanceProvider build() {
      Preconditions.checkBuilderRequirement(module, PerfDependencies.class);
      return new PerformanceComponent(module);
    }
  }
}
