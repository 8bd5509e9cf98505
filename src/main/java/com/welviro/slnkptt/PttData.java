/*
 * Holds the app's shared PTT state in static fields guarded by the class lock: 25 channel records
 * (indexes 1 to 25), the focus channel, the local name and serial number, the transmit codec and
 * audio route, and a capped transmission history. Each mutator updates that state, copies the
 * relevant values into native code through the JNI setters, writes selected values to the session
 * content provider, and notifies registered ChannelListeners on new threads. initData must run
 * first, because it allocates the channel array and history list that the other methods index
 * without checks. destroyData releases only the native side.
 */
package com.welviro.slnkptt;

import android.content.ContentValues;
import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;

import com.cisco.ptt.R;
import com.welviro.slnkptt.utils.PttConfigHelper;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import logging.Logger;
import common.SessionUris;

public class PttData
{
    // Tag for logging
    private static final String logTag = MethodHandles.lookup().lookupClass().getSimpleName();

    // Audio codec and frame size pushed to the JNI
    private static AudioCodec codec = AudioCodec.CODEC_ULAW;
    /**
     * Stays 0 until setTransmitCodec supplies a size; pushLocalData passes it to native code along
     * with the codec's id.
     */
    private static int codecFrameSize;

    // Audio route used for transmission
    private static AudioRoute audioRoute = AudioRoute.ROUTE_SPEAKERPHONE;

    // ChannelListeners for alerting the app that data has changed
    public interface ChannelListener
    {
        /**
         * Every callback in this interface runs on a newly started background thread, never on the
         * caller's thread, so implementations must hand work to their own threads. This one fires
         * after the focus channel changes and receives the new channel's state.
         */
        void onFocusChannelChanged(int channel, ChannelState state);

        void onChannelStateChanged(int channel, ChannelState state);

        void onChannelIgnored(int channel);

        void onFocusChannelIgnored(int channel);

        void onChannelIgnoredResume(int channel);

        void onFocusChannelStateChanged(int channel, ChannelState state);

        void onHistoryChanged(int channel);
    }
    /**
     * Keyed by a caller-chosen string, so adding under an existing key replaces that listener. The
     * concurrent map lets notification threads iterate while other threads add or remove entries.
     */
    private static final Map<String, ChannelListener> listeners = new ConcurrentHashMap<>();

    // Asynchronous listener notification
    private static void notifyListeners(final int channel, final int operation) {
        //Using ConcurrentHashMap avoids concurrency issues in these loops
        final ChannelState state = getChannelState(channel);
        for (ChannelListener listener: listeners.values()) {
            // An operation code outside 0 to 6 matches no case, and no listener is called.
            switch (operation) {
                case 0: // Notify of new entry in history
                    listener.onHistoryChanged(channel);
                    break;
                case 1: // Notify of focus channel change
                    listener.onFocusChannelChanged(channel, state);
                    break;
                case 2: // Notify of focus channel state update
                    listener.onFocusChannelStateChanged(channel, state);
                    break;
                case 3: // Notify app of focus channel ignore
                    listener.onFocusChannelIgnored(channel);
                    break;
                case 4: // Notify app of channel state update
                    listener.onChannelStateChanged(channel, state);
                    break;
                case 5: // Notify app of channel ignore
                    listener.onChannelIgnored(channel);
                    break;
                case 6: // Notify app that an ignored channel resumed
                    listener.onChannelIgnoredResume(channel);
                    break;
            }
        }
    }

    /**
     * Starts no thread when there are no listeners. Each call starts its own thread, so two
     * notifications raised back to back have no guaranteed delivery order.
     */
    private static void notifyListenersAsync(final int channel, final int operation) {
        if(! listeners.isEmpty()) {
            new Thread(() -> {
                notifyListeners(channel, operation);
            }).start();
        }
    }

    // Contains data for all 25 channels of the app
    private static ChanSmData[] channels;

    // Currently selected (focus) channel
    private static int focusChannel;

    // local peer information
    private static String localId;
    /**
     * Set only by initData, which masks it to 32 unsigned bits. It is published to the session as
     * hex and pushed to native code with the local name.
     */
    private static long serialNo;

