/*
 * Handles boot, locked-boot and package-replaced broadcasts by re-scheduling the PTT job. When the
 * config reports PTT enabled, it also starts PttJobService with an "isboot" extra. A partial wake
 * lock capped at ten seconds keeps the device awake while this runs and is released at the end.
 * Any other action, including a null one, is logged and ignored.
 */
package com.welviro.slnkptt.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.welviro.slnkptt.PttJobService;
import com.welviro.slnkptt.utils.PttConfigHelper;

import java.lang.invoke.MethodHandles;

import logging.Logger;

public class BootBroadcastReceiver extends BroadcastReceiver {

	private static final String LOG_TAG = MethodHandles.lookup().lookupClass().getName();

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Logger.debug("PTT", LOG_TAG, "onReceive", "Entry with " + action);

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		if (pm == null) {
			Logger.error("PTT", LOG_TAG, "onReceive", "onReceive could not acquire PowerManager");
			Logger.debug("PTT", LOG_TAG, "onReceive", "Exit");
			return;
		}
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PTT:BootBroadcastReceiver");
		// Not reference counted, so the single release at the end frees the lock however many
		// times it was acquired.
		wl.setReferenceCounted(false);

		// hold the partial wakelock for at most 10 seconds while the broadcast is handled
		wl.acquire(10000);

		if (action != null && (action.equals(Intent.ACTION_BOOT_COMPLETED) || action.equals(Intent.ACTION_MY_PACKAGE_REPLACED) ||
				action.equals(Intent.ACTION_LOCKED_BOOT_COMPLETED))) {
			Logger.info("PTT", LOG_TAG, "onReceive", "Boot completed intent received");

			//Restart Schedule Job on boot
			PttJobService.scheduleJob();

			if (PttConfigHelper.getInstance().isPttEnabled()) {
				Intent pttserviceIntent = new Intent(context, PttJobService.class);
				pttserviceIntent.setAction("com.cisco.slnkptt.PttService");
				pttserviceIntent.putExtra("isboot", true);
				context.startService(pttserviceIntent);
				Logger.notice("PTT", LOG_TAG, "onReceive", "PTT starting PttService");
			} else {
				Logger.notice("PTT", LOG_TAG, "onReceive", "PTT is not enabled");
			}
		} else {
			Logger.debug("PTT", LOG_TAG, "onReceive", "ignoring unhandled intent");
		}
		// The ten-second timeout may already have released the lock, so release is attempted only
		// while it is still held.
		if (wl.isHeld()) {
			wl.release();
		}
		Logger.debug("PTT", LOG_TAG, "onReceive", "Exit");
	}


}
