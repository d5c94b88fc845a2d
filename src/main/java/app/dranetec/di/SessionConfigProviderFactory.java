/*
 * Factory for the module's Lazy<PerfMetric>. get() and the static provideMetricProvider return the
 * wrapper itself without calling its get(). A null wrapper fails with a NullPointerException
 * carrying the given message.
 */
package app.dranetec.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import dagger.Lazy;

import metrics.PerfMetric;

public final class SessionConfigProviderFactory implements Factory {
  private final PerfDependencies module;

  public SessionConfigProviderFactory(PerfDependencies module) {
    this.module = module;
  }

  public static SessionConfigProviderFactory create(PerfDependencies module) {
    return new SessionConfigProviderFactory(module);
  }

  public static Lazy<PerfMetric> provideMetricProvider(PerfDependencies module) {
    return Preconditions.checkNotNull(
        module.getMetricProvider(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public Lazy<PerfMetric> get() {
    return provideMetricProvider(module);
  }
}
