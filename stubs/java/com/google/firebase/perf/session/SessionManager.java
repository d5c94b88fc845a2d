package com.google.firebase.perf.session;

/**
 * Stand-in for Firebase Performance's SessionManager (firebase-perf is not served here):
 * the app only takes its shared instance and hands it on.
 */
public class SessionManager {
    /**
     * Tracks no performance session, unlike the Firebase class.
     */
    private static final SessionManager instance = new SessionManager();

    public static SessionManager getInstance() {
        return instance;
    }
}
