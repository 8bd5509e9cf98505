/*
 * Records the action of every broadcast it receives in the log and does nothing else. No state is
 * kept between calls.
 */
package com.welviro.slnkptt.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.invoke.MethodHandles;

import logging.Logger;

/**
 * Receive intent if audio focus is changed
 */
public class AudioFocusReceiver extends BroadcastReceiver {

	private static final String LOG_TAG = MethodHandles.lookup().lookupClass().getSimpleName();


	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.info("PTT", LOG_TAG, "onReceive", intent.getAction());
	}

}
