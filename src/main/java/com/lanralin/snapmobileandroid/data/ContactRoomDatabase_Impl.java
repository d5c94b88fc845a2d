/*
 * Backs the contact database with the single table contact_table through Room. createOpenHelper
 * wraps a delegate for schema version 17 that Room calls to create, drop, validate and open that
 * table, and passes it to the SQLite open helper taken from the configuration. onOpen publishes
 * the handle and starts invalidation tracking for the table named in createInvalidationTracker.
 * The DAO is built once and shared. clearAllTables deletes every row, checkpoints the write-ahead
 * log and compacts the file when no outer transaction is open.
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

import app.dao.ContactDao;
import app.dao.ContactDaoImpl;


import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ContactRoomDatabase_Impl extends ContactRoomDatabase {
  // Volatile so a DAO published under the lock in contactDao is seen complete by the unlocked
  // fast-path read.
  private volatile ContactDao _contactDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // 17 is the schema version. A file stored at a lower version with no migration is rebuilt by
    // dropAllTables and createAllTables, which discards every contact row.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(17) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // The key spans six columns in the order last_name, first_name, work_number, home_number,
        // cell_number, custom_numbers. Two contacts differing only in other fields, such as id or
        // email, collide. id is NOT NULL but is not part of the key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `contact_table` (`first_name` TEXT NOT NULL, `last_name` TEXT NOT NULL, `work_number` TEXT NOT NULL, `home_number` TEXT NOT NULL, `cell_number` TEXT NOT NULL, `id` INTEGER NOT NULL, `company_name` TEXT, `company_title` TEXT, `work_address` TEXT, `home_address` TEXT, `website` TEXT, `email` TEXT, `custom_numbers` TEXT NOT NULL, `extension` TEXT, `presence` INTEGER NOT NULL, `tags` TEXT, `chatAvailable` INTEGER NOT NULL, `callHistoryFormattedNumber` TEXT, PRIMARY KEY(`last_name`, `first_name`, `work_number`, `home_number`, `cell_number`, `custom_numbers`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // This hash must match the identity string passed to RoomOpenHelper below, or opening the
        // file fails the integrity check.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '605b7de401578f88103b9a7d3be981fc')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `contact_table`");
        // No callbacks were registered when this list is null, so the loop is guarded.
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
        // Assigns mDatabase before internalInitInvalidationTracker(_db) and the callbacks, which may depend on it.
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
        // Removes FTS sync triggers ahead of a migration; contact_table is not an FTS table.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Capacity 18 matches the eighteen columns. Primary-key positions 1 to 6 must repeat the
        // PRIMARY KEY order in createAllTables; for example, last_name is 1 and first_name is 2,
        // not the other way round.
        final HashMap<String, TableInfo.Column> _columnsContactTable = new HashMap<String, TableInfo.Column>(18);
        // the last argument 1 marks a column created from the entity
        _columnsContactTable.put("first_name", new TableInfo.Column("first_name", "TEXT", true, 2, null, 1));
        _columnsContactTable.put("last_name", new TableInfo.Column("last_name", "TEXT", true, 1, null, 1));
        _columnsContactTable.put("work_number", new TableInfo.Column("work_number", "TEXT", true, 3, null, 1));
        _columnsContactTable.put("home_number", new TableInfo.Column("home_number", "TEXT", true, 4, null, 1));
        _columnsContactTable.put("cell_number", new TableInfo.Column("cell_number", "TEXT", true, 5, null, 1));
        // Position 0 marks id as an ordinary NOT NULL column, outside the composite key.
        _columnsContactTable.put("id", new TableInfo.Column("id", "INTEGER", true, 0, null, 1));
        _columnsContactTable.put("company_name", new TableInfo.Column("company_name", "TEXT", false, 0, null, 1));
        _columnsContactTable.put("company_title", new TableInfo.Column("company_title", "TEXT", false, 0, null, 1));
        _columnsContactTable.put("work_address", new TableInfo.Column("work_address", "TEXT", false, 0, null, 1));
        _columnsContactTable.put("home_address", new TableInfo.Column("home_address", "TEXT", false, 0, null, 1));
        _columnsContactTable.put("website", new TableInfo.Column("website", "TEXT", false, 0, null, 1));
        _columnsContactTable.put("email", new TableInfo.Column("email", "TEXT", false, 0, null, 1));
        _columnsContactTable.put("custom_numbers", new TableInfo.Column("custom_numbers", "TEXT", true, 6, null, 1));
        _columnsContactTable.put("extension", new TableInfo.Column("extension", "TEXT", false, 0, null, 1));
        _columnsContactTable.put("presence", new TableInfo.Column("presence", "INTEGER", true, 0, null, 1));
        _columnsContactTable.put("tags", new TableInfo.Column("tags", "TEXT", false, 0, null, 1));
        _columnsContactTable.put("chatAvailable", new TableInfo.Column("chatAvailable", "INTEGER", true, 0, null, 1));
        _columnsContactTable.put("callHistoryFormattedNumber", new TableInfo.Column("callHistoryFormattedNumber", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysContactTable = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesContactTable = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoContactTable = new TableInfo("contact_table", _columnsContactTable, _foreignKeysContactTable, _indicesContactTable);
        // The table found in the file must equal the expected one column for column; otherwise
        // validation fails with an Expected/Found message naming the PhoneContact model.
        final TableInfo _existingContactTable = TableInfo.read(_db, "contact_table");
        if (! _infoContactTable.equals(_existingContactTable)) {
          return new RoomOpenHelper.ValidationResult(false, "contact_table(com.lanralin.snapmobileandroid.models.PhoneContact).\n"
                  + " Expected:\n" + _infoContactTable + "\n"
                  + " Found:\n" + _existingContactTable);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "605b7de401578f88103b9a7d3be981fc", "250c399bebf5fdbe140c0e21dcba5e18");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Observers are notified only for changes to contact_table, the one table here.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "contact_table");
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    // Returns an empty set because no auto-migration specs are declared.
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return Arrays.asList();
  }

  @Override
  public ContactDao contactDao() {
    // The unlocked first read avoids locking once the DAO exists; the second check under the lock
    // stops two threads from both constructing one.
    if (_contactDao != null) {
      return _contactDao;
    } else {
      synchronized(this) {
        if(_contactDao == null) {
          _contactDao = new ContactDaoImpl(this);
        }
        return _contactDao;
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Pairs the DAO interface with the type converters its implementation reports needing.
    _typeConvertersMap.put(ContactDao.class, ContactDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public void clearAllTables() {
    // Fails on the main thread unless main-thread queries were enabled, since the delete and
    // VACUUM block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // DELETE rather than DROP, so the schema and identity row survive for the next open.
      _db.execSQL("DELETE FROM `contact_table`");
      super.setTransactionSuccessful();
    } finally {
      // In finally so an exception from the DELETE still ends the transaction, rolling it back.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM is illegal inside a transaction, so it runs only when none remains open after
      // endTransaction.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }
}
