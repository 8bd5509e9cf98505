/*
 * Runs a push-to-talk state machine for each channel. processEvent reads the channel's stored
 * state and calls the action chosen by state and event type. If the action changed currentState,
 * it runs the old state's exit action, stores the new state, then runs the new state's enter
 * action. Enter actions send alert or EOT opcodes through the native sender and schedule the
 * channel's timeout entry on the shared PttSmHandler.timeoutQueue, and exit actions cancel it.
 * Each handled event then publishes far info and state to PttData. Per-event data lives in
 * instance fields, so events must be fed in one at a time.
 */
package com.welviro.slnkptt;

import java.lang.invoke.MethodHandles;
import logging.Logger;

public class SmProcessor
{
    private static final String TAG = MethodHandles.lookup().lookupClass().getSimpleName();

    private static final int CHANNEL_INFO_COUNT = 26;

    private static final int SLNK_ALERT_DELAY = 30;                 // 30 mSec
    private static final int SLNK_EOT_DELAY = SLNK_ALERT_DELAY;     // EOT also has a 30 mSec delay
    private static final int SLNK_AUDIO_DELAY_TIME = 70;            // 70 mSec
    /**
     * Interval between WAITING timeouts: with 10 retries the channel sits in WAITING for ten 1000
     * ms timeouts, about 10 s, before IDLE.
     */
    private static final int SLNK_WAITING_TIME = 1000;              // 1 sec

    private static final int SLNK_TXPLAYOUT_TIME = 100;             // 100 mSec
    /**
     * RX playout reuses the 70 ms audio delay, so RXPLAYOUT lasts one 70 ms timeout before
     * WAITING.
     */
    private static final int SLNK_RXPLAYOUT_TIME = SLNK_AUDIO_DELAY_TIME;

    /**
     * Counts include the packet sent on entry: ALERT sends 3 alerts 30 ms apart and moves to
     * TRANSMIT on the third timeout, about 90 ms; EOT sends 12 packets and moves to WAITING after
     * about 360 ms.
     */
    private static final int SLNK_ALERT_RETRIES = 3;
    private static final int SLNK_EOT_RETRIES = 12;
    private static final int SLNK_TX_PLAYOUT_RETRIES = 1;
    private static final int SLNK_WAITING_RETRIES = 10;

    private static final int CHANNEL_AUDIO_FOCUS_DELAY = 3000;

    /**
     * One ChannelInfo per channel index, created once and changed in place by the actions.
     */
    private final ChannelInfo[] channels;
    /**
     * Used as the RECEIVE timeout: the channel leaves RECEIVE for RXPLAYOUT 3000 ms after the last
     * alert or audio packet unless an EOT arrives first.
     */
    private final int timeoutMs = CHANNEL_AUDIO_FOCUS_DELAY;

    /**
     * Scratch values set at the start of processEvent and read by the action methods; they only
     * hold meaning during that call.
     */
    private int channel;
    private ChannelEvent currentEvent;
    private long localSerialNo;
    private boolean canTransmit;
    /**
     * Target state: it starts equal to the stored state, and an action overwrites it to ask for a
     * transition; leaving it equal runs no exit or enter action.
     */
    private ChannelState currentState;

    public SmProcessor()
    {
        channels = new ChannelInfo[CHANNEL_INFO_COUNT];
        // Starts at 1, so channels[0] stays null and an event's channel must be 1 to 25 or
        // processEvent throws.
        for (int ndx = 1; ndx < CHANNEL_INFO_COUNT; ++ndx) {
            channels[ndx] = new ChannelInfo(ndx);
        }
    }

    private native static int xmtPttPacketJNI(int channel, int opcode);

    /**
     * Passes the opcode's byte value, e.g. 0xFF for EOT, to the native transmitter.
     */
    private void sendOpcode(int channel, PttOpcode opcode) {
        xmtPttPacketJNI(channel, opcode.getValue());
    }

    /**************************************************************************************************************
     * ACTIONS for each state and event. Enter/Exit actions are separately controlled.
     **************************************************************************************************************/

    private void enterTransmit()             /* Enter Action */
    {
    }

    /**
     * Cancels the channel's scheduled timeout on leaving ALERT; the exits of EOT, RECEIVE,
     * RXPLAYOUT, TRANSMIT, TXPLAYOUT and WAITING do the same, while leaving IDLE cancels nothing.
     */
    private void exitAlert()                 /* Exit Action  */
    {
        PttSmHandler.timeoutQueue.cancel(channel);
    }

