package app.ptt.service;

/**
 * Callbacks for changes of the PTT settings (ActivityRegistry), one for each setting that changed.
 */
public interface PttEventListener
{
    void onChannelsChanged();
    void onDefaultChannelChanged(int channel);
    void onPttEnabledChanged();
    void onCodecChanged();
    void onHeadsetTypeChanged(String headsetType);
    void onUsernameChanged(String username);
    void onMulticastAddressChanged();
}
