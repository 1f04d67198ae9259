/*
 * Binder interface for delivering a paired Watch's connection-state change across processes. The
 * receiver extends Stub, which unpacks each incoming transaction into an onConnectionStateChanged
 * call. A caller holding a remote binder gets a Proxy, which packs the same call into a Parcel.
 * Both sides must agree on the DESCRIPTOR token, the transaction code, and a 1 or 0 flag written
 * before the Watch so that null can be sent.
 */
package com.meta.mm.core;

import android.os.RemoteException;

public interface IMWServiceConnectivityCallback extends android.os.IInterface {
    public void onConnectionStateChanged(Watch PairedWatch) throws RemoteException;

    public static abstract class Stub extends android.os.Binder implements
            IMWServiceConnectivityCallback {
        private static final java.lang.String DESCRIPTOR =
                "com.meta.mm.core.IMWServiceConnectivityCallback";

        /**
         * Must match on both sides, because the proxy sends this code and onTransact switches on
         * it.
         */
        static final int TRANSACTION_onConnectionStateChanged = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * When the binder lives in this process, the object itself is returned and calls skip
         * parceling; otherwise it is wrapped in a Proxy. A null binder gives null.
         */
        public static IMWServiceConnectivityCallback asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface in = obj.queryLocalInterface(DESCRIPTOR);
            if (((in != null) && (in instanceof IMWServiceConnectivityCallback))) {
                return ((IMWServiceConnectivityCallback) in);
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
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onConnectionStateChanged: {
                    // Throws SecurityException if the caller's interface token differs from
                    // DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    Watch _arg0;
                    // Reads the flag the proxy wrote: 0 means null, and any other value means a
                    // Watch parcel follows.
                    if (0 != data.readInt()) {
                        _arg0 = Watch.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onConnectionStateChanged(_arg0);
                    // Marks success so the proxy's readException returns without throwing.
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IMWServiceConnectivityCallback {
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
            public void onConnectionStateChanged(Watch PairedWatch) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (null != PairedWatch) {
                        _data.writeInt(1);
                        PairedWatch.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    mRemote.transact(Stub.TRANSACTION_onConnectionStateChanged, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Both parcels came from the pool via obtain(), so they are returned even when
                    // transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
