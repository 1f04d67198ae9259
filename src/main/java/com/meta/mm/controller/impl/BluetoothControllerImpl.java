/*
 * Wraps BluetoothAdapter for status changes and device discovery. Status listeners hear of on/off
 * changes through a receiver that is registered while at least one listener exists. A search
 * stores its listener with the major device classes or devices it wants, then starts discovery,
 * cancelling any run in progress. A second receiver collects the devices found in the current run.
 * At the end of a run that no new search cancelled, it reports results to the stored searches and
 * then drops them. mCancelledDiscoveryRuns counts the finish broadcasts to skip, and
 * startAutoReconnect uses the MetaService proxy inherited from BaseControllerImpl.
 */
package com.meta.mm.controller.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;
import android.util.Pair;
import android.util.SparseArray;

import com.meta.mm.controller.BluetoothController;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class BluetoothControllerImpl extends BaseControllerImpl implements BluetoothController {

    /**
     * getInstance is synchronized, so concurrent first calls create one instance.
     */
    private static BluetoothController sInstance;
    protected final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * The status receiver is registered when this list goes from empty to non-empty, and
     * unregistered when it becomes empty.
     */
    private final List<OnBluetoothStatusChangedListener> mOnBluetoothStatusChangedListeners = new ArrayList<>();
    /**
     * Each search adds its listener together with the major device classes or devices it wants.
     * Entries present when discovery finishes are removed then, so a registration covers one
     * discovery run, or the run that replaces it when a later search cancels it.
     */
    private final List<Pair<BluetoothController.OnBluetoothDeviceDiscoveryListener, int[]>> mOnBluetoothDeviceDiscoveryBasedOnTypeListeners = new ArrayList<>();
    /**
     * Searches for specific devices, with the same one-run lifetime as the type searches. A
     * single-device search also gets an early finish callback when its device is found.
     */
    private final List<Pair<BluetoothController.OnBluetoothDeviceDiscoveryListener, BluetoothDevice[]>> mOnBluetoothDeviceDiscoveryBasedOnBluetoothDeviceListeners = new ArrayList<>();
    /**
     * Lets each search call register the discovery receiver only once; it is cleared again on
     * unregistering.
     */
    private boolean mDiscoveryReceiverRegistered;
    /**
     * Number of runs cancelled by a new search. For example, search A is running and search B
     * cancels it, making the count 1. A's finish broadcast lowers it to 0 and keeps both entries.
     * The finish of B's run then reports to A and B and removes them.
     */
    private int mCancelledDiscoveryRuns;
    private final BroadcastReceiver mBluetoothChangedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {

                // A missing extra becomes ERROR, which the default branch reports as status 3.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR);

                // Status codes: 1 = activated, 2 = deactivated, 3 = error
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        BluetoothControllerImpl.this.notifyOnBluetoothStatusChangedListeners(2);
                        break;
                    case BluetoothAdapter.STATE_ON:
                        BluetoothControllerImpl.this.notifyOnBluetoothStatusChangedListeners(1);
                        break;
                    default:
                        BluetoothControllerImpl.this.notifyOnBluetoothStatusChangedListeners(3);
                        break;
                    // Transitional states send nothing; only final states and errors reach
                    // listeners. The default label placed earlier does not change which case
                    // matches.
                    case BluetoothAdapter.STATE_TURNING_OFF:
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                }
            }
        }
    };

    private final BroadcastReceiver mDeviceDiscoveryBroadcastReceiver = new BroadcastReceiver() {

        // Devices found in the current run. As a set, it holds a device found twice in one run
        // once for the finish report, though each ACTION_FOUND still triggers per-device
        // callbacks.
        private Set<BluetoothDevice> mDiscoveredDevices = new HashSet<>();

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            switch (action) {
                case BluetoothAdapter.ACTION_DISCOVERY_STARTED: {
                    // Clearing here drops the devices of a cancelled run, because the finish
                    // branch returns early for such runs before its own clear.
                    this.mDiscoveredDevices.clear();
                    break;
                }
                case BluetoothDevice.ACTION_FOUND: {
                    final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // The device is recorded before listeners are told, so a finish triggered by a
                    // callback would include it.
                    this.mDiscoveredDevices.add(device);
                    BluetoothControllerImpl.this.notifyOnBluetoothDeviceDiscoveryToListeners(device);
                    break;
                }
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    if (BluetoothControllerImpl.this.mCancelledDiscoveryRuns > 0) {
                        // End of a run cancelled for a new search; its listeners stay for that search.
                        BluetoothControllerImpl.this.mCancelledDiscoveryRuns--;
                        break;
                    }
                    // Sizes are taken before the callbacks. For example, with two type searches
                    // stored and one added by a callback, subList(0, 2) removes the first two and
                    // the new one waits for its own run.
                    final int typeListenerCount = BluetoothControllerImpl.this.mOnBluetoothDeviceDiscoveryBasedOnTypeListeners.size();
                    final int deviceListenerCount = BluetoothControllerImpl.this.mOnBluetoothDeviceDiscoveryBasedOnBluetoothDeviceListeners.size();
                    BluetoothControllerImpl.this.notifyOnBluetoothDiscoveryFinishedToListeners(
                            this.mDiscoveredDevices);

                    // The listeners of this run are removed and the receiver unregistered only after
                    // the finish callbacks, which read both lists. Searches started from a callback stay.
                    BluetoothControllerImpl.this.mOnBluetoothDeviceDiscoveryBasedOnTypeListeners.subList(0, typeListenerCount).clear();
                    BluetoothControllerImpl.this.mOnBluetoothDeviceDiscoveryBasedOnBluetoothDeviceListeners.subList(0, deviceListenerCount).clear();

                    // Emptied so the next run starts clean even if no DISCOVERY_STARTED arrives
                    // first.
                    this.mDiscoveredDevices.clear();

                    // The receiver stays registered while searches started from a callback are
                    // still waiting.
                    if (BluetoothControllerImpl.this.mOnBluetoothDeviceDiscoveryBasedOnTypeListeners.isEmpty()
                            && BluetoothControllerImpl.this.mOnBluetoothDeviceDiscoveryBasedOnBluetoothDeviceListeners.isEmpty()) {
                        BluetoothControllerImpl.this.unRegisterBluetoothDeviceDiscoveredBroadcastReceiver();
                    }
                    break;
            }
        }
    };

    /**
     * The base constructor requires an Application context and creates the sync account.
     */
    protected BluetoothControllerImpl(final Context context) {

        super(context);
    }

    public static synchronized BluetoothController getInstance(final Context context) {

        if (sInstance == null) {
            sInstance = new BluetoothControllerImpl(context);
        }

        return sInstance;
    }

    @Override
    public boolean isSupported() {

        // Returns true without consulting the adapter.
        return true;
    }

    @Override
    public boolean isBluetoothActivated() {

        return this.mBluetoothAdapter.isEnabled();
    }

    @Override
    public void addOnBluetoothStatusChangedListener(final OnBluetoothStatusChangedListener listener) {

        if (listener == null) {
            throw new IllegalArgumentException("OnBluetoothStatusChangedListener can't be null");
        }

        // Taken before the add, so the receiver is registered only for the first listener; adding
        // the same listener again changes nothing.
        final boolean wasEmpty = this.mOnBluetoothStatusChangedListeners.isEmpty();

        if (!this.mOnBluetoothStatusChangedListeners.contains(listener)) {
            this.mOnBluetoothStatusChangedListeners.add(listener);
        }

        if (wasEmpty) {
            this.registerBluetoothStatusChangedBroadcastReceiver();
        }
    }

    @Override
    public void removeOnBluetoothStatusChangedListener(final OnBluetoothStatusChangedListener listener) {
        // Removing a listener from an already empty list still calls unregister, which the catch
        // below tolerates.
        this.mOnBluetoothStatusChangedListeners.remove(listener);

        if (this.mOnBluetoothStatusChangedListeners.isEmpty()) {
            this.unRegisterBluetoothStatusChangedBroadcastReceiver();
        }
    }

    @Override
    public void changeBluetoothStatus(boolean value, OnBluetoothStatusChangedListener listener) {

        // The listener is kept, so besides the immediate answer it also receives every later
        // broadcast status. A null listener throws here.
        this.addOnBluetoothStatusChangedListener(listener);

        if (value) {
            // Already on: status 1 is sent at once without calling the adapter.
            if (this.isBluetoothActivated()) {
                listener.onBluetoothStatusChanged(1);
            } else {
                // When enable() returns true, the request was accepted; status 1 arrives later
                // through the STATE_ON broadcast, to all listeners.
                if (!this.mBluetoothAdapter.enable()) {
                    listener.onBluetoothStatusChanged(3);
                }
            }
        } else {
            if (!this.isBluetoothActivated()) {
                listener.onBluetoothStatusChanged(2);
            } else {
                // When disable() returns true, status 2 arrives later through the STATE_OFF
                // broadcast.
                if (!this.mBluetoothAdapter.disable()) {
                    listener.onBluetoothStatusChanged(3);
                }
            }
        }
    }

    @Override
    public boolean searchForBluetoothDevices(final OnBluetoothDeviceDiscoveryListener listener, final int... deviceTypes) {
        if (listener == null) {
            throw new IllegalArgumentException("OnBluetoothDeviceDiscoveryActionListener can't be null");
        }

        // Each type is compared with getMajorDeviceClass() of the devices found.
        if (deviceTypes == null || deviceTypes.length < 1) {
            throw new IllegalArgumentException("DeviceTypes can't be null or empty");
        }

        // Stored before discovery restarts, so ACTION_FOUND from the new run reaches this
        // listener.
        this.mOnBluetoothDeviceDiscoveryBasedOnTypeListeners.add(new Pair<OnBluetoothDeviceDiscoveryListener, int[]>(listener,
                deviceTypes));

        this.registerBluetoothDeviceDiscoveredBroadcastReceiver();

        // A cancel counts only when cancelDiscovery returns true; that run's finish broadcast is
        // then skipped instead of ending the new search.
        if (this.mBluetoothAdapter.isDiscovering()) {
            if (this.mBluetoothAdapter.cancelDiscovery()) {
                this.mCancelledDiscoveryRuns++;
            }
        }

        // The result of startDiscovery is returned. When it is false, the listener and the
        // receiver still stay registered.
        return this.mBluetoothAdapter.startDiscovery();
    }

    @Override
    public boolean searchForBluetoothDevices(final OnBluetoothDeviceDiscoveryListener listener, final BluetoothDevice... devices) {
        if (listener == null) {
            throw new IllegalArgumentException("OnBluetoothDeviceDiscoveryActionListener can't be null");
        }

        if (devices == null || devices.length < 1) {
            throw new IllegalArgumentException("Devices can't be null or empty");
        }

        // Wanted devices are matched with equals against each device found.
        this.mOnBluetoothDeviceDiscoveryBasedOnBluetoothDeviceListeners.add(new Pair<OnBluetoothDeviceDiscoveryListener, BluetoothDevice[]>(listener,
                devices));

        this.registerBluetoothDeviceDiscoveredBroadcastReceiver();

        if (this.mBluetoothAdapter.isDiscovering()) {
            if (this.mBluetoothAdapter.cancelDiscovery()) {
                this.mCancelledDiscoveryRuns++;
            }
        }

        return this.mBluetoothAdapter.startDiscovery();
    }

    @Override
    public void startAutoReconnect() {

        try {
            // Calls the proxy directly, without performMetaServiceRelatedTask, so it uses whatever
            // mMetaService holds at this moment; a RemoteException is only printed.
            this.mMetaService.startAutoReconnect();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void notifyOnBluetoothDeviceDiscoveryToListeners(BluetoothDevice discoveredDevice) {
        // Loops run over copies, so a callback can start a new search without disturbing the
        // iteration.
        for (Pair<OnBluetoothDeviceDiscoveryListener, int[]> listeningDevicesType : new ArrayList<>(this.mOnBluetoothDeviceDiscoveryBasedOnTypeListeners)) {
            for (int type : listeningDevicesType.second) {
                // The listener is called once for each listed type that matches; listing the same
                // type twice gives two callbacks.
                if (discoveredDevice.getBluetoothClass().getMajorDeviceClass() == type) {
                    listeningDevicesType.first.onDeviceDiscovered(discoveredDevice);
                }
            }
        }

        for (Pair<OnBluetoothDeviceDiscoveryListener, BluetoothDevice[]> listeningForDevice : new ArrayList<>(this.mOnBluetoothDeviceDiscoveryBasedOnBluetoothDeviceListeners)) {
            for (BluetoothDevice device : listeningForDevice.second) {
                if (device.equals(discoveredDevice)) {
                    // A single-device search is told it has finished as soon as the device
                    // appears, with a one-element set; a search for several devices gets
                    // onDeviceDiscovered instead.
                    if (listeningForDevice.second.length == 1) {
                        final Set<BluetoothDevice> discoveredDeviceSet = new HashSet<>();
                        discoveredDeviceSet.add(discoveredDevice);
                        listeningForDevice.first.onDeviceDiscoveryActionFinished(discoveredDeviceSet);
                    } else {
                        listeningForDevice.first.onDeviceDiscovered(discoveredDevice);
                    }

                }
            }
        }
    }

    private void notifyOnBluetoothDiscoveryFinishedToListeners(Set<BluetoothDevice> deviceSet) {

        // Devices grouped by major device class, so each type search receives only its class's
        // devices.
        final SparseArray<Set<BluetoothDevice>> devicesDividedInDeviceTypeGroups = new SparseArray<>();

        if (deviceSet != null) {

            Iterator<BluetoothDevice> searchedDeviceIterator = deviceSet.iterator();
            while (searchedDeviceIterator.hasNext()) {
                BluetoothDevice discoveredDevice = searchedDeviceIterator.next();

                Set<BluetoothDevice> deviceTypeSet
                        = devicesDividedInDeviceTypeGroups.get(discoveredDevice.getBluetoothClass()
                        .getMajorDeviceClass());

                if (deviceTypeSet == null) {
                    deviceTypeSet = new HashSet<>();
                    devicesDividedInDeviceTypeGroups.append(discoveredDevice.getBluetoothClass().getMajorDeviceClass(),
                            deviceTypeSet);
                }
                deviceTypeSet.add(discoveredDevice);
            }

            for (Pair<OnBluetoothDeviceDiscoveryListener, BluetoothDevice[]> listeningForDevice : new ArrayList<>(this.mOnBluetoothDeviceDiscoveryBasedOnBluetoothDeviceListeners)) {

                Set<BluetoothDevice> listeningDeviceSet = null;

                for (BluetoothDevice listeningDevice : listeningForDevice.second) {
                    // listeningDeviceSet stays null when none of the wanted devices were found, so
                    // the listener gets null rather than an empty set.
                    if (deviceSet.contains(listeningDevice)) {
                        if (listeningDeviceSet == null) {
                            listeningDeviceSet = new HashSet<>();
                        }
                        listeningDeviceSet.add(listeningDevice);
                    }
                }

                listeningForDevice.first.onDeviceDiscoveryActionFinished(listeningDeviceSet);
            }
        }

        // A type search gets one finish callback per requested type. For example, types {A, B}
        // with devices of class A only gives the set for A, then null for B.
        for (Pair<OnBluetoothDeviceDiscoveryListener, int[]> listeningDevicesType : new ArrayList<>(this.mOnBluetoothDeviceDiscoveryBasedOnTypeListeners)) {

            for (int deviceType : listeningDevicesType.second) {
                listeningDevicesType.first.onDeviceDiscoveryActionFinished(devicesDividedInDeviceTypeGroups.get(deviceType));
            }
        }
    }

    private void notifyOnBluetoothStatusChangedListeners(final int newStatus) {
        // Every status listener gets the same code, in the order they were added.
        for (OnBluetoothStatusChangedListener listener : this.mOnBluetoothStatusChangedListeners) {
            listener.onBluetoothStatusChanged(newStatus);
        }
    }

    private void registerBluetoothDeviceDiscoveredBroadcastReceiver() {

        // Repeated searches register the receiver only once.
        if (this.mDiscoveryReceiverRegistered) {
            return;
        }

        IntentFilter filter = new IntentFilter();

        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);

        // Registered on the application context kept by the base class.
        this.mContext.registerReceiver(this.mDeviceDiscoveryBroadcastReceiver, filter);
        this.mDiscoveryReceiverRegistered = true;
    }

    private void registerBluetoothStatusChangedBroadcastReceiver() {

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // No registered flag is kept here; callers register only when the listener list goes from
        // empty to non-empty.
        this.mContext.registerReceiver(this.mBluetoothChangedBroadcastReceiver, filter);
    }

    private void unRegisterBluetoothDeviceDiscoveredBroadcastReceiver() {
        // Reached only from the finish branch, once both search lists are empty.
        this.mContext.unregisterReceiver(this.mDeviceDiscoveryBroadcastReceiver);
        this.mDiscoveryReceiverRegistered = false;
    }

    private void unRegisterBluetoothStatusChangedBroadcastReceiver() {

        try {
            // The catch lets a removal on an empty list pass when the receiver was never
            // registered.
            this.mContext.unregisterReceiver(this.mBluetoothChangedBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            // Receiver was not registered
        }
    }
}
