/*
 * Adds Bluetooth adapter state and device discovery to the common controller contract. Status
 * changes go to registered listeners or to the listener given with changeBluetoothStatus.
 * Discovery reports each device as it is found and then the whole set when it finishes.
 */
package com.meta.mm.controller;

import android.bluetooth.BluetoothDevice;

import java.util.Set;

/**
 * Bluetooth adapter state and device discovery.
 */
public interface BluetoothController extends BaseController {

    boolean isBluetoothActivated();

    void addOnBluetoothStatusChangedListener(OnBluetoothStatusChangedListener listener);

    void removeOnBluetoothStatusChangedListener(OnBluetoothStatusChangedListener listener);

    void changeBluetoothStatus(boolean value, OnBluetoothStatusChangedListener listener);

    /**
     * The two overloads differ only in their varargs: integer device types or specific
     * BluetoothDevice objects. Both return a boolean to the caller.
     */
    boolean searchForBluetoothDevices(OnBluetoothDeviceDiscoveryListener listener, int... deviceTypes);

    boolean searchForBluetoothDevices(OnBluetoothDeviceDiscoveryListener listener, BluetoothDevice... devices);

    void startAutoReconnect();

    interface OnBluetoothStatusChangedListener {
        void onBluetoothStatusChanged(int newStatus);
    }

    interface OnBluetoothDeviceDiscoveryListener {
        void onDeviceDiscovered(BluetoothDevice device);

        void onDeviceDiscoveryActionFinished(Set<BluetoothDevice> devices);
    }
}
