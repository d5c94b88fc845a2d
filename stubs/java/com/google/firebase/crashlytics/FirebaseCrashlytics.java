// Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics (no version is served): the
// crash reporter's user id and breadcrumb log, written to logcat. No report is sent anywhere.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private volatile String userId;

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        Log.d(TAG, "[" + userId + "] " + message);
    }

    public void setUserId(String userId) {
        this.userId = userId;
        Log.d(TAG, "user id: " + userId);
    }
}
