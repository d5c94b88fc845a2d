/*
 * Stores contacts in contact_table and reads them back as observable lists sorted by first name.
 * The constructor prepares an insertion adapter that binds eighteen contact fields to eighteen
 * columns and a shared DELETE statement; insert and clear run these inside transactions. getAll
 * wraps a cursor-reading callable in LiveData driven by Room's invalidation tracker, so it reloads
 * after any write to contact_table. Several fields go to columns whose names differ from the field
 * names, so the insert bind order and the read-back column lookups must be kept in step. The two
 * string lists pass through JsonUtil as JSON strings.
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

import app.calls.LocalContact;
import app.data.convert.JsonUtil;

public final class ContactDaoImpl implements ContactDao {
  private final RoomDatabase database;

  /**
   * Compiled once and reused; its column list and bind indices are positional, so adding a column
   * means changing createQuery, bind and getAll together.
   */
  private final EntityInsertionAdapter<LocalContact> insertionAdapter;

  /**
   * Reusable DELETE statement handed out by acquire and given back by release.
   */
  private final SharedSQLiteStatement clearStatement;

  public ContactDaoImpl(final RoomDatabase database) {
    this.database = database;
    insertionAdapter = new EntityInsertionAdapter<LocalContact>(database) {
      @Override
      public String createQuery() {
        // OR REPLACE makes a row that collides on a unique or primary-key constraint replace the
        // existing one, so inserting a contact again does not fail.
        return "INSERT OR REPLACE INTO `contact_table` (`first_name`,`last_name`,`work_number`,`home_number`,`cell_number`,`id`,`company_name`,`company_title`,`work_address`,`home_address`,`website`,`email`,`custom_numbers`,`extension`,`presence`,`tags`,`chatAvailable`,`callHistoryFormattedNumber`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final LocalContact value) {
        // A null string is bound as SQL NULL; bindString is only reached with a non-null value,
        // and the string fields further down follow the same pattern.
        if (value.getFirstName() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getFirstName());
        }
        if (value.getLastName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getLastName());
        }
        if (value.getWorkNumber() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getWorkNumber());
        }
        if (value.getHomeNumber() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.getHomeNumber());
        }
        if (value.getCellPhone() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.getCellPhone());
        }
        // getPosition is an int written to the id column with no null branch; getAll reads id back
        // into setPosition.
        statement.bindLong(6, value.getPosition());
        if (value.getCompanyName() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, value.getCompanyName());
        }
        if (value.getCompanyTitle() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, value.getCompanyTitle());
        }
        if (value.getWorkAddress() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, value.getWorkAddress());
        }
        if (value.getHomeAddress() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, value.getHomeAddress());
        }
        // emails2 is serialised by JsonUtil.toJsonStringList and stored in the website column,
        // placeholder 11; a null result becomes SQL NULL.
        final String _tmp = JsonUtil.toJsonStringList(value.emails2);
        if (_tmp == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, _tmp);
        }
        // the e-mail addresses are written to the email column and read back from it the same way.
        final String _tmp_1 = JsonUtil.toJsonStringList(value.emails);
        if (_tmp_1 == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, _tmp_1);
        }
        // label goes to custom_numbers as plain text, not JSON.
        if (value.label == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, value.label);
        }
        if (value.getExtension() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, value.getExtension());
        }
        // sortPriority is written to the presence column as an integer.
        statement.bindLong(15, value.sortPriority);
        // groups is stored in the tags column as a plain string.
        if (value.groups == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, value.groups);
        }
        // isStarred is stored in chatAvailable as 1 or 0.
        final int _tmp_2 = value.isStarred() ? 1 : 0;
        statement.bindLong(17, _tmp_2);
        // note is stored in callHistoryFormattedNumber.
        if (value.note == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, value.note);
        }
      }
    };
    clearStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM contact_table";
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
  public void insert(final LocalContact contact) {
    // Same guard as in clear; this method blocks.
    database.assertNotSuspendingTransaction();
    // Even a single insert runs in an explicit transaction, so a failure leaves the table
    // unchanged and the commit goes through endTransaction, where observers are refreshed.
    database.beginTransaction();
    try {
      insertionAdapter.insert(contact);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public LiveData<List<LocalContact>> getAll() {
    // Ascending by first_name; SQLite orders NULL before any text, so contacts with no first name
    // come first.
    final String _sql = "SELECT * FROM contact_table ORDER BY first_name ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The callable runs when the LiveData becomes active and again each time contact_table is
    // invalidated, not at this call; false means it is not wrapped in a transaction.
    return database.getInvalidationTracker().createLiveData(new String[]{"contact_table"}, false, new Callable<List<LocalContact>>() {
      @Override
      public List<LocalContact> call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          // Indices are resolved by column name once per run, and a missing column throws, so
          // these names must match the insert query.
          final int _cursorIndexOfFirstName = CursorUtil.getColumnIndexOrThrow(_cursor, "first_name");
          final int _cursorIndexOfLastName = CursorUtil.getColumnIndexOrThrow(_cursor, "last_name");
          final int _cursorIndexOfWorkNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "work_number");
          final int _cursorIndexOfHomeNumber = CursorUtil.getColumnIndexOrThrow(_cursor, "home_number");
          final int _cursorIndexOfCellPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "cell_number");
          // The id column feeds position, mirroring bind placeholder 6.
          final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCompanyName = CursorUtil.getColumnIndexOrThrow(_cursor, "company_name");
          final int _cursorIndexOfCompanyTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "company_title");
          final int _cursorIndexOfWorkAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "work_address");
          final int _cursorIndexOfHomeAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "home_address");
          // The website column holds emails2, mirroring bind placeholder 11.
          final int _cursorIndexOfEmails2 = CursorUtil.getColumnIndexOrThrow(_cursor, "website");
          // The email column is read into the e-mail addresses, mirroring insert.
          final int _cursorIndexOfWebsites = CursorUtil.getColumnIndexOrThrow(_cursor, "email");
          // As in bind, custom_numbers feeds label, presence feeds sortPriority, tags feeds
          // groups, chatAvailable feeds isStarred and callHistoryFormattedNumber feeds note.
          final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "custom_numbers");
          final int _cursorIndexOfExtension = CursorUtil.getColumnIndexOrThrow(_cursor, "extension");
          final int _cursorIndexOfSortPriority = CursorUtil.getColumnIndexOrThrow(_cursor, "presence");
          final int _cursorIndexOfGroups = CursorUtil.getColumnIndexOrThrow(_cursor, "tags");
          final int _cursorIndexOfIsStarred = CursorUtil.getColumnIndexOrThrow(_cursor, "chatAvailable");
          final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "callHistoryFormattedNumber");
          // Sized to the row count; an empty table gives an empty list, never null.
          final List<LocalContact> _result = new ArrayList<LocalContact>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final LocalContact _item;
            // Built with the no-argument constructor and filled by setters and direct field
            // writes.
            _item = new LocalContact();
            final String _tmpFirstName;
            if (_cursor.isNull(_cursorIndexOfFirstName)) {
              _tmpFirstName = null;
            } else {
              _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
            }
            _item.setFirstName(_tmpFirstName);
            final String _tmpLastName;
            if (_cursor.isNull(_cursorIndexOfLastName)) {
              _tmpLastName = null;
            } else {
              _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
            }
            _item.setLastName(_tmpLastName);
            final String _tmpWorkNumber;
            if (_cursor.isNull(_cursorIndexOfWorkNumber)) {
              _tmpWorkNumber = null;
            } else {
              _tmpWorkNumber = _cursor.getString(_cursorIndexOfWorkNumber);
            }
            _item.setWorkNumber(_tmpWorkNumber);
            final String _tmpHomeNumber;
            if (_cursor.isNull(_cursorIndexOfHomeNumber)) {
              _tmpHomeNumber = null;
            } else {
              _tmpHomeNumber = _cursor.getString(_cursorIndexOfHomeNumber);
            }
            _item.setHomeNumber(_tmpHomeNumber);
            final String _tmpCellPhone;
            if (_cursor.isNull(_cursorIndexOfCellPhone)) {
              _tmpCellPhone = null;
            } else {
              _tmpCellPhone = _cursor.getString(_cursorIndexOfCellPhone);
            }
            _item.setCellPhone(_tmpCellPhone);
            final int _tmpPosition;
            _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
            _item.setPosition(_tmpPosition);
            final String _tmpCompanyName;
            if (_cursor.isNull(_cursorIndexOfCompanyName)) {
              _tmpCompanyName = null;
            } else {
              _tmpCompanyName = _cursor.getString(_cursorIndexOfCompanyName);
            }
            _item.setCompanyName(_tmpCompanyName);
            final String _tmpCompanyTitle;
            if (_cursor.isNull(_cursorIndexOfCompanyTitle)) {
              _tmpCompanyTitle = null;
            } else {
              _tmpCompanyTitle = _cursor.getString(_cursorIndexOfCompanyTitle);
            }
            _item.setCompanyTitle(_tmpCompanyTitle);
            final String _tmpWorkAddress;
            if (_cursor.isNull(_cursorIndexOfWorkAddress)) {
              _tmpWorkAddress = null;
            } else {
              _tmpWorkAddress = _cursor.getString(_cursorIndexOfWorkAddress);
            }
            _item.setWorkAddress(_tmpWorkAddress);
            final String _tmpHomeAddress;
            if (_cursor.isNull(_cursorIndexOfHomeAddress)) {
              _tmpHomeAddress = null;
            } else {
              _tmpHomeAddress = _cursor.getString(_cursorIndexOfHomeAddress);
            }
            _item.setHomeAddress(_tmpHomeAddress);
            final ArrayList<String> _tmpEmails2;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfEmails2)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfEmails2);
            }
            // A NULL column reaches JsonUtil.parseStringList as null, so what a missing list
            // becomes is decided there; the email column below works the same way.
            _tmpEmails2 = JsonUtil.parseStringList(_tmp);
            _item.emails2 = _tmpEmails2;
            final ArrayList<String> _tmpWebsites;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfWebsites)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfWebsites);
            }
            _tmpWebsites = JsonUtil.parseStringList(_tmp_1);
            _item.emails = _tmpWebsites;
            if (_cursor.isNull(_cursorIndexOfLabel)) {
              _item.label = null;
            } else {
              _item.label = _cursor.getString(_cursorIndexOfLabel);
            }
            final String _tmpExtension;
            if (_cursor.isNull(_cursorIndexOfExtension)) {
              _tmpExtension = null;
            } else {
              _tmpExtension = _cursor.getString(_cursorIndexOfExtension);
            }
            _item.setExtension(_tmpExtension);
            // Integer columns are read with getInt and have no NULL branch, unlike the string
            // columns.
            _item.sortPriority = _cursor.getInt(_cursorIndexOfSortPriority);
            if (_cursor.isNull(_cursorIndexOfGroups)) {
              _item.groups = null;
            } else {
              _item.groups = _cursor.getString(_cursorIndexOfGroups);
            }
            final boolean _tmpIsStarred;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsStarred);
            // Any nonzero value means starred, e.g. stored 1 gives true and 0 gives false.
            _tmpIsStarred = _tmp_2 != 0;
            _item.setStarred(_tmpIsStarred);
            if (_cursor.isNull(_cursorIndexOfNote)) {
              _item.note = null;
            } else {
              _item.note = _cursor.getString(_cursorIndexOfNote);
            }
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closed in finally so the cursor is released even if a lookup or parse throws.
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

  /**
   * Reports that no database-level type converters are needed because the list conversions call
   * JsonUtil directly.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