    private void exitEot()                   /* Exit Action  */
    {
        PttSmHandler.timeoutQueue.cancel(channel);
    }

    private void exitIdle()                  /* Exit Action  */
    {
    }

    private void exitReceive()               /* Exit Action  */
    {
        PttSmHandler.timeoutQueue.cancel(channel);
    }

    private void exitRxPlayout()             /* Exit Action  */
    {
        PttSmHandler.timeoutQueue.cancel(channel);
    }

    private void exitTransmit()              /* Exit Action  */
    {
        PttSmHandler.timeoutQueue.cancel(channel);
    }

    private void exitTxPlayout()             /* Exit Action  */
    {
        PttSmHandler.timeoutQueue.cancel(channel);
    }

    /**
     * Releasing the key while alerts are still going out returns to IDLE without transmitting;
     * enterIdle then clears the far serial.
     */
    private void onKeyNoneInAlert()          /* alert -> idle */
    {
        currentState = ChannelState.PTT_CHAN_STATE_IDLE;
    }

    private void ignoreEvent()               /* no state change */
    {
    }

    /**
     * Talk during EOT returns straight to TRANSMIT with no new alert, and exitEot cancels the EOT
     * resend timer.
     */
    private void onKeyTalkInEot()            /* eot -> transmit */
    {
        currentState = ChannelState.PTT_CHAN_STATE_TRANSMIT;
    }

    private void onKeyTalkInReceive()        /* stays in receive */
    {
    }

    private void onEotInReceive()            /* receive -> rxplayout */
    {
        // An EOT ends RECEIVE at once instead of waiting out the 3000 ms timer.
        currentState = ChannelState.PTT_CHAN_STATE_RXPLAYOUT;
    }

    /**
     * Only the IDLE handler checks canTransmit; this one switches to TRANSMIT directly, skipping
     * ALERT.
     */
    private void onKeyTalkInRxPlayout()      /* rxplayout -> transmit */
    {
        currentState = ChannelState.PTT_CHAN_STATE_TRANSMIT;
    }

    private void onKeyNoneInTransmit()       /* transmit -> txplayout */
    {
        currentState = ChannelState.PTT_CHAN_STATE_TXPLAYOUT;
    }

    /**
     * Setting the same state is not a transition, so no exit or enter action runs and nothing is
     * rescheduled.
     */
    private void onTimeoutInTransmit()       /* stays in transmit */
    {
        currentState = ChannelState.PTT_CHAN_STATE_TRANSMIT;
    }

    private void onKeyTalkInTxPlayout()      /* txplayout -> transmit */
    {
        currentState = ChannelState.PTT_CHAN_STATE_TRANSMIT;
    }

    /**
     * Entering ALERT from WAITING runs exitWaiting first, which cancels the waiting timer and
     * zeroes retries, then enterAlert starts a fresh run of three alerts.
     */
    private void onKeyTalkInWaiting()        /* waiting -> alert */
    {
        currentState = ChannelState.PTT_CHAN_STATE_ALERT;
    }

    /**
     * After the single 100 ms TX playout timeout the channel moves to EOT, whose enter action
     * starts the EOT packet run.
     */
    private void onTimeoutInTxPlayout()      /* txplayout -> eot */
    {
        currentState = ChannelState.PTT_CHAN_STATE_EOT;
    }

    /*************************************************************************************************************
     *************************************************************************************************************/

