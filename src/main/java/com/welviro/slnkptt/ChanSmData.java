/*
 * Carries one channel's state across processes as a Parcelable. writeToParcel and the private
 * Parcel constructor use the same field order: index, state, transmitting, active, mode,
 * timestamp, name, id, enabled. Changing the order or type on one side only misreads every field
 * after it. Booleans travel as int 1 or 0. The copy constructor copies every field and shares the
 * same ChannelState and String references. A second set of accessors reaches the same fields under
 * the state machine's names, so both sets see the same values.
 */
package com.welviro.slnkptt;

import android.os.Parcel;
import android.os.Parcelable;

public class ChanSmData implements Parcelable
{
	/**
	 * Parcel rebuilds instances through this CREATOR, which calls the private Parcel constructor;
	 * newArray only allocates an array of nulls of the given size.
	 */
	public static final Parcelable.Creator<ChanSmData> CREATOR = new Parcelable.Creator<ChanSmData>()
	{
		public ChanSmData createFromParcel( Parcel in )
		{
			return new ChanSmData( in );
		}

		public ChanSmData[] newArray( int size )
		{
			return new ChanSmData[size];
		}
	};

	private int channelIndex;

	private boolean active;

	private boolean transmitting;

	private String name = "";

	private String id = "";

	private int mode;

	private long timestamp;

	private ChannelState state;

	private boolean enabled;

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel( Parcel dest, int flags )
	{
		dest.writeInt( channelIndex );
		// ChannelState goes through Java serialization, so its type must be Serializable, and the
		// reading side casts the result back to ChannelState.
		dest.writeSerializable( state );
		// true is written as 1 and false as 0; the reader treats only 1 as true.
		dest.writeInt( transmitting ? 1 : 0 );
		dest.writeInt( active ? 1 : 0 );
		dest.writeInt( mode );
		dest.writeLong( timestamp );
		dest.writeString( name );
		dest.writeString( id );
		dest.writeInt( enabled ? 1 : 0 );
	}

	/**
	 * name and id start as empty strings; every other field starts at its Java default, which
	 * leaves state null.
	 */
	public ChanSmData()
	{
	}

	/**
	 * The copy is shallow: state refers to the same ChannelState object as the source.
	 */
	public ChanSmData( ChanSmData other )
	{
		this.channelIndex = other.channelIndex;
		this.active = other.active;
		this.transmitting = other.transmitting;
		this.name = other.name;
		this.id = other.id;
		this.timestamp = other.timestamp;
		this.mode = other.mode;
		this.state = other.state;
		this.enabled = other.enabled;
	}

	private ChanSmData( Parcel in )
	{
		// Fields must be read in exactly the order writeToParcel wrote them, since Parcel keeps no
		// field names.
		channelIndex = in.readInt();
		state = (ChannelState)in.readSerializable();
		// Only the value 1 maps to true; any other int read here becomes false.
		transmitting = ( in.readInt() == 1 );
		active = ( in.readInt() == 1 );
		mode = in.readInt();
		timestamp = in.readLong();
		name = in.readString();
		id = in.readString();
		enabled = ( in.readInt() == 1 );
	}

	public boolean getActive()
	{
		return active;
	}

	public boolean getTransmitting()
	{
		return transmitting;
	}

	public String getName()
	{
		return name;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public String getId()
	{
		return id;
	}

	public ChannelState getState()
	{
		return state;
	}

	public boolean getEnabled()
	{
		return enabled;
	}


	public void setActive( boolean active )
	{
		this.active = active;
	}

	public void setTransmitting( boolean transmitting )
	{
		this.transmitting = transmitting;
	}

	public void setChannelIndex( int channelIndex )
	{
		this.channelIndex = channelIndex;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	public void setTimestamp( long timestamp )
	{
		this.timestamp = timestamp;
	}

	public void setEnabled( boolean enabled )
	{
		this.enabled = enabled;
	}

	public void setId( String id )
	{
		this.id = id;
	}

	public void setMode( int mode )
	{
		this.mode = mode;
	}

	public void setState( ChannelState state )
	{
		this.state = state;
	}

	// The state machine's names for the parcelled fields: may transmit, subscribed, priority,
	// far talker, local name and ignored (busy).
	public void setCanTransmit( boolean canTransmit )
	{
		this.transmitting = canTransmit;
	}

	public boolean canTransmit()
	{
		return transmitting;
	}

	public void setSubscribed( boolean subscribed )
	{
		this.active = subscribed;
	}

	public boolean isSubscribed()
	{
		return active;
	}

	public void setPriority( int priority )
	{
		this.mode = priority;
	}

	public void setFarId( String farId )
	{
		this.name = farId;
	}

	public String getFarId()
	{
		return name;
	}

	public String getDisplayName()
	{
		return name;
	}

	public void setFarSerialNo( long farSerialNo )
	{
		this.timestamp = farSerialNo;
	}

	public long getFarSerialNo()
	{
		return timestamp;
	}

	public void setLocalName( String localName )
	{
		this.id = localName;
	}

	public String getLocalName()
	{
		return id;
	}

	public void setBusy( boolean busy )
	{
		this.enabled = busy;
	}

	public boolean isBusy()
	{
		return enabled;
	}
}
