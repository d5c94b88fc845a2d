package app.dranetec.di;

import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.config.a_2;
import com.google.firebase.perf.session.SessionManager;
import com.google.firebase.remoteconfig.c_2;

import events.EventLogger;
import lazy.Lazy;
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
  private final Lazy<c_2> remoteConfigProvider;
  private final Lazy<PerfMetric> sessionConfigProvider;

  public PerfDependencies(
      EventLogger resolver,
      TransportFactory source,
      Lazy<c_2> remoteConfigProvider,
      Lazy<PerfMetric> sessionConfigProvider) {
    this.resolver = resolver;
    this.source = source;
    this.remoteConfigProvider = remoteConfigProvider;
    this.sessionConfigProvider = sessionConfigProvider;
  }

  /**
   * A new value comes from a_2.g() on every call; the module keeps no copy of it.
   */
  a_2 buildDraneTec() {
    return a_2.g();
  }

  EventLogger getResolver() {
    return resolver;
  }

  TransportFactory getSource() {
    return source;
  }

  Lazy<c_2> getRemoteConfigProvider() {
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
