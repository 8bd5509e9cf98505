package com.welviro.slnkptt.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceGroup;
import androidx.preference.TwoStatePreference;

import app.settings.SettingsFragment;

import com.cisco.ptt.R;
import com.welviro.slnkptt.PttData;
import com.welviro.slnkptt.utils.PttConfigHelper;

import java.lang.invoke.MethodHandles;

import logging.Logger;

public class PttSettingsFragment
    extends SettingsFragment
{
  private static final String logTag = MethodHandles.lookup().lookupClass().getSimpleName();

  private class PttStateObserver
      extends ContentObserver
  {
    private final Uri pttRunningUri;
    private final Uri enablePttUri;

    public PttStateObserver(Handler handler)
    {
      super(handler);
      this.pttRunningUri = Uri.parse("content://" + getActivity().getPackageName() + "/boolean/preferences/" + getString(R.string.ptt_api_running));
      this.enablePttUri = Uri.parse("content://" + getActivity().getPackageName() + "/boolean/preferences/" + getString(R.string.enable_ptt));
    }

    @Override
    public void onChange(boolean selfChange,
                         Uri uri)
    {
      super.onChange(selfChange);
      Logger.debug("PTT", logTag, "PttStateObserver.onChange : ", uri.toString());
      // Only a change to the running flag resets the focus channel and refreshes the status label;
      // any other notified URI takes the else branch.
      if (uri.equals(pttRunningUri))
      {
        // Focus returns to channel 0 whenever the running state flips, before the label is
        // redrawn.
        PttData.setFocusChannel(0);
        refreshPttRunningState(PttSettingsFragment.this);
        if (PttConfigHelper.getInstance().isConfigured())
        {
          // The enable switch is turned on here only when the store reports a configuration;
          // otherwise its state is left unchanged.
          PttSettingsFragment.this.findPreference(getString(R.string.enable_ptt)).setEnabled(true);
        }
      }
      else
      {
        // Any other notification, an enable-flag change, shows the stored flag on the enable switch
        // and disables the switch.
        ((TwoStatePreference) PttSettingsFragment.this.findPreference(getString(R.string.enable_ptt))).setChecked(configHelper.isPttEnabled());
        PttSettingsFragment.this.findPreference(getString(R.string.enable_ptt)).setEnabled(false);
      }
    }

  }

  private final int requestCode;
  private PttStateObserver stateObserver = null;
  private PttConfigHelper configHelper = null;
  private Preference debugFilePreference;

  public PttSettingsFragment()
  {
    super();
    // Request code that onActivityResult matches to recognise the result of the debug file picker.
    this.requestCode = 101;
  }

  private static String getLogTag()
  {
    return logTag;
  }

  private boolean openChannelSetup(Preference preference)
  {
    // open Channel list screen
    getActivity().getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.settings_content,
           new app.settings.fragment.PttSettingsFragment())
        .addToBackStack(null)
        .commit();
    // set the toolbar title
    ((SettingsActivity)getActivity()).setToolbarTitle(preference.getTitle()
        .toString());
    // Returning false leaves the click unconsumed even though the channel list has already been
    // opened.
    return false;
  }
  private void updateSecretSettingsVisibility()
  {
    Resources res = getResources();
    PreferenceGroup rootPrefScreen = getPreferenceScreen();
    Logger.debug("PTT", logTag, "performSecretSettingsVisibility", "performSecretSettingsVisibility : ");
    if (rootPrefScreen != null)
    {
      boolean isSecretSettingsExposed = configHelper.isSecretSettingsExposed();
      Logger.debug("PTT", logTag, "performSecretSettingsVisibility", "isSecretSettingsExposed : " + isSecretSettingsExposed);
      PreferenceCategory audioDebugCategory = rootPrefScreen.findPreference(res.getString(R.string.ptt_audio_debug_category));
      if (audioDebugCategory == null)
      {
        Logger.debug("PTT", logTag, "performSecretSettingsVisibility", "preferenceCategory == null : ");
        return;
      }
      // if false remove whole category
      if (!isSecretSettingsExposed)
      {
        Logger.debug("PTT", logTag, "performSecretSettingsVisibility", "removePreference  : ");
        // Without exposed secret settings the whole audio debug category is dropped from the
        // screen, so its preferences no longer exist afterwards.
        rootPrefScreen.removePreference(audioDebugCategory);
        return;
      }
    }
  }
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    // The toolbar up button starts the top-level settings activity.
    if (menuItem.getItemId() == android.R.id.home)
    {
      Intent settingsIntent = new Intent(this.getActivity(),
                                         SettingsActivity.class);
      this.startActivity(settingsIntent);
      return true;
    }
    return super.onOptionsItemSelected(menuItem);
  }
  @Override
  public void onPause()
  {
    super.onPause();
    unregisterPttStateObserver();
    // Nulling the observer keeps onDestroy from unregistering it a second time.
    stateObserver = null;
  }
  @Override
  public void onCreatePreferences(Bundle savedInstanceState,
                                  String rootKey)
  {
    // Only the helper is fetched here; the preference XML is loaded in onResume.
    configHelper = PttConfigHelper.getInstance();
  }

  @Override
  public void onPreferenceValueChanged(String key,
                                       Object value)
  {
    // no value change handling needed
  }
  /**
   * pick an audio file used for debugging
   *
   * @param preference
   *          current preference
   */
  private boolean pickDebugFile(Preference preference)
  {
    onPreferenceTreeClick(preference);
    // do a request for picking file
    Intent pickIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    pickIntent.addCategory(Intent.CATEGORY_OPENABLE);
    pickIntent.setType("audio/*");
    startActivityForResult(pickIntent,
       this.requestCode);
    return true;
  }
  private void registerPttStateObservers()
  {
    Logger.debug("PTT", logTag, "registerPttAPIStateObservers", "");
    // The observer's URIs are built from getActivity() in its constructor, so this needs an attached
    // activity.
    stateObserver = new PttStateObserver(new Handler());
    getActivity().getContentResolver()
        .registerContentObserver(stateObserver.pttRunningUri,
                                 true,
                                 stateObserver);
    getActivity().getContentResolver()
        .registerContentObserver(stateObserver.enablePttUri,
                                 true,
                                 stateObserver);
  }
  private static void refreshPttRunningState(PttSettingsFragment fragment)
  {
    fragment.updatePttRunningState();
  }
  @Override
  public void onResume()
  {
    super.onResume();
    // Observers are registered before the preferences load, so an early change notification can
    // reach findPreference before the enable preference exists.
    registerPttStateObservers();
    setPreferenceScreen(null);
    // load the ptt settings preferences
    addPreferencesFromResource(R.xml.ptt_settings);
    if (!Build.BOARD.equals(getString(R.string.orion_build_type)))
    {
      // headset type is only offered on this board type
      findPreference(getResources().getString(R.string.headset_type)).setVisible(false);
    }
    setHasOptionsMenu(true);
    // listener for opening channel screen
    findPreference(getResources().getString(R.string.key_channel_setup)).setOnPreferenceClickListener(preference -> openChannelSetup(preference));
    // show the stored debug file
    debugFilePreference = findPreference(getResources().getString(R.string.key_debug_file));
    // Shows the decoded path saved by saveDebugFile, not the raw URI.
    debugFilePreference.setSummary(configHelper.getDebugFile(false));
    // listener for picking the debug file
    debugFilePreference.setOnPreferenceClickListener(preference -> pickDebugFile(preference));
    updateSecretSettingsVisibility();
    updatePttRunningState();
  }
  @Override
  public void onActivityResult(int requestCode,
                  int resultCode,
                  Intent data)
  {
    // Cancelled picks and results without a URI are ignored.
    if (requestCode == this.requestCode && resultCode == Activity.RESULT_OK && data != null && data.getData() != null)
    {
      // The document selected by the user won't be returned in
      // the intent.
      // Instead, a URI to that document will be contained in the
      // return intent
      // provided to this method as a parameter.
      // Pull that URI using data.getData().
      Uri uri = data.getData();
      Logger.debug("PTT", PttSettingsFragment.getLogTag(), "onActivityResult ", "Uri: " + Uri.decode(uri.toString()));
      // The raw URI string is passed on; saveDebugFile stores both this and a decoded copy.
      configHelper.saveDebugFile(uri.toString());
    }
  }
  private void unregisterPttStateObserver()
  {
    Logger.debug("PTT", logTag, "unregisterPttAPIStateObserver", "");
    // Assumes stateObserver is non-null; onPause calls this without the check that onDestroy makes.
    getActivity().getContentResolver()
        .unregisterContentObserver(stateObserver);
  }
  @Override
  public void onDestroy()
  {
    super.onDestroy();
    if (stateObserver != null)
    {
      unregisterPttStateObserver();
    }
  }
  private void updatePttRunningState()
  {
    // The status label lives in the hosting activity's layout, so this needs the fragment to be
    // attached.
    TextView lbl_ptt_status = getActivity().findViewById(R.id.lbl_ptt_status);
    boolean isPttApiRunning = configHelper.isPttApiRunning();
    Logger.debug("PTT", logTag, "updatePttAPIRunningState", "isPttApiRunning : " + isPttApiRunning);
    if (isPttApiRunning)
    {
      lbl_ptt_status.setVisibility(View.VISIBLE);
      lbl_ptt_status.setText(R.string.ptt_is_running);
    }
    else
    {
      lbl_ptt_status.setVisibility(View.GONE);
    }
  }
}
