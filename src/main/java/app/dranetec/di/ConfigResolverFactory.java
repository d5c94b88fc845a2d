/*
 * Factory that hands out the module's EventLogger. get() and the static provideLogger both read
 * module.getLogger() on each call and throw a NullPointerException with the given message if it
 * returns null. Nothing is cached between calls.
 */
package app.dranetec.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import events.EventLogger;

public final class ConfigResolverFactory implements Factory {
  private final PerfDependencies module;

  public ConfigResolverFactory(PerfDependencies module) {
    this.module = module;
  }

  public static ConfigResolverFactory create(PerfDependencies module) {
    return new ConfigResolverFactory(module);
  }

  public static EventLogger provideLogger(PerfDependencies module) {
    return Preconditions.checkNotNull(
        module.getLogger(), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public EventLogger get() {
    return provideLogger(module);
  }
}
