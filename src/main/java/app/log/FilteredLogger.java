/*
 * Logger wrapper that drops every message unless enabled is set, and otherwise forwards it by
 * level to a LogSink. A shared instance is created lazily and uses the default sink.
 */
package app.log;

import java.util.Locale;

public class FilteredLogger {
    private static volatile FilteredLogger instance;
    private boolean enabled = false; // default condition, no logs shall be printed
    private final LogSink delegate;

    // constructor which accept any logging I/F type implementation
    public FilteredLogger(LogSink delegate) {
        this.delegate = (delegate != null) ? delegate : LogSink.getDefault(); // falls back to the default sink
    }

    // lazily created singleton
    public static FilteredLogger getInstance() {
        // Double-checked locking on the volatile field means the lock is taken only while the
        // instance is still null.
        if (instance == null) {
            synchronized (FilteredLogger.class) {
                if (instance == null) {
                    instance = new FilteredLogger();
                }
            }
        }
        return instance;
    }

    public void debug(String message) {
        if (enabled) delegate.debug(message);
    }

    public void debugFormat(String format, Object... args) {
        // Formatting happens only when logging is enabled, and the fixed English locale keeps
        // numbers formatted the same on every device.
        if (enabled) delegate.debug(String.format(Locale.ENGLISH, format, args));
    }

    public void info(String message) {
        if (enabled) delegate.info(message);
    }

    public void infoFormat(String format, Object... args) {
        if (enabled) delegate.info(String.format(Locale.ENGLISH, format, args));
    }

    public void warn(String message) {
        if (enabled) delegate.warn(message);
    }

    public void warnFormat(String format, Object... args) {
        if (enabled) delegate.warn(String.format(Locale.ENGLISH, format, args));
    }

    public void error(String message) {
        if (enabled) delegate.error(message);
    }

    public void errorFormat(String format, Object... args) {
        if (enabled) delegate.error(String.format(Locale.ENGLISH, format, args));
    }

    // whether logging is switched on
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * This changes only this logger; new calls check the flag each time.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Passing null makes the public constructor fall back to LogSink.getDefault().
     */
    private FilteredLogger() {
        this(null);
    }
}
