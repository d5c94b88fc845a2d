package com.google.firebase.perf.network;

/**
 * Stand-in for Firebase Performance's FirebasePerfUrlConnection (firebase-perf is not served
 * here): measures nothing and hands the connection back as it is.
 */
public class FirebasePerfUrlConnection {
    /**
     * Firebase returns a timing wrapper for an HttpURLConnection instead.
     */
    public static Object instrument(Object connection) {
        return connection;
    }
}
