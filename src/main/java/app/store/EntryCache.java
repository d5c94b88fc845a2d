/*
 * Keeps a bounded map of string pairs, with every method synchronized on the cache. getEntries
 * returns a read-only copy, so later puts don't change a map already handed out.
 */
package app.store;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Up to maxEntries key/value pairs, each key and value cut to maxLength characters; entries
 * with new keys beyond the limit are dropped.
 */
class EntryCache {
    private final Map<String, String> entries = new HashMap<>();
    private final int maxEntries;
    private final int maxLength;

    EntryCache(int maxEntries, int maxLength) {
        this.maxEntries = maxEntries;
        this.maxLength = maxLength;
    }

    synchronized Map<String, String> getEntries() {
        return Collections.unmodifiableMap(new HashMap<>(entries));
    }

    synchronized void putAll(Map<String, String> values) {
        for (Map.Entry<String, String> entry : values.entrySet()) {
            String key = truncate(entry.getKey(), maxLength);
            // Keys are cut first, so keys that differ only past maxLength merge. With maxEntries 2
            // and a and b stored, putting c is dropped, but putting a again replaces its value.
            if (entries.size() < maxEntries || entries.containsKey(key)) {
                entries.put(key, truncate(entry.getValue(), maxLength));
            }
        }
    }

    /** The value cut to at most maxLength characters; null stays null. */
    static String truncate(String value, int maxLength) {
        return value != null && value.length() > maxLength ? value.substring(0, maxLength) : value;
    }
}