    // remote peer id
    private static String remoteId;

    // A history of transmissions that have occurred
    private static List<PttTransmission> transmissions;
    /**
     * Channel 0 means no focus and returns NONE without touching the array. Any other id must be 1
     * to 25 and initData must already have run.
     */
    public static synchronized ChannelState getChannelState(int channelId)
    {
        if (channelId == 0) { return ChannelState.PTT_CHAN_STATE_NONE; }
        return channels[channelId].getState();
    }
    // NOTE: we use the get/set mechanics so that we have a way to intercept
    // any changes to the state
    public static synchronized void setChannelState(int channelId, ChannelState newState)
    {
        // Compared before setState, so listeners and the provider are only told about real
        // transitions.
        boolean stateChanged = newState != channels[channelId].getState();

        channels[channelId].setState(newState);
        // Clear busy signal while idle
        if (newState == ChannelState.PTT_CHAN_STATE_IDLE) {
            Logger.info("PTT", logTag, "putChannelState", "Channel idle");
            channels[channelId].setBusy(false);
            // setFarInfo re-enters the same lock, pushes local and channel data, and for the focus
            // channel publishes the cleared far id. An IDLE change on the focus channel can
            // therefore update the provider twice.
            setFarInfo(channelId, "", 0);
        }

        if (stateChanged) {
            // check if channel is the selected one
            if (channelId == focusChannel) {
                // Notify listeners and watchers of the update
                notifyListenersAsync(channelId, 2);
                // The provider update runs on the caller's thread while the class lock is held.
                ContentValues newValues = new ContentValues();
                newValues.put("channelState", channels[focusChannel].getState().name());
                PTT.getInstance().getContentResolver().update(SessionUris.CONTENT_URI, newValues, null, null);
            }
            else {
                // Notify the listeners that a channel has changed that is not selected
                notifyListenersAsync(channelId, 4);
            }
        }

        // Runs even when the state did not change, so native code always sees the latest
        // focus-channel flags.
        pushChannelData();
    }

    /**
     * Builds a new ChanSmData from the stored entry, so the caller gets its own object rather than
     * the array element.
     */
    public static synchronized ChanSmData getChannelCopy(int channelId) {
        return new ChanSmData(channels[channelId]);
    }

    public static synchronized boolean isChannelSubscribed(int channel) {
        return channels[channel].isSubscribed();
    }

    public static synchronized boolean canChannelTransmit(int channel) {
        return channels[channel].canTransmit();
    }

    public static synchronized int getFocusChannel()
    {
        return focusChannel;
    }

    public static synchronized String getRemoteId()
    {
        return remoteId;
    }

    public static synchronized long getSerialNo()
    {
        return serialNo;
    }

    public static synchronized AudioRoute getAudioRoute() { return audioRoute; }

    public static synchronized AudioCodec getTransmitCodec()
    {
        return codec;
    }

    public static synchronized int getCodecFrameSize()
    {
        return codecFrameSize;
    }

    /**
     * Stores the far end's id and serial, then pushes local and channel data. For the focus
     * channel it also publishes the state, the far id and the serial as hex; for example, serial
     * 255 is written as "ff".
     */
    public static synchronized void setFarInfo(int channelId, String sender, long farSerialNo) {
        channels[channelId].setFarId(sender);
        channels[channelId].setFarSerialNo(farSerialNo);

        logEvent("putFarInfo", "");

        pushLocalData();

        pushChannelData();

        // Publish the far end info for the focus channel
        if (channelId == focusChannel) {
            ContentValues newValues = new ContentValues();
            newValues.put("channelState", channels[focusChannel].getState().name());
            newValues.put("farId", sender);
            newValues.put("farSerialno", Long.toHexString(farSerialNo));
            PTT.getInstance().getContentResolver().update(SessionUris.CONTENT_URI, newValues, null, null);
        }
    }

