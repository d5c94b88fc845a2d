package com.lanralin.snapmobileandroid.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

import app.dao.ContactDao;
import app.dao.ContactDaoImpl;

import b1.g_2;
import b1.h_2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ContactRoomDatabase_Impl extends ContactRoomDatabase {
  private volatile ContactDao _contactDao;

  @Override
  protected h_2 createOpenHelper(DatabaseConfiguration config) {
    // Schema version 17. Editing the entity needs a higher version plus new identity hashes, or
    // validation fails.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(17) {
      @Override
      public void a(g_2 _db) {
        // The composite primary key covers six columns, including custom_numbers, so a contact
        // that differs only in custom_numbers is stored as a separate row; id is not part of the
        // key.
        _db.l("CREATE TABLE IF NOT EXISTS `contact_table` (`first_name` TEXT NOT NULL, `last_name` TEXT NOT NULL, `work_number` TEXT NOT NULL, `home_number` TEXT NOT NULL, `cell_number` TEXT NOT NULL, `id` INTEGER NOT NULL, `company_name` TEXT, `company_title` TEXT, `work_address` TEXT, `home_address` TEXT, `website` TEXT, `email` TEXT, `custom_numbers` TEXT NOT NULL, `extension` TEXT, `presence` INTEGER NOT NULL, `tags` TEXT, `chatAvailable` INTEGER NOT NULL, `callHistoryFormattedNumber` TEXT, PRIMARY KEY(`last_name`, `first_name`, `work_number`, `home_number`, `cell_number`, `custom_numbers`))");
        _db.l("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.l("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '605b7de401578f88103b9a7d3be981fc')");
      }

      @Override
      public void b(g_2 _db) {
        // Drops contact_table and then notifies the callbacks during destructive recreation.
        _db.l("DROP TABLE IF EXISTS `contact_table`");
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
        // Assigns mDatabase before v(_db) and the callbacks, which may depend on it.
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
        // Eighteen columns are expected. The primary key order is last_name 1, first_name 2,
        // work_number 3, home_number 4, cell_number 5, custom_numbers 6, which matches the PRIMARY
        // KEY clause above.
        final HashMap<String, y0.g_2.a_2> _columnsContactTable = new HashMap<String, y0.g_2.a_2>(18);
        // the last argument 1 marks a column created from the entity
        _columnsContactTable.put("first_name", new y0.g_2.a_2("first_name", "TEXT", true, 2, null, 1));
        _columnsContactTable.put("last_name", new y0.g_2.a_2("last_name", "TEXT", true, 1, null, 1));
        _columnsContactTable.put("work_number", new y0.g_2.a_2("work_number", "TEXT", true, 3, null, 1));
        _columnsContactTable.put("home_number", new y0.g_2.a_2("home_number", "TEXT", true, 4, null, 1));
        _columnsContactTable.put("cell_number", new y0.g_2.a_2("cell_number", "TEXT", true, 5, null, 1));
        _columnsContactTable.put("id", new y0.g_2.a_2("id", "INTEGER", true, 0, null, 1));
        _columnsContactTable.put("company_name", new y0.g_2.a_2("company_name", "TEXT", false, 0, null, 1));
        _columnsContactTable.put("company_title", new y0.g_2.a_2("company_title", "TEXT", false, 0, null, 1));
        _columnsContactTable.put("work_address", new y0.g_2.a_2("work_address", "TEXT", false, 0, null, 1));
        _columnsContactTable.put("home_address", new y0.g_2.a_2("home_address", "TEXT", false, 0, null, 1));
        _columnsContactTable.put("website", new y0.g_2.a_2("website", "TEXT", false, 0, null, 1));
        _columnsContactTable.put("email", new y0.g_2.a_2("email", "TEXT", false, 0, null, 1));
        _columnsContactTable.put("custom_numbers", new y0.g_2.a_2("custom_numbers", "TEXT", true, 6, null, 1));
        _columnsContactTable.put("extension", new y0.g_2.a_2("extension", "TEXT", false, 0, null, 1));
        _columnsContactTable.put("presence", new y0.g_2.a_2("presence", "INTEGER", true, 0, null, 1));
        _columnsContactTable.put("tags", new y0.g_2.a_2("tags", "TEXT", false, 0, null, 1));
        _columnsContactTable.put("chatAvailable", new y0.g_2.a_2("chatAvailable", "INTEGER", true, 0, null, 1));
        _columnsContactTable.put("callHistoryFormattedNumber", new y0.g_2.a_2("callHistoryFormattedNumber", "TEXT", false, 0, null, 1));
        final HashSet<y0.g_2.b_2> _foreignKeysContactTable = new HashSet<y0.g_2.b_2>(0);
        final HashSet<y0.g_2.d_2> _indicesContactTable = new HashSet<y0.g_2.d_2>(0);
        final y0.g_2 _infoContactTable = new y0.g_2("contact_table", _columnsContactTable, _foreignKeysContactTable, _indicesContactTable);
        final y0.g_2 _existingContactTable = y0.g_2.a(_db, "contact_table");
        // Any column, type, nullability or key-position difference fails validation with both
        // schemas shown in the message.
        if (! _infoContactTable.equals(_existingContactTable)) {
          return new RoomOpenHelper.ValidationResult(false, "contact_table(com.lanralin.snapmobileandroid.models.PhoneContact).\n"
                  + " Expected:\n" + _infoContactTable + "\n"
                  + " Found:\n" + _existingContactTable);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "605b7de401578f88103b9a7d3be981fc", "250c399bebf5fdbe140c0e21dcba5e18");
    final h_2.b_2 _sqliteConfig = h_2.b_2.a(config.b)
            .c(config.c).b(_openCallback).a();
    final h_2 _helper = config.a.a(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker g() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Invalidation covers contact_table only.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "contact_table");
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
  public ContactDao contactDao() {
    // Lazily creates the DAO with double-checked locking on this instance; the volatile field
    // gives safe publication.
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
  protected Map<Class<?>, List<Class<?>>> p() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(ContactDao.class, ContactDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }
}
