package com.welviro.slnkptt;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

/**
 * Robolectric's AudioTrack with write(short[]) kept (the built-in shadow drops it): the frames the
 * player writes. A playing track plays them at its sample rate, and a blocking write waits, as a
 * device's does, until what is still unplayed leaves room for it in the track's buffer. Set for
 * every test in robolectric.properties, so that all tests share one sandbox.
 */
@Implements(AudioTrack.class)
public class ShadowPcmAudioTrack extends ShadowAudioTrack {
    public static final List<short[]> written = new CopyOnWriteArrayList<>();

    @RealObject
    private AudioTrack track;
    /** Frames written and not yet played, as counted at countedAt (System.nanoTime). */
    private long unplayed;
    private long countedAt;

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        count();
        while (blocking && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING && unplayed > 0
                && unplayed + size > track.getBufferSizeInFrames()) {
            LockSupport.parkNanos((unplayed + size - track.getBufferSizeInFrames()) * 1_000_000_000L
                    / track.getSampleRate());
            count();
        }
        unplayed += size;
        written.add(Arrays.copyOfRange(data, offset, offset + size));
        return size;
    }

    @Override
    @Implementation
    protected void play() {
        count();
        super.play();
    }

    @Implementation
    protected void native_pause() {
        count();
    }

    @Override
    @Implementation
    protected void flush() {
        super.flush();
        unplayed = 0;
    }

    /** Brings the count up to now: while the track plays, its audio plays at its sample rate. */
    private void count() {
        long now = System.nanoTime();
        if (track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
            unplayed = Math.max(0, unplayed - (now - countedAt) * track.getSampleRate() / 1_000_000_000L);
        }
        countedAt = now;
    }

    /** RMS of the last frame written, 0 when none. */
    public static double lastLevel() {
        if (written.isEmpty()) {
            return 0;
        }
        double sum = 0;
        short[] frame = written.get(written.size() - 1);
        for (short s : frame) {
            sum += s * (double) s;
        }
        return Math.sqrt(sum / frame.length);
    }
}
