package app.dranetec.di;

import checks.NullChecks;

import com.google.firebase.perf.config.ConfigResolver;

import provider.InstanceProvider;

/**
 * Provides the ConfigResolver given by by PerfDependencies.buildDraneTec().
 */
public final class DraneTecFactory implements InstanceProvider {
  private final PerfDependencies module;

  public DraneTecFactory(PerfDependencies module) {
    this.module = module;
  }

  public static DraneTecFactory create(PerfDependencies module) {
    return new DraneTecFactory(module);
  }

  /**
   * Fails with the given message rather than returning null when the module builds no value.
   */
  public static ConfigResolver provideDraneTec(PerfDependencies module) {
    return NullChecks.checkNotNull(
        module.buildDraneTec(), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public ConfigResolver get() {
    return provideDraneTec(module);
  }
}
