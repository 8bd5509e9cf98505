/*
 * Records one transmission as its channel, the sender name and the time, and can be written to and
 * rebuilt from a Parcel.
 */
package com.welviro.slnkptt;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class PttTransmission implements Parcelable
{
    private int channel;
    private Date timestamp;
    private String id;

    public static final Creator<PttTransmission> CREATOR = new Creator<PttTransmission>()
    {
        @Override
        public PttTransmission createFromParcel(Parcel in)
        {
            // Reads in the same order that writeToParcel writes: int, then string, then
            // serializable date.
            int chan       = in.readInt();
            String id      = in.readString();
            Date timestamp = (Date) in.readSerializable();

            return new PttTransmission(chan, id, timestamp);
        }

        @Override
        public PttTransmission[] newArray(int size)
        {
            return new PttTransmission[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags)
    {
        parcel.writeInt(channel);
        parcel.writeString(id);
        parcel.writeSerializable(timestamp);
    }

    /**
     * Leaves channel at 0 and id and timestamp null.
     */
    public PttTransmission()
    {

    }

    public PttTransmission(int channel, String id, Date timestamp)
    {
        this.channel = channel;
        this.id = id;
        this.timestamp = timestamp;
    }

    public int getChannel()
    {
        return channel;
    }

    public Date getTimestamp()
    {
        return timestamp;
    }

    public String getId()
    {
        return id;
    }
}
