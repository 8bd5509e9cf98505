/*
 * Room-style implementation of SessionDao over the session table of the RoomDatabase passed in.
 * The constructor prepares an insertion adapter, update and deletion adapters and a shared
 * delete-all statement; each adapter supplies SQL text and binds a PttRecord's fields into
 * numbered parameters. Writes run inside a transaction that commits only if the statement returns
 * without throwing. getSession reads the first row of the table, maps each column by name, and
 * returns null when the table is empty.
 */
package com.welviro.slnkptt;

import android.database.Cursor;

import androidx.room.RoomDatabase;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class SessionDaoImpl implements SessionDao {
  /**
   * Every adapter, transaction and query in this class runs against this one database.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<PttRecord> __insertionAdapterOfPttRecord;

  private final EntityDeletionOrUpdateAdapter<PttRecord> __deletionAdapterOfPttRecord;

  private final EntityDeletionOrUpdateAdapter<PttRecord> __updateAdapterOfPttRecord;

  /**
   * One statement object reused across calls; acquire and release in deleteAll hand it out and
   * back.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public SessionDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPttRecord = new EntityInsertionAdapter<PttRecord>(__db) {
      @Override
      public String createQuery() {
        // With OR ABORT, inserting a record whose id already has a row makes the insert throw; the
        // exception leaves insert before setTransactionSuccessful, so nothing is committed.
        return "INSERT OR ABORT INTO `session` (`id`,`audioStats`,`localId`,`serialNo`,`focusChannel`,`channelState`,`farSerialno`,`farId`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PttRecord value) {
        // Bind positions 1 to 8 follow the column order in the INSERT text. Null fields are bound
        // with bindNull, others with bindString.
        stmt.bindLong(1, value.id);
        if (value.audioStats == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.audioStats);
        }
        if (value.localId == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.localId);
        }
        if (value.serialNo == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.serialNo);
        }
        if (value.focusChannel == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.focusChannel);
        }
        if (value.channelState == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.channelState);
        }
        if (value.farSerialno == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.farSerialno);
        }
        if (value.farId == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.farId);
        }
      }
    };
    this.__deletionAdapterOfPttRecord = new EntityDeletionOrUpdateAdapter<PttRecord>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `session` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PttRecord value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__updateAdapterOfPttRecord = new EntityDeletionOrUpdateAdapter<PttRecord>(__db) {
      @Override
      public String createQuery() {
        // All eight columns are rewritten, including id, and the row is found by the ninth
        // parameter; a record whose id has no row updates nothing and raises no error.
        return "UPDATE OR ABORT `session` SET `id` = ?,`audioStats` = ?,`localId` = ?,`serialNo` = ?,`focusChannel` = ?,`channelState` = ?,`farSerialno` = ?,`farId` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PttRecord value) {
        stmt.bindLong(1, value.id);
        if (value.audioStats == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.audioStats);
        }
        if (value.localId == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.localId);
        }
        if (value.serialNo == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.serialNo);
        }
        if (value.focusChannel == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.focusChannel);
        }
        if (value.channelState == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.channelState);
        }
        if (value.farSerialno == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.farSerialno);
        }
        if (value.farId == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.farId);
        }
        // The WHERE id gets the same value as position 1, so an update always rewrites a row in
        // place and never moves it to a new id.
        stmt.bindLong(9, value.id);
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause, so every row of the table is removed.
        final String _query = "DELETE from session";
        return _query;
      }
    };
  }

  @Override
  public void insert(final PttRecord record) {
    // The endTransaction call in finally runs even when the insert throws, so each
    // beginTransaction call is always paired with an endTransaction call.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfPttRecord.insert(record);
      // If this line is not reached, endTransaction rolls the transaction back instead of
      // committing.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final PttRecord record) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the count of changed rows, which is discarded, so a missing row is not
      // reported to the caller.
      __updateAdapterOfPttRecord.handle(record);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is handed back through release in finally, whether or not the delete
    // succeeds.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // The deleted-row count is discarded; an already empty table is not an error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public PttRecord getSession() {
    final String _sql = "SELECT * from session";
    // Zero bind arguments, since the query has no placeholders; the statement is released in
    // finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The null argument passes no cancellation signal, so the query runs to completion.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // getColumnIndexOrThrow throws if a column is missing from the result, so a schema mismatch
      // fails here before any row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfAudioStats = CursorUtil.getColumnIndexOrThrow(_cursor, "audioStats");
      final int _cursorIndexOfLocalId = CursorUtil.getColumnIndexOrThrow(_cursor, "localId");
      final int _cursorIndexOfSerialNo = CursorUtil.getColumnIndexOrThrow(_cursor, "serialNo");
      final int _cursorIndexOfFocusChannel = CursorUtil.getColumnIndexOrThrow(_cursor, "focusChannel");
      final int _cursorIndexOfChannelState = CursorUtil.getColumnIndexOrThrow(_cursor, "channelState");
      final int _cursorIndexOfFarSerialno = CursorUtil.getColumnIndexOrThrow(_cursor, "farSerialno");
      final int _cursorIndexOfFarId = CursorUtil.getColumnIndexOrThrow(_cursor, "farId");
      final PttRecord _result;
      // Only the first row is mapped and any further rows are ignored; an empty table yields null,
      // so callers must check for null.
      if (_cursor.moveToFirst()) {
        _result = new PttRecord();
        // id is read back as an int though it was bound with bindLong on write.
        _result.id = _cursor.getInt(_cursorIndexOfId);
        _result.audioStats = _cursor.getString(_cursorIndexOfAudioStats);
        _result.localId = _cursor.getString(_cursorIndexOfLocalId);
        _result.serialNo = _cursor.getString(_cursorIndexOfSerialNo);
        _result.focusChannel = _cursor.getString(_cursorIndexOfFocusChannel);
        _result.channelState = _cursor.getString(_cursorIndexOfChannelState);
        _result.farSerialno = _cursor.getString(_cursorIndexOfFarSerialno);
        _result.farId = _cursor.getString(_cursorIndexOfFarId);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query happen even if mapping a column throws.
      _cursor.close();
      _statement.release();
    }
  }
}
