package com.google.firebase.remoteconfig.internal;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Firebase Remote Config's ConfigFetchHandler (firebase-config is not served
 * here): only the default minimum fetch interval, twelve hours.
 */
public class ConfigFetchHandler {
    public static final long DEFAULT_MINIMUM_FETCH_INTERVAL_IN_SECONDS = TimeUnit.HOURS.toSeconds(12);
}
