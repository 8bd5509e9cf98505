/*
 * A spinner listing the audio routes the device offers right now, always with the speaker first.
 * refreshRoutes rebuilds the route constants and the shown names in step, then selects the route
 * PTT already holds. It runs again on each headset-plug or Bluetooth SCO broadcast while the view
 * is resumed. The host must pair onResume with onPause so the receiver is registered at most once
 * and removed again. A user selection writes the route to PTT only when it differs.
 */
package com.welviro.slnkptt.views;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.telecom.CallAudioState;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.cisco.ptt.R;
import com.welviro.slnkptt.PTT;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooser of the PTT audio route: the speaker, and a wired or Bluetooth headset while one is
 * connected. The choice is stored through PTT.setAudioRoute and applies to the next talk or
 * reception.
 */
public class AudioTerminationView extends Spinner implements AdapterView.OnItemSelectedListener {
    /**
     * Route constants in the same order as the adapter's names, so one spinner position indexes
     * both.
     */
    private final List<Integer> routes = new ArrayList<>();
    private final BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshRoutes();
        }
    };
    /**
     * Prevents registering the receiver twice or unregistering one never registered; the latter
     * throws IllegalArgumentException.
     */
    private boolean receiverRegistered;

    public AudioTerminationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Lists the routes available now and follows headset changes until onPause. The activity's
     * intent is passed for its extras; the chooser reads none.
     */
    public void onResume(Intent intent) {
        refreshRoutes();
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter(AudioManager.ACTION_HEADSET_PLUG);
            filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            getContext().registerReceiver(deviceReceiver, filter);
            receiverRegistered = true;
        }
        // The listener is attached last here and removed first in onPause, so selections only
        // reach PTT while the view is resumed.
        setOnItemSelectedListener(this);
    }

    public void onPause() {
        setOnItemSelectedListener(null);
        if (receiverRegistered) {
            getContext().unregisterReceiver(deviceReceiver);
            receiverRegistered = false;
        }
    }

    private void refreshRoutes() {
        routes.clear();
        List<String> names = new ArrayList<>();
        routes.add(CallAudioState.ROUTE_SPEAKER);
        names.add(getContext().getString(R.string.audio_route_speaker));
        boolean wired = false;
        boolean bluetooth = false;
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // However many matching outputs are present, each kind adds one entry. For example, wired
        // headphones plus a USB headset give a single wired route.
        for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            int type = device.getType();
            wired |= type == AudioDeviceInfo.TYPE_WIRED_HEADSET || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                    || type == AudioDeviceInfo.TYPE_USB_HEADSET;
            bluetooth |= type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
        }
        if (wired) {
            routes.add(CallAudioState.ROUTE_WIRED_HEADSET);
            names.add(getContext().getString(R.string.audio_route_wired));
        }
        if (bluetooth) {
            routes.add(CallAudioState.ROUTE_BLUETOOTH);
            names.add(getContext().getString(R.string.audio_route_bluetooth));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(adapter);
        // If the stored route is not offered now, such as Bluetooth after the headset left,
        // indexOf gives -1 and position 0, the speaker, is shown. The route stored in PTT is not
        // changed here.
        int current = routes.indexOf(PTT.getInstance().getAudioRoute());
        setSelection(Math.max(current, 0));
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        int route = routes.get(position);
        // Skipping an unchanged route stops the selection made by refreshRoutes from writing the
        // same value back.
        if (route != PTT.getInstance().getAudioRoute()) {
            PTT.getInstance().setAudioRoute(route);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
