/*
 * Implements PttDatabase for Room: it builds the open helper that creates, validates and drops the
 * single session table, tracks that table for invalidation, and hands out one lazily created
 * SessionDaoImpl. Room calls createOpenHelper and createInvalidationTracker while it builds the
 * database. The delegate's methods then run as SQLite creates, opens or migrates the file, and
 * each one forwards the event to the registered RoomDatabase callbacks. The schema version is 2,
 * and Room compares the identity hash stored in room_master_table with the hashes given here to
 * detect a changed schema.
 */
package com.welviro.slnkptt;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class PttDatabase_Impl extends PttDatabase {
    /**
     * Volatile so the unlocked first check in sessionDao sees a fully built instance.
     */
    private volatile SessionDao _sessionDao;

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        // There are no shadow or view tables, so only changes to session invalidate observers.
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "session");
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Version 2 is compared with the on-disk version to decide whether to migrate.
        final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // id is the only NOT NULL column and the primary key; every other field is
                // nullable TEXT, including serialNo and focusChannel.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `session` (`id` INTEGER NOT NULL, `audioStats` TEXT, `localId` TEXT, `serialNo` TEXT, `focusChannel` TEXT, `channelState` TEXT, `farSerialno` TEXT, `farId` TEXT, PRIMARY KEY(`id`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Stores the schema identity hash that later opens compare against. INSERT OR
                // REPLACE keeps a single row.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'abb5b9fb78f785c0588585428a90cce9')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Dropping the data is reported to each registered callback as a destructive
                // migration.
                _db.execSQL("DROP TABLE IF EXISTS `session`");
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The database is stored and the tracker set up before callbacks run, so callbacks
                // can already query through Room.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
                // Removes full-text sync triggers after a migration; this schema declares no
                // full-text tables.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                final HashMap<String, TableInfo.Column> _columnsSession = new HashMap<String, TableInfo.Column>(8);
                // The arguments are name, type, not-null, primary-key position, default value and
                // created-from. Only id is not-null, at key position 1.
                _columnsSession.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                _columnsSession.put("audioStats", new TableInfo.Column("audioStats", "TEXT", false, 0, null, 1));
                _columnsSession.put("localId", new TableInfo.Column("localId", "TEXT", false, 0, null, 1));
                _columnsSession.put("serialNo", new TableInfo.Column("serialNo", "TEXT", false, 0, null, 1));
                _columnsSession.put("focusChannel", new TableInfo.Column("focusChannel", "TEXT", false, 0, null, 1));
                _columnsSession.put("channelState", new TableInfo.Column("channelState", "TEXT", false, 0, null, 1));
                _columnsSession.put("farSerialno", new TableInfo.Column("farSerialno", "TEXT", false, 0, null, 1));
                _columnsSession.put("farId", new TableInfo.Column("farId", "TEXT", false, 0, null, 1));
                final HashSet<TableInfo.ForeignKey> _foreignKeysSession = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesSession = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoSession = new TableInfo("session", _columnsSession, _foreignKeysSession, _indicesSession);
                final TableInfo _existingSession = TableInfo.read(_db, "session");
                // Any difference in columns, keys or indices fails validation, and both the
                // expected and the found descriptions go into the message.
                if (!_infoSession.equals(_existingSession)) {
                    return new RoomOpenHelper.ValidationResult(false, "session(com.welviro.slnkptt.PttSession).\n"
                            + " Expected:\n" + _infoSession + "\n"
                            + " Found:\n" + _existingSession);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "abb5b9fb78f785c0588585428a90cce9", "557818a3aeb0579cf3239377ddf445b6");
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    public void clearAllTables() {
        // Throws if called on the main thread, because the delete, checkpoint and VACUUM block.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `session`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Runs even when the delete fails. The full checkpoint moves WAL pages into the main
            // file before VACUUM compacts it.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite rejects VACUUM inside a transaction, so it is skipped while an outer
            // transaction is open.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public SessionDao sessionDao() {
        // Double-checked locking: the lock is taken only before the first DAO exists, and one
        // instance is shared afterward.
        if (_sessionDao != null) {
            return _sessionDao;
        } else {
            synchronized(this) {
                if(_sessionDao == null) {
                    _sessionDao = new SessionDaoImpl(this);
                }
                return _sessionDao;
            }
        }
    }
}
