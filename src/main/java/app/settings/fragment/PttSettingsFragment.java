/*
 * Settings screen that loads the PTT channel preferences and sends the toolbar home button to
 * SettingsActivity.
 */
package app.settings.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import app.settings.SettingsFragment;
import com.cisco.ptt.R;
import com.welviro.slnkptt.settings.SettingsActivity;

public class PttSettingsFragment extends SettingsFragment {

	@Override
	public void onPreferenceValueChanged(String key, Object value) {
		// Preference changes need no handling here
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Home opens SettingsActivity as a new activity and consumes the event. Other items go
			// to the superclass.
			case android.R.id.home:
				Intent settingsIntent = new Intent(getContext(),
						SettingsActivity.class);
				startActivity(settingsIntent);
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.ptt_channel_setup);
		// Without this call the fragment would not receive onOptionsItemSelected calls.
		setHasOptionsMenu(true);
	}
}
