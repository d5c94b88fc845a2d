package com.lanralin.snapmobileandroid.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import app.dao.MmsItemDao;
import app.dao.MmsItemDaoImpl;

import b1.g_2;
import b1.h_2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MmsItemDatabase_Impl extends MmsItemDatabase {
  private volatile MmsItemDao _mmsItemDao;

  @Override
  protected h_2 createOpenHelper(DatabaseConfiguration config) {
    // Schema version 1. Changing the entity requires bumping it and regenerating the identity
    // hashes.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void a(g_2 _db) {
        // content_uri is the single primary key, so inserting the same URI again targets the same
        // row.
        _db.l("CREATE TABLE IF NOT EXISTS `mms_item_table` (`content_uri` TEXT NOT NULL, `date_modified` INTEGER NOT NULL, `is_video` INTEGER NOT NULL, `relative_path` TEXT, `name` TEXT, `duration` INTEGER NOT NULL, `size` INTEGER NOT NULL, PRIMARY KEY(`content_uri`))");
        _db.l("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.l("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd6f3a4138faa95827fb2876bfbf8bc06')");
      }

      @Override
      public void b(g_2 _db) {
        // Drops the table, then lets the callbacks react, when the database is recreated
        // destructively.
        _db.l("DROP TABLE IF EXISTS `mms_item_table`");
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
        // Stores the database before v(_db) and the open callbacks run.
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
        // Seven columns are expected, with content_uri as the only primary-key column at position
        // 1.
        final HashMap<String, y0.g_2.a_2> _columnsMmsItemTable = new HashMap<String, y0.g_2.a_2>(7);
        // the last argument 1 marks a column created from the entity
        _columnsMmsItemTable.put("content_uri", new y0.g_2.a_2("content_uri", "TEXT", true, 1, null, 1));
        _columnsMmsItemTable.put("date_modified", new y0.g_2.a_2("date_modified", "INTEGER", true, 0, null, 1));
        _columnsMmsItemTable.put("is_video", new y0.g_2.a_2("is_video", "INTEGER", true, 0, null, 1));
        _columnsMmsItemTable.put("relative_path", new y0.g_2.a_2("relative_path", "TEXT", false, 0, null, 1));
        _columnsMmsItemTable.put("name", new y0.g_2.a_2("name", "TEXT", false, 0, null, 1));
        _columnsMmsItemTable.put("duration", new y0.g_2.a_2("duration", "INTEGER", true, 0, null, 1));
        _columnsMmsItemTable.put("size", new y0.g_2.a_2("size", "INTEGER", true, 0, null, 1));
        final HashSet<y0.g_2.b_2> _foreignKeysMmsItemTable = new HashSet<y0.g_2.b_2>(0);
        final HashSet<y0.g_2.d_2> _indicesMmsItemTable = new HashSet<y0.g_2.d_2>(0);
        final y0.g_2 _infoMmsItemTable = new y0.g_2("mms_item_table", _columnsMmsItemTable, _foreignKeysMmsItemTable, _indicesMmsItemTable);
        final y0.g_2 _existingMmsItemTable = y0.g_2.a(_db, "mms_item_table");
        // A schema mismatch returns a failure that shows both the expected and the found table
        // info.
        if (! _infoMmsItemTable.equals(_existingMmsItemTable)) {
          return new RoomOpenHelper.ValidationResult(false, "mms_item_table(com.lanralin.snapmobileandroid.models.MMSItem).\n"
                  + " Expected:\n" + _infoMmsItemTable + "\n"
                  + " Found:\n" + _existingMmsItemTable);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "d6f3a4138faa95827fb2876bfbf8bc06", "5d436dd9b1258c47d6e6f2e24490a658");
    final h_2.b_2 _sqliteConfig = h_2.b_2.a(config.b)
            .c(config.c).b(_openCallback).a();
    final h_2 _helper = config.a.a(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker g() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only mms_item_table is tracked for invalidation.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "mms_item_table");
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
  public MmsItemDao mmsItemDao() {
    // The unsynchronized read is valid because the field is volatile; the lock covers only first
    // creation.
    if (_mmsItemDao != null) {
      return _mmsItemDao;
    } else {
      synchronized(this) {
        if(_mmsItemDao == null) {
          _mmsItemDao = new MmsItemDaoImpl(this);
        }
        return _mmsItemDao;
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> p() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(MmsItemDao.class, MmsItemDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }
}
