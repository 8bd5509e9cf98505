/*
 * Reads and writes the push-to-talk settings in a shared PreferenceStore, naming every entry by a
 * string resource so callers never build keys themselves. Per-channel entries are built by joining
 * the channel prefix resource, the channel number and a suffix resource, and the channel methods
 * cover numbers 1 to 25. saveChannel, loadChannels and getChannel use these same three keys, so a
 * channel written by one is read back by the others. A single instance is created on first use
 * from the application object returned by PTT.getInstance(). buildPhoneAccount is a separate
 * static helper that describes the self-managed telecom account backed by PTTConnectionService.
 */
package com.welviro.slnkptt.utils;

import android.content.ComponentName;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.PhoneAccount;
import android.telecom.CallAudioState;
import android.telecom.PhoneAccountHandle;

import com.cisco.ptt.R;
import com.welviro.preferenceui.PreferenceStore;
import com.welviro.slnkptt.PTT;
import com.welviro.slnkptt.connectionservice.PTTConnectionService;
import com.welviro.slnkptt.models.Channel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import common.PttAvailability;

public class PttConfigHelper
{
  /**
   * Double-checked singleton; the store and resources are fetched once in the constructor and
   * reused by every getter.
   */
  private static volatile PttConfigHelper instance = null;
  private final PreferenceStore preferences;
  private final Resources resources;

  private PttConfigHelper()
  {
    this.preferences = PreferenceStore.getInstance(PTT.getInstance());
    this.resources = PTT.getInstance()
        .getResources();
  }

  public static PttConfigHelper getInstance()
  {
    if (instance == null)
    {
      synchronized (PttConfigHelper.class)
      {
        if (instance == null)
        {
          instance = new PttConfigHelper();
        }
      }
    }
    return instance;
  }

  /**
   * Build the PTT PhoneAccount
   *
   * @return built PhoneAccount
   */
  public static PhoneAccount buildPhoneAccount()
  {
    // The handle ties the account to PTTConnectionService in this app for the current user; the
    // same fixed SIP address serves as the account id suffix, the builder address and the
    // setAddress value.
    final PhoneAccountHandle handle = new PhoneAccountHandle(
        new ComponentName(PTT.getInstance().getApplicationContext(),
                          PTTConnectionService.class),
        "PTT" + " - " + "sip:localuser@localhost",
        android.os.Process.myUserHandle());
    // CAPABILITY_SELF_MANAGED means the app handles its own calls through this account, and only
    // the sip scheme is accepted.
    return PhoneAccount.builder(handle, "sip:localuser@localhost")
        .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
        .setAddress(Uri.parse("sip:localuser@localhost"))
        .setShortDescription("Acme PTT")
        .setSupportedUriSchemes(Collections.singletonList("sip"))
        .build();
  }

  /**
   * Example: for channel 7 this is the channel prefix, then 7, then the can-transmit suffix; the
   * subscribe key differs only in its suffix.
   */
  private String canTransmitKey(String channelNumber)
  {
    return channelKey(channelNumber) + resources.getString(R.string._can_transmit);
  }

  private String channelKey(String channelNumber)
  {
    return resources.getString(R.string.channel) + channelNumber;
  }

  /**
   * True whenever PttAvailability reports the app as not available.
   */
  public static boolean isDndTotalSilence()
  {
    return !PttAvailability.isAvailable(PTT.getInstance());
  }

  private String subscribeKey(String channelNumber)
  {
    return channelKey(channelNumber) + resources.getString(R.string._subscribe);
  }

  /**
   * Gathers the general setting keys, the 25 channel label keys and the subscribe and can-transmit
   * keys for channels 1 to 25; being a set, any keys that resolve to the same string are kept only
   * once.
   */
  public Set<String> getPreferenceKeys()
  {
    Set<String> set = new HashSet<>();

    set.add(resources.getString(R.string.enable_ptt));
    set.add(resources.getString(R.string.transmit_ptt_when_locked));
    set.add(resources.getString(R.string.username));
    set.add(resources.getString(R.string.default_channel));
    set.add(resources.getString(R.string.default_channel_admin));
    set.add(resources.getString(R.string.codec));
    set.add(resources.getString(R.string.headset_type));
    set.add(resources.getString(R.string.multicast_address));
    set.add(resources.getString(R.string.channel1));
    set.add(resources.getString(R.string.channel2));
    set.add(resources.getString(R.string.channel3));
    set.add(resources.getString(R.string.channel4));
    set.add(resources.getString(R.string.channel5));
    set.add(resources.getString(R.string.channel6));
    set.add(resources.getString(R.string.channel7));
    set.add(resources.getString(R.string.channel8));
    set.add(resources.getString(R.string.channel9));
    set.add(resources.getString(R.string.channel10));
    set.add(resources.getString(R.string.channel11));
    set.add(resources.getString(R.string.channel12));
    set.add(resources.getString(R.string.channel13));
    set.add(resources.getString(R.string.channel14));
    set.add(resources.getString(R.string.channel15));
    set.add(resources.getString(R.string.channel16));
    set.add(resources.getString(R.string.channel17));
    set.add(resources.getString(R.string.channel18));
    set.add(resources.getString(R.string.channel19));
    set.add(resources.getString(R.string.channel20));
    set.add(resources.getString(R.string.channel21));
    set.add(resources.getString(R.string.channel22));
    set.add(resources.getString(R.string.channel23));
    set.add(resources.getString(R.string.channel24));
    set.add(resources.getString(R.string.channel25));
    // Same 1 to 25 range as loadChannels and the range checks below, so every channel those can
    // read has its flag keys listed here.
    for (int i = 1; i <= 25; i++)
    {
      set.add(subscribeKey(Integer.toString(i)));
      set.add(canTransmitKey(Integer.toString(i)));
    }

    return set;
  }

