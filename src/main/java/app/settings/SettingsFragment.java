package app.settings;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.welviro.preferenceui.SlnkDialogPreference;

/**
 * Preference fragment that remembers the last clicked key and opens SlnkDialogPreference in the
 * custom dialog fragment.
 */
public abstract class SettingsFragment extends PreferenceFragmentCompat {
    private String lastKey;

    public String getLastKey() {
        return this.lastKey;
    }

    public abstract void onPreferenceValueChanged(String str, Object obj);

    @Override
    public void O0() {
        super.O0();
        // Marks this fragment as current in the host, so value changes and results are sent here.
        FragmentActivity activity = m();
        if (activity instanceof PreferencesActivity) {
            ((PreferencesActivity) activity).setCurrentFragment(this);
        }
    }

    @Override
    public void b(Preference preference) {
        if (preference instanceof SlnkDialogPreference) {
            DialogPreferenceFragment newInstance = DialogPreferenceFragment.newInstance(((SlnkDialogPreference) preference).p());
            // The target fragment lets the dialog find its preference again by key.
            newInstance.setTargetFragment(this, 0);
            newInstance.h2(C(), null);
            return;
        }
        super.b(preference);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // Saved before the base handling so later activity results can find the preference that
        // was clicked.
        this.lastKey = preference.p();
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void n0(Bundle bundle) {
        super.n0(bundle);
    }

    @Override
    public void onCreatePreferences(Bundle bundle, String str) {
    }
}
