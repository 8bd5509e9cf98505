/*
 * Watches volume change broadcasts. When the changed stream is the voice call stream, it logs the
 * old and new levels and passes the new level to WaitingToneController as the PTT volume.
 */
package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import ptt.handlers.WaitingToneController;
import logging.Logger;

/**
 * receive volume change events
 * and pass the voice call stream volume on as the PTT volume
 */
public class VolumeChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {
            // Missing extras default to 0. Because STREAM_VOICE_CALL is also 0, a broadcast
            // without a stream type is treated as a voice call change.
            int newVolume = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_VALUE", 0);
            int oldVolume = intent.getIntExtra("android.media.EXTRA_PREV_VOLUME_STREAM_VALUE", 0);
            int streamType = intent.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", 0);

            if (streamType == AudioManager.STREAM_VOICE_CALL) {
                Logger.info("PTT", "VolumeChangeReceiver", "", "newVolume :" + newVolume + " oldVolume: " + oldVolume + " Stream Type :" + streamType);
                WaitingToneController.getInstance().setPttVolume(newVolume);
            }
        }
    }
}
