/*
 * Maps file names to files in one directory and creates the directory whenever a file is
 * requested.
 */
package app.persistence;

import java.io.File;

/**
 * The directory that stores keep their files in.
 */
public class StorageBackend {
    private final File directory;

    public StorageBackend(File directory) {
        this.directory = directory;
    }

    /** The file of the given name in the directory, which is made when missing. */
    public File getFile(String name) {
        // Runs on every lookup and its result is ignored; only the directory is made, never the
        // file.
        directory.mkdirs();
        return new File(directory, name);
    }
}
