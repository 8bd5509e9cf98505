package app.listeners;

import events.ChannelEvent;

public interface ChannelListener {
    /**
     * Returns the event to use for the given kind.
     */
    ChannelEvent resolveChannel(ChannelEvent.ChannelEventKind channelEventKind);
    void onChannelUpdated(ChannelEvent e);
    void onChannelRemoved(ChannelEvent e);
}
