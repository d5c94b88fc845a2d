/*
 * Stores one store's state under a key as files of a StorageBackend. readValue and writeValue pass
 * a string through UTF-8 bytes in "<key>.value". readEntries loads a Properties file into a plain
 * map, and the flag chooses the large or the normal file. Failures are swallowed: reads give empty
 * or null, and a failed write is logged as a warning.
 */
package app.store;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import app.log.FilteredLogger;
import app.persistence.StorageBackend;

/**
 * Reads and writes a store's value and entries as files of a StorageBackend: the value as
 * UTF-8 text in "key.value", the entries as properties in "key.keys" or "key.largekeys".
 * A file that is missing or can't be read gives no value and no entries.
 */
class StoreFactory {
    private final StorageBackend backend;

    StoreFactory(StorageBackend backend) {
        this.backend = backend;
    }

    Map<String, String> readEntries(String key, boolean large) {
        Map<String, String> entries = new HashMap<>();
        // With key "settings" and large true, the file read is "settings.largekeys".
        File file = backend.getFile(key + (large ? ".largekeys" : ".keys"));
        if (file.exists()) {
            Properties properties = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                // Nothing has been copied yet, so a load failure always returns an empty map,
                // never part of the file.
                return entries;
            }
            for (String name : properties.stringPropertyNames()) {
                entries.put(name, properties.getProperty(name));
            }
        }
        return entries;
    }

    String readValue(String key) {
        File file = backend.getFile(key + ".value");
        try {
            // A missing file gives null, and so does a read error.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** Writes the value, or deletes the file for null. */
    void writeValue(String key, String value) {
        File file = backend.getFile(key + ".value");
        if (value == null) {
            // The result of delete is ignored, so a file that can't be deleted keeps the old
            // value.
            file.delete();
            return;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(value.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            FilteredLogger.getInstance().warn("Could not write value for " + key + ": " + e);
        }
    }
}
