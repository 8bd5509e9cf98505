/*
 * Base preference fragment that marks itself as the PreferencesActivity's current fragment on
 * resume and remembers the key of the last clicked preference. The host uses that key to route
 * ringtone picker results. SlnkDialogPreference items are shown in a DialogPreferenceFragment
 * targeted at this fragment, and other preferences use the default dialogs.
 */
package app.settings;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.welviro.preferenceui.SlnkDialogPreference;

public abstract class SettingsFragment extends PreferenceFragmentCompat {
    private String lastKey;

    public String getLastKey() {
        return this.lastKey;
    }

    public abstract void onPreferenceValueChanged(String key, Object value);

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        if (activity instanceof PreferencesActivity) {
            ((PreferencesActivity) activity).setCurrentFragment(this);
        }
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        if (preference instanceof SlnkDialogPreference) {
            DialogPreferenceFragment dialogFragment = DialogPreferenceFragment.newInstance(preference.getKey());
            // The target fragment is how the dialog fragment looks up the preference by key.
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getParentFragmentManager(), null);
            return;
        }
        super.onDisplayPreferenceDialog(preference);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // Recorded before the base handling, so a picker launched by this click already sees the
        // new key.
        this.lastKey = preference.getKey();
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
