/*
 * Defines the Binder interface clients use to query and control the service's channels, history
 * and callback, and both ends of it. A client gets an instance from Stub.asInterface. In another
 * process that is a Proxy, which writes the interface token and arguments into a Parcel, sends
 * them under a numeric transaction code, then reads an exception marker and the result. On the
 * service side Stub.onTransact checks the token, reads the arguments in the same order, calls the
 * concrete subclass's method and writes the reply. Proxy hands a call to a process-wide fallback,
 * set once through setDefaultImpl, when the remote reports the code unhandled.
 */
package com.welviro.slnkptt;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

public interface IPttServiceInterface extends IInterface {

    ChanSmData getChannelData(int channelIndex) throws RemoteException;

    int getFocusChannel() throws RemoteException;

    List<PttTransmission> getHistory() throws RemoteException;

    void ignoreCall() throws RemoteException;

    void setCallback(IPttServiceCallback callback) throws RemoteException;

    void setFocusChannel(int channel) throws RemoteException;

    public static abstract class Stub extends Binder implements IPttServiceInterface {
        /**
         * Every Proxy call writes this as its interface token and every onTransact case checks it
         * with enforceInterface, so both ends must agree on the exact string.
         */
        private static final String DESCRIPTOR = "com.welviro.slnkptt.IPttServiceInterface";
        /**
         * Proxy sends these codes and onTransact switches on them, so each method's number must be
         * identical on both ends or a call lands in the wrong method.
         */
        static final int TRANSACTION_getChannelData = 6;
        static final int TRANSACTION_getFocusChannel = 3;
        static final int TRANSACTION_getHistory = 5;
        static final int TRANSACTION_ignoreCall = 4;
        static final int TRANSACTION_setCallback = 1;
        static final int TRANSACTION_setFocusChannel = 2;

