package app.dranetec.di;

import checks.NullChecks;

import com.google.firebase.perf.config.a_2;

import provider.InstanceProvider;

/**
 * Provides the a_2 built by PerfDependencies.buildDraneTec().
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
  public static a_2 provideDraneTec(PerfDependencies module) {
    return NullChecks.checkNotNull(
        module.buildDraneTec(), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public a_2 get() {
    return provideDraneTec(module);
  }
}
