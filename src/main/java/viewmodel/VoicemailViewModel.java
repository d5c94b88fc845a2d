/*
 * Keeps voicemail records in a Room table and exposes them as LiveData that refreshes after each
 * write. Adding fetched pages, writing back a changed record and clearing all run on one
 * background thread. Because of that they take effect in the order they were called: a reset
 * followed by an insert ends with only the inserted records.
 */
package viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.lanralin.snapmobileandroid.data.VoicemailDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.calls.VoicemailRecord;
import app.dao.VoicemailDao;

/**
 * The voicemail tab's records, kept in the voicemail database: fetched pages are added, a saved
 * or forwarded voicemail is written back, and reset empties it.
 */
public class VoicemailViewModel extends AndroidViewModel {

    private final VoicemailDao dao;
    /**
     * Taken once from the DAO and refreshed by Room; it is null until the first load.
     */
    private final LiveData<List<VoicemailRecord>> voicemails;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public VoicemailViewModel(@NonNull Application application) {
        super(application);
        dao = VoicemailDatabase.getInstance(application).getVoicemailDao();
        voicemails = dao.getAll();
    }

    public LiveData<List<VoicemailRecord>> getVoicemails() {
        return voicemails;
    }

    public void insertVoicemails(final ArrayList<VoicemailRecord> records) {
        // The list is copied on the caller's thread, so it can be reused or changed right after
        // this call.
        final ArrayList<VoicemailRecord> copy = new ArrayList<>(records);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                dao.insertAll(copy);
            }
        });
    }

    public void updateVoicemail(final VoicemailRecord record) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Uses the same insert call as a new record, so a changed voicemail is written
                // back through it.
                dao.insert(record);
            }
        });
    }

    public void reset() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Empties the table; the LiveData then delivers an empty list.
                dao.clear();
            }
        });
    }
}
