package com.google.firebase.perf.application;

/**
 * Stand-in for Firebase Performance's AppStateMonitor (firebase-perf is not served here):
 * only the cold-start callback type that the app implements.
 */
public class AppStateMonitor {
    public interface AppColdStartCallback {
        void onAppColdStart();
    }
}
