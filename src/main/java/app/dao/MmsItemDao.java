/*
 * Declares media item storage: observe all items, insert one, and delete every item.
 */
package app.dao;

import androidx.lifecycle.LiveData;

import app.calls.MediaItem;

import java.util.List;

public interface MmsItemDao {

    LiveData<List<MediaItem>> getAll();

    void insert(MediaItem mediaItemEntity);

    void clear();
}
