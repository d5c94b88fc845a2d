/*
 * Declares contact storage: observe all contacts, insert one, and delete them all.
 */
package app.dao;

import androidx.lifecycle.LiveData;

import app.calls.LocalContact;

import java.util.List;

public interface ContactDao  {
    LiveData<List<LocalContact>> getAll();
    void insert(LocalContact contact);
    void clear();
}
