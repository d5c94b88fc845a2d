package metrics;

/**
 * One of the seven dependencies that PerfTracker is built from; the tracker only holds it.
 */
public class PerfMetric {
}
