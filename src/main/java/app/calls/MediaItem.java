/*
 * An immutable value for one image or video on the device. Its identity comes from its content URI
 * alone, so it works as a set element or a map key.
 */
package app.calls;

import android.net.Uri;

/**
 * A picture or video on the device that can be sent in a chat (a row of mms_item_table).
 * Items are equal when they have the same content URI.
 */
public class MediaItem {

    /**
     * Must not be null, because getUrl, equals and hashCode all call methods on it.
     */
    private final Uri uri;
    private final long dateModified;
    private final String relativePath;
    private final boolean video;
    private final String name;
    private final int duration;
    private final int size;

    public MediaItem(Uri uri, long dateModified, String relativePath, boolean video, String name, int duration, int size) {
        this.uri = uri;
        this.dateModified = dateModified;
        this.relativePath = relativePath;
        this.video = video;
        this.name = name;
        this.duration = duration;
        this.size = size;
    }

    public Uri getUri() {
        return uri;
    }

    /** The content URI as text, for loading the thumbnail. */
    public String getUrl() {
        return uri.toString();
    }

    public long getDateModified() {
        return dateModified;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public boolean isVideo() {
        return video;
    }

    public String getName() {
        return name;
    }

    public int getDuration() {
        return duration;
    }

    public int getSize() {
        return size;
    }

    @Override
    public boolean equals(Object o) {
        // Only the URI is compared, so two items with the same URI but different dates or sizes
        // are equal; instanceof makes null unequal.
        return o instanceof MediaItem && uri.equals(((MediaItem) o).uri);
    }

    @Override
    public int hashCode() {
        // Hashes the same URI that equals compares, so hash-based collections stay consistent.
        return uri.hashCode();
    }
}
