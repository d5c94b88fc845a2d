/*
 * Exercises CacheStore over a StorageBackend in a temporary folder, with writes running on a
 * TaskExecutor. One test covers the single value: it is cut to 1024 characters, read back from
 * disk, and not rewritten when it has not changed. The other covers the plain and large entry maps
 * that create loads from files. It checks that create keeps 64 of them, with keys and values cut
 * to each map's limit.
 */
package app.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import app.common.TaskExecutor;
import app.persistence.StorageBackend;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CacheStoreTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * One executor is shared by the stores in a test, so awaitWrites can wait behind their queued
     * writes.
     */
    private final TaskExecutor executor = new TaskExecutor();

    /**
     * This returns once a no-op task submitted after the earlier writes has run. That proves the
     * writes are done only if the executor runs tasks in submission order.
     */
    private void awaitWrites() throws Exception {
        executor.submit(() -> null).get();
    }

    private static String text(char c, int length) {
        return String.valueOf(c).repeat(length);
    }

    @Test
    public void setValueTruncatesAndWritesThroughTheExecutorToTheBackend() throws Exception {
        StorageBackend backend = new StorageBackend(folder.getRoot());
        CacheStore store = CacheStore.create("user", backend, executor);
        assertNull(store.getValue());

        // 2000 characters go in and 1024 come back, so the cut happens in setValue itself, before
        // any write.
        store.setValue(text('v', 2000));
        assertEquals(text('v', 1024), store.getValue());
        awaitWrites();
        // Both a direct load and a new store read the cut value from the file the background write
        // produced.
        assertEquals(text('v', 1024), CacheStore.loadValue("user", backend));
        assertEquals(text('v', 1024), CacheStore.create("user", backend, executor).getValue());

        // an unchanged value is not written again
        File file = backend.getFile("user.value");
        // The file is deleted so that any write would show up as the file existing again.
        file.delete();
        // Cut to 1024, this value equals the stored one, so no write is queued and the file stays
        // absent.
        store.setValue(text('v', 1024) + "past the limit");
        awaitWrites();
        assertFalse(file.exists());
    }

    @Test
    public void createKeepsAtMost64EntriesCutToEachBucketsLength() throws Exception {
        StorageBackend backend = new StorageBackend(folder.getRoot());
        Properties entries = new Properties();
        // There are 70 entries, each keyed by its index followed by 9000 k's and valued by 9000
        // x's. The differing index prefix keeps the keys distinct even after they are cut.
        for (int i = 0; i < 70; i++) {
            entries.setProperty(i + text('k', 9000), text('x', 9000));
        }
        // The same entries are written to both files, so the two maps can be compared under their
        // different limits.
        for (String name : new String[] {"user.keys", "user.largekeys"}) {
            try (OutputStream out = new FileOutputStream(backend.getFile(name))) {
                entries.store(out, null);
            }
        }
        CacheStore store = CacheStore.create("user", backend, executor);
        // Only 64 of the 70 entries are kept in each map.
        assertEquals(64, store.getPlainEntries().size());
        assertEquals(64, store.getLargeEntries().size());
        for (String key : store.getPlainEntries().keySet()) {
            // Plain keys and values are cut to 1024 characters; in the large map below, both are
            // cut to 8192.
            assertEquals(1024, key.length());
            assertEquals(text('x', 1024), store.getPlainEntries().get(key));
        }
        for (String key : store.getLargeEntries().keySet()) {
            assertEquals(8192, key.length());
            assertEquals(text('x', 8192), store.getLargeEntries().get(key));
        }
    }
}
