/*
 * Each get() goes through the static provideRemoteConfigProvider, which reads
 * module.getRemoteConfigProvider() on every call. It throws a NullPointerException with the given
 * message when the module holds null. create and the constructor only store the module.
 */
package app.dranetec.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import com.google.firebase.remoteconfig.RemoteConfigComponent;

import dagger.Lazy;

/**
 * Provides the module's Lazy<RemoteConfigComponent> as the wrapper itself, so getting it does not resolve the
 * wrapped value.
 */
public final class RemoteConfigProviderFactory implements Factory {
  private final PerfDependencies module;

  public RemoteConfigProviderFactory(PerfDependencies module) {
    this.module = module;
  }

  public static RemoteConfigProviderFactory create(PerfDependencies module) {
    return new RemoteConfigProviderFactory(module);
  }

  public static Lazy<RemoteConfigComponent> provideRemoteConfigProvider(PerfDependencies module) {
    return Preconditions.checkNotNull(
        module.getRemoteConfigProvider(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public Lazy<RemoteConfigComponent> get() {
    return provideRemoteConfigProvider(module);
  }
}
