/*
 * Declares callbacks that resolve an ActionMode from a callback and report that mode's updates and
 * removal.
 */
package app.listeners;

import androidx.appcompat.view.ActionMode;

public interface ChannelListener {
    ActionMode resolveChannel(ActionMode.Callback channelEventKind);
    void onChannelUpdated(ActionMode e);
    void onChannelRemoved(ActionMode e);
}
