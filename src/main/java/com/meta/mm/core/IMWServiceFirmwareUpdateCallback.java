/*
 * Binder interface for sending firmware-update events for the watch across processes as a single
 * int. The receiving side extends Stub, which turns each incoming transaction into an
 * onWatchFirmwareUpdateNotification call. Proxy wraps a remote binder and writes the interface
 * token and the event into a Parcel before calling transact. The event value is passed through
 * unchanged, so its meaning is whatever both sides agree on.
 */
package com.meta.mm.core;

import android.os.RemoteException;

public interface IMWServiceFirmwareUpdateCallback extends android.os.IInterface {
    public void onWatchFirmwareUpdateNotification(int event) throws RemoteException;

    public static abstract class Stub extends android.os.Binder implements
            IMWServiceFirmwareUpdateCallback {
        private static final java.lang.String DESCRIPTOR = "com.meta.mm.core.IMWServiceFirmwareUpdateCallback";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IMWServiceFirmwareUpdateCallback asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // A binder from the same process is returned directly, so calls skip parceling; a
            // remote binder is wrapped in a Proxy.
            android.os.IInterface in = obj.queryLocalInterface(DESCRIPTOR);
            if (((in != null) && (in instanceof IMWServiceFirmwareUpdateCallback))) {
                return ((IMWServiceFirmwareUpdateCallback) in);
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply,
                                  int flags) throws android.os.RemoteException {
            switch (code) {
                // Answers the framework's descriptor query with this interface's token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onWatchFirmwareUpdateNotification: {
                    data.enforceInterface(DESCRIPTOR);
                    // Must be read in the order the proxy wrote: the token first, then this int.
                    int event = data.readInt();
                    this.onWatchFirmwareUpdateNotification(event);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Shared with the proxy; changing it on one side only would route calls to
         * super.onTransact instead of the callback.
         */
        static final int TRANSACTION_onWatchFirmwareUpdateNotification = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        private static class Proxy implements IMWServiceFirmwareUpdateCallback {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void onWatchFirmwareUpdateNotification(int event) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(event);
                    // Flags of 0 make this a blocking call that waits for the reply, so
                    // readException can rethrow a remote failure.
                    mRemote.transact(Stub.TRANSACTION_onWatchFirmwareUpdateNotification, _data,
                            _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
