/*
 * Copies the activity's pending values into PreferenceStore on a background thread. Once every
 * value is written, it calls discardAndExit on the main thread.
 */
package t1;

import android.os.AsyncTask;

import com.welviro.preferenceui.PreferenceStore;

import java.util.HashMap;
import java.util.Map;

import app.settings.PreferencesActivity;

/**
 * Writes the settings activity's pending values to the store off the main thread, then leaves
 * the activity.
 */
public class SaveValuesTask extends AsyncTask<String, Void, Void> {
    private final PreferencesActivity activity;

    public SaveValuesTask(PreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(String... unused) {
        PreferenceStore store = PreferenceStore.getInstance(activity);
        // Iterates over a copy of the activity's map, not the map itself.
        for (Map.Entry<String, Object> entry : new HashMap<>(activity.getValues()).entrySet()) {
            store.putValue(entry.getKey(), entry.getValue());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        // Runs only after doInBackground returns, so the exit always follows the writes.
        activity.discardAndExit();
    }
}
