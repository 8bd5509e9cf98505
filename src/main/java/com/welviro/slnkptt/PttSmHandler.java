/*
 * Runs channel events for a push-to-talk state machine on a looper thread. sendEvent packs its
 * arguments into a ChannelEvent, wraps it in a Message and sends it through
 * PttJobService.messenger; when that messenger is null the event is silently dropped.
 * handleMessage handles INIT events by raising the running thread to audio priority and hands
 * every other event to the SmProcessor built in the constructor. The constructor also binds the
 * static timeoutQueue to the same looper as this handler.
 */
package com.welviro.slnkptt;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.lang.invoke.MethodHandles;

import logging.Logger;

public class PttSmHandler extends Handler {
    private final SmProcessor smProcessor;
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();
    // Timeout management queue in SM handler thread context
    public static TimeoutQueue timeoutQueue = null;

    public PttSmHandler(Looper looper) {
        super(looper);
        // The static field is overwritten on each construction, so the most recently built
        // handler's looper is the one timeouts are posted to.
        timeoutQueue = new TimeoutQueue(looper);
        smProcessor = new SmProcessor();
    }

    public static void sendEvent(ChannelEventType eventType, int channel, long serialNo, String callerId, ChannelState nextState) {
        Message msgObj;
        ChannelEvent chanEvent;

        try {
            msgObj = Message.obtain(null, 0);
            chanEvent = new ChannelEvent();
            chanEvent.channel = channel;
            chanEvent.type = eventType;
            chanEvent.serialNo = serialNo;
            chanEvent.callerId = callerId;
            chanEvent.state = nextState;

            msgObj.obj = chanEvent;
            Messenger messenger = PttJobService.messenger;
            if (messenger != null) {
                messenger.send(msgObj);
            }
        } catch (RemoteException msg) {
            // Only the event type is logged; the channel and serial number of the lost event are
            // not recorded.
            Logger.e("PTT", TAG, "event", "Failed command=" + eventType.name());
        }
    }

    @Override
    public void handleMessage(Message msg) {
        // The cast assumes every message carries a ChannelEvent; a message with another obj throws
        // ClassCastException, and a null obj throws NullPointerException on the type check.
        ChannelEvent chanEvent = (ChannelEvent) msg.obj;

        if (chanEvent.type == ChannelEventType.PTT_CHAN_EVENT_INIT) {
            Logger.i("PTT", TAG, "handleMessage", "PttSmHandler event handler thread initializing");
            int pOld, pNew, tid;
            tid = android.os.Process.myTid();
            pOld = android.os.Process.getThreadPriority(tid);
            // The no-tid overload changes the calling thread, which is the thread running
            // handleMessage, so tid read above names the same thread for the before and after log.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
            pNew = android.os.Process.getThreadPriority(tid);
            Logger.i("PTT", TAG, "handleMessage", "PttSmHandler thread Priority old=" + pOld + " new=" + pNew);
        } else {
            if (smProcessor != null) {
                smProcessor.processEvent(chanEvent);
            }
        }
    }
}