        /**
         * Registering this object under DESCRIPTOR is what lets queryLocalInterface in asInterface
         * find it when caller and service share a process.
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. For a Stub living in the caller's process it returns
         * that object, so calls run directly with no parcelling. Any other binder gets wrapped in
         * a new Proxy.
         */
        public static IPttServiceInterface asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface != null && queryLocalInterface instanceof IPttServiceInterface) {
                return (IPttServiceInterface) queryLocalInterface;
            }
            return new Proxy(iBinder);
        }

        /**
         * A second call throws whenever a fallback is already stored, whatever its argument. A
         * null argument returns false and stores nothing, so a later call can still set one.
         */
        public static boolean setDefaultImpl(IPttServiceInterface pttServiceInterface) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (pttServiceInterface != null) {
                Proxy.sDefaultImpl = pttServiceInterface;
                return true;
            }
            return false;
        }

        public static IPttServiceInterface getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public abstract ChanSmData getChannelData(int channelIndex);

        @Override
        public abstract int getFocusChannel();

        @Override
        public abstract List<PttTransmission> getHistory();

        @Override
        public abstract void ignoreCall();

        @Override
        public abstract void setCallback(IPttServiceCallback callback);

        @Override
        public abstract void setFocusChannel(int channel);

        @Override
        public boolean onTransact(int code, Parcel source, Parcel dest, int flags) throws RemoteException {
            ChanSmData chanSmData;
            switch (code) {
                default: {
                    return super.onTransact(code, source, dest, flags);
                }
                // Binder's interface query: the reply carries the
                // descriptor so a peer can check which interface this binder implements.
                case INTERFACE_TRANSACTION: {
                    dest.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_getChannelData: {
                    source.enforceInterface(DESCRIPTOR);
                    chanSmData = this.getChannelData(source.readInt());
                    dest.writeNoException();
                    // The int marker lets the reply carry null: 1 followed by the object, or 0
                    // alone. Proxy.getChannelData reads the marker to pick between them. The flag
                    // 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE.
                    if (chanSmData != null) {
                        dest.writeInt(1);
                        chanSmData.writeToParcel(dest, 1);
                        return true;
                    }
                    dest.writeInt(0);
                    return true;
                }
                case TRANSACTION_getHistory: {
                    source.enforceInterface(DESCRIPTOR);
                    List<PttTransmission> history = this.getHistory();
                    dest.writeNoException();
                    // A null list is written as length -1, which createTypedArrayList on the Proxy
                    // side turns back into null, so null and empty stay distinct.
                    dest.writeTypedList(history);
                    return true;
                }
                case TRANSACTION_ignoreCall: {
                    source.enforceInterface(DESCRIPTOR);
                    this.ignoreCall();
                    dest.writeNoException();
                    return true;
                }
                case TRANSACTION_getFocusChannel: {
                    source.enforceInterface(DESCRIPTOR);
                    int focusChannel = this.getFocusChannel();
                    dest.writeNoException();
                    dest.writeInt(focusChannel);
                    return true;
                }
                case TRANSACTION_setFocusChannel: {
                    source.enforceInterface(DESCRIPTOR);
                    this.setFocusChannel(source.readInt());
                    dest.writeNoException();
                    return true;
                }
                // setCallback's code falls out of the switch to the statements below. Any case
                // added after it must keep its own return, or it would run setCallback as well.
                case TRANSACTION_setCallback:
            }
            source.enforceInterface(DESCRIPTOR);
            // A null binder from the client becomes a null callback here.
            this.setCallback(IPttServiceCallback.Stub.asInterface(source.readStrongBinder()));
            dest.writeNoException();
            return true;
        }

        private static class Proxy implements IPttServiceInterface {
            /**
             * Shared by every Proxy in the process; it is consulted only when transact returns
             * false.
             */
            public static IPttServiceInterface sDefaultImpl;
            /**
             * The remote binder this proxy wraps; asBinder returns it and every call transacts
             * through it.
             */
            private IBinder mRemote;

            Proxy(IBinder mRemote) {
                this.mRemote = mRemote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public ChanSmData getChannelData(int channelIndex) throws RemoteException {
                // Both parcels come from the pool and go back in finally, so they are recycled on
                // a normal return, on the fallback path and when readException or transact throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    ChanSmData chanSmData;
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(channelIndex);
                    // Only a false result from transact combined with a stored fallback routes the
                    // call to the fallback instead of reading the reply.
                    if (!this.mRemote.transact(Stub.TRANSACTION_getChannelData, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        chanSmData = Stub.getDefaultImpl().getChannelData(channelIndex);
                        return chanSmData;
                    }
                    // Rethrows in this process an exception the service wrote in place of
                    // writeNoException, before any result is read.
                    reply.readException();
                    // The marker written by onTransact: nonzero means a ChanSmData follows, zero
                    // means the service returned null.
                    if (reply.readInt() != 0) {
                        chanSmData = ChanSmData.CREATOR.createFromParcel(reply);
                        return chanSmData;
                    }
                    return null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Not part of IPttServiceInterface; it returns the same token the calls write.
             */
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public int getFocusChannel() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (!this.mRemote.transact(Stub.TRANSACTION_getFocusChannel, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        int focusChannel = Stub.getDefaultImpl().getFocusChannel();
                        return focusChannel;
                    }
                    reply.readException();
                    int focusChannel = reply.readInt();
                    return focusChannel;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public java.util.List<PttTransmission> getHistory() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (!this.mRemote.transact(Stub.TRANSACTION_getHistory, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        java.util.List<PttTransmission> list = Stub.getDefaultImpl().getHistory();
                        return list;
                    }
                    reply.readException();
                    // Rebuilds each entry with PttTransmission.CREATOR; a length of -1 in the
                    // reply yields null.
                    return reply.createTypedArrayList(PttTransmission.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void ignoreCall() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (!this.mRemote.transact(Stub.TRANSACTION_ignoreCall, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().ignoreCall();
                        return;
                    }
                    reply.readException();
                    return;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setCallback(IPttServiceCallback pttServiceCallback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null callback goes out as a null binder, which onTransact turns back into
                    // null. Otherwise the callback's binder is sent, so the service can call back
                    // across processes.
                    IBinder binder = pttServiceCallback != null ? pttServiceCallback.asBinder() : null;
                    data.writeStrongBinder(binder);
                    if (!this.mRemote.transact(Stub.TRANSACTION_setCallback, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().setCallback(pttServiceCallback);
                        return;
                    }
                    reply.readException();
                    return;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setFocusChannel(int channel) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(channel);
                    if (!this.mRemote.transact(Stub.TRANSACTION_setFocusChannel, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().setFocusChannel(channel);
                        return;
                    }
                    reply.readException();
                    return;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    /**
     * Does nothing on every call: lookups return null or channel 0, and the setters and ignoreCall
     * have no effect. Its asBinder is null. It can be given to setDefaultImpl as a fallback.
     */
    public static class Default implements IPttServiceInterface {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public ChanSmData getChannelData(int channelIndex) {
            return null;
        }

        @Override
        public int getFocusChannel() {
            return 0;
        }

        @Override
        public java.util.List<PttTransmission> getHistory() {
            return null;
        }

        @Override
        public void ignoreCall() {
        }

        @Override
        public void setCallback(IPttServiceCallback callback) {

        }

        @Override
        public void setFocusChannel(int channel) {

        }
    }
}