    /**
     * Moving focus away from a non-zero channel first sends a KEY_NONE event for the old channel.
     * Listeners, native code and the session provider are updated only when the id actually
     * changes.
     */
    public static synchronized void setFocusChannel(int focusChannelId)
    {
        int prevChannel = focusChannel;
        if (focusChannelId != prevChannel && prevChannel != 0) {
                // focusChannel still holds the old channel here, so the release event targets the
                // channel being left.
                PttSmHandler.sendEvent(ChannelEventType.PTT_CHAN_EVENT_KEY_NONE,
                        focusChannel, getSerialNo(), getLocalName(), ChannelState.PTT_CHAN_STATE_NONE);
        }

        if(focusChannel != focusChannelId) {
            focusChannel = focusChannelId;

            notifyListenersAsync(focusChannelId, 1);

            pushChannelData();

            final ContentValues newValues = new ContentValues();
            // Focus 0 is published as the configured default channel, so the provider never
            // records 0.
            newValues.put("focusChannel", Integer.toString(
                focusChannel == 0 ? PttConfigHelper.getInstance().getDefaultChannel() : focusChannel
            ));
            new Thread(() -> {
                updateSessionFocus(newValues);
            }).start();
        }
    }

    /**
     * A null or empty localId yields the localized anonymous string, so callers always get a
     * non-empty name.
     */
    public static synchronized String getLocalName()
    {
        if (localId == null || localId.isEmpty()) {
            return PTT.getInstance().getString(R.string.anonymous);
        }
        return localId;
    }

    public static synchronized void setRemoteId(String newId)
    {
        remoteId = newId;
    }

    public static synchronized void setAudioRoute(AudioRoute route) { audioRoute = route; }

    /**
     * Both values are replaced together and pushed at once, so native code never sees a new codec
     * paired with the old frame size.
     */
    public static synchronized void setTransmitCodec(AudioCodec newCodec, int size)
    {
        logEvent("putTransmitCodecAndFrameSize", "");
        codec = newCodec;
        codecFrameSize = size;
        pushLocalData();
    }

    /**
     * Returns the longest prefix of a whose estimated UTF-8 size fits in nMaxLength bytes, without
     * splitting a character. Example with limit 5 and "aé€": a uses 1 byte (4 left) and é uses 2
     * bytes (2 left). € needs 3 bytes, which exceeds 2, so the result is "aé".
     */
    private static String truncateUtf8(String a, int nMaxLength)
    {
        int nUtf8Length = 0;
        // For a surrogate, nUtf8Length becomes 1, so the index moves past both halves of the pair
        // at once.
        for (int i = 0; i < a.length(); i += nUtf8Length + 1)
        {
            char c = a.charAt(i);
            nUtf8Length = 0;
            int nCurrentChartLength;
            if (c <= 0x007f) nCurrentChartLength = 1;
            else if (c <= 0x07ff) nCurrentChartLength = 2;
            else if (c <= 0xd7ff) nCurrentChartLength = 3;
            else if (c <= 0xdfff) { nCurrentChartLength = 4; ++nUtf8Length; } /* 4 bytes */
            else nCurrentChartLength = 3;
            if (nCurrentChartLength > nMaxLength) return a.substring(0, i);
            nMaxLength -= nCurrentChartLength;
        }
        return a;
    }

    public static synchronized void notifyChannelResume(int channel) {
        notifyListenersAsync(channel, 6);
    }

    /**
     * A region equal to the omtp string selects the euro setting; every other value, including an
     * unrecognized one, selects us.
     */
    public static synchronized void applyRegionParameter(Context context, String region) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        if (region.equals(context.getString(R.string.omtp))) {
            audioManager.setParameters("us_euro_choose=euro");
        } else {
            audioManager.setParameters("us_euro_choose=us");
        }
    }

