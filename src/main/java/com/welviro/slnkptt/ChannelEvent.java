/*
 * Carries one event for the channel state machine: its type, the channel index, the caller id, a
 * serial number, and the channel state the event was made for, which is how stale timeouts are
 * recognised. It also renders a one-line text form for logs.
 */
package com.welviro.slnkptt;

class ChannelEvent {
    ChannelEventType    type;
    int                 channel;
    String              callerId;
    long                serialNo;
    ChannelState state;      // -- channel state at event, checked for timeouts

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Event: ");
        builder.append(type.name());
        builder.append(" Channel: ");
        builder.append(channel);
        builder.append(" callerId: ");
        builder.append(callerId);
        builder.append(" serialNo: ");
        // The serial number prints in hex, e.g. 255 becomes ff; type and state must be non-null or
        // name() throws.
        builder.append(Long.toHexString(serialNo));
        builder.append(" state: ");
        builder.append(state.name());
        return builder.toString();
    }
}
