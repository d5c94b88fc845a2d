/*
 * Declares voicemail storage: observe all records, insert one or a batch, and delete every record.
 */
package app.dao;

import androidx.lifecycle.LiveData;

import app.calls.VoicemailRecord;

import java.util.List;

public interface VoicemailDao {

    LiveData<List<VoicemailRecord>> getAll();

    void insertAll(List<VoicemailRecord> voicemailRecords);

    void insert(VoicemailRecord voicemailRecord);

    void clear();
}
