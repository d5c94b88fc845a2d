package app.dranetec.di;

import checks.NullChecks;

import events.EventLogger;

import provider.InstanceProvider;

/**
 * Provides the EventLogger that PerfDependencies was constructed with.
 */
public final class ConfigResolverFactory implements InstanceProvider {
  private final PerfDependencies module;

  public ConfigResolverFactory(PerfDependencies module) {
    this.module = module;
  }

  public static ConfigResolverFactory create(PerfDependencies module) {
    return new ConfigResolverFactory(module);
  }

  /**
   * A null logger given to the module fails here on first use rather than at construction.
   */
  public static EventLogger provideResolver(PerfDependencies module) {
    return NullChecks.checkNotNull(
        module.getResolver(), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public EventLogger get() {
    return provideResolver(module);
  }
}
