/*
 * Binder interface through which a service pushes five callbacks to a client: invalid license, a
 * channel's state change, the transmission history list, the service enabled flag and the active
 * call flag. Stub is the receiving side: onTransact checks the interface token, unpacks the
 * arguments for the transaction code, calls the abstract method and writes an empty no-exception
 * reply. Proxy is the sending side: it writes the token and arguments into a pooled Parcel,
 * transacts synchronously, and reads back any remote exception. Both sides share the transaction
 * codes and DESCRIPTOR, so argument order and codes must stay in step. asInterface returns a local
 * Stub directly and wraps any other binder in a Proxy.
 */
package com.welviro.slnkptt;

import java.util.List;

/**
 * IPttServiceCallback : IPttServiceCallback class to return Callback InterFaces.
 */
public interface IPttServiceCallback extends android.os.IInterface
{
	/**
	 * The type Default.
	 */
	public static class Default implements com.welviro.slnkptt.IPttServiceCallback
	{

		/**
		 * Every callback in Default does nothing, and asBinder returns null, so it has no binder
		 * that could be sent across processes.
		 */
		@Override
		public void onInvalidLicense()
		{
		}

		@Override
		public void channelStateChanged( int channel )
		{
		}

		@Override
		public void historyStateChanged( List<PttTransmission> list )
		{
		}

		@Override
		public void setServiceState( boolean isenabled )
		{
		}

		@Override
		public void updateActiveCallState( boolean active )
		{
		}

		@Override
		public android.os.IBinder asBinder()
		{
			return null;
		}
	}

	/**
	 * The type Stub.
	 */
	public static abstract class Stub extends android.os.Binder implements com.welviro.slnkptt.IPttServiceCallback
	{
		/**
		 * The constant TRANSACTION_onInvalidLicense.
		 */
		static final int TRANSACTION_onInvalidLicense = ( android.os.IBinder.FIRST_CALL_TRANSACTION + 0 );
		/**
		 * The constant TRANSACTION_channelStateChanged.
		 */
		static final int TRANSACTION_channelStateChanged = ( android.os.IBinder.FIRST_CALL_TRANSACTION + 1 );
		/**
		 * The constant TRANSACTION_historyStateChanged.
		 */
		static final int TRANSACTION_historyStateChanged = ( android.os.IBinder.FIRST_CALL_TRANSACTION + 2 );
		/**
		 * The constant TRANSACTION_setServiceState.
		 */
		static final int TRANSACTION_setServiceState = ( android.os.IBinder.FIRST_CALL_TRANSACTION + 3 );
		/**
		 * The constant TRANSACTION_updateActiveCallState.
		 */
		static final int TRANSACTION_updateActiveCallState = ( android.os.IBinder.FIRST_CALL_TRANSACTION + 4 );

		/**
		 * Instantiates a new Stub.
		 */
		public Stub()
		{
			// Registering this object under DESCRIPTOR lets queryLocalInterface on this binder
			// return it, which is how asInterface skips the Proxy when caller and Stub share a
			// process.
			this.attachInterface( this, DESCRIPTOR );
		}

		/**
		 * As interface com . welviro . slnkptt . i ptt service callback.
		 *
		 * @param obj the obj
		 * @return the com . welviro . slnkptt . i ptt service callback
		 */
		public static com.welviro.slnkptt.IPttServiceCallback asInterface( android.os.IBinder obj )
		{
			// A null binder yields null rather than a Proxy around nothing.
			if ( ( obj == null ) )
			{
				return null;
			}
			// In the same process the Stub itself is returned, so calls are plain Java calls with
			// no parceling.
			android.os.IInterface iin = obj.queryLocalInterface( DESCRIPTOR );
			if ( ( ( iin != null ) && ( iin instanceof com.welviro.slnkptt.IPttServiceCallback ) ) )
			{
				return ( (com.welviro.slnkptt.IPttServiceCallback)iin );
			}
			// Any other binder is wrapped, so each call becomes a transaction to the remote
			// object.
			return new com.welviro.slnkptt.IPttServiceCallback.Stub.Proxy( obj );
		}

