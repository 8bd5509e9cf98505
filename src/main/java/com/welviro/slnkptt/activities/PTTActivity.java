/*
 * Hosts the main PTT screen: three tabbed fragments for transmit, activity history and channels, a
 * toolbar status line, and an ignore button shown while the focus channel is receiving. Startup
 * runs in stages. onCreate builds the views and requests permissions. The permission result
 * handler hands handleReturnToCall to PermissionUtils as its completion step; that step registers
 * for the service-started broadcast and starts PttJobService. The broadcast receiver then takes
 * the service binder from BinderRegistry and attaches serviceCallback. That callback is cleared in
 * onPause and set again in onResume, and the service's calls on it are moved onto the UI thread
 * before any view is touched.
 */
package com.welviro.slnkptt.activities;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.transition.Slide;
import androidx.transition.TransitionManager;
import androidx.viewpager.widget.ViewPager;

import app.settings.ToolbarActivity;

import com.cisco.ptt.R;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.welviro.slnkptt.ChanSmData;
import com.welviro.slnkptt.ChannelState;
import com.welviro.slnkptt.IPttServiceCallback;
import com.welviro.slnkptt.IPttServiceInterface;
import com.welviro.slnkptt.PttJobService;
import com.welviro.slnkptt.PttTransmission;
import com.welviro.slnkptt.settings.SettingsActivity;
import com.welviro.slnkptt.utils.PttConfigHelper;
import com.welviro.slnkptt.views.AudioTerminationView;
import com.welviro.slnkptt.views.ToolbarStatusUpdater;

import fragments.ActivityFragment;
import fragments.ChannelsFragment;
import fragments.TransmitFragment;

import logging.Logger;

import params.PermissionDialogParams;

import app.permission.PermissionUtils;

import app.ptt.service.ActivityRegistry;
import app.ptt.service.BinderRegistry;
import app.ptt.service.AppUtils;
import app.ptt.service.PttEventListener;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Main view for PTT.
 */
public class PTTActivity extends ToolbarActivity implements PttEventListener {

    /**
     * Resolves to this class's simple name. The same string is the log tag, the key for the binder
     * in BinderRegistry on lookup and removal, and the bindServiceTag extra given to
     * PttJobService.
     */
    private static final String logTag = MethodHandles.lookup().lookupClass().getSimpleName();

    /**
     * Kept disabled and hidden unless updateIgnoreButton finds the focus channel receiving with
     * getEnabled false.
     */
    private Button ignoreButton;

    /**
     * Remote service interface. It is null until the service-started broadcast supplies it and
     * again after onDestroy, which is why every use in this class checks it first.
     */
    private IPttServiceInterface pttService;

    private PttConfigHelper configHelper;

    /**
     * Created only in handleReturnToCall, so it stays null if the permission flow never reaches
     * that step; onDestroy unregisters it only when set.
     */
    private ServiceConnectionReceiver serviceReceiver = null;

    /**
     * Chosen in onCreate by SDK level and reused by the permission result handler and by the
     * dialog check in onResume.
     */
    private String[] permissions = null;

    private PermissionDialogParams<String, String, String> permissionDialogParams;

    @Override
    public boolean isHomeUpEnabled() {

        return false;
    }

    /**
     * Picks up the service binding once the PTT service announces that it has started.
     */
    private class ServiceConnectionReceiver extends BroadcastReceiver {
        /**
         * Runs on the main thread via LocalBroadcastManager. It fetches the binder stored under
         * logTag; on success it attaches serviceCallback and loads history, channels and the
         * ignore button. If the lookup fails, pttService stays null and the screen shows only
         * defaults.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug("PTT", logTag, "onServiceConnected", "Service connected.");

            pttService = BinderRegistry.getInstance().getBinder(logTag);

            if (pttService != null) {
                try {
                    pttService.setCallback(serviceCallback);
                    loadInitialState();
                } catch (RemoteException e) {
                    Logger.error("PTT", logTag, "onServiceConnected", "Error setting callback!");
                }
            } else {
                Logger.error("PTT", logTag, "onServiceConnected", "Unable to get API from PttService binding!");
            }
        }
    }

    /**
     * Adapter class to present the transmit, activity and channels fragments as tabs.
     */
    class TabPagerAdapter extends FragmentPagerAdapter {
        /**
         * Pages in the order added. Positions 0, 1 and 2 in instantiateItem and setupTabIcons
         * assume transmit, activity and channels, matching setupPagerAdapter.
         */
        private final List<Fragment> fragments = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Creates the page and keeps a reference to its fragment.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Logger.debug("PTT", logTag, "instantiateItem", "");

