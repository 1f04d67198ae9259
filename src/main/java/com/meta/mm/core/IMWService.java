/*
 * Declares what controllers call on the watch service: pairing, connection control and auto
 * reconnect, registration of connectivity, communication and firmware update callbacks, packet
 * sending, characteristics and OTA status. Every method declares RemoteException, as Binder
 * interfaces do. Stub ties a Binder to the interface, and asInterface resolves only an
 * implementation living in the same process.
 */
package com.meta.mm.core;

import android.bluetooth.BluetoothDevice;
import android.os.RemoteException;

import com.meta.mm.protocol.Packet;

import java.util.List;
import java.util.Map;

/**
 * Binder interface of {@link MetaService} for the controllers. The service runs in the caller's
 * process, so asInterface hands back the local Stub itself.
 */
public interface IMWService extends android.os.IInterface {
    boolean hasPairedWatch() throws RemoteException;

    BluetoothDevice getPairedWatch() throws RemoteException;

    void pair(BluetoothDevice watch) throws RemoteException;

    void unpair(BluetoothDevice watch) throws RemoteException;

    int getConnectionState() throws RemoteException;

    void connect() throws RemoteException;

    void disconnect() throws RemoteException;

    void setAutoReconnect(boolean autoReconnect) throws RemoteException;

    boolean getConnectionStatus() throws RemoteException;

    void startAutoReconnect() throws RemoteException;

    void registerConnectivityCallback(IMWServiceConnectivityCallback callback) throws RemoteException;

    void unregisterConnectivityCallback(IMWServiceConnectivityCallback callback) throws RemoteException;

    void registerCommunicationCallback(IMWServiceCommunicationCallback callback) throws RemoteException;

    void unregisterCommunicationCallback(IMWServiceCommunicationCallback callback) throws RemoteException;

    void registerFirmwareUpdateRequestCallback(IMWServiceFirmwareUpdateCallback callback)
            throws RemoteException;

    void unregisterFirmwareUpdateRequestCallback(IMWServiceFirmwareUpdateCallback callback)
            throws RemoteException;

    void sendPackets(List<Packet> packets) throws RemoteException;

    Map<String, byte[]> getCharacteristicsDict() throws RemoteException;

    int getOTAStatus() throws RemoteException;

    public static abstract class Stub extends android.os.Binder implements IMWService {
        private static final java.lang.String DESCRIPTOR = "com.meta.mm.core.IMWService";

        public Stub() {
            // attachInterface stores this object under DESCRIPTOR so that queryLocalInterface on
            // this Binder returns it, which asInterface depends on.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static IMWService asInterface(android.os.IBinder obj) {
            if (obj == null) {
                // A null binder yields null, so callers must check the result.
                return null;
            }
            android.os.IInterface in = obj.queryLocalInterface(DESCRIPTOR);
            // There is no Proxy here, unlike the callback interfaces. A binder from another
            // process, or one registered under another descriptor, has no matching local interface
            // and is rejected with IllegalArgumentException.
            if (!(in instanceof IMWService)) {
                throw new IllegalArgumentException("IMWService is only served in-process");
            }
            return (IMWService) in;
        }

        @Override
        public android.os.IBinder asBinder() {
            // The Stub is its own binder.
            return this;
        }
    }
}