/**
 * Private interface for adjusting registers and variables in the JNI
 */
    private static void pushLocalData() {
        // The name is cut to at most 13 UTF-8 bytes before native code receives it.
        String name = truncateUtf8(getLocalName(), 13);
        int codecId = codec.getCode();

        // The last argument is passed as AEC_NS_mask and is always 1 here.
        setLocalDataJNI(name, serialNo, codecFrameSize, codecId, 1);
    }

    private static void pushChannelData() {
        // No focus sends all zeros. A focus above 25 matches neither branch and sends nothing.
        if (focusChannel <= 0) {
            setChannelDataJNI(0,0,0,0);
        }
        else if (focusChannel <= 25) {
            boolean transmitting = channels[focusChannel].getState() == ChannelState.PTT_CHAN_STATE_TRANSMIT ||
                    channels[focusChannel].getState() == ChannelState.PTT_CHAN_STATE_TXPLAYOUT;
            boolean receiving = channels[focusChannel].getState() == ChannelState.PTT_CHAN_STATE_RECEIVE ||
                    channels[focusChannel].getState() == ChannelState.PTT_CHAN_STATE_RXPLAYOUT;
            int channelId = focusChannel;
            // This is 0 after an IDLE transition, because setChannelState clears the far info
            // then.
            final long far_identifier = channels[channelId].getFarSerialNo();

            setChannelDataJNI(channelId, transmitting ? 1 : 0, receiving ? 1 : 0, far_identifier);
        }
    }

    /**
     * PttData access functions for the SM
     */
    static synchronized void setLocalId(String id)
    {
        // Store the new name, or an empty one if none was given, and publish it
        if (!TextUtils.isEmpty(id)) {
            localId = id;
        }
        else {
            // Null and empty ids are both stored as "", which getLocalName then reports as
            // anonymous.
            localId = "";
        }

        final ContentValues newValues = new ContentValues();
        newValues.put("localId", localId);
        // The provider write runs on its own thread so the caller does not wait on it while
        // holding the class lock.
        new Thread(() -> { updateSessionName(newValues); }).start();
    }

    static void addTransmission(int channel)
    {
        synchronized (PttData.class) {
            String name = channels[channel].getFarId();
            if (name == null || name.isEmpty()) {
                // Falls back to the name the channel stored when it was configured, if the channel
                // has no far id.
                name = channels[channel].getLocalName();
            }
            PttTransmission trx = new PttTransmission(channel, name, new Date());
            synchronized (PttData.class) {
                // Insert the new entry at front so the user sees new data first
                // can be ordered by date later
                transmissions.add(0, trx);
                // New entries go to index 0, so trimming the last entry drops the oldest. The
                // history never exceeds 30 entries.
                if (transmissions.size() > 30) {
                    transmissions.remove(transmissions.size() - 1);
                }
            }
            notifyListenersAsync(channel, 0);
        }
    }
    /**
     * Returns the stored list itself, so callers see later changes made by addTransmission and
     * clearTransmissions.
     */
    static List<PttTransmission> getTransmissions()
    {
        synchronized (PttData.class) {
            return transmissions;
        }
    }

    /**
     * Notifies only on the change from not busy to busy, so repeated calls while busy stay silent.
     * Code 3 is used for the focus channel and code 5 for the others.
     */
    static synchronized void markChannelBusy(int channelId)
    {
        if (!channels[channelId].isBusy()) {
            channels[channelId].setBusy(true);

            if (channelId == focusChannel) {
                notifyListenersAsync(channelId, 3);
            }
            else {
                notifyListenersAsync(channelId, 5);
            }
        }
    }

    /**
     * Clears the flag without notifying listeners, so a later markChannelBusy notifies again.
     */
    static synchronized void clearChannelBusy(int channelId)
    {
        channels[channelId].setBusy(false);
    }

    static synchronized boolean isChannelBusy(int channelId)
    {
        if (channels[channelId].isBusy()) {
            return true;
        }
        else {
            return false;
        }
    }

    private static synchronized void configureChannel(int iChannelId, boolean canTransmit, boolean subscribed) {
        channels[iChannelId].setChannelIndex(iChannelId);
        channels[iChannelId].setState(ChannelState.PTT_CHAN_STATE_IDLE);
        channels[iChannelId].setCanTransmit(canTransmit);
        channels[iChannelId].setSubscribed(subscribed);

        // Channels 24 and 25 get their own index as priority; channels 1 to 23 get 0.
        if (iChannelId >= 24) {
            channels[iChannelId].setPriority(iChannelId);
        } else {
            channels[iChannelId].setPriority(0);
        }

        channels[iChannelId].setFarId("");
        channels[iChannelId].setFarSerialNo(0);
        // Captures the local name at configuration time; a later setLocalId does not change it
        // here.
        channels[iChannelId].setLocalName(getLocalName());
    }
    /**
     * Resets every channel to IDLE with the transmit and subscription flags read from the config.
     */
    static synchronized void initChannels(PttConfigHelper pref) {
        for(int i = 1; i <= 25; i++) {
            configureChannel(i, pref.canTransmit(i), pref.isChannelSubscribed(i));
        }
    }
    static synchronized void initData(PttConfigHelper helper, long newSerialNo)
    {
        // Runs first so that configureChannel stores the new user name in each channel.
        setLocalId(helper.getUsername());
        // Read before the arrays are rebuilt, so an existing focus survives re-initialization.
        // With no focus, the default channel is used.
        final int channel = focusChannel == 0 ? helper.getDefaultChannel() : focusChannel;

        // The array has 26 slots so channel ids index directly; slot 0 stays null.
        channels = new ChanSmData[25+1];

        for(int i = 1; i <= 25; i++) {
            channels[i] = new ChanSmData();
        }
        initChannels(helper);
        if (newSerialNo != 0) {
            // Keep the low 32 bits as an unsigned value
            serialNo = newSerialNo & 0xFFFFFFFFL;
        }
        else {
            final Random rand = new Random();
            // Masked to 32 unsigned bits like the given one, as a random int may be negative.
            serialNo = rand.nextInt() & 0xFFFFFFFFL;
        }
        transmissions = new ArrayList<>();

        // Native data must exist before the first channel push that follows.
        initDataJNI();
        setChannelDataJNI(channel, 0, 0, 0);

        // Apply the state of region, if it was set...otherwise default not to pass data
        // to the JNI
        if (PttConfigHelper.getInstance().isRegionSet()) {
            // Local data reaches native code only once a region has been set; otherwise it waits
            // for a later setTransmitCodec or setFarInfo.
            logEvent("initData", "updating JNI Data");
            pushLocalData();
        }

        final ContentValues newValues = new ContentValues();
        newValues.put("serialno", Long.toHexString(serialNo));
        newValues.put("focusChannel", channel);
        newValues.put("localId", localId);

        // Channel 0 has no array entry, so its state is left out.
        if (channel != 0) {
            newValues.put("channelState",
                channels[channel].getState().name());
        }

        new Thread(() -> { updateSessionLocal(newValues); }).start();
    }
    /**
     * This helper and the two below write to the same session row; they are kept separate only for
     * different callers.
     */
    private static void updateSessionLocal(ContentValues values) {
        PTT.getInstance().getContentResolver().update(SessionUris.CONTENT_URI, values, null, null);
    }
    private static void updateSessionFocus(ContentValues values) {
        PTT.getInstance().getContentResolver().update(SessionUris.CONTENT_URI, values, null, null);
    }
    private static void updateSessionName(ContentValues values) {
        PTT.getInstance().getContentResolver().update(SessionUris.CONTENT_URI, values, null, null);
    }

    /**
     * Only native data is released. The Java fields keep their values until initData runs again.
     */
    static void destroyData() {
        destroyDataJNI();
    }

    public static void addListener(String hash, ChannelListener listener)
    {
        listeners.put(hash, listener);
    }

    public static void removeListener(String hash)
    {
        listeners.remove(hash);
    }

    /**
     * Empties the shared list in place, so holders of getTransmissions see it empty.
     */
    public static void clearTransmissions()
    {
        synchronized (PttData.class) {
            transmissions.clear();
        }
    }

    // JNI interface
    public static native void initJNI(String absoluteFilesPath);
    /**
     * The native side must be initialized before the two setters below are called.
     */
    public static native int initDataJNI();
    public static native int destroyDataJNI();
    public static native int setChannelDataJNI(int activeChannel, int isTransmitting, int isReceiving, long far_serial);
    public static native int setLocalDataJNI(String name, long serialNo, int codecFrameSize, int codecId, int AEC_NS_mask);

    // Log and debug information
    private static void logEvent(String event, String note) {
        // Debug-level entries go under the PTT category with this class's simple name.
        Logger.debug("PTT", logTag, event, note);
    }
}
