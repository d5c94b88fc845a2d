package com.google.firebase.perf.metrics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Performance's Trace (firebase-perf is not served here): a named timing
 * with string attributes. stop() logs the name, the time since start() and the attributes,
 * where the library would upload them.
 */
public class Trace {
    private final String name;
    private final Map<String, String> attributes = new HashMap<>();
    private long startMillis = -1;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        // A second start() restarts the clock and a second stop() logs again; Firebase refuses
        // both.
        startMillis = System.currentTimeMillis();
    }

    public void stop() {
        if (startMillis != -1) {
            Log.d("FirebasePerformance", "Trace " + name + ": "
                    + (System.currentTimeMillis() - startMillis) + " ms " + attributes);
        }
    }

    public void putAttribute(String attribute, String value) {
        attributes.put(attribute, value);
    }
}
