package com.welviro.preferenceui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.UserManager;

import androidx.preference.PreferenceManager;

import java.util.Map;

/**
 * The app's settings, kept in its default shared preferences (the file the androidx.preference
 * screens use). Each setting has the URI content://<package>/<type>/preferences/<key>, the type
 * taken from its value (PreferenceValueType); every change of a value, whoever writes it, is
 * notified on that URI.
 */
public class PreferenceStore {
    private static volatile PreferenceStore instance;
    private final Context context;
    private final SharedPreferences preferences;
    /**
     * Held here because SharedPreferences keeps its listeners only weakly. Called on the main
     * thread for every key whose value changed.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener changeListener = (sharedPreferences, key) -> {
        if (key != null) {
            notifyChange(key);
        }
    };

    private PreferenceStore(Context context) {
        this.context = context;
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.preferences.registerOnSharedPreferenceChangeListener(changeListener);
    }

    public static PreferenceStore getInstance(Context context) {
        if (instance == null) {
            synchronized (PreferenceStore.class) {
                if (instance == null) {
                    instance = new PreferenceStore(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public Uri getUri(PreferenceValueType type, String key) {
        return Uri.parse("content://" + context.getPackageName() + "/" + type + "/preferences/" + key);
    }

    public String getKey(Uri uri) {
        return uri.getLastPathSegment();
    }

    /**
     * The stored value of the URI's key, or null when none is stored.
     */
    public Object getValue(Uri uri) {
        return preferences.getAll().get(getKey(uri));
    }

    private void notifyChange(String key) {
        context.getContentResolver().notifyChange(getUri(PreferenceValueType.of(preferences.getAll().get(key)), key), null);
    }

    /**
     * Settings may be changed here unless a device administrator manages the app's configuration.
     */
    public boolean isAllowed() {
        UserManager userManager = context.getSystemService(UserManager.class);
        return userManager.getApplicationRestrictions(context.getPackageName()).isEmpty();
    }

    /**
     * True once any setting is stored.
     */
    public boolean isConfigured() {
        return !preferences.getAll().isEmpty();
    }

    public boolean getBoolean(String key) {
        return getBooleanOrDefault(key, false);
    }

    public boolean getBooleanOrDefault(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    /**
     * Never null: "" when nothing is stored.
     */
    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public int loadInt(String key, int defaultValue) {
        return getInt(key, defaultValue);
    }

    public int fetchInt(String key) {
        return getInt(key, 0);
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void storeInt(String key, int value) {
        putInt(key, value);
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /**
     * Stores a Boolean, Integer, Long or String under its own type.
     */
    public void putValue(String key, Object value) {
        switch (PreferenceValueType.of(value)) {
            case BOOLEAN:
                putBoolean(key, (Boolean) value);
                break;
            case INTEGER:
                putInt(key, (Integer) value);
                break;
            case LONG:
                preferences.edit().putLong(key, (Long) value).apply();
                break;
            default:
                putString(key, String.valueOf(value));
        }
    }

    /**
     * Every stored Integer, String, Boolean and Long value. Keys the app declares by type (string
     * arrays userKeysString, userKeysBoolean, userKeysInteger, userKeysLong, looked up by name)
     * that hold no value yet are given their type's default, so their type is known from the start.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        putDeclared(bundle, "userKeysString", "");
        putDeclared(bundle, "userKeysBoolean", false);
        putDeclared(bundle, "userKeysInteger", 0);
        putDeclared(bundle, "userKeysLong", 0L);
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            put(bundle, entry.getKey(), entry.getValue());
        }
        return bundle;
    }

    private void putDeclared(Bundle bundle, String arrayName, Object defaultValue) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier(arrayName, "array", context.getPackageName());
        if (id != 0) {
            for (String key : resources.getStringArray(id)) {
                put(bundle, key, defaultValue);
            }
        }
    }

    private static void put(Bundle bundle, String key, Object value) {
        if (value instanceof Integer) {
            bundle.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            bundle.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            bundle.putLong(key, (Long) value);
        } else if (value instanceof String) {
            bundle.putString(key, (String) value);
        }
    }
}
