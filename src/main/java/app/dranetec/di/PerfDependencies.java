/*
 * Holds the logger, transport and two Lazy wrappers passed to the constructor, and hands them out
 * through package-private getters that the factories in this package call. The config resolver,
 * remote config manager and session manager are not stored; each call fetches the library's shared
 * instance. The Lazy fields are returned as wrappers, so reading them does not resolve the wrapped
 * values.
 */
package app.dranetec.di;

import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.config.ConfigResolver;
import com.google.firebase.perf.session.SessionManager;
import com.google.firebase.remoteconfig.RemoteConfigComponent;

import events.EventLogger;
import dagger.Lazy;
import metrics.PerfMetric;
import transport.TransportFactory;

/**
 * Module for Firebase Performance Monitoring dependencies.
 */
public class PerfDependencies {
  private final EventLogger logger;
  private final TransportFactory transport;
  /**
   * Stays wrapped until something calls get() on the Lazy, so the component is not built here.
   */
  private final Lazy<RemoteConfigComponent> remoteConfigProvider;
  private final Lazy<PerfMetric> metricProvider;

  public PerfDependencies(
      EventLogger logger,
      TransportFactory transport,
      Lazy<RemoteConfigComponent> remoteConfigProvider,
      Lazy<PerfMetric> metricProvider) {
    this.logger = logger;
    this.transport = transport;
    this.remoteConfigProvider = remoteConfigProvider;
    this.metricProvider = metricProvider;
  }

  /**
   * The value comes from ConfigResolver.getInstance() on every call; the module keeps no copy of it.
   */
  ConfigResolver buildDraneTec() {
    return ConfigResolver.getInstance();
  }

  EventLogger getLogger() {
    return logger;
  }

  TransportFactory getTransport() {
    return transport;
  }

  Lazy<RemoteConfigComponent> getRemoteConfigProvider() {
    return remoteConfigProvider;
  }

  RemoteConfigManager getRemoteConfigManager() {
    return RemoteConfigManager.getInstance();
  }

  SessionManager getSessionManager() {
    return SessionManager.getInstance();
  }

  Lazy<PerfMetric> getMetricProvider() {
    return metricProvider;
  }
}
