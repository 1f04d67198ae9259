/*
 * Moves communication events from a sender to a receiver over Binder. On the sending side,
 * asInterface returns the local implementation or else a Proxy. The Proxy writes the interface
 * token, the event int and each nullable Parcelable, with a presence flag before each one. On the
 * receiving side, Stub.onTransact reads the same fields in the same order and calls its own
 * communicationEventOccured.
 */
package com.meta.mm.core;

import android.bluetooth.BluetoothDevice;
import android.os.RemoteException;

import com.meta.mm.protocol.Packet;

/**
 * Binder interface for reporting packets exchanged with the watch. The receiver extends Stub, and
 * callers get a Proxy from asInterface.
 */
public interface IMWServiceCommunicationCallback extends android.os.IInterface {
    public void communicationEventOccured(int event, Packet packet, BluetoothDevice device)
            throws RemoteException;

    public static abstract class Stub extends android.os.Binder implements
            IMWServiceCommunicationCallback {
        private static final java.lang.String DESCRIPTOR =
                "com.meta.mm.core.IMWServiceCommunicationCallback";

        /**
         * This is the only transaction code, and Proxy and onTransact must agree on it.
         */
        static final int TRANSACTION_communicationEventOccured = android.os.IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IMWServiceCommunicationCallback asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface in = obj.queryLocalInterface(DESCRIPTOR);
            if (in instanceof IMWServiceCommunicationCallback) {
                return (IMWServiceCommunicationCallback) in;
            }
            // Any other binder, including one from another process, is wrapped so that calls
            // become transactions.
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply,
                                  int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_communicationEventOccured:
                    // Rejects the parcel unless its interface token matches DESCRIPTOR.
                    data.enforceInterface(DESCRIPTOR);
                    int event = data.readInt();
                    // A flag int precedes each object. Zero means null; any other value means the
                    // object follows, matching what Proxy writes.
                    Packet packet = (0 != data.readInt()) ? Packet.CREATOR.createFromParcel(data) : null;
                    BluetoothDevice device = (0 != data.readInt())
                            ? BluetoothDevice.CREATOR.createFromParcel(data) : null;
                    this.communicationEventOccured(event, packet, device);
                    // Marks a normal return, so the Proxy's readException finds no error.
                    reply.writeNoException();
                    return true;
            }
            // Unknown codes fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IMWServiceCommunicationCallback {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void communicationEventOccured(int event, Packet packet, BluetoothDevice device)
                    throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(event);
                    // These writes must match the reads in onTransact field for field. Changing
                    // one side alone makes the receiver misread the parcel.
                    _data.writeInt(packet != null ? 1 : 0);
                    if (packet != null) {
                        packet.writeToParcel(_data, 0);
                    }
                    _data.writeInt(device != null ? 1 : 0);
                    if (device != null) {
                        device.writeToParcel(_data, 0);
                    }
                    // Flags of 0 make this a blocking call: the sender waits until the receiver
                    // has handled the event and replied.
                    mRemote.transact(Stub.TRANSACTION_communicationEventOccured, _data, _reply, 0);
                    // Rethrows an exception that the receiving side wrote into the reply.
                    _reply.readException();
                } finally {
                    // Both parcels come from Parcel.obtain's pool and are returned in finally,
                    // even when transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