    // Function: processEvent()
    // Abstract: Main state machine logic
    public void processEvent(ChannelEvent event)
    {
        // Set only for talk, alert or audio events in IDLE and WAITING, even when the state does
        // not change; e.g. talk in IDLE with canTransmit false still adds a transmission.
        boolean historyFlag = false;

        currentEvent = event;
        channel = event.channel;
        // Read fresh for each event so the serial comparisons and the canTransmit check see
        // current PttData values.
        localSerialNo = PttData.getSerialNo();
        canTransmit = PttData.canChannelTransmit(channel);

        currentState = channels[channel].state;

        /* drop old timeout events */
        if ((currentEvent.type == ChannelEventType.PTT_CHAN_EVENT_TIMEOUT) &&
                (currentEvent.state != channels[channel].state)) {
            // A TIMEOUT carries the state it was scheduled for. If the channel has moved on since,
            // e.g. an EOT timeout arriving after received audio switched it to RECEIVE, the event
            // is discarded before any action, history or PttData update.
            return;
        }

        // States with no case here, such as PTT_CHAN_STATE_NONE, take no action for any event;
        // channels start in IDLE.
        switch(channels[channel].state) {
            case PTT_CHAN_STATE_IDLE:
                switch (currentEvent.type) {
                    case PTT_CHAN_EVENT_KEY_TALK:       onKeyTalkInIdle(); historyFlag = true; break;
                    case PTT_CHAN_EVENT_RECEIVE_ALERT:
                    // Alert and audio packets are handled alike in every state, so either one can
                    // start or refresh reception.
                    case PTT_CHAN_EVENT_RECEIVE_AUDIO:  onRxAudioInIdle(); historyFlag = true; break;
                    default:                            ignoreEvent(); break;
                }
                break;

            case PTT_CHAN_STATE_WAITING:
                switch (currentEvent.type) {
                    case PTT_CHAN_EVENT_KEY_TALK:       onKeyTalkInWaiting(); historyFlag = true; break;
                    case PTT_CHAN_EVENT_RECEIVE_ALERT:
                    case PTT_CHAN_EVENT_RECEIVE_AUDIO:  onRxAudioInWaiting(); historyFlag = true; break;
                    case PTT_CHAN_EVENT_TIMEOUT:        onTimeoutInWaiting(); break;
                    default:                            ignoreEvent(); break;
                }
                break;

            case PTT_CHAN_STATE_RXPLAYOUT:
                switch (currentEvent.type) {
                    case PTT_CHAN_EVENT_KEY_TALK:       onKeyTalkInRxPlayout(); break;
                    case PTT_CHAN_EVENT_RECEIVE_ALERT:
                    case PTT_CHAN_EVENT_RECEIVE_AUDIO:  onRxAudioInRxPlayout(); break;
                    case PTT_CHAN_EVENT_TIMEOUT:        onTimeoutInRxPlayout(); break;
                    default:                            ignoreEvent(); break;
                }
                break;

            case PTT_CHAN_STATE_EOT:
                switch (currentEvent.type) {
                    case PTT_CHAN_EVENT_KEY_TALK:       onKeyTalkInEot(); break;
                    case PTT_CHAN_EVENT_RECEIVE_ALERT:
                    case PTT_CHAN_EVENT_RECEIVE_AUDIO:  onRxAudioInEot(); break;
                    case PTT_CHAN_EVENT_TIMEOUT:        onTimeoutInEot(); break;
                    default:                            ignoreEvent(); break;
                }
                break;

            case PTT_CHAN_STATE_TXPLAYOUT:
                switch (currentEvent.type) {
                    case PTT_CHAN_EVENT_KEY_TALK:       onKeyTalkInTxPlayout(); break;
                    case PTT_CHAN_EVENT_RECEIVE_ALERT:
                    case PTT_CHAN_EVENT_RECEIVE_AUDIO:  onRxAudioInTxPlayout(); break;
                    case PTT_CHAN_EVENT_TIMEOUT:        onTimeoutInTxPlayout(); break;
                    default:                            ignoreEvent(); break;
                }
                break;

            case PTT_CHAN_STATE_TRANSMIT:
                switch (currentEvent.type) {
                    case PTT_CHAN_EVENT_RECEIVE_ALERT:
                    case PTT_CHAN_EVENT_RECEIVE_AUDIO:  onRxAudioInTransmit(); break;
                    case PTT_CHAN_EVENT_TIMEOUT:        onTimeoutInTransmit(); break;
                    case PTT_CHAN_EVENT_GOT_FOCUS:      onGotFocusInTransmit(); break;
                    case PTT_CHAN_EVENT_KEY_NONE:       onKeyNoneInTransmit(); break;
                    default:                            ignoreEvent(); break;
                }
                break;

            case PTT_CHAN_STATE_RECEIVE:
                switch (currentEvent.type) {
                    case PTT_CHAN_EVENT_KEY_TALK:       onKeyTalkInReceive(); break;
                    case PTT_CHAN_EVENT_RECEIVE_ALERT:
                    case PTT_CHAN_EVENT_RECEIVE_AUDIO:  onRxAudioInReceive(); break;
                    case PTT_CHAN_EVENT_RECEIVE_EOT:    onEotInReceive(); break;
                    case PTT_CHAN_EVENT_TIMEOUT:        onTimeoutInReceive(); break;
                    case PTT_CHAN_EVENT_GOT_FOCUS:      onGotFocusInReceive(); break;
                    default:                            ignoreEvent(); break;
                }
                break;

            case PTT_CHAN_STATE_ALERT:
                switch (currentEvent.type) {
                    case PTT_CHAN_EVENT_RECEIVE_ALERT:
                    case PTT_CHAN_EVENT_RECEIVE_AUDIO:  onRxAudioInAlert(); break;
                    case PTT_CHAN_EVENT_TIMEOUT:        onTimeoutInAlert(); break;
                    case PTT_CHAN_EVENT_KEY_NONE:       onKeyNoneInAlert(); break;
                    default:                            ignoreEvent(); break;
                }
                break;
        }

        // Exit and enter actions run only on a real change; in the log, enter names the new state
        // and exit the old one.
        if (channels[channel].state != currentState) {
            Logger.info("PTT", TAG, "processCurrentEvent", "state change channel=" + channel +
                    " enter=" + currentState.name() + " exit=" + channels[channel].state.name() +
                    " event=" + currentEvent.type.name());

            // Exit runs before the new state is stored and before the enter action: most exit
            // actions cancel the channel's timeout, so running them after enter would cancel the
            // timer the new state had just scheduled.
            switch (channels[channel].state) {
                case PTT_CHAN_STATE_IDLE:       exitIdle(); break;
                case PTT_CHAN_STATE_RECEIVE:    exitReceive(); break;
                case PTT_CHAN_STATE_ALERT:      exitAlert(); break;
                case PTT_CHAN_STATE_TRANSMIT:   exitTransmit(); break;
                case PTT_CHAN_STATE_TXPLAYOUT:  exitTxPlayout(); break;
                case PTT_CHAN_STATE_EOT:        exitEot(); break;
                case PTT_CHAN_STATE_RXPLAYOUT:  exitRxPlayout(); break;
                case PTT_CHAN_STATE_WAITING:    exitWaiting(); break;
            }

            channels[channel].state = currentState;

            switch(currentState) {
                case PTT_CHAN_STATE_IDLE:       enterIdle(); break;
                case PTT_CHAN_STATE_RECEIVE:    enterReceive(); break;
                case PTT_CHAN_STATE_ALERT:      enterAlert(); break;
                case PTT_CHAN_STATE_TRANSMIT:   enterTransmit(); break;
                case PTT_CHAN_STATE_TXPLAYOUT:  enterTxPlayout(); break;
                case PTT_CHAN_STATE_EOT:        enterEot(); break;
                case PTT_CHAN_STATE_RXPLAYOUT:  enterRxPlayout(); break;
                case PTT_CHAN_STATE_WAITING:    enterWaiting(); break;
            }
        }

        // Published for every event that is not dropped, whether or not it caused a transition, so
        // PttData reflects the far serial and state after this event.
        PttData.setFarInfo(currentEvent.channel, currentEvent.callerId, channels[channel].farSerialNo);
        PttData.setChannelState(currentEvent.channel, channels[channel].state);
        if (historyFlag) {
            Logger.debug("PTT", TAG, "processCurrentEvent", "event was added to history list");
            PttData.addTransmission(currentEvent.channel);
        }
        // Action methods that read currentEvent rely on processEvent having set it, so they are
        // only called from inside it.
        currentEvent = null;
    }

