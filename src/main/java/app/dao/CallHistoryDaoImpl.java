/*
 * Stores call records in call_history_table and reads them back as observable lists, using Room's
 * runtime classes over one RoomDatabase. The constructor builds two reusable pieces, an insertion
 * adapter that maps each record onto eight bound columns and a shared DELETE statement, and
 * insertAll and clear run them inside transactions. getAll does not query at once: it gives a
 * cursor-reading callable to the invalidation tracker, which runs it when the LiveData is observed
 * and again after writes to the table. The date and the linked contact pass through JsonUtil as
 * strings in both directions.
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
import java.sql.Date;
import java.util.List;
import java.util.concurrent.Callable;

import app.calls.CallRecord;
import app.calls.LocalContact;
import app.data.convert.JsonUtil;

public final class CallHistoryDaoImpl implements CallHistoryDao {
  private final RoomDatabase database;

  /**
   * Compiled once and reused for every insert; the column list in createQuery and the bind indices
   * below are positional, so they and the column lookups in getAll must change together.
   */
  private final EntityInsertionAdapter<CallRecord> insertionAdapter;

  /**
   * Reusable DELETE statement; acquire hands out the compiled statement and release returns it so
   * a later clear can reuse it.
   */
  private final SharedSQLiteStatement clearStatement;

  public CallHistoryDaoImpl(final RoomDatabase database) {
    this.database = database;
    insertionAdapter = new EntityInsertionAdapter<CallRecord>(database) {
      @Override
      public String createQuery() {
        // OR REPLACE makes a row that collides with an existing one on a unique or primary-key
        // constraint overwrite it instead of failing the insert.
        return "INSERT OR REPLACE INTO `call_history_table` (`isRefreshed`,`currentDate`,`duration`,`time`,`type`,`name`,`number`,`contact`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final CallRecord value) {
        // The isAscending flag goes to the isRefreshed column as 1 for true and 0 for false;
        // getAll turns any nonzero value back into true.
        final int _tmp = value.isAscending() ? 1 : 0;
        statement.bindLong(1, _tmp);
        // The date is stored as the string JsonUtil.toJsonDate returns; a null result is bound as
        // SQL NULL, so bindString is only reached with a value.
        final String _tmp_1 = JsonUtil.toJsonDate(value.getDate());
        if (_tmp_1 == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, _tmp_1);
        }
        // Duration and call type are primitive ints, so they are bound directly with no null
        // branch.
        statement.bindLong(3, value.getDurationSeconds());
        if (value.getTimeStart() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.getTimeStart());
        }
        statement.bindLong(5, value.getCallType());
        // displayName, number and contact are read as fields rather than through getters, and each
        // null becomes SQL NULL.
        if (value.displayName == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, value.displayName);
        }
        if (value.number == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, value.number);
        }
        // The linked contact is flattened to a JSON string in the contact column; getAll rebuilds
        // it with JsonUtil.parseContact.
        final String _tmp_2 = JsonUtil.toJsonContact(value.contact);
        if (_tmp_2 == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, _tmp_2);
        }
      }
    };
    clearStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM call_history_table";
        return _query;
      }
    };
  }

  @Override
  public void clear() {
    // Fails fast if called from within a suspending Room transaction, where this blocking call is
    // not allowed.
    database.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released in finally, so it is returned
    // even when the delete throws.
    final SupportSQLiteStatement _stmt = clearStatement.acquire();
    // Committing through endTransaction is where Room checks for table changes, so LiveData from
    // getAll reloads after the delete.
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      // Without this mark, endTransaction rolls the delete back.
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      clearStatement.release(_stmt);
    }
  }

  @Override
  public LiveData<List<CallRecord>> getAll() {
    // Rows come back in descending order of the time column; the query has no bind arguments,
    // hence the 0 passed to acquire.
    final String _sql = "SELECT * FROM call_history_table ORDER BY time DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The callable is not run here: the LiveData runs it when it becomes active and again whenever
    // call_history_table is invalidated, and false means the query is not wrapped in a
    // transaction.
    return database.getInvalidationTracker().createLiveData(new String[]{"call_history_table"}, false, new Callable<List<CallRecord>>() {
      @Override
      public List<CallRecord> call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          // Column indices are looked up by name once per run, and a missing column throws, so a
          // renamed column must be matched here and in the insert query.
          final int _cursorIndexOfIsAscending = CursorUtil.getColumnIndexOrThrow(_cursor, "isRefreshed");
          final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "currentDate");
          final int _cursorIndexOfDurationSeconds = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfTimeStart = CursorUtil.getColumnIndexOrThrow(_cursor, "time");
          final int _cursorIndexOfCallType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "number");
          final int _cursorIndexOfContact = CursorUtil.getColumnIndexOrThrow(_cursor, "contact");
          // Sized to the row count, so an empty table yields an empty list, never null.
          final List<CallRecord> _result = new ArrayList<CallRecord>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final CallRecord _item;
            // Each row becomes a new record built with the no-argument constructor and filled
            // field by field.
            _item = new CallRecord();
            final boolean _tmpIsAscending;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsAscending);
            // Any nonzero stored value reads as true, e.g. 1 and 2 both give true and 0 gives
            // false.
            _tmpIsAscending = _tmp != 0;
            _item.setAscending(_tmpIsAscending);
            final Date _tmpDate;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfDate)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfDate);
            }
            // A NULL date column passes null to JsonUtil.parseDate, so what a missing date becomes
            // is decided there.
            _tmpDate = JsonUtil.parseDate(_tmp_1);
            _item.setDate(_tmpDate);
            final int _tmpDurationSeconds;
            _tmpDurationSeconds = _cursor.getInt(_cursorIndexOfDurationSeconds);
            _item.setDurationSeconds(_tmpDurationSeconds);
            final String _tmpTimeStart;
            if (_cursor.isNull(_cursorIndexOfTimeStart)) {
              _tmpTimeStart = null;
            } else {
              _tmpTimeStart = _cursor.getString(_cursorIndexOfTimeStart);
            }
            _item.setTimeStart(_tmpTimeStart);
            final int _tmpCallType;
            _tmpCallType = _cursor.getInt(_cursorIndexOfCallType);
            _item.setCallType(_tmpCallType);
            final String _tmpDisplayName;
            if (_cursor.isNull(_cursorIndexOfDisplayName)) {
              _tmpDisplayName = null;
            } else {
              _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
            }
            _item.displayName = _tmpDisplayName;
            final String _tmpNumber;
            if (_cursor.isNull(_cursorIndexOfNumber)) {
              _tmpNumber = null;
            } else {
              _tmpNumber = _cursor.getString(_cursorIndexOfNumber);
            }
            _item.number = _tmpNumber;
            final LocalContact _tmpContact;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfContact)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfContact);
            }
            // As with the date, a NULL contact column reaches JsonUtil.parseContact as null.
            _tmpContact = JsonUtil.parseContact(_tmp_2);
            _item.contact = _tmpContact;
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing in finally releases the cursor even when a column lookup or parse throws.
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
  public void insertAll(final List<CallRecord> callRecords) {
    // Same guard as in clear; this method blocks.
    database.assertNotSuspendingTransaction();
    // The whole list goes in one transaction, so a failure on any record rolls back the records
    // before it.
    database.beginTransaction();
    try {
      // The adapter binds and executes its statement once per record in list order; with OR
      // REPLACE, a later record colliding with an earlier one in the same list overwrites it.
      insertionAdapter.insert(callRecords);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  /**
   * Reports that no database-level type converters are needed; the JSON conversions are called
   * directly through JsonUtil.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