  public boolean isSecretSettingsExposed()
  {
    return preferences.getBoolean(resources.getString(R.string.is_secret_settings_exposed));
  }

  public boolean isChannelSubscribed(int num)
  {
    // Numbers outside 1 to 25, such as 0 or 26, have no stored entry and are treated as
    // subscribed.
    if (num > 0 && num <= 25)
    {
      final String preferenceKey = subscribeKey(String.valueOf(num));
      return preferences.getBoolean(preferenceKey);
    }
    else
    {
      return true;
    }
  }

  public void setAudioRoute(int route)
  {
    preferences.putInt(PTT.getInstance()
        .getString(R.string.ptt_audio_route), route);
  }

  /**
   * Unlike the getters, this writes whatever number it is given, with no range check.
   */
  public void setChannelSubscribed(int channel, boolean subscribed)
  {
    String channelNumber = String.valueOf(channel);
    final String preferenceKey = subscribeKey(channelNumber);
    preferences.putBoolean(preferenceKey, subscribed);
  }

  public void setDefaultChannel(int channel)
  {
    preferences.putInt(resources.getString(R.string.default_channel), channel);
  }

  public void setPttIgnoredDueToCall(boolean value)
  {
    preferences.putBoolean(resources.getString(R.string.ptt_ignored_due_to_call), value);
  }

  /**
   * save running state of API.
   *
   * @param value
   *          boolean representing the state
   */
  public void setPttApiRunning(boolean value)
  {
    preferences.putBoolean(PTT.getInstance()
        .getString(R.string.ptt_api_running),
                  value);
  }

  /**
   * save PTT volume.
   */
  public void setPttVolume(int volume)
  {
    preferences.storeInt(PTT.getInstance()
        .getString(R.string.key_ptt_volume),
                  volume);
  }

  public boolean canTransmit(int num)
  {
    // Out-of-range channels are treated as allowed to transmit, matching isChannelSubscribed.
    if (num > 0 && num <= 25)
    {
      final String preferenceKey = canTransmitKey(String.valueOf(num));
      return preferences.getBoolean(preferenceKey);
    }
    else
    {
      return true;
    }
  }

  /**
   * Stores two forms of the picked document URI: the decoded one (for example %20 turned into a
   * space) is what the settings screen shows as the summary, and the raw one is what
   * getDebugFile(true) returns.
   */
  public void saveDebugFile(String path)
  {
    // save the decoded path for UI
    preferences.putString(PTT.getInstance()
        .getResources()
        .getString(R.string.key_debug_file),
                  Uri.decode(path));
    // save the raw debug file uri
    preferences.putString(PTT.getInstance()
        .getResources()
        .getString(R.string.key_debug_file_raw),
                  path);
  }

  /**
   * A null channel is ignored; otherwise its label and both flags are written under the keys that
   * loadChannels and getChannel read.
   */
  public void saveChannel(Channel channel)
  {
    if (channel != null)
    {
      String channelNumber = String.valueOf(channel.getChannelNumber());
      String label = channel.getLabel();
      boolean canTransmit = channel.canTransmit();
      boolean subscribed = channel.isSubscribed();

      final String preferenceKey = channelKey(channelNumber);
      preferences.putString(preferenceKey, label);
      final String preferenceKeyCanTransmit = canTransmitKey(channelNumber);
      preferences.putBoolean(preferenceKeyCanTransmit, canTransmit);
      final String preferenceKeySubscribe = subscribeKey(channelNumber);
      preferences.putBoolean(preferenceKeySubscribe, subscribed);
    }
  }