    // /**********************************************************************************
    // * ENTER ACTIONS
    // *
    // * States with a timer schedule the channel's timeout entry; exit actions cancel it.
    // **********************************************************************************/

    private void enterAlert()                    /* Enter Action  */
    {
        // Three alerts in all: one sent here and the remaining two by onTimeoutInAlert, 30 ms
        // apart.
        channels[channel].retries = SLNK_ALERT_RETRIES;
        sendOpcode(channel, PttOpcode.PTT_OPCODE_ALERT);
        --(channels[channel].retries);

        // Tagging the entry with ALERT lets processEvent drop it if the channel has left ALERT by
        // the time it fires.
        channels[channel].timeout.state = ChannelState.PTT_CHAN_STATE_ALERT;
        PttSmHandler.timeoutQueue.schedule(channels[channel].timeout, SLNK_ALERT_DELAY);
    }

    private void enterEot()                      /* Enter Action  */
    {
        // Twelve EOT packets in all: the first is sent here after the timer is scheduled, and
        // onTimeoutInEot sends the other eleven.
        channels[channel].retries = SLNK_EOT_RETRIES;
        channels[channel].timeout.state = ChannelState.PTT_CHAN_STATE_EOT;
        PttSmHandler.timeoutQueue.schedule(channels[channel].timeout, SLNK_EOT_DELAY);
        sendOpcode(channel, PttOpcode.PTT_OPCODE_EOT);
        --(channels[channel].retries);
    }

