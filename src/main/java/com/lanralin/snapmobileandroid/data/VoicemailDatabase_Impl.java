/*
 * Implements the voicemail database on top of a SQLite open helper whose delegate creates, drops,
 * validates and opens the single voicemail_table. Room asks for the open helper and the
 * invalidation tracker while it sets up. When the database opens, onOpen stores the connection and
 * starts change tracking before the registered callbacks run. The DAO is created lazily once and
 * then shared. The schema written by createAllTables and the column map in onValidateSchema
 * describe the same table, so the two must change together.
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

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.dao.VoicemailDao;
import app.dao.VoicemailDaoImpl;

@SuppressWarnings({"unchecked", "deprecation"})
public final class VoicemailDatabase_Impl extends VoicemailDatabase {
  private volatile VoicemailDao dao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 2 passed to the delegate is the schema version. The two strings after the delegate are
    // the identity hash and the legacy hash that RoomOpenHelper checks on open.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // record_time is the primary key, so rows are identified by their record time. vmail_url
        // and is_forwarded are the other NOT NULL columns. `index` is backquoted because it is an
        // SQL keyword.
        db.execSQL("CREATE TABLE IF NOT EXISTS `voicemail_table` (`from_name` TEXT, `record_time` TEXT NOT NULL, `duration` TEXT, `vmail_url` TEXT NOT NULL, `transcription` TEXT, `index` TEXT, `from_number` TEXT, `is_forwarded` INTEGER NOT NULL, `type` TEXT, PRIMARY KEY(`record_time`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps one master row, which holds the identity hash compared on later
        // opens.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c0f33becf56060cbebc0ce151b67a1c9')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        // Only voicemail_table is dropped and room_master_table stays. Callbacks hear about the
        // destructive migration after the drop.
        db.execSQL("DROP TABLE IF EXISTS `voicemail_table`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // The connection is stored before tracking is set up and before the callbacks run, so both
        // see an open database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {
        // Any full-text-search sync triggers are dropped before migrating, although this schema
        // declares no FTS tables.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        // Each Column gives the name, affinity, notNull flag, primary-key position (1 only for
        // record_time), no default, and the created-from-entity flag. The map must mirror the
        // CREATE TABLE statement above.
        final HashMap<String, TableInfo.Column> _columnsVoicemailTable = new HashMap<String, TableInfo.Column>(9);
        _columnsVoicemailTable.put("from_name", new TableInfo.Column("from_name", "TEXT", false, 0, null, 1));
        _columnsVoicemailTable.put("record_time", new TableInfo.Column("record_time", "TEXT", true, 1, null, 1));
        _columnsVoicemailTable.put("duration", new TableInfo.Column("duration", "TEXT", false, 0, null, 1));
        _columnsVoicemailTable.put("vmail_url", new TableInfo.Column("vmail_url", "TEXT", true, 0, null, 1));
        _columnsVoicemailTable.put("transcription", new TableInfo.Column("transcription", "TEXT", false, 0, null, 1));
        _columnsVoicemailTable.put("index", new TableInfo.Column("index", "TEXT", false, 0, null, 1));
        _columnsVoicemailTable.put("from_number", new TableInfo.Column("from_number", "TEXT", false, 0, null, 1));
        _columnsVoicemailTable.put("is_forwarded", new TableInfo.Column("is_forwarded", "INTEGER", true, 0, null, 1));
        _columnsVoicemailTable.put("type", new TableInfo.Column("type", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysVoicemailTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesVoicemailTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoVoicemailTable = new TableInfo("voicemail_table", _columnsVoicemailTable, _foreignKeysVoicemailTable, _indicesVoicemailTable);
        final TableInfo _existingVoicemailTable = TableInfo.read(db, "voicemail_table");
        // Any difference in columns, foreign keys or indices from the table on disk makes
        // validation fail. The message prints both the expected and the found description.
        if (! _infoVoicemailTable.equals(_existingVoicemailTable)) {
          return new RoomOpenHelper.ValidationResult(false, "voicemail_table(com.lanralin.snapmobileandroid.models.Voicemail).\n"
                  + " Expected:\n" + _infoVoicemailTable + "\n"
                  + " Found:\n" + _existingVoicemailTable);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "c0f33becf56060cbebc0ce151b67a1c9", "811766fffc64d6ffb559766e77131666");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables or views, so change notifications cover only voicemail_table.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "voicemail_table");
  }

  @Override
  public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No auto-migrations are declared, so version upgrades rely on manual migrations or the
    // destructive fallback.
    return Arrays.asList();
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecs = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecs;
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Registers the converters the DAO declares as required, so Room can check that they were
    // supplied.
    _typeConvertersMap.put(VoicemailDao.class, VoicemailDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public VoicemailDao getVoicemailDao() {
    // Double-checked locking on a volatile field. The fast path skips the lock once the DAO
    // exists, and the second null check inside the lock stops two threads from each building one.
    if (dao != null) {
      return dao;
    } else {
      synchronized(this) {
        if(dao == null) {
          dao = new VoicemailDaoImpl(this);
        }
        return dao;
      }
    }
  }

  @Override
  public void clearAllTables() {
    // This must not run on the main thread. The delete runs inside a transaction, so the clear
    // either completes or leaves the table unchanged.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `voicemail_table`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint writes the log back into the database
      // file. VACUUM, which reclaims file space, runs only when no outer transaction is still
      // open, because it cannot run inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }
}
