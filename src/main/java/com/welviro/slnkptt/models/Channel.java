/*
 * Immutable value type for one PTT channel: its number, label, transmit permission and
 * subscription flag. It crosses component boundaries as a Parcelable. writeToParcel packs all four
 * fields into a single Bundle under fixed keys, and the Parcel constructor reads that Bundle back,
 * so both sides must use the same keys. equals and hashCode cover all four fields, so two channels
 * with the same number but different labels or flags are distinct.
 */
package com.welviro.slnkptt.models;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class Channel implements Parcelable {

    // Bundle keys
    private static final String KEY_CHANNEL_NUMBER = "CHANNEL_NUMBER";
    private static final String KEY_CHANNEL_TITLE = "CHANNEL_TITLE";
    private static final String KEY_CAN_TRANSMIT = "CAN_TRANSMIT";
    private static final String KEY_IS_SUBSCRIBED = "IS_SUBSCRIBED";

    private final int channelNumber;
    private final String label;
    private final boolean canTransmit;
    private final boolean isSubscribed;

    public Channel(int number, String label, boolean canTransmit, boolean subscribe){
        this.channelNumber = number;
        this.label = label;
        this.canTransmit = canTransmit;
        this.isSubscribed = subscribe;
    }

    @Override
    public boolean equals(Object obj) {
        boolean superEquals = false;
        if (obj instanceof Channel) {
            Channel c = (Channel) obj;
            superEquals = channelNumber == c.channelNumber &&
                    label.equals(c.label) &&
                    canTransmit == c.canTransmit &&
                    isSubscribed == c.isSubscribed;
        }
        return superEquals;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Channel> CREATOR = new Parcelable.Creator<Channel>() {
        public Channel createFromParcel(Parcel in) {
            return new Channel(in);
        }

        public Channel[] newArray(int size) {
            return new Channel[size];
        }
    };
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The fields travel inside one Bundle rather than as raw parcel values; Channel(Parcel)
        // must read exactly one Bundle at the same position.
        Bundle b = new Bundle();
        b.putInt(KEY_CHANNEL_NUMBER, channelNumber);
        b.putString(KEY_CHANNEL_TITLE, label);
        b.putBoolean(KEY_CAN_TRANSMIT, canTransmit);
        b.putBoolean(KEY_IS_SUBSCRIBED, isSubscribed);
        out.writeBundle(b);
    }
    public Channel(Parcel src) {
        // Keys absent from the Bundle fall back to Bundle defaults: 0 for the number, false for
        // both flags and null for the label.
        Bundle b = src.readBundle();
        channelNumber = b.getInt(KEY_CHANNEL_NUMBER);
        label = b.getString(KEY_CHANNEL_TITLE);
        canTransmit = b.getBoolean(KEY_CAN_TRANSMIT);
        isSubscribed = b.getBoolean(KEY_IS_SUBSCRIBED);
    }

    // Getters
    public int getChannelNumber() {
        return channelNumber;
    }

    public String getLabel() {
        return label;
    }

    public boolean canTransmit() {
        return canTransmit;
    }

    public boolean isSubscribed() {
        return isSubscribed;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal channels always hash alike.
        return Objects.hash(label, canTransmit, isSubscribed, channelNumber);
    }

    @Override
    public String toString() {
        return "Channel #" + channelNumber + " {Label = \"" + label + "\", can transmit = "
                + canTransmit + ", is subscribed = " + isSubscribed + "}";
    }
}