  public ArrayList<Channel> loadChannels()
  {
    ArrayList<Channel> list = new ArrayList<>();
    // Example: a channel with can-transmit false and subscribed true is listed, while one with
    // both false is left out, even if it has a label.
    for (int i = 1; i <= 25; i++)
    {
      String channelNumber = Integer.toString(i);
      final String keyChannel = channelKey(channelNumber);
      final String label = preferences.getString(keyChannel);
      final String canTransmitKey = canTransmitKey(channelNumber);
      final boolean canTransmit = preferences.getBoolean(canTransmitKey);
      final String subscribeKey = subscribeKey(channelNumber);
      final boolean subscribed = preferences.getBoolean(subscribeKey);
      // skip channels that are neither transmit-enabled nor subscribed
      if (canTransmit | subscribed)
      {
        list.add(new Channel(i, label, canTransmit, subscribed));
      }
    }
    return list;
  }

  /**
   * Takes a full channel key and strips every occurrence of the prefix to recover the number;
   * Integer.parseInt throws NumberFormatException if what remains is not a number.
   */
  public Channel getChannel(String key)
  {
    // the channel number follows the channel key prefix
    String channelNumber = key.replace(resources.getString(R.string.channel), "");
    final String label = preferences.getString(channelKey(channelNumber));
    final boolean canTransmit = preferences.getBoolean(canTransmitKey(channelNumber));
    final boolean subscribed = preferences.getBoolean(subscribeKey(channelNumber));
    return new Channel(Integer.parseInt(channelNumber), label, canTransmit, subscribed);
  }

  /**
   * Returns the raw URI form when raw is true and the decoded display form otherwise, as stored by
   * saveDebugFile.
   */
  public String getDebugFile(boolean raw)
  {
    String keyID;
    if (raw)
    {
      keyID = PTT.getInstance()
          .getResources()
          .getString(R.string.key_debug_file_raw);
    }
    else
    {
      keyID = PTT.getInstance()
          .getResources()
          .getString(R.string.key_debug_file);
    }

    return preferences.getString(keyID);
  }

  public Bundle getAllPreferences()
  {
    return preferences.toBundle();
  }

  public String getChannelLabel(int num)
  {
    // Numbers outside 1 to 25 return an empty label without reading the store.
    if (num > 0 && num <= 25)
    {
      final String preferenceKey = channelKey(String.valueOf(num));
      return preferences.getString(preferenceKey);
    }
    else
    {
      return "";
    }
  }

  public int getAudioRoute()
  {
    // Falls back to the speaker route when no route has been stored.
    return preferences.getInt(PTT.getInstance()
        .getString(R.string.ptt_audio_route),
                         CallAudioState.ROUTE_SPEAKER);
  }

  public String getCodec()
  {
    return preferences.getString(resources.getString(R.string.codec));
  }

  public int getDefaultChannel()
  {
    // Passes 1 as the fallback channel when none has been saved.
    return preferences.loadInt(resources.getString(R.string.default_channel), 1);
  }

  public String getHeadsetType()
  {
    return preferences.getString(resources.getString(R.string.headset_type));
  }

  public String getMulticastAddress()
  {
    return preferences.getString(resources.getString(R.string.multicast_address));
  }

  /**
   * The region follows the headset type setting (PttData.applyRegionParameter); it counts as set
   * once a headset type is stored.
   */
  public boolean isRegionSet()
  {
    return !getHeadsetType().isEmpty();
  }

  public String getUsername()
  {
    return preferences.getString(resources.getString(R.string.username));
  }

  public int getPttVolume()
  {
    return preferences.fetchInt(PTT.getInstance()
        .getString(R.string.key_ptt_volume));
  }

  /**
   * Check if debugging is enabled
   *
   * @return true if yes
   */
  public boolean isDebugEnabled()
  {
    return preferences.getBoolean(resources.getString(R.string.enable_debug));
  }

  public boolean isConfigured()
  {
    return preferences.isConfigured();
  }

  public boolean isPttEnabled()
  {
    return preferences.getBoolean(resources.getString(R.string.enable_ptt));
  }

  public boolean isTransmitWhenLocked()
  {
    return preferences.getBoolean(resources.getString(R.string.transmit_ptt_when_locked));
  }

  public boolean isPttIgnoredDueToCall()
  {
    // An unset flag reads as false, so push-to-talk is not ignored until
    // setPttIgnoredDueToCall(true) has been called.
    return preferences.getBooleanOrDefault(resources.getString(R.string.ptt_ignored_due_to_call), false);
  }

  /**
   * Check if API is running
   *
   * @return true if API is running
   */
  public boolean isPttApiRunning()
  {
    // Same key that setPttApiRunning writes; the settings screen watches the content URI for this
    // key and rereads it to show or hide its running label.
    return preferences.getBoolean(PTT.getInstance()
        .getString(R.string.ptt_api_running));
  }
}
