/*
 * Backs the call-history database with one SQLite table through Room. createOpenHelper wraps a
 * delegate for schema version 2 that creates, drops, validates and opens call_history_table, and
 * hands it to the SQLite open helper. Room calls that delegate when the file is created, opened or
 * upgraded. onOpen stores the handle and starts invalidation tracking for the table registered in
 * createInvalidationTracker. The DAO is built once on demand and shared, and clearAllTables
 * empties the table and then compacts the file.
 */
package com.lanralin.snapmobileandroid.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.dao.CallHistoryDao;
import app.dao.CallHistoryDaoImpl;


import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CallHistoryDatabase_Impl extends CallHistoryDatabase {
  // Volatile so the unlocked first read in callHistoryDao sees a fully constructed DAO once
  // another thread has set it.
  private volatile CallHistoryDao _callHistoryDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // 2 is the schema version stored in the file. An older file with no migration path goes
    // through dropAllTables then createAllTables, because the builder allows destructive fallback,
    // and all rows are lost.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The primary key is the pair (time, number), so a second row with the same time and
        // number collides with the existing one; time and number must be non-null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `call_history_table` (`isRefreshed` INTEGER NOT NULL, `currentDate` TEXT, `duration` INTEGER NOT NULL, `time` TEXT NOT NULL, `type` INTEGER NOT NULL, `name` TEXT, `number` TEXT NOT NULL, `contact` TEXT, PRIMARY KEY(`time`, `number`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The hash stored under id 42 is compared on every open with the hash passed to
        // RoomOpenHelper below. A mismatch means the schema changed without a version change, and
        // Room refuses to open the database.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '20196771408e88e2fc00e4da82379af4')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `call_history_table`");
        // Callbacks are optional, so the list can be null.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open database must be stored before internalInitInvalidationTracker(_db) and the
        // open callbacks run, since they may use mDatabase.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Clears FTS sync triggers before any migration step runs; this schema declares no FTS
        // table.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Describes the expected table. Primary-key positions 1 for time and 2 for number follow
        // the PRIMARY KEY(`time`, `number`) order, and the notNull flags follow the NOT NULL
        // columns above.
        final HashMap<String, TableInfo.Column> _columnsCallHistoryTable = new HashMap<String, TableInfo.Column>(8);
        // the last argument 1 marks a column created from the entity
        _columnsCallHistoryTable.put("isRefreshed", new TableInfo.Column("isRefreshed", "INTEGER", true, 0, null, 1));
        _columnsCallHistoryTable.put("currentDate", new TableInfo.Column("currentDate", "TEXT", false, 0, null, 1));
        _columnsCallHistoryTable.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, 1));
        _columnsCallHistoryTable.put("time", new TableInfo.Column("time", "TEXT", true, 1, null, 1));
        _columnsCallHistoryTable.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
        _columnsCallHistoryTable.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
        _columnsCallHistoryTable.put("number", new TableInfo.Column("number", "TEXT", true, 2, null, 1));
        _columnsCallHistoryTable.put("contact", new TableInfo.Column("contact", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysCallHistoryTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesCallHistoryTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoCallHistoryTable = new TableInfo("call_history_table", _columnsCallHistoryTable, _foreignKeysCallHistoryTable, _indicesCallHistoryTable);
        // Reads the real table from the file; any difference in a column's type, nullability or
        // key position fails validation with both descriptions in the message.
        final TableInfo _existingCallHistoryTable = TableInfo.read(_db, "call_history_table");
        if (! _infoCallHistoryTable.equals(_existingCallHistoryTable)) {
          return new RoomOpenHelper.ValidationResult(false, "call_history_table(com.lanralin.snapmobileandroid.models.CallHistory).\n"
                  + " Expected:\n" + _infoCallHistoryTable + "\n"
                  + " Found:\n" + _existingCallHistoryTable);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "20196771408e88e2fc00e4da82379af4", "54472c0ff62f8175a0792373deb41d4f");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "call_history_table");
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return Arrays.asList();
  }

  @Override
  public CallHistoryDao callHistoryDao() {
    // Locks on this database only when no DAO exists yet, and checks again inside the lock so two
    // threads cannot each build one.
    if (_callHistoryDao != null) {
      return _callHistoryDao;
    } else {
      synchronized(this) {
        if(_callHistoryDao == null) {
          _callHistoryDao = new CallHistoryDaoImpl(this);
        }
        return _callHistoryDao;
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(CallHistoryDao.class, CallHistoryDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // DELETE keeps the table and room_master_table, so the identity check still passes on the
      // next open.
      _db.execSQL("DELETE FROM `call_history_table`");
      super.setTransactionSuccessful();
    } finally {
      // Runs in finally, so a failing DELETE is rolled back rather than leaving the transaction
      // open.
      super.endTransaction();
      // A full WAL checkpoint writes pending pages into the main file before VACUUM; the cursor is
      // closed at once because only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when the caller still holds an
      // outer one.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }
}
