package com.welviro.slnkcontentprovider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.welviro.preferenceui.PreferenceStore;
import com.welviro.preferenceui.PreferenceValueType;

import java.util.List;
import java.util.Locale;

/**
 * Lets other apps read and write the app's settings at content://<package>/<type>/preferences/<key>,
 * type one of string, boolean, integer, long. A query gives one row (key, value) when a value is
 * stored; update and insert take the new value from the column "value", convert it to the URI's
 * type and store it, which notifies the URI.
 */
public class SlnkContentProvider extends ContentProvider {
    public static final String KEY = "key";
    public static final String VALUE = "value";

    private PreferenceStore getStore() {
        return PreferenceStore.getInstance(getContext());
    }

    private static boolean isPreferenceUri(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return segments.size() == 3 && "preferences".equals(segments.get(1));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (!isPreferenceUri(uri)) {
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(new String[]{KEY, VALUE});
        Object value = getStore().getValue(uri);
        if (value != null) {
            cursor.addRow(new Object[]{getStore().getKey(uri), value});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return update(uri, values, null, null) == 1 ? uri : null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (!isPreferenceUri(uri) || values == null) {
            return 0;
        }
        Object value;
        switch (PreferenceValueType.valueOf(uri.getPathSegments().get(0).toUpperCase(Locale.ROOT))) {
            case BOOLEAN:
                value = values.getAsBoolean(VALUE);
                break;
            case INTEGER:
                value = values.getAsInteger(VALUE);
                break;
            case LONG:
                value = values.getAsLong(VALUE);
                break;
            default:
                value = values.getAsString(VALUE);
        }
        if (value == null) {
            return 0;
        }
        getStore().putValue(getStore().getKey(uri), value);
        return 1;
    }
}