            // FragmentPagerAdapter may return a fragment the fragment manager already holds, for
            // example after recreation, instead of calling getItem. The fields are therefore
            // reassigned to whichever instance is actually attached.
            Object obj = super.instantiateItem(container, position);

            switch (position) {
                case 0:
                    transmitFragment = (TransmitFragment) obj;
                    break;
                case 1:
                    activityFragment = (ActivityFragment) obj;
                    break;
                case 2:
                    channelsFragment = (ChannelsFragment) obj;
                    break;
                default:
                    break;
            }

            return obj;
        }

        /**
         * Get the size of the fragments list.
         */
        @Override
        public int getCount() {
            // Always 3 once setupPagerAdapter has run.
            return fragments.size();
        }

        /**
         * Title for tab.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            // No page titles; setupTabIcons supplies the tab icons and their descriptions instead.
            return null;
        }

        /**
         * Get the fragment.
         */
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        /**
         * Add a fragment.
         */
        public void addFragment(Fragment fragment) {
            fragments.add(fragment);
        }


    }

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private ToolbarStatusUpdater statusUpdater;
    /**
     * These three fragment fields are filled by setupPagerAdapter, reassigned in instantiateItem
     * and nulled in onDestroy, so each use checks for null.
     */
    private ActivityFragment activityFragment;
    private TransmitFragment transmitFragment;
    private ChannelsFragment channelsFragment;
    private AudioTerminationView audioTerminationView;

