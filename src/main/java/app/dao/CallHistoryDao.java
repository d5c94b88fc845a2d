/*
 * Declares call-history storage: observe all records, insert a batch, and delete every record.
 */
package app.dao;

import androidx.lifecycle.LiveData;

import app.calls.CallRecord;

import java.util.List;

public interface CallHistoryDao {

    LiveData<List<CallRecord>> getAll();

    void insertAll(List<CallRecord> callRecords);

    void clear();
}
