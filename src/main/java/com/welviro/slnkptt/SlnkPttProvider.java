/*
 * Serves a PTT session record from a Room database through the ContentProvider interface. onCreate
 * builds the database and DAO, and insert and update copy fixed string keys from ContentValues
 * into a PttRecord. query returns the stored record as a cursor with at most one row, and delete
 * clears every record. All three writes lock the class object, and update falls back to insert
 * when no record exists yet. The same seven keys appear in insert, update and query, so a new
 * column has to be added to all three.
 */
package com.welviro.slnkptt;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import androidx.annotation.NonNull;

public class SlnkPttProvider extends ContentProvider {

    // Exposes the single PTT session record to other applications.

    private SessionDao dao = null;

    //************************************************************************************************************
    //*                                         D E L E T E                                                      *
    //************************************************************************************************************

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs)
    {
        // Locks the class object, as insert and update do, so a delete cannot interleave with
        // another write.
        synchronized (SlnkPttProvider.class) {
            // The uri and selection are ignored: every record is removed, and 1 is returned
            // whether or not anything was deleted.
            dao.deleteAll();
        }
        return 1;
    }

    //************************************************************************************************************
    //*                                         G E T   T Y P E                                                  *
    //************************************************************************************************************

    @Override
    public String getType(@NonNull Uri uri)
    {
        // No MIME type is reported for any uri.
        return null;
    }

    //************************************************************************************************************
    //*                                         I N S E R T                                                      *
    //************************************************************************************************************

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values)
    {
        // values must be non-null; an absent key leaves its field null, and keys are
        // case-sensitive, e.g. serialno and farSerialno.
        PttRecord rec = new PttRecord();
        rec.audioStats = values.getAsString("audiostats");
        rec.localId = values.getAsString("localId");
        rec.serialNo = values.getAsString("serialno");
        rec.focusChannel = values.getAsString("focusChannel");
        rec.channelState = values.getAsString("channelState");
        rec.farSerialno = values.getAsString("farSerialno");
        rec.farId = values.getAsString("farId");
        synchronized (SlnkPttProvider.class) {
            dao.insert(rec);
        }
        // Returns the caller's uri with id 0 appended on every insert.
        return ContentUris.withAppendedId(uri, 0);
    }

    //************************************************************************************************************
    //*                                         Q U E R Y                                                        *
    //************************************************************************************************************

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection,
        String[] selectionArgs, String sortOrder)
    {
        // Projection, selection and sort order are ignored; the cursor always has these seven
        // columns and is empty when no session is stored.
        PttRecord rec = dao.getSession();

        String[] columnNames = new String[] {"audiostats", "localId", "serialno", "focusChannel", "channelState", "farId", "farSerialno"};
        MatrixCursor cursor = new MatrixCursor(columnNames);
        if (rec != null) {
            // Row values must follow the order of columnNames; here farId comes before
            // farSerialno.
            cursor.addRow(new Object[]{rec.audioStats, rec.localId, rec.serialNo, rec.focusChannel, rec.channelState, rec.farId, rec.farSerialno});
        }
        return cursor;
    }

    //************************************************************************************************************
    //*                                         U P D A T E                                                      *
    //************************************************************************************************************

    // Updates only the columns present in values; inserts a new record when none exists yet.
    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection,
        String[] selectionArgs)
    {
        // A null values writes nothing and returns 0; every other call returns 1.
        if (values == null) return 0;
        // The whole read-modify-write holds the class lock so that concurrent updates cannot lose
        // each other's fields; the nested lock in insert is fine because Java monitors are
        // reentrant.
        synchronized (SlnkPttProvider.class) {
            PttRecord rec = dao.getSession();
            if (rec == null) {
                insert(uri, values);
            }
            else {
                // Only keys present in values change, e.g. values holding just channelState
                // overwrite that field and keep the other six; a key present with a null value
                // sets the field to null.
                if (values.containsKey("audiostats")) rec.audioStats = values.getAsString("audiostats");
                if (values.containsKey("localId")) rec.localId = values.getAsString("localId");
                if (values.containsKey("serialno")) rec.serialNo = values.getAsString("serialno");
                if (values.containsKey("focusChannel")) rec.focusChannel = values.getAsString("focusChannel");
                if (values.containsKey("channelState")) rec.channelState = values.getAsString("channelState");
                if (values.containsKey("farSerialno")) rec.farSerialno = values.getAsString("farSerialno");
                if (values.containsKey("farId")) rec.farId = values.getAsString("farId");
                dao.update(rec);
            }
        }
        return 1;
    }

    @Override
    public boolean onCreate() {
        // Builds the Room database ptt-db; fallbackToDestructiveMigration drops and recreates the
        // tables when the schema version changes without a migration, which discards the stored
        // session.
        PttDatabase db = androidx.room.Room.databaseBuilder(getContext(), PttDatabase.class, "ptt-db").fallbackToDestructiveMigration().build();
        // dao stays null until this runs, and the other methods use it without a check.
        dao = db.sessionDao();
        return true;
    }
}
