package com.google.firebase.perf.config;

/**
 * Stand-in for Firebase Performance's RemoteConfigManager (firebase-perf is not served here):
 * the app only takes its shared instance and hands it on.
 */
public class RemoteConfigManager {
    /**
     * Holds and fetches no config values, unlike the Firebase class.
     */
    private static final RemoteConfigManager instance = new RemoteConfigManager();

    public static RemoteConfigManager getInstance() {
        return instance;
    }
}
