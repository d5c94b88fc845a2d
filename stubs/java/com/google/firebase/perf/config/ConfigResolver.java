package com.google.firebase.perf.config;

/**
 * Stand-in for Firebase Performance's ConfigResolver (no registry here serves firebase-perf).
 * It holds the three settings the app's performance library reads: whether monitoring is on,
 * the share of sessions that are sampled, and how long a session lasts. The host sets them.
 */
public class ConfigResolver {
    private static final ConfigResolver instance = new ConfigResolver();

    private boolean performanceCollectionEnabled = true;
    private double sessionsSamplingRate = 1.0;
    private long sessionsMaxDurationMinutes = 240;

    public static ConfigResolver getInstance() {
        return instance;
    }

    public boolean isPerformanceMonitoringEnabled() {
        return performanceCollectionEnabled;
    }

    public void setIsPerformanceCollectionEnabled(boolean enabled) {
        performanceCollectionEnabled = enabled;
    }

    public double getSessionsSamplingRate() {
        return sessionsSamplingRate;
    }

    public void setSessionsSamplingRate(double rate) {
        sessionsSamplingRate = rate;
    }

    public long getSessionsMaxDurationMinutes() {
        return sessionsMaxDurationMinutes;
    }

    public void setSessionsMaxDurationMinutes(long minutes) {
        sessionsMaxDurationMinutes = minutes;
    }
}
