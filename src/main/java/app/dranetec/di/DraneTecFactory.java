/*
 * Resolves the value again on every get() through the static provideDraneTec. A null result is
 * rejected with a NullPointerException carrying the given message. create and the constructor only
 * store the module.
 */
package app.dranetec.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import com.google.firebase.perf.config.ConfigResolver;

/**
 * Provides the ConfigResolver built by PerfDependencies.buildDraneTec().
 */
public final class DraneTecFactory implements Factory {
  private final PerfDependencies module;

  public DraneTecFactory(PerfDependencies module) {
    this.module = module;
  }

  public static DraneTecFactory create(PerfDependencies module) {
    return new DraneTecFactory(module);
  }

  public static ConfigResolver provideDraneTec(PerfDependencies module) {
    return Preconditions.checkNotNull(
        module.buildDraneTec(), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public ConfigResolver get() {
    return provideDraneTec(module);
  }
}
