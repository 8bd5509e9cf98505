package com.welviro.slnkptt;

import android.database.Cursor;

import androidx.room.RoomDatabase;

import roomruntime.EntityDeletionOrUpdateAdapter;
import roomruntime.EntityInsertionAdapter;
import roomruntime.RoomSQLiteQuery;
import roomruntime.SharedSQLiteStatement;
import roomutil.CursorUtil;
import roomutil.DBUtil;
import sqlitedb.SupportSQLiteStatement;

public final class SessionDaoImpl implements SessionDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<PttRecord> __insertionAdapterOfPttRecord;

  private final EntityDeletionOrUpdateAdapter<PttRecord> __deletionAdapterOfPttRecord;

  private final EntityDeletionOrUpdateAdapter<PttRecord> __updateAdapterOfPttRecord;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public SessionDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPttRecord = new EntityInsertionAdapter<PttRecord>(__db) {
      @Override
      public String d() {
        // OR ABORT makes a duplicate id fail with a constraint error instead of replacing the row.
        return "INSERT OR ABORT INTO `session` (`id`,`audioStats`,`localId`,`serialNo`,`focusChannel`,`channelState`,`farSerialno`,`farId`) VALUES (?,?,?,?,?,?,?,?)";
      }

      @Override
      public void g(SupportSQLiteStatement stmt, PttRecord value) {
        // Bind positions 1 to 8 follow the column order in the INSERT text. Null fields are bound
        // with r, others with j.
        stmt.k(1, value.id);
        if (value.audioStats == null) {
          stmt.r(2);
        } else {
          stmt.j(2, value.audioStats);
        }
        if (value.localId == null) {
          stmt.r(3);
        } else {
          stmt.j(3, value.localId);
        }
        if (value.serialNo == null) {
          stmt.r(4);
        } else {
          stmt.j(4, value.serialNo);
        }
        if (value.focusChannel == null) {
          stmt.r(5);
        } else {
          stmt.j(5, value.focusChannel);
        }
        if (value.channelState == null) {
          stmt.r(6);
        } else {
          stmt.j(6, value.channelState);
        }
        if (value.farSerialno == null) {
          stmt.r(7);
        } else {
          stmt.j(7, value.farSerialno);
        }
        if (value.farId == null) {
          stmt.r(8);
        } else {
          stmt.j(8, value.farId);
        }
      }
    };
    this.__deletionAdapterOfPttRecord = new EntityDeletionOrUpdateAdapter<PttRecord>(__db) {
      @Override
      public String d() {
        // Matches rows by primary key only.
        return "DELETE FROM `session` WHERE `id` = ?";
      }

      @Override
      public void g(SupportSQLiteStatement stmt, PttRecord value) {
        stmt.k(1, value.id);
      }
    };
    this.__updateAdapterOfPttRecord = new EntityDeletionOrUpdateAdapter<PttRecord>(__db) {
      @Override
      public String d() {
        // The id is set and also used as the WHERE key, so a record whose id has no row updates
        // nothing.
        return "UPDATE OR ABORT `session` SET `id` = ?,`audioStats` = ?,`localId` = ?,`serialNo` = ?,`focusChannel` = ?,`channelState` = ?,`farSerialno` = ?,`farId` = ? WHERE `id` = ?";
      }

      @Override
      public void g(SupportSQLiteStatement stmt, PttRecord value) {
        stmt.k(1, value.id);
        if (value.audioStats == null) {
          stmt.r(2);
        } else {
          stmt.j(2, value.audioStats);
        }
        if (value.localId == null) {
          stmt.r(3);
        } else {
          stmt.j(3, value.localId);
        }
        if (value.serialNo == null) {
          stmt.r(4);
        } else {
          stmt.j(4, value.serialNo);
        }
        if (value.focusChannel == null) {
          stmt.r(5);
        } else {
          stmt.j(5, value.focusChannel);
        }
        if (value.channelState == null) {
          stmt.r(6);
        } else {
          stmt.j(6, value.channelState);
        }
        if (value.farSerialno == null) {
          stmt.r(7);
        } else {
          stmt.j(7, value.farSerialno);
        }
        if (value.farId == null) {
          stmt.r(8);
        } else {
          stmt.j(8, value.farId);
        }
        // Position 9 is the WHERE id; it must match the id bound at position 1 for the row to be
        // found.
        stmt.k(9, value.id);
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String d() {
        // Clears every row, with no WHERE clause.
        final String _query = "DELETE from session";
        return _query;
      }
    };
  }

  @Override
  public void insert(final PttRecord gre) {
    // The g call in finally runs even when the insert throws, so each c call is always paired with
    // a g call.
    __db.b();
    __db.c();
    try {
      __insertionAdapterOfPttRecord.h(gre);
      __db.r();
    } finally {
      __db.g();
    }
  }

  @Override
  public void update(final PttRecord gre) {
    __db.b();
    __db.c();
    try {
      __updateAdapterOfPttRecord.h(gre);
      __db.r();
    } finally {
      __db.g();
    }
  }

  @Override
  public void deleteAll() {
    __db.b();
    // The shared statement is handed back through f in finally, whether or not the delete
    // succeeds.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.a();
    __db.c();
    try {
      _stmt.n();
      __db.r();
    } finally {
      __db.g();
      __preparedStmtOfDeleteAll.f(_stmt);
    }
  }

  @Override
  public PttRecord getSession() {
    // The query has no ORDER BY. Only the first row returned is read.
    final String _sql = "SELECT * from session";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.f(_sql, 0);
    __db.b();
    final Cursor _cursor = DBUtil.b(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.b(_cursor, "id");
      final int _cursorIndexOfAudioStats = CursorUtil.b(_cursor, "audioStats");
      final int _cursorIndexOfLocalId = CursorUtil.b(_cursor, "localId");
      final int _cursorIndexOfSerialNo = CursorUtil.b(_cursor, "serialNo");
      final int _cursorIndexOfFocusChannel = CursorUtil.b(_cursor, "focusChannel");
      final int _cursorIndexOfChannelState = CursorUtil.b(_cursor, "channelState");
      final int _cursorIndexOfFarSerialno = CursorUtil.b(_cursor, "farSerialno");
      final int _cursorIndexOfFarId = CursorUtil.b(_cursor, "farId");
      final PttRecord _result;
      if (_cursor.moveToFirst()) {
        _result = new PttRecord();
        _result.id = _cursor.getInt(_cursorIndexOfId);
        _result.audioStats = _cursor.getString(_cursorIndexOfAudioStats);
        _result.localId = _cursor.getString(_cursorIndexOfLocalId);
        _result.serialNo = _cursor.getString(_cursorIndexOfSerialNo);
        _result.focusChannel = _cursor.getString(_cursorIndexOfFocusChannel);
        _result.channelState = _cursor.getString(_cursorIndexOfChannelState);
        _result.farSerialno = _cursor.getString(_cursorIndexOfFarSerialno);
        _result.farId = _cursor.getString(_cursorIndexOfFarId);
      } else {
        // Returns null when the table is empty.
        _result = null;
      }
      return _result;
    } finally {
      // The cursor and query are freed even if reading a column throws.
      _cursor.close();
      _statement.t();
    }
  }
}