    private void enterIdle()                     /* Enter Action  */
    {
        PttSmHandler.timeoutQueue.cancel(channel);
        // Clearing the far serial lets the next received packet record its own serial.
        channels[channel].farSerialNo = 0;
    }

    private void enterReceive()                    /* Enter Action  */
    {
        channels[channel].timeout.state = ChannelState.PTT_CHAN_STATE_RECEIVE;
        // RECEIVE uses the 3000 ms timeoutMs, and onRxAudioInReceive schedules it again on each
        // packet.
        PttSmHandler.timeoutQueue.schedule(channels[channel].timeout, timeoutMs);
    }

    private void enterRxPlayout()                    /* Enter Action  */
    {
        channels[channel].timeout.state = ChannelState.PTT_CHAN_STATE_RXPLAYOUT;
        PttSmHandler.timeoutQueue.schedule(channels[channel].timeout, SLNK_RXPLAYOUT_TIME);
    }

    private void enterTxPlayout()                        /* Enter Action  */
    {
        channels[channel].retries = SLNK_TX_PLAYOUT_RETRIES;
        channels[channel].timeout.state = ChannelState.PTT_CHAN_STATE_TXPLAYOUT;
        // One 100 ms timeout, after which onTimeoutInTxPlayout moves to EOT.
        PttSmHandler.timeoutQueue.schedule(channels[channel].timeout, SLNK_TXPLAYOUT_TIME);
    }

    private void enterWaiting()                    /* Enter Action  */
    {
        channels[channel].retries = SLNK_WAITING_RETRIES;
        channels[channel].timeout.state = ChannelState.PTT_CHAN_STATE_WAITING;
        PttSmHandler.timeoutQueue.schedule(channels[channel].timeout, SLNK_WAITING_TIME);
        // Counting down from 9 after the first schedule gives ten timeouts in total before IDLE.
        --(channels[channel].retries);
    }

    private void exitWaiting()                     /* Exit Action  */
    {
        PttSmHandler.timeoutQueue.cancel(channel);
        // Zeroed on exit; the next state's enter action sets its own count where it uses one.
        channels[channel].retries = 0;
    }

    private void onGotFocusInReceive()             /* stays in receive */
    {
    }

    private void onRxAudioInAlert()                /* alert -> receive for an earlier serial number */
    {
        // If the incoming serial is lower than this device's, e.g. 0x10 against a local 0x20, the
        // channel yields to RECEIVE and exitAlert stops the alerts; a higher serial leaves ALERT
        // and its retries running.
        if (currentEvent.serialNo < localSerialNo) {
            currentState = ChannelState.PTT_CHAN_STATE_RECEIVE;
            channels[channel].farSerialNo = currentEvent.serialNo;
        }
    }

    private void onRxAudioInIdle()                 /* idle -> receive */
    {
        // Any alert or audio packet in IDLE starts reception and records the sender's serial, with
        // no serial comparison.
        currentState = ChannelState.PTT_CHAN_STATE_RECEIVE;
        channels[channel].farSerialNo = currentEvent.serialNo;
    }

    private void onTimeoutInAlert()                /* resend alert, then transmit */
    {
        // enterAlert left retries at 2, so two resends follow, each needing a reschedule because
        // staying in ALERT reruns no enter action; once retries reach 0, the next timeout moves to
        // TRANSMIT.
        if (channels[channel].retries > 0) {
            --(channels[channel].retries);
            sendOpcode(channel, PttOpcode.PTT_OPCODE_ALERT);
            channels[channel].timeout.state = ChannelState.PTT_CHAN_STATE_ALERT;
            PttSmHandler.timeoutQueue.schedule(channels[channel].timeout, SLNK_ALERT_DELAY);
        }
        else
            currentState = ChannelState.PTT_CHAN_STATE_TRANSMIT;
    }

