package com.lanralin.snapmobileandroid.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;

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
  protected b1.h_2 h(DatabaseConfiguration configuration) {
    // Schema version 2; the delegate creates, drops, opens and validates the voicemail table.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void a(b1.g_2 db) {
        // Creates the voicemail table keyed by record_time, so two voicemails with the same
        // record_time share one row.
        db.l("CREATE TABLE IF NOT EXISTS `voicemail_table` (`from_name` TEXT, `record_time` TEXT NOT NULL, `duration` TEXT, `vmail_url` TEXT NOT NULL, `transcription` TEXT, `index` TEXT, `from_number` TEXT, `is_forwarded` INTEGER NOT NULL, `type` TEXT, PRIMARY KEY(`record_time`))");
        db.l("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the schema identity hash that is compared on later opens; it must match the hash
        // passed to the helper below.
        db.l("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c0f33becf56060cbebc0ce151b67a1c9')");
      }

      @Override
      public void b(b1.g_2 db) {
        // Drops the table and then runs every registered callback's destructive handler.
        db.l("DROP TABLE IF EXISTS `voicemail_table`");
        if (h != null) {
          for (int _i = 0, _size = h.size(); _i < _size; _i++) {
            h.get(_i).b(db);
          }
        }
      }

      @Override
      protected void c(b1.g_2 db) {
        if (h != null) {
          for (int _i = 0, _size = h.size(); _i < _size; _i++) {
            h.get(_i).a(db);
          }
        }
      }

      @Override
      public void d(b1.g_2 db) {
        // Keeps the opened database handle before any callbacks run, so they see a ready database.
        a = db;
        v(db);
        if (h != null) {
          for (int _i = 0, _size = h.size(); _i < _size; _i++) {
            h.get(_i).c(db);
          }
        }
      }

      @Override
      public void e(b1.g_2 db) {
      }

      @Override
      public void f(b1.g_2 db) {
        y0.c_2.a(db);
      }

      // Compares the live voicemail_table against the expected nine columns; any difference in
      // type, nullability or primary key fails the open.
      @Override
      protected RoomOpenHelper.ValidationResult g(b1.g_2 db) {
        final HashMap<String, y0.g_2.a_2> _columnsVoicemailTable = new HashMap<String, y0.g_2.a_2>(9);
        _columnsVoicemailTable.put("from_name", new y0.g_2.a_2("from_name", "TEXT", false, 0, null, 1));
        // record_time is the only primary key column (position 1); all others use 0.
        _columnsVoicemailTable.put("record_time", new y0.g_2.a_2("record_time", "TEXT", true, 1, null, 1));
        _columnsVoicemailTable.put("duration", new y0.g_2.a_2("duration", "TEXT", false, 0, null, 1));
        _columnsVoicemailTable.put("vmail_url", new y0.g_2.a_2("vmail_url", "TEXT", true, 0, null, 1));
        _columnsVoicemailTable.put("transcription", new y0.g_2.a_2("transcription", "TEXT", false, 0, null, 1));
        _columnsVoicemailTable.put("index", new y0.g_2.a_2("index", "TEXT", false, 0, null, 1));
        _columnsVoicemailTable.put("from_number", new y0.g_2.a_2("from_number", "TEXT", false, 0, null, 1));
        _columnsVoicemailTable.put("is_forwarded", new y0.g_2.a_2("is_forwarded", "INTEGER", true, 0, null, 1));
        _columnsVoicemailTable.put("type", new y0.g_2.a_2("type", "TEXT", false, 0, null, 1));
        final HashSet<y0.g_2.b_2> _foreignKeysVoicemailTable = new HashSet<y0.g_2.b_2>(0);
        final HashSet<y0.g_2.d_2> _indicesVoicemailTable = new HashSet<y0.g_2.d_2>(0);
        final y0.g_2 _infoVoicemailTable = new y0.g_2("voicemail_table", _columnsVoicemailTable, _foreignKeysVoicemailTable, _indicesVoicemailTable);
        final y0.g_2 _existingVoicemailTable = y0.g_2.a(db, "voicemail_table");
        // On mismatch, the message lists both the expected and the found table layout to make the
        // difference visible.
        if (! _infoVoicemailTable.equals(_existingVoicemailTable)) {
          return new RoomOpenHelper.ValidationResult(false, "voicemail_table(com.lanralin.snapmobileandroid.models.Voicemail).\n"
                  + " Expected:\n" + _infoVoicemailTable + "\n"
                  + " Found:\n" + _existingVoicemailTable);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "c0f33becf56060cbebc0ce151b67a1c9", "811766fffc64d6ffb559766e77131666");
    final b1.h_2.b_2 _sqliteConfig = b1.h_2.b_2.a(configuration.b)
        .c(configuration.c)
        .b(_openCallback)
        .a();
    final b1.h_2 _helper = configuration.a.a(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker g() {
    // No shadow tables or views, so only voicemail_table is tracked for change notifications.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "voicemail_table");
  }

  @Override
  public List<x0.b_2> j(Map<Class<? extends x0.a_2>, x0.a_2> autoMigrationSpecs) {
    // No auto migrations are defined, so schema changes need a manual migration or a rebuild.
    return Arrays.asList();
  }

  @Override
  public Set<Class<? extends x0.a_2>> o() {
    final HashSet<Class<? extends x0.a_2>> _autoMigrationSpecs = new HashSet<Class<? extends x0.a_2>>();
    return _autoMigrationSpecs;
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> p() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(VoicemailDao.class, VoicemailDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // Creates the DAO lazily once; the second null check under the lock keeps two threads from
  // making two instances.
  @Override
  public VoicemailDao getVoicemailDao() {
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
}
