/*
 * Keeps two key-value buckets and one string value for a key and loads them from a StorageBackend
 * in create. When the value changes, it is written back in the background. setValue truncates the
 * value with a 1024 limit, marks it changed and submits a flush to the TaskExecutor. flush takes
 * and clears that mark under a lock on pendingValue and writes outside the lock.
 */
package app.store;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicMarkableReference;
import java.util.concurrent.atomic.AtomicReference;

import app.common.Strings;
import app.common.TaskExecutor;
import app.persistence.StorageBackend;

public class CacheStore {
    private final Bucket plainBucket;
    private final Bucket largeBucket;
    /**
     * The reference is the current value, and the mark is true while that value still awaits
     * writing. setValue and flush change the pair only under a lock on this object.
     */
    private final AtomicMarkableReference<String> pendingValue;
    private final StoreFactory writer;
    private final String key;
    private final TaskExecutor scheduler;

    private class Bucket {
        final AtomicMarkableReference<EntryCache> entries;
        private final boolean large;
        private final AtomicReference<Callable<Void>> callback;

        public Bucket(boolean large) {
            this.callback = new AtomicReference<>(null);
            this.large = large;
            // EntryCache gets 64 and a limit of 8192 for the large bucket or 1024 for the plain
            // one.
            EntryCache cache = new EntryCache(64, large ? 8192 : 1024);
            this.entries = new AtomicMarkableReference<>(cache, false);
        }

        public Map<String, String> getEntries() {
            return this.entries.getReference().getEntries();
        }
    }

    public CacheStore(String key, StorageBackend backend, TaskExecutor scheduler) {
        this.plainBucket = new Bucket(false);
        this.largeBucket = new Bucket(true);
        this.pendingValue = new AtomicMarkableReference<>(null, false);
        this.key = key;
        this.writer = new StoreFactory(backend);
        this.scheduler = scheduler;
    }

    /**
     * Loads on the calling thread. The value is set unmarked, so loading schedules no write.
     */
    public static CacheStore create(String key, StorageBackend backend, TaskExecutor scheduler) {
        StoreFactory factory = new StoreFactory(backend);
        CacheStore store = new CacheStore(key, backend, scheduler);

        store.plainBucket.entries.getReference().putAll(factory.readEntries(key, false));
        store.largeBucket.entries.getReference().putAll(factory.readEntries(key, true));
        store.pendingValue.set(factory.readValue(key), false);

        return store;
    }

    // Writes the pending value only if it was marked as changed since the last write.
    private void flush() {
        boolean shouldFlush;
        String value;
        synchronized (this.pendingValue) {
            // The mark is checked and cleared together, so two quick setValue calls queue two
            // flushes: the first writes the newest value and the second finds no mark and does
            // nothing.
            shouldFlush = this.pendingValue.isMarked();
            value = null;
            if (shouldFlush) {
                value = getValue();
                this.pendingValue.set(value, false);
            }
        }
        if (shouldFlush) {
            this.writer.writeValue(this.key, value);
        }
    }

    // Marks a changed value as pending and schedules the write in the background.
    public void setValue(String value) {
        String truncated = EntryCache.truncate(value, 1024);
        synchronized (this.pendingValue) {
            // A value equal to the current one, as Strings.areEqual decides, marks and schedules
            // nothing.
            if (Strings.areEqual(truncated, this.pendingValue.getReference())) {
                return;
            }
            this.pendingValue.set(truncated, true);
        }
        scheduler.submit(() -> flushTask());
    }

    private Object flushTask() throws Exception {
        flush();
        return null;
    }

    public static String loadValue(String key, StorageBackend backend) {
        StoreFactory factory = new StoreFactory(backend);
        return factory.readValue(key);
    }

    public Map<String, String> getPlainEntries() {
        return this.plainBucket.getEntries();
    }

    public Map<String, String> getLargeEntries() {
        return this.largeBucket.getEntries();
    }

    public String getValue() {
        return this.pendingValue.getReference();
    }
}
