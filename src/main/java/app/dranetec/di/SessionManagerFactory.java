package app.dranetec.di;

import checks.NullChecks;

import com.google.firebase.perf.session.SessionManager;

import provider.InstanceProvider;

/**
 * Provides the SessionManager shared instance through PerfDependencies.
 */
public final class SessionManagerFactory implements InstanceProvider {
  private final PerfDependencies module;

  public SessionManagerFactory(PerfDependencies module) {
    this.module = module;
  }

  public static SessionManagerFactory create(PerfDependencies module) {
    return new SessionManagerFactory(module);
  }

  /**
   * Fails with the given message if the module returns no SessionManager instance.
   */
  public static SessionManager provideSessionManager(PerfDependencies module) {
    return NullChecks.checkNotNull(
        module.getSessionManager(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public SessionManager get() {
    return provideSessionManager(module);
  }
}
