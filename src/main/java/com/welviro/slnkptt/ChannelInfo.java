/*
 * Keeps one channel's state-machine data: its current state, the far serial number, a retry count,
 * and a timeout entry created once and reused for every schedule.
 */
package com.welviro.slnkptt;

class ChannelInfo
{
    ChannelState state;
    long farSerialNo;
    int retries;
    final TimeoutEntry timeout; // timeout entry scheduled for this channel

    public ChannelInfo(int id)
    {
        state = ChannelState.PTT_CHAN_STATE_IDLE;
        farSerialNo = 0;
        retries = 0;
        timeout = new TimeoutEntry();
        timeout.id = id;
        timeout.deadline = 0;
        timeout.state = ChannelState.PTT_CHAN_STATE_NONE;
    }
}
