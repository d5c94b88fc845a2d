package app.performance;

import app.perf.c_2;

/**
 * Exposes the session component built by PerformanceComponent.
 */
public interface PerformanceProvider {

  c_2 getSessionComponent();


}
