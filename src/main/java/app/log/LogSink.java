/*
 * Sends messages to Android's Log at debug, info, warn or error level, always tagged with the SDK
 * name. getDefault hands out one shared instance.
 */
package app.log;

import android.util.Log;

import app.perf.PerfBuildConfig;

/**
 * Where FilteredLogger's messages go: by default Android's log, tagged with the SDK name.
 */
public class LogSink {
    private static final LogSink DEFAULT = new LogSink();

    public static LogSink getDefault() {
        return DEFAULT;
    }

    public void debug(String message) {
        Log.d(PerfBuildConfig.SDK_NAME, message);
    }

    public void info(String message) {
        Log.i(PerfBuildConfig.SDK_NAME, message);
    }

    public void warn(String message) {
        Log.w(PerfBuildConfig.SDK_NAME, message);
    }

    public void error(String message) {
        Log.e(PerfBuildConfig.SDK_NAME, message);
    }
}
