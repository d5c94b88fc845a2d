package app.performance;

import c5.g_2;

import com.google.firebase.perf.config.RemoteConfigManager;
import com.google.firebase.perf.session.SessionManager;
import com.google.firebase.remoteconfig.c_2;

import g8.d_2;

import app.dranetec.di.e_2;
import app.dranetec.di.f_2;
import app.dranetec.di.h_2;

/**
 * Builds the performance session graph from one s9.a_2 module, once per instance;
 * getSessionComponent() reads the resulting provider.
 */
public final class PerformanceComponent implements PerformanceProvider {
  private kb.a_2<d_2> cacheProvider;

  private kb.a_2<h9.b_2<c_2>> remoteConfigProvider;

  private kb.a_2<i9.d_2> sessionProvider;

  private kb.a_2<h9.b_2<g_2>> consentProvider;

  private kb.a_2<RemoteConfigManager> remoteConfigManager;

  private kb.a_2<com.google.firebase.perf.config.a_2> configResolver;

  private kb.a_2<SessionManager> sessionManager;

  private kb.a_2<q9.c_2> sessionComponent;

  /**
   * Every provider handed to q9.e_2.a below is assigned first, so this order must hold; a provider
   * used before assignment would be passed in as null.
   */
  private void initialize(final s9.a_2 module) {
    this.cacheProvider = s9.c_2.a(module);
    this.remoteConfigProvider = e_2.a(module);
    this.sessionProvider = s9.d_2.a(module);
    this.consentProvider = h_2.a(module);
    this.remoteConfigManager = f_2.a(module);
    this.configResolver = s9.b_2.a(module);
    this.sessionManager = s9.g_2.a(module);
    // All seven dependencies are bound here, in the order the q9.e_2.a call takes them.
    this.sessionComponent = ib.a_2.a(q9.e_2.a(cacheProvider, remoteConfigProvider, sessionProvider, consentProvider, remoteConfigManager, configResolver, sessionManager));
  }

  /**
   * Only reachable through Builder.build(), so the module has already been passed to ib.b_2.a.
   */
  private PerformanceComponent(s9.a_2 module) {

    initialize(module);

  }

  public static Builder newBuilder() {
    return new Builder();
  }

  @Override
  public q9.c_2 getSessionComponent() {
    return sessionComponent.get();
  }

  public static final class Builder {
    private s9.a_2 module;

    private Builder() {
    }

    /**
     * Must be called before build(); the stored module is the only input to the component.
     */
    public Builder setModule(s9.a_2 module) {
      this.module = ib.b_2.b(module);
      return this;
    }

    /**
     * Without an earlier setModule call, the module field is still null when it is checked here.
     */
    public PerformanceProvider build() {
      ib.b_2.a(module, s9.a_2.class);
      return new PerformanceComponent(module);
    }
  }
}
