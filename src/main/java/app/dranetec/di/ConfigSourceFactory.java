/*
 * Factory for the module's TransportFactory. get() goes through the static provideTransport, which
 * returns module.getTransport() and throws a NullPointerException with the given message if that
 * is null. No value is kept between calls.
 */
package app.dranetec.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import transport.TransportFactory;

public final class ConfigSourceFactory implements Factory {
  private final PerfDependencies module;

  public ConfigSourceFactory(PerfDependencies module) {
    this.module = module;
  }

  public static ConfigSourceFactory create(PerfDependencies module) {
    return new ConfigSourceFactory(module);
  }

  public static TransportFactory provideTransport(PerfDependencies module) {
    return Preconditions.checkNotNull(
        module.getTransport(), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public TransportFactory get() {
    return provideTransport(module);
  }
}
