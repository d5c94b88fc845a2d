/*
 * Stores voicemail records in voicemail_table and reads them back as observable lists in
 * descending record_time order. The constructor prepares an insertion adapter that binds nine
 * record fields and a shared DELETE statement; insert, insertAll and clear run them inside
 * transactions. getAll gives Room's invalidation tracker a callable that builds each record
 * through its nine-argument constructor, so the LiveData reloads after any write to the table.
 * Every column except is_forwarded is bound and read as a string, duration and record_time
 * included.
 */
package app.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import app.calls.VoicemailRecord;

public final class VoicemailDaoImpl implements VoicemailDao {
  private final RoomDatabase database;

  /**
   * Compiled once and reused by both insert and insertAll; the column list and bind indices are
   * positional and must change together with the lookups in getAll.
   */
  private final EntityInsertionAdapter<VoicemailRecord> insertionAdapter;

  /**
   * Reusable DELETE statement handed out by acquire and given back by release.
   */
  private final SharedSQLiteStatement clearStatement;

  public VoicemailDaoImpl(final RoomDatabase database) {
    this.database = database;
    insertionAdapter = new EntityInsertionAdapter<VoicemailRecord>(database) {
      @Override
      public String createQuery() {
        // OR REPLACE overwrites a row that collides on a unique or primary-key constraint; `index`
        // is backquoted because INDEX is an SQL keyword, and the backquotes let it serve as a
        // column name.
        return "INSERT OR REPLACE INTO `voicemail_table` (`from_name`,`record_time`,`duration`,`vmail_url`,`transcription`,`index`,`from_number`,`is_forwarded`,`type`) VALUES (?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final VoicemailRecord value) {
        // Each string field is bound as SQL NULL when null; bindString is only reached with a
        // value.
        if (value.fromName == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.fromName);
        }
        if (value.recordTime == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.recordTime);
        }
        if (value.duration == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.duration);
        }
        if (value.url == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.url);
        }
        if (value.transcription == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.transcription);
        }
        if (value.index == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, value.index);
        }
        if (value.fromNumber == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, value.fromNumber);
        }
        // forwarded is stored as 1 or 0; getAll maps any nonzero value back to true.
        final int _tmp = value.forwarded ? 1 : 0;
        statement.bindLong(8, _tmp);
        // mailbox is written to the type column and read back from it in getAll.
        if (value.mailbox == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, value.mailbox);
        }
      }
    };
    clearStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM voicemail_table";
        return _query;
      }
    };
  }

  @Override
  public void clear() {
    // Fails fast if called from within a suspending Room transaction, where this blocking call is
    // not allowed.
    database.assertNotSuspendingTransaction();
    // Acquired before the transaction and released in finally, so the shared statement is returned
    // even if the delete throws.
    final SupportSQLiteStatement _stmt = clearStatement.acquire();
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      // Without this mark, endTransaction rolls the delete back; the commit is where Room checks
      // for table changes and refreshes getAll's LiveData.
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      clearStatement.release(_stmt);
    }
  }

  @Override
  public LiveData<List<VoicemailRecord>> getAll() {
    // Descending by record_time; SQLite treats NULL as smaller than any value, so records with no
    // record_time come last.
    final String _sql = "SELECT * FROM voicemail_table ORDER BY record_time DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The callable runs when the LiveData becomes active and again each time voicemail_table is
    // invalidated, not at this call; false means it is not wrapped in a transaction.
    return database.getInvalidationTracker().createLiveData(new String[]{"voicemail_table"}, false, new Callable<List<VoicemailRecord>>() {
      @Override
      public List<VoicemailRecord> call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          // Indices are resolved by column name once per run, and a missing column throws, so
          // these names must match the insert query.
          final int _cursorIndexOfFromName = CursorUtil.getColumnIndexOrThrow(_cursor, "from_name");
          final int _cursorIndexOfRecordTime = CursorUtil.getColumnIndexOrThrow(_cursor, "record_time");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "vmail_url");
          final int _cursorIndexOfTranscription = CursorUtil.getColumnIndexOrThrow(_cursor, "transcription");
          // The cursor lookup uses the bare name; the backquotes are only needed inside SQL text.
          final int _cursorIndexOfIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "index");
          final int _cursorIndexOfFromNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "from_number");
          final int _cursorIndexOfForwarded = CursorUtil.getColumnIndexOrThrow(_cursor, "is_forwarded");
          // The type column feeds mailbox, mirroring bind placeholder 9.
          final int _cursorIndexOfMailbox = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          // Sized to the row count; an empty table gives an empty list, never null.
          final List<VoicemailRecord> _result = new ArrayList<VoicemailRecord>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VoicemailRecord _item;
            final String _tmpFromName;
            if (_cursor.isNull(_cursorIndexOfFromName)) {
              _tmpFromName = null;
            } else {
              _tmpFromName = _cursor.getString(_cursorIndexOfFromName);
            }
            final String _tmpRecordTime;
            if (_cursor.isNull(_cursorIndexOfRecordTime)) {
              _tmpRecordTime = null;
            } else {
              _tmpRecordTime = _cursor.getString(_cursorIndexOfRecordTime);
            }
            final String _tmpDuration;
            if (_cursor.isNull(_cursorIndexOfDuration)) {
              _tmpDuration = null;
            } else {
              _tmpDuration = _cursor.getString(_cursorIndexOfDuration);
            }
            final String _tmpUrl;
            if (_cursor.isNull(_cursorIndexOfUrl)) {
              _tmpUrl = null;
            } else {
              _tmpUrl = _cursor.getString(_cursorIndexOfUrl);
            }
            final String _tmpTranscription;
            if (_cursor.isNull(_cursorIndexOfTranscription)) {
              _tmpTranscription = null;
            } else {
              _tmpTranscription = _cursor.getString(_cursorIndexOfTranscription);
            }
            final String _tmpIndex;
            if (_cursor.isNull(_cursorIndexOfIndex)) {
              _tmpIndex = null;
            } else {
              _tmpIndex = _cursor.getString(_cursorIndexOfIndex);
            }
            final String _tmpFromNumber;
            if (_cursor.isNull(_cursorIndexOfFromNumber)) {
              _tmpFromNumber = null;
            } else {
              _tmpFromNumber = _cursor.getString(_cursorIndexOfFromNumber);
            }
            final boolean _tmpForwarded;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfForwarded);
            // Any nonzero value means forwarded, e.g. 1 gives true and 0 gives false.
            _tmpForwarded = _tmp != 0;
            final String _tmpMailbox;
            if (_cursor.isNull(_cursorIndexOfMailbox)) {
              _tmpMailbox = null;
            } else {
              _tmpMailbox = _cursor.getString(_cursorIndexOfMailbox);
            }
            // The constructor takes fromNumber before transcription and index, unlike the column
            // order, so arguments follow its parameter order.
            _item = new VoicemailRecord(_tmpFromName,_tmpRecordTime,_tmpDuration,_tmpUrl,_tmpFromNumber,_tmpTranscription,_tmpIndex,_tmpForwarded,_tmpMailbox);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closed in finally so the cursor is released even if a lookup throws.
          _cursor.close();
        }
      }

      // Returns the pooled query once this callable is collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public void insertAll(final List<VoicemailRecord> voicemailRecords) {
    // Same guard as in clear; this method blocks.
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    // The whole list goes in one transaction, so a failure on any record rolls back the records
    // before it.
    try {
      // Binds and executes once per record in list order; a later record colliding with an earlier
      // one in the same list overwrites it.
      insertionAdapter.insert(voicemailRecords);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public void insert(final VoicemailRecord voicemailRecord) {
    // Same guard as in clear; this method blocks.
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // The single insert still runs in an explicit transaction, so a failure leaves the table
      // unchanged.
      insertionAdapter.insert(voicemailRecord);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  /**
   * Reports that this DAO needs no type converters; every column maps directly to a string or a
   * boolean.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
