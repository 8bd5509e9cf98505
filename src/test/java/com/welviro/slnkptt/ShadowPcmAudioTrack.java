package com.welviro.slnkptt;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Robolectric's AudioTrack with write(short[]) kept (the built-in shadow drops it): the frames the
 * player writes. Set for every test in robolectric.properties, so that all tests share one sandbox.
 */
@Implements(AudioTrack.class)
public class ShadowPcmAudioTrack extends ShadowAudioTrack {
    public static final List<short[]> written = new CopyOnWriteArrayList<>();

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        written.add(Arrays.copyOfRange(data, offset, offset + size));
        return size;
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
