/*
 * Constant SDK name, version string and debug default for the performance library.
 */
package app.perf;

public final class PerfBuildConfig {
    public static final Boolean DEBUG_DEFAULT = Boolean.FALSE;
    public static final String SDK_NAME = "FIREPERF";
    public static final String VERSION_NAME = "20.1.1";
}