		/**
		 * Gets default impl.
		 *
		 * @return the default impl
		 */
		public static com.welviro.slnkptt.IPttServiceCallback getDefaultImpl()
		{
			return com.welviro.slnkptt.IPttServiceCallback.Stub.Proxy.sDefaultImpl;
		}

		/**
		 * Sets default impl.
		 *
		 * @param impl the impl
		 * @return the default impl
		 */
		public static boolean setDefaultImpl( com.welviro.slnkptt.IPttServiceCallback impl )
		{
			// The default may be set only once: a second call throws even when impl is null, while
			// a first call with null returns false and leaves it unset.
			if ( com.welviro.slnkptt.IPttServiceCallback.Stub.Proxy.sDefaultImpl != null )
			{
				throw new IllegalStateException( "setDefaultImpl() called twice" );
			}
			else if ( impl != null )
			{
				com.welviro.slnkptt.IPttServiceCallback.Stub.Proxy.sDefaultImpl = impl;
				return true;
			}
			return false;
		}

		@Override
		public android.os.IBinder asBinder()
		{
			return this;
		}

		@Override
		public abstract void onInvalidLicense();

		@Override
		public abstract void channelStateChanged( int channel );

		@Override
		public abstract void historyStateChanged( List<PttTransmission> data );

		@Override
		public abstract void setServiceState( boolean isenabled );

		@Override
		public abstract void updateActiveCallState( boolean active );

