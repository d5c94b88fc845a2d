/*
 * Backs the MMS item database with one SQLite table through Room. createOpenHelper wraps a
 * delegate for schema version 1 that creates, drops, validates and opens mms_item_table, and hands
 * it to the configured SQLite open helper. Room calls it on create, open and upgrade. onOpen
 * stores the handle before starting invalidation tracking for the table listed in
 * createInvalidationTracker. The DAO is created lazily and shared, and clearAllTables empties the
 * table and compacts the file.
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

import app.dao.MmsItemDao;
import app.dao.MmsItemDaoImpl;


import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MmsItemDatabase_Impl extends MmsItemDatabase {
  // Volatile so the unlocked read in mmsItemDao sees a DAO assigned under the lock by another
  // thread.
  private volatile MmsItemDao _mmsItemDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // 1 is the schema version; a file whose version differs with no migration gets dropAllTables
    // followed by createAllTables.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // content_uri alone is the primary key, so inserting a second item with the same URI
        // collides; relative_path and name may be null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `mms_item_table` (`content_uri` TEXT NOT NULL, `date_modified` INTEGER NOT NULL, `is_video` INTEGER NOT NULL, `relative_path` TEXT, `name` TEXT, `duration` INTEGER NOT NULL, `size` INTEGER NOT NULL, PRIMARY KEY(`content_uri`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The stored hash is checked against the identity hash given to RoomOpenHelper below on
        // every open; if they differ, the open fails.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd6f3a4138faa95827fb2876bfbf8bc06')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `mms_item_table`");
        // The callback list is absent when none were supplied, hence the null check.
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
        // Stores the database before internalInitInvalidationTracker(_db) and the open callbacks run.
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
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Capacity 7 matches the seven columns; only content_uri has a key position, 1.
        final HashMap<String, TableInfo.Column> _columnsMmsItemTable = new HashMap<String, TableInfo.Column>(7);
        // the last argument 1 marks a column created from the entity
        _columnsMmsItemTable.put("content_uri", new TableInfo.Column("content_uri", "TEXT", true, 1, null, 1));
        _columnsMmsItemTable.put("date_modified", new TableInfo.Column("date_modified", "INTEGER", true, 0, null, 1));
        _columnsMmsItemTable.put("is_video", new TableInfo.Column("is_video", "INTEGER", true, 0, null, 1));
        _columnsMmsItemTable.put("relative_path", new TableInfo.Column("relative_path", "TEXT", false, 0, null, 1));
        _columnsMmsItemTable.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
        _columnsMmsItemTable.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0, null, 1));
        _columnsMmsItemTable.put("size", new TableInfo.Column("size", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMmsItemTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMmsItemTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMmsItemTable = new TableInfo("mms_item_table", _columnsMmsItemTable, _foreignKeysMmsItemTable, _indicesMmsItemTable);
        // Compares the live table with the expected one; a difference in any column's type,
        // nullability or key position returns a failed result naming the MMSItem model.
        final TableInfo _existingMmsItemTable = TableInfo.read(_db, "mms_item_table");
        if (! _infoMmsItemTable.equals(_existingMmsItemTable)) {
          return new RoomOpenHelper.ValidationResult(false, "mms_item_table(com.lanralin.snapmobileandroid.models.MMSItem).\n"
                  + " Expected:\n" + _infoMmsItemTable + "\n"
                  + " Found:\n" + _existingMmsItemTable);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "d6f3a4138faa95827fb2876bfbf8bc06", "5d436dd9b1258c47d6e6f2e24490a658");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only mms_item_table is watched, so only writes to it notify observers.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "mms_item_table");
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
  public MmsItemDao mmsItemDao() {
    // Returns the cached DAO without locking; otherwise it locks and checks again so only one DAO
    // is ever constructed.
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
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Pairs the DAO interface with the converter classes its implementation lists.
    _typeConvertersMap.put(MmsItemDao.class, MmsItemDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread unless main-thread queries were allowed, because the work below
    // blocks.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Deletes the rows but keeps the table and room_master_table in place.
      _db.execSQL("DELETE FROM `mms_item_table`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Checkpoints the write-ahead log fully before compacting; the cursor is closed immediately
      // since its rows are not used.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM fails inside a transaction, so it is skipped while an outer transaction is still
      // active.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }
}
