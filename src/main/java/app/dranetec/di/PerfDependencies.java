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
  /**
   * The module only hands out the objects it was built with; the provider factories below read
   * them through the getters.
   */
  private final EventLogger resolver;
  private final TransportFactory source;
  private final Lazy<RemoteConfigComponent> remoteConfigProvider;
  private final Lazy<PerfMetric> sessionConfigProvider;

  public PerfDependencies(
      EventLogger resolver,
      TransportFactory source,
      Lazy<RemoteConfigComponent> remoteConfigProvider,
      Lazy<PerfMetric> sessionConfigProvider) {
    this.resolver = resolver;
    this.source = source;
    this.remoteConfigProvider = remoteConfigProvider;
    this.sessionConfigProvider = sessionConfigProvider;
  }

  /**
   * The value comes from ConfigResolver.getInstance() on every call; the module keeps no copy of it.
   */
  ConfigResolver buildDraneTec() {
    return ConfigResolver.getInstance();
  }

  EventLogger getResolver() {
    return resolver;
  }

  TransportFactory getSource() {
    return source;
  }

  Lazy<RemoteConfigComponent> getRemoteConfigProvider() {
    return remoteConfigProvider;
  }

  /**
   * RemoteConfigManager and SessionManager come from their shared instances rather than from
   * constructor arguments.
   */
  RemoteConfigManager getRemoteConfigManager() {
    return RemoteConfigManager.getInstance();
  }

  SessionManager getSessionManager() {
    return SessionManager.getInstance();
  }

  Lazy<PerfMetric> getSessionConfigProvider() {
    return sessionConfigProvider;
  }
}
