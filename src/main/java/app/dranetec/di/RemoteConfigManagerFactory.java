/*
 * Factory for Firebase Performance's RemoteConfigManager. Each get() calls the static
 * provideRemoteConfigManager, which returns module.getRemoteConfigManager(), the library's shared
 * instance. It throws a NullPointerException with the given message if that is null.
 */
package app.dranetec.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import com.google.firebase.perf.config.RemoteConfigManager;

public final class RemoteConfigManagerFactory implements Factory {
  private final PerfDependencies module;

  public RemoteConfigManagerFactory(PerfDependencies module) {
    this.module = module;
  }

  public static RemoteConfigManagerFactory create(PerfDependencies module) {
    return new RemoteConfigManagerFactory(module);
  }

  public static RemoteConfigManager provideRemoteConfigManager(PerfDependencies module) {
    return Preconditions.checkNotNull(
        module.getRemoteConfigManager(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public RemoteConfigManager get() {
    return provideRemoteConfigManager(module);
  }
}
