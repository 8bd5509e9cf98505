package app.ptt.service;

/**
 * Callbacks for PTT connection, button, service and channel events.
 */
public interface PttEventListener
{
    void onConnectionChanged();
    void onButtonEvent(int keyCode);
    void startService2();
    void stopService();
    void onUserSpeaking(String channelName);
    void onChannelChanged(String channelName);
    void onReset();
}