    /**
     * Does nothing before the service is bound; a remote failure only prints the stack trace, and
     * the button is left as it is.
     */
    private void onIgnoreClicked(View unused) {
        if (pttService != null) {
            try {
                pttService.ignoreCall();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on OK in the clear-recent dialog. The history is cleared first and then refreshed, so
     * the list redraws empty.
     */
    private void onClearRecentConfirmed(DialogInterface dialog, int which) {
        if (activityFragment != null) {
            activityFragment.clearHistory();
            activityFragment.refreshHistory();
        }
    }

    /**
     * A narrower refresh than refreshAllViews: it touches the toolbar, the transmit tab and the
     * ignore button, but not the history or the channel list. Must run on the UI thread;
     * refreshTransmitState posts it there.
     */
    private void refreshChannelUi() {
        int focusChannel = getFocusChannelOrDefault();
        statusUpdater.updateChannel(focusChannel);
        if (transmitFragment != null) {
            transmitFragment.showFocusChannel(focusChannel);
        }

        updateIgnoreButton();
    }

    /**
     * Redraws every view from current service data; must run on the UI thread, which
     * requestUiUpdate ensures.
     */
    private void refreshAllViews() {
        int focusChannel = getFocusChannelOrDefault();
        statusUpdater.updateChannel(focusChannel);
        if (activityFragment != null) {
            activityFragment.refreshHistory();
        }
        if (channelsFragment != null) {
            channelsFragment.refreshChannels();
        }
        if (transmitFragment != null) {
            transmitFragment.showFocusChannel(focusChannel);
        }

        updateIgnoreButton();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug("PTT", logTag, "onCreate", "PTTActivity created.");
        setContentView(R.layout.ptt_activity);

        configHelper = PttConfigHelper.getInstance();

        // Subscribes to setting changes (the PttEventListener methods below) under the key PTT_UI;
        // onDestroy unregisters the same key.
        ActivityRegistry.getInstance().registerObserver("PTT_UI", this);
        // Views, the status updater and the fragments must exist before any callback or refresh
        // uses them.
        initViews();

        // Android 13 and later also need Bluetooth connect and notification permissions, so they
        // get a longer list and a matching explanation text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS};
            permissionDialogParams = new PermissionDialogParams<>(getString(R.string.permission_title), getString(R.string.permission_msg_for_android_t), getString(R.string.permission_button_text));
        } else {
            permissions = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE};
            permissionDialogParams = new PermissionDialogParams<>(getString(R.string.permission_title), getString(R.string.permission_msg_for_android_q), getString(R.string.permission_button_text));
        }
        // Service startup waits on this request, because handleReturnToCall is reached only
        // through the permission result handler.
        PermissionUtils.requestPermissions(this, permissions, permissionLauncher, permissionDialogParams);
    }

    /**
     * Runs after the permission flow. The receiver is registered before the service is started, so
     * the started broadcast cannot arrive before anyone is listening.
     */
    private void handleReturnToCall() {
        serviceReceiver = new ServiceConnectionReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(serviceReceiver, new IntentFilter("action_ptt_service_started"));

        startPttJobService();

        // Without extras the flag stays false and the keyguard is left alone.
        boolean isReturnToCall = false;
        if (getIntent().getExtras() != null) {
            isReturnToCall = getIntent().getExtras().getBoolean("return_to_call");
        }

        Logger.debug("PTT", logTag, "onResume", "isReturnToCall:" + isReturnToCall);
        if (isReturnToCall) {
            // Unlock the screen so the call can be shown.
            KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            // Only for a return to a call on a locked device; the empty dismiss callback ignores
            // whether unlocking succeeded.
            if (mKeyguardManager != null && (mKeyguardManager.isDeviceLocked() || mKeyguardManager.isKeyguardLocked())) {
                mKeyguardManager.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
                });
            }
        }
    }

    private void setupTabIcons() {
        // Tab indices follow the order in which setupPagerAdapter adds the fragments.
        tabLayout.getTabAt(0).setIcon(R.drawable.ptt_tab_transmit).setContentDescription(R.string.ptt_transmit_tab);
        tabLayout.getTabAt(1).setIcon(R.drawable.ptt_tab_activity).setContentDescription(R.string.ptt_activity_tab);
        tabLayout.getTabAt(2).setIcon(R.drawable.ptt_tab_channels).setContentDescription(R.string.ptt_channels_tab);
    }

    /**
     * Reuses any fragment already held in a field and creates only the missing ones; the order of
     * addFragment calls fixes each tab's position.
     */
    private void setupPagerAdapter() {
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        if (transmitFragment == null) {
            transmitFragment = new TransmitFragment();
        }
        if (activityFragment == null) {
            activityFragment = new ActivityFragment();
        }
        if (channelsFragment == null) {
            channelsFragment = new ChannelsFragment();
        }
        adapter.addFragment(transmitFragment);
        adapter.addFragment(activityFragment);
        adapter.addFragment(channelsFragment);
        viewPager.setAdapter(adapter);
    }

    private void showClearRecentDialog() {
        // OK leads to onClearRecentConfirmed; Cancel is given no listener.
        AppUtils.showDialog(this,
                getResources().getString(R.string.clear_recent_title),
                android.R.drawable.ic_dialog_alert,
                getResources().getString(R.string.clear_recent_message),
                getResources().getString(R.string.ok),
                (dialog, which) -> onClearRecentConfirmed(dialog, which),
                getResources().getString(android.R.string.cancel),
                null, true);
    }

    /**
     * Animates the change with a 600 ms slide from the bottom, aimed at the ignore button only.
     * The enabled state is kept equal to the visibility.
     */
    private void setIgnoreButtonVisible(boolean isVisible) {

        final Slide s = new Slide(Gravity.BOTTOM);
        s.setDuration(600L);
        s.addTarget(R.id.ignore_button);
        TransitionManager.beginDelayedTransition(findViewById(R.id.parent_layout), s);

        ignoreButton.setEnabled(isVisible);
        ignoreButton.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Decides whether the ignore button shows. Example: focus channel 3 in PTT_CHAN_STATE_RECEIVE
     * with getEnabled false shows it; getEnabled true, any other state, or no data from the
     * service hides it.
     */
    private void updateIgnoreButton() {
        int focusChannel = getFocusChannelOrDefault();
        ChanSmData cd = getChannelData(focusChannel == 0
                ? configHelper.getDefaultChannel()
                :focusChannel
        );
        // getEnabled true is treated as muted; missing channel data counts as not muted.
        boolean isMuted = cd != null ? cd.getEnabled() : false;
        // A null channel or a null state counts as not receiving.
        boolean isReceiving = cd != null && cd.getState() != null ? cd.getState() == ChannelState.PTT_CHAN_STATE_RECEIVE : false;

        setIgnoreButtonVisible(!isMuted && isReceiving);
    }

    /**
     * Service callbacks arrive on binder threads, so the full refresh is posted to the UI thread.
     */
    private void requestUiUpdate() {
        Logger.debug("PTT", logTag, "updateUI", "");

        runOnUiThread(() -> refreshAllViews());
    }

    /**
     * Does nothing while PTT is disabled in the config. Otherwise it schedules the job and also
     * starts the service directly, passing logTag as bindServiceTag.
     */
    private void startPttJobService() {
        if(configHelper.isPttEnabled()) {
            PttJobService.scheduleJob();
            Intent pttJobService = new Intent(this, PttJobService.class);
            pttJobService.setAction(PttJobService.class.getName());
            pttJobService.putExtra("bindServiceTag", logTag);
            this.startService(pttJobService);
        }
    }

    /**
     * Returns null when the service is unbound or the remote call fails, and that null is passed
     * on to the activity fragment unchanged.
     */
    private List<PttTransmission> fetchHistory() {
        if (pttService != null) {
            try {
                return pttService.getHistory();
            } catch (RemoteException e) {
                Logger.debug("PTT", logTag, "getHistory", "Handled exception: " + e.getMessage());
            }
        }
        return null;
    }


    /**
     * Unlike refreshAllViews, this pulls the history from the service rather than refreshing it,
     * and it leaves the transmit tab alone. Both callers, the receiver and onResume, run it right
     * after attaching the callback.
     */
    private void loadInitialState() {
        Logger.debug("PTT", logTag, "initUI", "");

        int focusChannel = getFocusChannelOrDefault();
        statusUpdater.updateChannel(focusChannel);
        if (activityFragment != null) {
            activityFragment.setHistory(fetchHistory());
        }
        if (channelsFragment != null) {
            channelsFragment.refreshChannels();
        }
        updateIgnoreButton();
    }

    private void initViews() {
        Logger.debug("PTT", logTag, "initViews", "");

        // Volume keys on this screen adjust the ring stream.
        setVolumeControlStream(AudioManager.STREAM_RING);
        viewPager = findViewById(R.id.dialtab_viewpager);

        setupPagerAdapter();
        // With 3 pages and a limit of 3, no page is ever destroyed, so the fragment fields stay
        // attached while the user switches tabs.
        viewPager.setOffscreenPageLimit(3);

        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        setupTabIcons();

        statusUpdater = new ToolbarStatusUpdater(this);

        ignoreButton = findViewById(R.id.ignore_button);
        ignoreButton.setContentDescription(getResources().getString(R.string.ignore_button));
        // Starts disabled; updateIgnoreButton decides its state once channel data is available.
        ignoreButton.setEnabled(false);
        ignoreButton.setOnClickListener(v -> onIgnoreClicked(v));
    }

    /**
     * Ignored before the service is bound. The UI refresh is requested only after the service
     * accepts the new focus channel; a remote failure is logged and nothing is redrawn.
     */
    public void setFocusChannel(int focusChannel) {
        if (pttService != null) {
            try {
                pttService.setFocusChannel(focusChannel);
                requestUiUpdate();
            } catch (RemoteException e) {
                Logger.warn("PTT", logTag, "setFocusChannelNumber", "Handled exception:");
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onDefaultChannelChanged(int value) {
        // The default channel is the fallback whenever the focus channel is 0, so all views are
        // redrawn.
        Logger.debug("PTT", logTag, "defaultChannelChanged", "");
        requestUiUpdate();
    }

    @Override
    public void onChannelsChanged() {

    }

    @Override
    public void onUsernameChanged(String username) {

    }

    @Override
    public void onCodecChanged() {

    }

    @Override
    public void onPttEnabledChanged() {
        // Called when the PTT setting flips; startPttJobService itself checks whether PTT is now
        // enabled and does nothing if it is not.
        startPttJobService();
    }

    @Override
    public void onHeadsetTypeChanged(String hed) {
        Logger.info("PTT", logTag, "pttHeadsetTypeChanged", "Headset type changed to " + hed);
    }

    @Override
    public void onMulticastAddressChanged() {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.debug("PTT", logTag, "onDestroy", "PTTActivity destroyed.");
        // The teardown calls share one try block, so an exception in one skips the later
        // unregister calls. The fragment and pager clean-up below still runs.
        try {
            if (pttService != null) {
                // Clears the callback so the service stops calling into this destroyed activity.
                pttService.setCallback(null);
                pttService = null;
            }

            BinderRegistry.getInstance().removeBinder(logTag);
            if (serviceReceiver != null) {
                Logger.debug("PTT", logTag, "onDestroy", "unregisterReceiver ACTION_PTT_SERVICE_STARTED");
                LocalBroadcastManager.getInstance(this).unregisterReceiver(serviceReceiver);
            }

            ActivityRegistry.getInstance().unregisterObserver("PTT_UI");
        } catch (Throwable throwable) {
            Logger.debug("PTT", logTag, "onDestroy", "Couldn't unbind! "
                    + throwable.getMessage());
        }

        activityFragment = null;
        transmitFragment = null;
        channelsFragment = null;

        // Detaching the adapter releases the pager's hold on the fragments.
        viewPager.setAdapter(null);
        viewPager = null;
    }

    /**
     * Registered as a field initializer, because result launchers must be registered before the
     * activity reaches the started state.
     */
    ActivityResultLauncher<String[]> permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultCallback<Map<String, Boolean>>() {
        private void onPermissionsHandled() {
            handleReturnToCall();
        }

        @Override
        public void onActivityResult(Map<String, Boolean> map) {
            // The result map is not inspected; PermissionUtils checks the same permissions again
            // and is handed onPermissionsHandled, which continues startup with handleReturnToCall.
            PermissionUtils.requestPermissionsLegacy(PTTActivity.this, permissions, permissionLauncher, permissionDialogParams, this::onPermissionsHandled);
        }

    });

    @Override
    protected void onPause() {
        super.onPause();
        Logger.debug("PTT", logTag, "onPause", "PTTActivity paused.");

        // The termination view is looked up again in onResume, so the view found there is the one
        // paused here.
        audioTerminationView.onPause();

        // Detaching the callback stops UI updates while the screen is in the background; onResume
        // reattaches it and reloads the state.
        if (pttService != null) {
            try {
                pttService.setCallback(null);
            } catch (RemoteException e) {
                Logger.error("PTT", logTag, "onPause", "Handled exception while trying to clear api callback! " + e.getMessage());
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug("PTT", logTag, "onResume ", "");

        // Looked up on every resume and given the current intent.
        audioTerminationView = findViewById(R.id.audioTerminationSpinner);
        audioTerminationView.onResume(getIntent());

        // When PTT is off, a snackbar says so and offers a shortcut to settings.
        if(!configHelper.isPttEnabled()) {
            Snackbar snackbar = Snackbar.make(findViewById(R.id.ptt_activity_root_layout), getResources().getString(R.string.ptt_disabled_message), Snackbar.LENGTH_LONG);
            snackbar.setAction(getResources().getString(R.string.settings), view -> {
                onSettingsClicked(view);
            }).show();
        }

        // Runs even before the service is bound, in which case getFocusChannelOrDefault falls back
        // to the default channel.
        refreshTransmitState();

        if (pttService != null) {
            try {
                pttService.setCallback(serviceCallback);
                loadInitialState();
            } catch (RemoteException e) {
                Logger.error("PTT", logTag, "onResume", "Handled exception while trying to set api callback! " + e.getMessage());
            }
        }

        // Closes the permission explanation dialog if the permissions were granted while this
        // screen was in the background.
        if (permissions != null && PermissionUtils.dialog != null && PermissionUtils.dialog.isShowing() && PermissionUtils.hasPermissions(this, permissions)) {
            PermissionUtils.dialog.dismiss();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        // On a locked device the chosen action is deferred until the keyguard is dismissed;
        // otherwise it runs at once. Both branches handle the same three items.
        KeyguardManager mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (mKeyguardManager != null && mKeyguardManager.isDeviceLocked()) {
            mKeyguardManager.requestDismissKeyguard(this, new KeyguardManager.KeyguardDismissCallback() {
                @Override
                public void onDismissSucceeded() {
                    super.onDismissSucceeded();

                    if (itemId == R.id.action_settings) {
                        Intent settingsIntent = new Intent(PTTActivity.this, SettingsActivity.class);
                        startActivity(settingsIntent);
                    } else if (itemId == R.id.about) {
                        Intent aboutIntent = new Intent(PTTActivity.this, About.class);
                        startActivity(aboutIntent);
                    } else if (itemId == R.id.clear_recent) {
                        showClearRecentDialog();
                    }
                }
            });
        } else {
            if (itemId == R.id.action_settings) {
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);
            } else if (itemId == R.id.about) {
                Intent aboutIntent = new Intent(this, About.class);
                startActivity(aboutIntent);
            } else if (itemId == R.id.clear_recent) {
                showClearRecentDialog();
            }
        }
        // This returns at once in both branches, before any deferred action has run.
        return super.onOptionsItemSelected(item);
    }

    private void onSettingsClicked(View view) {
        Intent settingsIntent = new Intent(this, SettingsActivity.class);
        startActivity(settingsIntent);
    }

    private void refreshTransmitState() {
        runOnUiThread(()-> refreshChannelUi());
    }

    /**
     * The service calls these methods on binder threads. Methods that touch views post their work
     * to the UI thread, and channelStateChanged does so through requestUiUpdate.
     */
    private final IPttServiceCallback.Stub serviceCallback = new IPttServiceCallback.Stub() {
        @Override
        public void onInvalidLicense() {
            finish();
        }

        @Override
        public void channelStateChanged(final int focusChannel) {
            Logger.debug("PTT", logTag, "channelStateChanged", "");
            requestUiUpdate();
        }

        @Override
        public void historyStateChanged(final List<PttTransmission> history) {
            Logger.debug("PTT", logTag, "historyStateChanged", "");
            runOnUiThread(() -> {
                updateHistory(history);
            });
        }

        @Override
        public void updateActiveCallState(boolean isActiveCall) {
        }

        @Override
        public void setServiceState(final boolean serviceState) {
            runOnUiThread(() -> {
                applyServiceState(serviceState);
            });
        }

        // A false value marks the service as unavailable in the toolbar and is logged as such.
        private void applyServiceState(final boolean fullState) {
            statusUpdater.updateForService(fullState);
            if (!fullState) {
                Logger.verbose("PTT", logTag, "setServiceState", "Service is not available, no wifi?");
            }
        }

        // Posted through runOnUiThread by historyStateChanged; skipped while the activity fragment
        // is null.
        private void updateHistory(final List<PttTransmission> history) {
            if (activityFragment != null) {
                activityFragment.setHistory(history);
            }
        }
    };

    /**
     * A result of 0, an unbound service or a remote failure all fall back to the configured
     * default. Example: the service returns 0 and the default is 5, giving 5; the service returns
     * 2, giving 2.
     */
    public int getFocusChannelOrDefault() {
        int channel = 0;
        if (pttService != null) {
            try {
                channel = pttService.getFocusChannel();
            } catch (RemoteException unused) {
            }
        }
        return channel == 0 ? configHelper.getDefaultChannel() : channel;
    }

    /**
     * Returns null when the service is unbound or the remote call fails; updateIgnoreButton treats
     * null as a channel that is not receiving.
     */
    public ChanSmData getChannelData(int channel) {
        if (pttService != null) {
            try {
                return pttService.getChannelData(channel);
            } catch (RemoteException unused) {
            }
        }
        return null;
    }
}
