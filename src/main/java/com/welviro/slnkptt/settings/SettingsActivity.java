/*
 * Hosts the PTT settings screen. It inflates the settings layout and adds PttSettingsFragment only
 * on first creation. On back, it pops a stacked sub-screen and resets the toolbar title, falling
 * back to the default back behaviour when nothing is stacked.
 */
package com.welviro.slnkptt.settings;

import android.os.Bundle;

import com.cisco.ptt.R;
import com.welviro.preferenceui.views.SlnkToolbar;

import app.settings.PreferencesActivity;

public class SettingsActivity extends PreferencesActivity {
    private SlnkToolbar settingsToolbar;

    @Override
    public int getSnackbarAnchorId() {
        return R.id.settings_toolbar_root_layout;
    }

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            // After a pop the title always resets to the main settings title, whatever stack depth
            // remains.
            setToolbarTitle(getResources().getString(R.string.ptt_settings));
        } else {
            super.onBackPressed();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        settingsToolbar = findViewById(R.id.ptt_settings_toolbar);
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would create a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.settings_content, new PttSettingsFragment())
                    .commit();
        }
    }

    @Override
    public boolean isHomeUpEnabled() {
        return true;
    }

    protected void setToolbarTitle(String title) {
        // settingsToolbar is assigned in onCreate; calling this earlier throws
        // NullPointerException.
        settingsToolbar.setTitle(title);
    }
}
