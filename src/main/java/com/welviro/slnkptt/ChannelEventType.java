package com.welviro.slnkptt;

public enum ChannelEventType
{
    PTT_CHAN_EVENT_NONE,
    PTT_CHAN_EVENT_INIT,
    PTT_CHAN_EVENT_KEY_TALK,         /* -- ptt input  */
    PTT_CHAN_EVENT_KEY_NONE,         /* -- ptt input  */
    PTT_CHAN_EVENT_TIMEOUT,          // -- timer timeout (state specific)
    PTT_CHAN_EVENT_RECEIVE_AUDIO,    // -- channel receive
    PTT_CHAN_EVENT_RECEIVE_ALERT,
    PTT_CHAN_EVENT_RECEIVE_EOT,
    PTT_CHAN_EVENT_GOT_FOCUS,         /* -- audio focus */
    PTT_CHAN_EVENT_LOST_FOCUS        /* -- audio focus */
    ; // ChannelEventType

}
