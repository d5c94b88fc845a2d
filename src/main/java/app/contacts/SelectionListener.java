/*
 * Receives the current media selection as a map from item to list position.
 */
package app.contacts;

import app.calls.MediaItem;

import java.util.LinkedHashMap;

public interface SelectionListener
{
    void onSelectionChanged(LinkedHashMap<MediaItem, Integer> items);
}
