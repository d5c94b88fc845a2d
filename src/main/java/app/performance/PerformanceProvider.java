/*
 * Exposes one accessor that returns the PerfTracker for a performance session.
 */
package app.performance;

import app.perf.PerfTracker;

public interface PerformanceProvider {

  PerfTracker getSessionComponent();


}
