/*
 * Runs a background receive thread for push-to-talk packet headers. Each pass registers for native
 * header data and opens the PTT socket with the remote group id, serial number and local name from
 * PttData. It then loops on getRcvdHeaderJNI, turning alert, audio and end-of-transmission headers
 * into channel events for queued channels. The outer loop reopens the socket after a network error
 * or a restart request and ends only on shutdown. start, restart and stop steer the thread through
 * the shutdownRequested and restartRequested flags, and call shutdownSocketJNI so a blocked
 * receive returns and the flags are seen.
 */
package com.welviro.slnkptt.audio;

import androidx.annotation.Keep;

import com.welviro.slnkptt.ChannelEventType;
import com.welviro.slnkptt.ChannelState;
import com.welviro.slnkptt.PttSmHandler;
import com.welviro.slnkptt.PttData;
import com.welviro.slnkptt.PttOpcode;
import com.welviro.slnkptt.utils.NetworkStatistics;
import com.welviro.slnkptt.utils.PttConfigHelper;

import java.lang.invoke.MethodHandles;

import logging.Logger;

public class PttPacketReceiver {

    private static final String PTT_TAG = "PTT";
    private static final String tag = MethodHandles.lookup().lookupClass().getSimpleName();

    /**
     * True from start until the thread exits. restart uses it to choose between starting a new
     * thread and reopening the socket on the running one.
     */
    private volatile boolean receiverStarted = false;
    private volatile boolean shutdownRequested = false;
    private volatile boolean restartRequested = false;

    private final NetworkStatistics networkStatistics = NetworkStatistics.getInstance();

    @Keep
    private static String callerId;
    @Keep
    private static String multiAddr;
    @Keep
    private static long serialNo;
    @Keep
    private static int chan;
    @Keep
    private static int codec;
    @Keep
    private static int opcode;

    public static native int closePttSocketJNI();

    public static native int getRcvdHeaderJNI(int rcvFlag, int overallTimeout);

    public static native int openPttSocketJNI(int ttl, long serNo, String callerId, String groupId);

    public static native int registerForHeaderDataJNI();

    public static native int shutdownSocketJNI();

    private void receivePacketLoop() {
        Logger.verbose(PTT_TAG, tag, "rcvPktLoop", "Thread started");

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

        //Repeating Loop makes it possible to recover network after a connection failure
        while (!shutdownRequested) {
            restartRequested = false;

            //Register For Header Broadcasts
            int registerRC = registerForHeaderDataJNI();
            if (registerRC != 0) {
                Logger.error(PTT_TAG, tag, "rcvPktLoop", "Cannot register for native header data");
            } else {
                // The remote id is kept in the static multiAddr and used as the group id when the
                // socket is opened.
                multiAddr = PttData.getRemoteId();
                String selfId = PttData.getLocalName();
                long selfSerialNo = PttData.getSerialNo();
                registerRC = openPttSocketJNI(0, selfSerialNo, selfId, multiAddr);
                Logger.info(PTT_TAG, tag, "rcvPktLoop", "Native Socket Open Returned: " + registerRC);

                // A failed open sets shutdownRequested. The inner loop is then skipped, the socket
                // closed, and the thread ends instead of retrying.
                if (registerRC != 0) {
                    shutdownRequested = true;
                }
            }

            //Run the repeating socket reception loop
            while (!restartRequested && !shutdownRequested) {
                // 0 means a header arrived and the static fields hold its values. -2 reopens the
                // socket on the next outer pass, -1 is ignored, and any other code is logged while
                // receiving continues.
                int rc = getRcvdHeaderJNI(0, 0);
                if (rc == 0) {
                    networkStatistics.setChannel(chan);
                    ChannelEventType eventType = ChannelEventType.PTT_CHAN_EVENT_NONE;
                    if (opcode == PttOpcode.PTT_OPCODE_ALERT.getValue()) {
                        eventType = ChannelEventType.PTT_CHAN_EVENT_RECEIVE_ALERT;
                    } else if (opcode == PttOpcode.PTT_OPCODE_AUDIO.getValue()) {
                        eventType = ChannelEventType.PTT_CHAN_EVENT_RECEIVE_AUDIO;
                    } else if (opcode == PttOpcode.PTT_OPCODE_EOT.getValue()) {
                        eventType = ChannelEventType.PTT_CHAN_EVENT_RECEIVE_EOT;
                    }
                    // Only alert, audio and end-of-transmission opcodes produce events, and only
                    // for channels PttData reports as queued. The statistics channel is updated
                    // for every header.
                    if (eventType != ChannelEventType.PTT_CHAN_EVENT_NONE) {
                        if (PttData.isChannelSubscribed(chan)) {
                            PttSmHandler.sendEvent(eventType, chan, serialNo, callerId, ChannelState.PTT_CHAN_STATE_NONE);
                        }
                    }
                } else if (rc == -2){
                    //Network error: reopen the socket
                    restartRequested = true;
                } else if (rc != -1) {
                    Logger.error(PTT_TAG, tag, "rcvPktLoop", "ReturnedValue=" + rc);
                }
            }

            // The socket is closed after every inner loop, whether for a restart or a shutdown,
            // before the next pass reopens it.
            int rc = closePttSocketJNI();
            Logger.debug(PTT_TAG, tag, "rcvPktLoop", "Native Socket Close Returned: " + rc);
        }
        Logger.debug(PTT_TAG, tag, "rcvPktLoop", "Receive Socket Thread Closed For Good. Must reallocate and restart.");
        // Cleared on exit so that a later restart starts a new thread.
        receiverStarted = false;
    }

    private void startReceiverThread() {
        Thread rxThread = new Thread(this::receivePacketLoop);
        rxThread.setName("PttPacketReceiver");
        rxThread.start();
    }

    /**
     * With no thread running, clears the flags and starts one. Otherwise it sets restartRequested
     * and shuts the socket down, so a blocked receive returns and the inner loop exits and
     * reopens.
     */
    public void restart() {
        shutdownRequested = false;
        if (!receiverStarted) {
            restartRequested = false;
            receiverStarted = true;
            startReceiverThread();
        } else {
            restartRequested = true;
            shutdownSocketJNI();
        }
    }

    public void start() {

        shutdownRequested = false;
        // Set before the thread starts, since a thread whose open fails clears it on exit.
        receiverStarted = true;
        startReceiverThread();
    }

    /**
     * The flag is set before the socket is shut down, so the blocked receive returns and sees it;
     * the thread then closes the socket and exits.
     */
    public void stop() {
        shutdownRequested = true;

        PttConfigHelper.getInstance().setPttApiRunning(false);

        shutdownSocketJNI();
    }
}