		@Override
		public boolean onTransact( int code, android.os.Parcel data, android.os.Parcel reply, int flags ) throws android.os.RemoteException
		{
			java.lang.String descriptor = DESCRIPTOR;
			switch ( code )
			{
				// INTERFACE_TRANSACTION asks which interface this binder implements; the reply is
				// the descriptor string with no token check.
				case INTERFACE_TRANSACTION:
				{
					reply.writeString( descriptor );
					return true;
				}
				case TRANSACTION_onInvalidLicense:
				{
					// enforceInterface checks the token the Proxy wrote with writeInterfaceToken
					// and throws SecurityException on a mismatch, before any argument is read.
					data.enforceInterface( descriptor );
					this.onInvalidLicense();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_channelStateChanged:
				{
					data.enforceInterface( descriptor );
					int _arg0;
					_arg0 = data.readInt();
					this.channelStateChanged( _arg0 );
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_historyStateChanged:
				{
					data.enforceInterface( descriptor );
					java.util.List<PttTransmission> _arg0;
					// Rebuilds the list element by element with PttTransmission.CREATOR, mirroring
					// Proxy's writeTypedList; a list sent as null arrives as null.
					_arg0 = data.createTypedArrayList( PttTransmission.CREATOR );
					this.historyStateChanged( _arg0 );
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_setServiceState:
				{
					data.enforceInterface( descriptor );
					boolean _arg0;
					// Any nonzero int is true; the Proxy writes only 1 or 0.
					_arg0 = ( 0 != data.readInt() );
					this.setServiceState( _arg0 );
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_updateActiveCallState:
				{
					data.enforceInterface( descriptor );
					boolean _arg0;
					_arg0 = ( 0 != data.readInt() );
					this.updateActiveCallState( _arg0 );
					reply.writeNoException();
					return true;
				}
				default:
				{
					// Unknown codes go to Binder's own handling, which returns false for codes it
					// does not know.
					return super.onTransact( code, data, reply, flags );
				}
			}
		}

		/**
		 * The type Proxy.
		 */
		private static class Proxy implements com.welviro.slnkptt.IPttServiceCallback
		{
			/**
			 * The M remote.
			 */
			private android.os.IBinder mRemote;

			/**
			 * Instantiates a new Proxy.
			 *
			 * @param remote the remote
			 */
			Proxy( android.os.IBinder remote )
			{
				// The remote binder every call is sent to; asBinder returns it unchanged.
				mRemote = remote;
			}

			@Override
			public android.os.IBinder asBinder()
			{
				return mRemote;
			}

			/**
			 * Gets interface descriptor.
			 *
			 * @return the interface descriptor
			 */
			public java.lang.String getInterfaceDescriptor()
			{
				return DESCRIPTOR;
			}

			@Override
			public void onInvalidLicense() throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try
				{
					_data.writeInterfaceToken( DESCRIPTOR );
					// Flags 0 make the call synchronous, so it waits until the other side has run
					// the callback and written its reply.
					boolean _status = mRemote.transact( Stub.TRANSACTION_onInvalidLicense, _data, _reply, 0 );
					// transact returns false when the remote side did not handle the code; only
					// then is a registered default called locally, and the reply is left unread.
					if ( !_status && getDefaultImpl() != null )
					{
						getDefaultImpl().onInvalidLicense();
						return;
					}
					// Rethrows here any exception the remote side wrote to the reply; after
					// writeNoException it returns normally.
					_reply.readException();
				}
				finally
				{
					// Both parcels go back to the pool on every path, including the early return
					// to the default and a thrown exception.
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void channelStateChanged( int channel ) throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try
				{
					_data.writeInterfaceToken( DESCRIPTOR );
					_data.writeInt( channel );
					boolean _status = mRemote.transact( Stub.TRANSACTION_channelStateChanged, _data, _reply, 0 );
					if ( !_status && getDefaultImpl() != null )
					{
						getDefaultImpl().channelStateChanged( channel );
						return;
					}
					_reply.readException();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void historyStateChanged( List<PttTransmission> datas ) throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try
				{
					_data.writeInterfaceToken( DESCRIPTOR );
					// writeTypedList writes the element count and then each element, matching
					// createTypedArrayList on the Stub side.
					_data.writeTypedList( datas );
					boolean _status = mRemote.transact( Stub.TRANSACTION_historyStateChanged, _data, _reply, 0 );
					if ( !_status && getDefaultImpl() != null )
					{
						getDefaultImpl().historyStateChanged( datas );
						return;
					}
					_reply.readException();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void setServiceState( boolean isenabled ) throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try
				{
					_data.writeInterfaceToken( DESCRIPTOR );
					// The boolean goes as 1 or 0 because Parcel is read here as an int.
					_data.writeInt( ( ( isenabled ) ? ( 1 ) : ( 0 ) ) );
					boolean _status = mRemote.transact( Stub.TRANSACTION_setServiceState, _data, _reply, 0 );
					if ( !_status && getDefaultImpl() != null )
					{
						getDefaultImpl().setServiceState( isenabled );
						return;
					}
					_reply.readException();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void updateActiveCallState( boolean active ) throws android.os.RemoteException
			{
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try
				{
					_data.writeInterfaceToken( DESCRIPTOR );
					// Same int encoding as setServiceState; the Stub reads any nonzero value as
					// true.
					_data.writeInt( ( ( active ) ? ( 1 ) : ( 0 ) ) );
					boolean _status = mRemote.transact( Stub.TRANSACTION_updateActiveCallState, _data, _reply, 0 );
					if ( !_status && getDefaultImpl() != null )
					{
						getDefaultImpl().updateActiveCallState( active );
						return;
					}
					_reply.readException();
				}
				finally
				{
					_reply.recycle();
					_data.recycle();
				}
			}

			/**
			 * The default implementation.
			 */
			public static IPttServiceCallback sDefaultImpl;
		}

		/**
		 * The Descriptor.
		 */
		private static final java.lang.String DESCRIPTOR = "com.welviro.slnkptt.IPttServiceCallback";
	}

	/**
	 * On invalid license.
	 *
	 * @throws android.os.RemoteException the remote exception
	 */
	public void onInvalidLicense() throws android.os.RemoteException;

	/**
	 * Channel state changed.
	 *
	 * @param channel the channel
	 * @throws android.os.RemoteException the remote exception
	 */
	public void channelStateChanged( int channel ) throws android.os.RemoteException;

	/**
	 * History state changed.
	 *
	 * @param data the data
	 * @throws android.os.RemoteException the remote exception
	 */
	public void historyStateChanged( List<PttTransmission> data ) throws android.os.RemoteException;

	/**
	 * Sets service state.
	 *
	 * @param isenabled the isenabled
	 * @throws android.os.RemoteException the remote exception
	 */
	public void setServiceState( boolean isenabled ) throws android.os.RemoteException;

	/**
	 * Update active call state.
	 *
	 * @param active the active
	 * @throws android.os.RemoteException the remote exception
	 */
	public void updateActiveCallState( boolean active ) throws android.os.RemoteException;
}