    private void onTimeoutInEot()                  /* resend eot, then waiting */
    {
        // Eleven resends remain after enterEot; each timeout sends one more EOT and reschedules,
        // and the timeout after the last resend moves to WAITING.
        if (channels[channel].retries > 0)
        {
            --(channels[channel].retries);
            sendOpcode(channel, PttOpcode.PTT_OPCODE_EOT);
            channels[channel].timeout.state = ChannelState.PTT_CHAN_STATE_EOT;
            PttSmHandler.timeoutQueue.schedule(channels[channel].timeout, SLNK_EOT_DELAY);
        }
        else
        {
            currentState = ChannelState.PTT_CHAN_STATE_WAITING;
        }
    }

    private void onTimeoutInWaiting()              /* keep waiting, then idle */
    {
        // Reschedules without sending anything until the count is spent, then returns to IDLE.
        if (channels[channel].retries > 0) {
            channels[channel].timeout.state = ChannelState.PTT_CHAN_STATE_WAITING;
            PttSmHandler.timeoutQueue.schedule(channels[channel].timeout, SLNK_WAITING_TIME);
            --(channels[channel].retries);
        } else {
            currentState = ChannelState.PTT_CHAN_STATE_IDLE;
        }
    }

    private void onKeyTalkInIdle()                 /* idle -> alert */
    {
        // Talk is ignored in IDLE unless PttData reports that the channel can transmit.
        if (canTransmit) currentState = ChannelState.PTT_CHAN_STATE_ALERT;
    }

    private void onRxAudioInWaiting()              /* waiting -> receive */
    {
        // WAITING, EOT, TXPLAYOUT and RXPLAYOUT all switch to RECEIVE on any packet without
        // comparing serials, taking the sender's serial as the far serial.
        channels[channel].farSerialNo = currentEvent.serialNo;
        currentState = ChannelState.PTT_CHAN_STATE_RECEIVE;
    }

    private void onRxAudioInTxPlayout()            /* txplayout -> receive */
    {
        channels[channel].farSerialNo = currentEvent.serialNo;
        currentState = ChannelState.PTT_CHAN_STATE_RECEIVE;
    }

    private void onRxAudioInEot()                  /* eot -> receive */
    {
        channels[channel].farSerialNo = currentEvent.serialNo;
        currentState = ChannelState.PTT_CHAN_STATE_RECEIVE;
    }

    private void onGotFocusInTransmit()            /* stays in transmit */
    {
    }

    private void onRxAudioInRxPlayout()            /* rxplayout -> receive */
    {
        channels[channel].farSerialNo = currentEvent.serialNo;
        currentState = ChannelState.PTT_CHAN_STATE_RECEIVE;
    }

    private void onTimeoutInRxPlayout()            /* rxplayout -> waiting */
    {
        currentState = ChannelState.PTT_CHAN_STATE_WAITING;
    }

    private void onRxAudioInReceive()              /* stays in receive, restarts the timer */
    {
        // A lower serial than the stored far serial replaces it, e.g. far 0x30 followed by 0x10
        // leaves 0x10; currentState stays RECEIVE, so this is not a transition.
        if (currentEvent.serialNo < channels[channel].farSerialNo) {
            currentState = ChannelState.PTT_CHAN_STATE_RECEIVE;
            channels[channel].farSerialNo = currentEvent.serialNo;
        }
        // Every packet schedules the RECEIVE timeout again, so RECEIVE lasts 3000 ms past the last
        // packet; this is needed here because staying in RECEIVE runs no enter action.
        channels[channel].timeout.state = ChannelState.PTT_CHAN_STATE_RECEIVE;
        PttSmHandler.timeoutQueue.schedule(channels[channel].timeout, timeoutMs);
    }

    private void onTimeoutInReceive()              /* receive -> rxplayout */
    {
        // Silence for the whole receive timeout is handled like an EOT and starts RX playout.
        currentState = ChannelState.PTT_CHAN_STATE_RXPLAYOUT;
    }

    private void onRxAudioInTransmit()             /* transmit -> receive for an earlier serial number */
    {
        // Follows the same rule as in ALERT: an incoming serial lower than localSerialNo switches
        // to RECEIVE, and exitTransmit cancels the channel's timeout; otherwise the channel keeps
        // transmitting.
        if (currentEvent.serialNo < localSerialNo) {
            currentState = ChannelState.PTT_CHAN_STATE_RECEIVE;
            channels[channel].farSerialNo = currentEvent.serialNo;
        }
    }

}
