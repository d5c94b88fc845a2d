/*
 * Factory for Firebase Performance's SessionManager. Each get() calls the static
 * provideSessionManager, which returns the shared instance from module.getSessionManager(). It
 * throws a NullPointerException with the given message if that is null.
 */
package app.dranetec.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import com.google.firebase.perf.session.SessionManager;

public final class SessionManagerFactory implements Factory {
  private final PerfDependencies module;

  public SessionManagerFactory(PerfDependencies module) {
    this.module = module;
  }

  public static SessionManagerFactory create(PerfDependencies module) {
    return new SessionManagerFactory(module);
  }

  public static SessionManager provideSessionManager(PerfDependencies module) {
    return Preconditions.checkNotNull(
        module.getSessionManager(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public SessionManager get() {
    return provideSessionManager(module);
  }
}
