/*
 * Holds the app's call and debug settings. Only the logging flag is actually stored; the other
 * getters return fixed values.
 */
package settings;

/**
 * The app's call and debug settings. Nothing in the app sets the video, vibration, ringtone and
 * debug-code settings, so they answer their defaults; reset restores the defaults at logout.
 */
public class AppSettings {

    private static AppSettings instance;

    /**
     * The only stored setting; it starts false and goes back to false on reset.
     */
    private boolean logEnabled;

    public static AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    public void reset() {
        logEnabled = false;
    }

    public boolean isLogEnabled() {
        return logEnabled;
    }

    public void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    /** The number that, typed on the dial pad, opens the log options; null when none is set. */
    public String getDebugDialCode() {
        // Always null, so the dial-pad code that opens the log options never matches.
        return null;
    }

    public boolean isVideoEnabled() {
        // Fixed at false, as is video auto-accept below; vibration below is fixed at true.
        return false;
    }

    public boolean isVideoAutoAccept() {
        return false;
    }

    public boolean isVibrateEnabled() {
        return true;
    }

    /** The chosen ringtone, or the given default when none is chosen. */
    public String resolveRingtone(String defaultRingtone) {
        // The default passed in is always returned unchanged.
        return defaultRingtone;
    }
}
