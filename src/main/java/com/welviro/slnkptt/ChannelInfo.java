package com.welviro.slnkptt;

class ChannelInfo
{
    ChannelState state;
    long farSerialNo;
    int retries;
    final TimeoutEntry status; // timeout entry scheduled for this channel

    public ChannelInfo(int id)
    {
        state = ChannelState.PTT_CHAN_STATE_IDLE;
        farSerialNo = 0;
        retries = 0;
        status = new TimeoutEntry();
        status.id = id;
        status.deadline = 0;
        status.state = ChannelState.PTT_CHAN_STATE_NONE;
    }
}
