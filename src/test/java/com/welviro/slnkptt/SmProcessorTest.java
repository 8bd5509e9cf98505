/*
 * Tests the channel state machine by giving ChannelEvents directly to an SmProcessor and reading
 * the resulting channel state back from PttData. setUp builds a bed so the channel 4 settings
 * exist, initializes PttJobService's statics, seeds PttData with serial ME, and creates a
 * PttSmHandler on the main looper before constructing the processor. The last test instead posts
 * events through PttJobService.messenger to a handler on its own thread, so the processor's own
 * timers decide when the receive ends. tearDown's close resets these statics, including messenger.
 */
package com.welviro.slnkptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.HandlerThread;
import android.os.Looper;
import android.os.Messenger;

import com.welviro.slnkptt.utils.PttConfigHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The channel state machine's rules: retries and timeouts, and the lower serial number wins. */
@RunWith(RobolectricTestRunner.class)
public class SmProcessorTest {
    /**
     * This handset's serial sits between the far serials used: 0x3000 and 0x4000 are lower, 0x6000
     * is higher.
     */
    private static final long ME = 0x5000;
    private static final int CH = PttTestBed.CHANNEL;
    private PttTestBed bed;
    private SmProcessor sm;

    @Before
    public void setUp() throws Exception {
        bed = new PttTestBed(true);
        Class.forName(PttJobService.class.getName());
        PttData.initData(PttConfigHelper.getInstance(), ME);
        new PttSmHandler(Looper.getMainLooper());
        sm = new SmProcessor();
    }

    @After
    public void tearDown() throws Exception {
        bed.close();
    }

    /**
     * The state field records the state the event was issued in; a timeout whose state no longer
     * matches the channel's is dropped. The method returns the channel state after processing.
     */
    private ChannelState on(ChannelEventType type, long serial, String caller, ChannelState state) {
        ChannelEvent event = new ChannelEvent();
        event.type = type;
        event.channel = CH;
        event.serialNo = serial;
        event.callerId = caller;
        event.state = state;
        sm.processEvent(event);
        return PttData.getChannelState(CH);
    }

    /**
     * Each timeout carries the channel's current state, so none is dropped as stale.
     */
    private ChannelState timeouts(int count) {
        for (int i = 0; i < count; i++) {
            on(ChannelEventType.PTT_CHAN_EVENT_TIMEOUT, 0, null, PttData.getChannelState(CH));
        }
        return PttData.getChannelState(CH);
    }

    @Test
    public void talkRetriesAlertThriceEotTwelveTimesAndWaitsTenTimeouts() {
        assertEquals(ChannelState.PTT_CHAN_STATE_ALERT, on(ChannelEventType.PTT_CHAN_EVENT_KEY_TALK, ME, "", null));
        // Two alert timeouts leave the channel in ALERT, and the third moves it to TRANSMIT.
        assertEquals(ChannelState.PTT_CHAN_STATE_ALERT, timeouts(2));
        assertEquals(ChannelState.PTT_CHAN_STATE_TRANSMIT, timeouts(1));
        // A timeout left from an earlier state is dropped.
        assertEquals(ChannelState.PTT_CHAN_STATE_TRANSMIT,
                on(ChannelEventType.PTT_CHAN_EVENT_TIMEOUT, 0, null, ChannelState.PTT_CHAN_STATE_ALERT));
        assertEquals(ChannelState.PTT_CHAN_STATE_TXPLAYOUT, on(ChannelEventType.PTT_CHAN_EVENT_KEY_NONE, ME, "", null));
        assertEquals(ChannelState.PTT_CHAN_STATE_EOT, timeouts(1));
        // EOT survives 11 more timeouts, so leaving it takes 12 in all; WAITING then takes 10
        // before IDLE.
        assertEquals(ChannelState.PTT_CHAN_STATE_EOT, timeouts(11));
        assertEquals(ChannelState.PTT_CHAN_STATE_WAITING, timeouts(1));
        assertEquals(ChannelState.PTT_CHAN_STATE_WAITING, timeouts(9));
        assertEquals(ChannelState.PTT_CHAN_STATE_IDLE, timeouts(1));
    }

    @Test
    public void theLowerSerialNumberWins() {
        on(ChannelEventType.PTT_CHAN_EVENT_KEY_TALK, ME, "", null);
        // 0x6000 is higher than ME, so this handset keeps its own alert.
        assertEquals(ChannelState.PTT_CHAN_STATE_ALERT, on(ChannelEventType.PTT_CHAN_EVENT_RECEIVE_AUDIO, 0x6000, "Carol", null));
        // 0x4000 is lower than ME, so the channel switches to receiving from that caller.
        assertEquals(ChannelState.PTT_CHAN_STATE_RECEIVE, on(ChannelEventType.PTT_CHAN_EVENT_RECEIVE_AUDIO, 0x4000, "Bob", null));
        assertEquals(0x4000, PttData.getChannelCopy(CH).getFarSerialNo());
        on(ChannelEventType.PTT_CHAN_EVENT_RECEIVE_AUDIO, 0x3000, "Dave", null);
        // After 0x3000 has taken over, the higher 0x4000 cannot take the channel back.
        on(ChannelEventType.PTT_CHAN_EVENT_RECEIVE_AUDIO, 0x4000, "Bob", null);
        assertEquals(0x3000, PttData.getChannelCopy(CH).getFarSerialNo());
        // Without a given serial a random one is drawn, unsigned 32-bit like the far ones.
        for (int i = 0; i < 32; i++) {
            // A serial of 0 draws a random one; equality with its low 32 bits shows it is
            // non-negative and fits in 32 bits, checked over 32 draws.
            PttData.initData(PttConfigHelper.getInstance(), 0);
            assertEquals(PttData.getSerialNo() & 0xFFFFFFFFL, PttData.getSerialNo());
        }
    }

    @Test
    public void receiveEndsThreeSecondsAfterTheLastAudio() {
        HandlerThread thread = new HandlerThread("sm");
        thread.start();
        // Events now go through the messenger to a handler on its own looper thread, so the
        // processor's timers run during host.run.
        PttJobService.messenger = new Messenger(new PttSmHandler(thread.getLooper()));
        PttSmHandler.sendEvent(ChannelEventType.PTT_CHAN_EVENT_RECEIVE_AUDIO, CH, 0x4000, "Bob", ChannelState.PTT_CHAN_STATE_NONE);
        bed.host.run(2000);
        PttSmHandler.sendEvent(ChannelEventType.PTT_CHAN_EVENT_RECEIVE_AUDIO, CH, 0x4000, "Bob", ChannelState.PTT_CHAN_STATE_NONE);
        bed.host.run(2500);
        // 2500 ms after the last audio, the channel is still receiving.
        assertEquals(ChannelState.PTT_CHAN_STATE_RECEIVE, PttData.getChannelState(CH));
        // WAITING must come within the next 1000 ms, so the end falls between 2.5 s and 3.5 s
        // after the last audio.
        assertTrue(bed.await(() -> PttData.getChannelState(CH) == ChannelState.PTT_CHAN_STATE_WAITING, 1000));
        thread.quit();
    }
}
