/*
 * Declares the contract for a Bluetooth watch connection driven through Fsm keyed by a
 * BluetoothDevice. It has integer state and event codes, connect and disconnect calls, and access
 * to the link's WatchCommunication. Switches govern whether AutoReconnect may call connect().
 */
package com.meta.mm.core;

import android.bluetooth.BluetoothDevice;

public interface WatchConnection extends Fsm<BluetoothDevice> {

    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;
    public static final int STATE_CONNECTION_FAILED = 3;
    public static final int STATE_DISCONNECTING = 4;
    public static final int STATE_DISCONNECTION_FAILED = 5;
    public static final int STATE_DISCONNECTED = 6;
    public static final int STATE_PARTIAL_CONNECTED = 7;

    /**
     * Event codes start at 224, so they never overlap the state codes 1 to 7 above.
     */
    public static final int EVENT_CONNECTED = 224;
    public static final int EVENT_DISCONNECTED = 225;
    public static final int EVENT_UNEXPECTED_DISCONNECT = 226;
    public static final int EVENT_PARTIAL_CONNECTED = 227;

    public void connect();

    public void disconnect();

    public BluetoothDevice getBluetoothDevice();

    public void setBluetoothDevice(BluetoothDevice device);

    public WatchCommunication getCommunication();

    public void fullyConnectedWithWatch();

    public AutoReconnect getAutoReconnect();

    /*Enable WatchConnection.connect() being called in AutoReconnect
     * 
     */
    public void enableAutoReconnect();

    /*Disable WatchConnection.connect() being called in AutoReconnect
     * 
     */
    public void disableAutoReconnect();

    public boolean isAutoReconnectEnabled();

}
