package com.lanralin.snapmobileandroid.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import app.dao.CallHistoryDao;
import app.dao.CallHistoryDaoImpl;

import b1.g_2;
import b1.h_2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CallHistoryDatabase_Impl extends CallHistoryDatabase {
  private volatile CallHistoryDao _callHistoryDao;

  @Override
  protected h_2 createOpenHelper(DatabaseConfiguration config) {
    // The delegate is built for schema version 2; changing the entity means bumping this number
    // and updating both hashes.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
      @Override
      public void a(g_2 _db) {
        // The primary key is (time, number), so two calls with the same time and number share one
        // row.
        _db.l("CREATE TABLE IF NOT EXISTS `call_history_table` (`isRefreshed` INTEGER NOT NULL, `currentDate` TEXT, `duration` INTEGER NOT NULL, `time` TEXT NOT NULL, `type` INTEGER NOT NULL, `name` TEXT, `number` TEXT NOT NULL, `contact` TEXT, PRIMARY KEY(`time`, `number`))");
        _db.l("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 stores the identity hash, which is checked on open against the hash passed to
        // RoomOpenHelper below.
        _db.l("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '20196771408e88e2fc00e4da82379af4')");
      }

      @Override
      public void b(g_2 _db) {
        // Drops the table before the registered callbacks run, as part of destructive recreation.
        _db.l("DROP TABLE IF EXISTS `call_history_table`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).b(_db);
          }
        }
      }

      @Override
      protected void c(g_2 _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).a(_db);
          }
        }
      }

      @Override
      public void d(g_2 _db) {
        // The open database must be stored before v(_db) and the open callbacks run, since they
        // may use mDatabase.
        mDatabase = _db;
        v(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).c(_db);
          }
        }
      }

      @Override
      public void e(g_2 _db) {
      }

      @Override
      public void f(g_2 _db) {
        y0.c_2.a(_db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult g(g_2 _db) {
        // Eight columns are expected; the fourth argument gives a column's 1-based position in the
        // primary key and is 0 when the column is not part of the key, so time is 1 and number is
        // 2.
        final HashMap<String, y0.g_2.a_2> _columnsCallHistoryTable = new HashMap<String, y0.g_2.a_2>(8);
        // the last argument 1 marks a column created from the entity
        _columnsCallHistoryTable.put("isRefreshed", new y0.g_2.a_2("isRefreshed", "INTEGER", true, 0, null, 1));
        _columnsCallHistoryTable.put("currentDate", new y0.g_2.a_2("currentDate", "TEXT", false, 0, null, 1));
        _columnsCallHistoryTable.put("duration", new y0.g_2.a_2("duration", "INTEGER", true, 0, null, 1));
        _columnsCallHistoryTable.put("time", new y0.g_2.a_2("time", "TEXT", true, 1, null, 1));
        _columnsCallHistoryTable.put("type", new y0.g_2.a_2("type", "INTEGER", true, 0, null, 1));
        _columnsCallHistoryTable.put("name", new y0.g_2.a_2("name", "TEXT", false, 0, null, 1));
        _columnsCallHistoryTable.put("number", new y0.g_2.a_2("number", "TEXT", true, 2, null, 1));
        _columnsCallHistoryTable.put("contact", new y0.g_2.a_2("contact", "TEXT", false, 0, null, 1));
        final HashSet<y0.g_2.b_2> _foreignKeysCallHistoryTable = new HashSet<y0.g_2.b_2>(0);
        final HashSet<y0.g_2.d_2> _indicesCallHistoryTable = new HashSet<y0.g_2.d_2>(0);
        final y0.g_2 _infoCallHistoryTable = new y0.g_2("call_history_table", _columnsCallHistoryTable, _foreignKeysCallHistoryTable, _indicesCallHistoryTable);
        final y0.g_2 _existingCallHistoryTable = y0.g_2.a(_db, "call_history_table");
        // A mismatch returns a failed result that carries both the expected and the found schema
        // text, which helps diagnose a missed migration.
        if (! _infoCallHistoryTable.equals(_existingCallHistoryTable)) {
          return new RoomOpenHelper.ValidationResult(false, "call_history_table(com.lanralin.snapmobileandroid.models.CallHistory).\n"
                  + " Expected:\n" + _infoCallHistoryTable + "\n"
                  + " Found:\n" + _existingCallHistoryTable);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "20196771408e88e2fc00e4da82379af4", "54472c0ff62f8175a0792373deb41d4f");
    final h_2.b_2 _sqliteConfig = h_2.b_2.a(config.b)
            .c(config.c).b(_openCallback).a();
    final h_2 _helper = config.a.a(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker g() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only call_history_table is observed for changes; there are no shadow tables or views.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "call_history_table");
  }

  @Override
  public Set<Class<? extends x0.a_2>> o() {
    final HashSet<Class<? extends x0.a_2>> _autoMigrationSpecsSet = new HashSet<Class<? extends x0.a_2>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<x0.b_2> getAutoMigrations(
      final Map<Class<? extends x0.a_2>, x0.a_2> autoMigrationSpecs) {
    return Arrays.asList();
  }

  @Override
  public CallHistoryDao callHistoryDao() {
    // Fast path without locking; the volatile field makes a DAO published under the lock visible
    // to other threads.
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
  protected Map<Class<?>, List<Class<?>>> p() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(CallHistoryDao.class, CallHistoryDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }
}
