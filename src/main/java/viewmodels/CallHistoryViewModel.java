/*
 * Keeps the call history tab's records in a local database. Reads come from one LiveData that the
 * constructor takes from the DAO's getAll and that getCallHistory hands out unchanged. Writes,
 * whether inserting a fetched page or clearing, are queued on one background thread, so the caller
 * never waits on the database.
 */
package viewmodels;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.lanralin.snapmobileandroid.data.CallHistoryDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.calls.CallRecord;
import app.dao.CallHistoryDao;

/**
 * The call history tab's records, kept in the call history database: the tab shows what the
 * database holds, and each fetched page is added to it (a record fetched again replaces its row).
 */
public class CallHistoryViewModel extends AndroidViewModel {

    private final CallHistoryDatabase database;
    private final CallHistoryDao dao;
    private final LiveData<List<CallRecord>> callHistory;
    /**
     * One thread runs the queued inserts and clears one at a time in the order they were
     * submitted, so a clear queued after an insert always runs after it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public CallHistoryViewModel(@NonNull Application application) {
        super(application);
        database = CallHistoryDatabase.getInstance(application);
        dao = database.callHistoryDao();
        callHistory = dao.getAll();
    }

    public LiveData<List<CallRecord>> getCallHistory() {
        return callHistory;
    }

    public void setCallHistory(final ArrayList<CallRecord> records) {
        // The list is copied before the task is queued, so changes the caller makes to records
        // afterwards do not reach the insert that runs later.
        final ArrayList<CallRecord> copy = new ArrayList<>(records);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                dao.insertAll(copy);
            }
        });
    }

    public void clearHistory() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                dao.clear();
            }
        });
    }
}
