/*
 * Base settings screen that collects changed preference values in memory and saves them when the
 * user goes back. storeValue records a value and registers a content observer on that key's store
 * URI, so later changes to the stored value flow back into the same map through onChange. Back
 * with pending edits starts a SaveValuesTask on the thread pool instead of leaving, and
 * discardAndExit clears the edits and leaves. It also tracks the current SettingsFragment to route
 * ringtone picker results and value notifications, and can set up a RingtoneHelper.
 */
package app.settings;

import com.cisco.ptt.R;
import android.content.Intent;
import android.database.ContentObserver;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import com.google.android.material.snackbar.Snackbar;
import com.welviro.preferenceui.PreferenceStore;
import com.welviro.preferenceui.PreferenceValueType;
import com.welviro.preferenceui.RingtoneHelper;
import com.welviro.preferenceui.SlnkRingtonePreference;

import java.lang.invoke.MethodHandles;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import t1.SaveValuesTask;

public abstract class PreferencesActivity extends ToolbarActivity {
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();
    /**
     * Read once in onCreate from the store; while false, onStart shows a snackbar.
     */
    private boolean allowed;
    private Fragment currentFragment;
    private PreferenceChangeObserver observer;
    private boolean pending;
    private RingtoneHelper ringtoneHelper;
    /**
     * Edits waiting to be saved, keyed by preference key; a non-empty map makes back start a save.
     * Concurrent, as the observer's binder thread and the save task's thread use it too.
     */
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    /**
     * Registers each key's store URI once, and copies any later change back into the pending
     * values through storeValue.
     */
    private class PreferenceChangeObserver extends ContentObserver {
        private CopyOnWriteArrayList<String> observedKeys = new CopyOnWriteArrayList<>();
        private PreferenceStore preferenceStore = PreferenceStore.getInstance(PreferencesActivity.this);

        PreferenceChangeObserver() {
            // A null handler makes onChange run on a binder thread rather than the main thread.
            super(null);
        }

        protected void observeKey(String key, Object value) {
            // A linear check against duplicates, so each key is registered only once even though
            // storeValue calls this on every edit.
            for (int i = 0; i < this.observedKeys.size(); i++) {
                if (this.observedKeys.get(i).equals(key)) {
                    return;
                }
            }
            this.observedKeys.add(key);
            // The URI depends on the value's type as well as the key, and descendant URIs are
            // included.
            PreferencesActivity.this.getContentResolver().registerContentObserver(this.preferenceStore.getUri(PreferenceValueType.of(value), key), true, this);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Feeds the changed value back through storeValue, where a null value from the store
            // is dropped.
            PreferencesActivity.this.storeValue(this.preferenceStore.getKey(uri), this.preferenceStore.getValue(uri));
        }
    }

    private PreferenceChangeObserver getObserver() {
        if (this.observer == null) {
            this.observer = new PreferenceChangeObserver();
        }
        return this.observer;
    }

    private void ensureRingtoneHelper() {
        if (this.ringtoneHelper == null) {
            this.ringtoneHelper = RingtoneHelper.getInstance(this);
        }
    }

    /**
     * Acts only when the current fragment is a SettingsFragment. The preference last clicked there
     * receives the picked URI if it is a SlnkRingtonePreference and its request code matches.
     */
    private void handleRingtoneResult(int requestCode, int resultCode, Intent intent) {
        Fragment fragment = this.currentFragment;
        if (fragment != null && (fragment instanceof SettingsFragment)) {
            SettingsFragment settingsFragment = (SettingsFragment) fragment;
            Preference preference = settingsFragment.findPreference(settingsFragment.getLastKey());
            if (preference != null && preference instanceof SlnkRingtonePreference) {
                SlnkRingtonePreference slnkRingtonePreference = (SlnkRingtonePreference) preference;
                if (slnkRingtonePreference.getRequestCode() == requestCode) {
                    slnkRingtonePreference.onRingtonePicked(intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI));
                }
            } else {
                super.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    // Recreates the ringtone helper when it reports no ringtones.
    private void validateRingtones() {
        RingtoneHelper helper = this.ringtoneHelper;
        if (helper != null) {
            int count = helper.getRingtonesCount();
            Log.i("SlnkPreferencesUI", TAG + ", validateRingtonesList ringtonesCount: " + count);
            // A count of zero releases the helper and gets a fresh instance through
            // ensureRingtoneHelper.
            if (count == 0) {
                this.ringtoneHelper.release();
                this.ringtoneHelper = null;
                ensureRingtoneHelper();
            }
        }
    }

    public abstract int getSnackbarAnchorId();

    public boolean isAllowed() {
        return this.allowed;
    }

    private boolean isPending() {
        return this.pending;
    }

    protected boolean usesRingtoneHelper() {
        return false;
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof SettingsFragment) {
            setCurrentFragment(fragment);
        }
    }

    public void clearValues() {
        this.values.clear();
    }

    public void discardAndExit() {
        clearValues();
        // Calls the superclass directly, bypassing the save check in this class's onBackPressed.
        super.onBackPressed();
    }

    public RingtoneHelper getRingtoneHelper() {
        ensureRingtoneHelper();
        return this.ringtoneHelper;
    }

    public Map<String, Object> getValues() {
        return this.values;
    }

    public Object getValue(String key) {
        return this.values.get(key);
    }

    public void notifyPreferenceChanged(String key, Object value) {
        Fragment fragment = this.currentFragment;
        // isAdded skips a fragment that is no longer attached; any exception from the cast or the
        // fragment is swallowed.
        if (fragment != null && fragment.isAdded()) {
            try {
                ((SettingsFragment) this.currentFragment).onPreferenceValueChanged(key, value);
            } catch (Exception unused) {
            }
        }
    }

    public void storeValue(String key, Object value) {
        // Null values are ignored, so a key cannot be cleared through this map. For example,
        // storeValue("a", null) leaves any earlier "a" in place.
        if (value != null) {
            this.values.put(key, value);
            getObserver().observeKey(key, value);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results without data never reach the ringtone handling.
        if (intent != null) {
            handleRingtoneResult(requestCode, resultCode, intent);
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onBackPressed() {
        if (!this.values.isEmpty()) {
            // SaveValuesTask receives this activity and no arguments; this branch does not leave
            // the screen itself.
            new SaveValuesTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (usesRingtoneHelper()) {
            // Both branches create the helper; the count check runs only when RingtoneHelper asks
            // for validation.
            if (RingtoneHelper.isValidationNeeded()) {
                ensureRingtoneHelper();
                validateRingtones();
            } else {
                ensureRingtoneHelper();
            }
        }
        setTheme(R.style.preferencesTheme);
        // Created eagerly here, so getObserver's lazy branch only matters for calls made before
        // onCreate.
        this.observer = new PreferenceChangeObserver();
        this.allowed = PreferenceStore.getInstance(this).isAllowed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.observer != null) {
            // One unregister call removes the observer from every key URI it was registered on.
            getContentResolver().unregisterContentObserver(this.observer);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        showPermissionSnackbar();
    }

    protected void showPermissionSnackbar() {
        // Shown on each start while the store reported the user as not allowed.
        if (!isAllowed() && !isPending()) {
            Snackbar.make(findViewById(getSnackbarAnchorId()), getResources().getString(R.string.notAllowedMessage), Snackbar.LENGTH_SHORT).show();
        }
    }

    public void setCurrentFragment(Fragment fragment) {
        this.currentFragment = fragment;
    }
}
