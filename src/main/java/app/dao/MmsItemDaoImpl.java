/*
 * Stores media items in mms_item_table and reads them back as observable lists, newest
 * date_modified first. The constructor prepares an insertion adapter that binds seven item fields
 * and a shared DELETE statement, which insert and clear run inside transactions. getAll gives
 * Room's invalidation tracker a callable that maps each row to a new MediaItem through its
 * constructor, so the LiveData reloads after any write to the table. The content URI is stored as
 * a string converted through JsonUtil in both directions.
 */
package app.dao;

import android.database.Cursor;
import android.net.Uri;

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

import app.calls.MediaItem;
import app.data.convert.JsonUtil;

public final class MmsItemDaoImpl implements MmsItemDao {
  private final RoomDatabase database;

  /**
   * Compiled once and reused; the column list in createQuery and the bind indices are positional
   * and must change together with the lookups in getAll.
   */
  private final EntityInsertionAdapter<MediaItem> insertionAdapter;

  /**
   * Reusable DELETE statement handed out by acquire and given back by release.
   */
  private final SharedSQLiteStatement clearStatement;

  public MmsItemDaoImpl(final RoomDatabase database) {
    this.database = database;
    insertionAdapter = new EntityInsertionAdapter<MediaItem>(database) {
      @Override
      public String createQuery() {
        // OR REPLACE overwrites an existing row that collides on a unique or primary-key
        // constraint instead of failing.
        return "INSERT OR REPLACE INTO `mms_item_table` (`content_uri`,`date_modified`,`is_video`,`relative_path`,`name`,`duration`,`size`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final MediaItem value) {
        // The Uri is turned into a string by JsonUtil.uriToString; a null result is bound as SQL
        // NULL.
        final String _tmp = JsonUtil.uriToString(value.getUri());
        if (_tmp == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, _tmp);
        }
        // dateModified is bound as a long; getAll reads it back with getLong and sorts on it.
        statement.bindLong(2, value.getDateModified());
        // isVideo is stored as 1 or 0.
        final int _tmp_1 = value.isVideo() ? 1 : 0;
        statement.bindLong(3, _tmp_1);
        if (value.getRelativePath() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.getRelativePath());
        }
        if (value.getName() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.getName());
        }
        // Duration and size are numeric with no null branch.
        statement.bindLong(6, value.getDuration());
        statement.bindLong(7, value.getSize());
      }
    };
    clearStatement = new SharedSQLiteStatement(database) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM mms_item_table";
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
  public LiveData<List<MediaItem>> getAll() {
    // Descending by date_modified, so a row with 200 comes before one with 100; the query has no
    // bind arguments, hence the 0.
    final String _sql = "SELECT * FROM mms_item_table ORDER BY date_modified DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The callable runs when the LiveData becomes active and again each time mms_item_table is
    // invalidated, not at this call; false means it is not wrapped in a transaction.
    return database.getInvalidationTracker().createLiveData(new String[]{"mms_item_table"}, false, new Callable<List<MediaItem>>() {
      @Override
      public List<MediaItem> call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          // Indices are resolved by column name once per run, and a missing column throws, so
          // these names must match the insert query.
          final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "content_uri");
          final int _cursorIndexOfDateModified = CursorUtil.getColumnIndexOrThrow(_cursor, "date_modified");
          final int _cursorIndexOfIsVideo = CursorUtil.getColumnIndexOrThrow(_cursor, "is_video");
          final int _cursorIndexOfRelativePath = CursorUtil.getColumnIndexOrThrow(_cursor, "relative_path");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
          final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
          // Sized to the row count; an empty table gives an empty list, never null.
          final List<MediaItem> _result = new ArrayList<MediaItem>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Uri _tmpUri;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfUri)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfUri);
            }
            // A NULL content_uri reaches JsonUtil.parseUri as null; what comes out is decided
            // there.
            _tmpUri = JsonUtil.parseUri(_tmp);
            final long _tmpDateModified;
            _tmpDateModified = _cursor.getLong(_cursorIndexOfDateModified);
            final boolean _tmpIsVideo;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsVideo);
            // Any nonzero value marks a video, e.g. 1 gives true and 0 gives false.
            _tmpIsVideo = _tmp_1 != 0;
            final String _tmpRelativePath;
            if (_cursor.isNull(_cursorIndexOfRelativePath)) {
              _tmpRelativePath = null;
            } else {
              _tmpRelativePath = _cursor.getString(_cursorIndexOfRelativePath);
            }
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final int _tmpDuration;
            _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
            final int _tmpSize;
            _tmpSize = _cursor.getInt(_cursorIndexOfSize);
            // MediaItem's constructor takes relativePath before isVideo, unlike the column order,
            // so arguments here follow the constructor, not the table.
            _result.add(new MediaItem(_tmpUri,_tmpDateModified,_tmpRelativePath,_tmpIsVideo,_tmpName,_tmpDuration,_tmpSize));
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

  @Override
  public void insert(final MediaItem mediaItemEntity) {
    // Same guard as in clear; this method blocks.
    database.assertNotSuspendingTransaction();
    // The single insert runs in an explicit transaction, so a failure leaves the table unchanged
    // and the commit refreshes observers of getAll.
    database.beginTransaction();
    try {
      insertionAdapter.insert(mediaItemEntity);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  /**
   * Reports that no database-level type converters are needed because the URI conversion calls
   * JsonUtil directly.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
