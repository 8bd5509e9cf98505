/*
 * Drives the native network library through the static JNI entry points, over a loopback PTT
 * socket that each test opens before it runs and closes after. Packets go out through
 * SmProcessor's private transmit call or the recorder's frame sender. They come back through
 * getRcvdHeaderJNI, and the tests read what arrived from static fields of the receiver and the
 * statistics by reflection. Setup must run in order: data init, header registration, then the
 * socket open. Teardown closes the socket before it destroys the data.
 */
package com.welviro.slnkptt.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welviro.slnkptt.PttData;
import com.welviro.slnkptt.SmProcessor;
import com.welviro.slnkptt.utils.NetworkStatistics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * The native network library (the stand-in in stubs/ptt_network) through the static natives the
 * app calls: packets go out and come back over a loopback socket, as the receiver, transmitter,
 * player and statistics use them.
 */
@RunWith(RobolectricTestRunner.class)
public class PttNetworkNativeTest {

    /**
     * ME is the local serial that the socket opens with; FAR is the sender serial given to
     * setLocalDataJNI, which the received header must carry.
     */
    private static final long ME = 0xA11CEL;
    private static final long FAR = 0xB0BL;

    @Before
    public void openSocket() throws Exception {
        // PttJobService's class init loads the library and calls initJNI, as in the app.
        Class.forName("com.welviro.slnkptt.PttJobService");
        PttData.initDataJNI();
        assertEquals(0, PttPacketReceiver.registerForHeaderDataJNI());
        assertEquals(0, PttPacketReceiver.openPttSocketJNI(0, ME, "Me", "127.0.0.3"));
    }

    @After
    public void closeSocket() {
        PttPacketReceiver.closePttSocketJNI();
        PttData.destroyDataJNI();
    }

    /**
     * Reads a static field by name, private ones included, so the tests see what the receiver or
     * the statistics stored.
     */
    private static Object get(Class<?> cls, String name) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /**
     * Calls SmProcessor's private static xmtPttPacketJNI by reflection and returns the int it
     * gives back; for an alert (opcode 0x0F) the test expects 26.
     */
    private static int xmt(int channel, int opcode) throws Exception {
        Method m = SmProcessor.class.getDeclaredMethod("xmtPttPacketJNI", int.class, int.class);
        m.setAccessible(true);
        return (int) m.invoke(null, channel, opcode);
    }

    /** 1 kHz tone, 20 ms at 48 kHz, amplitude 8000 (RMS 5657). */
    private static short[] tone(int frame) {
        short[] pcm = new short[960];
        for (int i = 0; i < pcm.length; i++) {
            // Phase runs on from frame * 960 + i, so consecutive frames join with no jump; the RMS
            // is 8000 / √2 ≈ 5657.
            pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 1000 * (frame * 960 + i) / 48000.0));
        }
        return pcm;
    }

    /** Sends frames as the far talker on channel 4 and returns the RMS of a frame played back. */
    private static double playedLevel(int codec, int frames) {
        PttData.setLocalDataJNI("Bob", FAR, 20, codec, 1);
        // Empties the jitter buffer so the frames read below come only from this run.
        PttAudioPcmPlayer.flushJitterBuffer();
        for (int i = 0; i < frames; i++) {
            assertTrue(PttAudioPcmRecord.sendNextPcmFrameJNI(tone(i), 160, 1000 + 160L * i, i, codec, 4) > 26);
            // Each frame is received before the next one is sent.
            assertEquals(0, PttPacketReceiver.getRcvdHeaderJNI(0, 1000));
        }
        // Holds getPktInterval() milliseconds at 48 samples per ms: 20 ms gives 960 samples, the
        // count getNextPcmJNI must return.
        short[] out = new short[PttAudioPcmPlayer.getPktInterval() * 48];
        double level = 0;
        for (int i = 0; i < frames; i++) {
            assertEquals(960, PttAudioPcmPlayer.getNextPcmJNI(out));
            // Reset on each pass, so only the last frame played counts toward the level returned.
            level = 0;
            for (short s : out) {
                level += s * (double) s;
            }
        }
        return Math.sqrt(level / out.length);
    }

    @Test
    public void alertAndAudioTravelWithTheSenderHeaderAndAreCounted() throws Exception {
        PttData.setLocalDataJNI("Bob", FAR, 20, 0, 1);
        PttData.setChannelDataJNI(4, 0, 1, FAR);
        NetworkStatistics.initJitterStatJNI();

        assertEquals(26, xmt(4, 0x0F));
        assertEquals(0, PttPacketReceiver.getRcvdHeaderJNI(0, 1000));
        assertEquals(0x0F, get(PttPacketReceiver.class, "opcode"));
        assertEquals(4, get(PttPacketReceiver.class, "chan"));
        assertEquals("Bob", get(PttPacketReceiver.class, "callerId"));
        assertEquals(FAR, get(PttPacketReceiver.class, "serialNo"));
        assertEquals("127.0.0.3", get(PttPacketReceiver.class, "multiAddr"));

        // After four audio frames, the header shows opcode 0x10 and codec 0.
        playedLevel(0, 4);
        assertEquals(0x10, get(PttPacketReceiver.class, "opcode"));
        assertEquals(0, get(PttPacketReceiver.class, "codec"));

        // Fills the NetworkStatistics static fields read below; pktInterval matches the 20 given
        // to setLocalDataJNI.
        NetworkStatistics.getJitterStatJNI();
        assertEquals(4, get(NetworkStatistics.class, "totalRx"));
        assertEquals(0, get(NetworkStatistics.class, "lostFrames"));
        assertEquals(20, get(NetworkStatistics.class, "pktInterval"));
    }

    @Test
    public void muLawAndG726KeepTheLevelThroughResampling() {
        PttData.setChannelDataJNI(4, 0, 1, 0);
        for (int codec : new int[] {0, 253}) {
            double level = playedLevel(codec, 6);
            // Allows ±600 around 5657, about 10.6 %, for each codec the test's name calls mu-law
            // and G.726.
            assertEquals("codec " + codec, 5657, level, 600);
        }
    }
}
