/*
 * Extends BluetoothController with operations for the watch itself. Plain getters hand back paired
 * watch data at once: version bytes, serial number, type, build number and MAC address. Pairing,
 * unpairing, connection status, OTA status and firmware checks and updates return void and answer
 * through the nested callback interfaces instead. Battery status and version info are also offered
 * as Loaders.
 */
package com.meta.mm.controller;

import android.bluetooth.BluetoothDevice;
import android.content.Loader;
import android.database.Cursor;

import com.meta.mm.core.IMWServiceConnectivityCallback;

import java.util.Set;

/**
 * Pairing, connection, version information and firmware updates of the Meta watch.
 */
public interface MetawatchBluetoothController extends BluetoothController {

    void connectPairedMetawatch();

    Loader<Cursor> getBatteryStatusCursorLoader();

    Set<BluetoothDevice> getBoundedMetawatchDevices();

    void getIsMetawatchPaired(OnMetawatchIsPairedCallback callback);

    void getMetawatchConnectionStatus(OnMetawatchConnectionStatusRetrieveCallback callback);

    /**
     * The version info is reachable three ways: directly as bytes, through
     * getPairedWatchVersionInfoLoader, and through loadPairedWatch's OnPairedWatchLoadedCallback.
     * All three carry a byte[].
     */
    byte[] getPairedWatchVersionInfo();

    String getPairedWatchSerialNumber();

    String getPairedWatchType();

    /**
     * The paired watch's build number is an int, while the MetaCloud build number below is stored
     * and read as a long.
     */
    int getPairedWatchBuildNumber();

    String getWatchMacAddress();

    void loadPairedWatch(OnPairedWatchLoadedCallback callback);

    Loader<byte[]> getPairedWatchVersionInfoLoader();

    boolean isMetaManagerUpdateAvailable();

    void setMetaManagerUpdateAvailable(boolean value);

    boolean isMetawatchDevice(BluetoothDevice bluetoothDevice);

    void setWatchBuildNumberInMetaCloud(long value);

    long getWatchBuildNumberInMetaCloud();

    void isWatchUpdateNeeded(IsWatchFirmwareAvailableCallback callback);

    void loadUpdateFirmwareIsAvailable(OnFirmwareAvailabilityCallback callback);

    void pairMetawatch(BluetoothDevice device, OnMetawatchPairedListener callback);

    /**
     * These take the same IMWServiceConnectivityCallback type that
     * IMWService.registerConnectivityCallback accepts.
     */
    void registerMetawatchConnectionStatusChangedCallback(IMWServiceConnectivityCallback callback);

    void unregisterMetawatchConnectionStatusChangedCallback(IMWServiceConnectivityCallback callback);

    boolean searchForBoundedMetawatchDevices(OnBluetoothDeviceDiscoveryListener listener);

    boolean searchForMetawatchDevices(OnBluetoothDeviceDiscoveryListener listener);

    void unpairPairedMetawatch(OnMetawatchUnpairedCallback callback);

    /**
     * Both the normal and the restore update report through OnFirmwareUpdateCallback: progress
     * values first, then one errorCode when the update ends.
     */
    void updateMetawatchToLatestFirmware(OnFirmwareUpdateCallback callback);

    void restoreUpdateMetawatchToLatestFirmware(OnFirmwareUpdateCallback callback);

    void getOTAStatus(OnOTAStatusLoadedCallback callback);

    boolean wasOTAUpdateDone();

    void setOTAWasDone(boolean status);

    boolean getAutoReconnectStatus();

    interface OnMetawatchIsPairedCallback {
        void onMetawachIsPaired(boolean isPaired);
    }

    interface OnMetawatchConnectionStatusRetrieveCallback {
        void onMetawatchConnectionStatus(int connectionState);
    }

    interface OnPairedWatchLoadedCallback {
        void onPairedWatchLoaded(byte[] versionInfo);
    }

    /**
     * Has two outcomes, firmware available or recovery mode, and no method for a failed check.
     * OnFirmwareAvailabilityCallback, by contrast, has onCheckFailed.
     */
    interface IsWatchFirmwareAvailableCallback {
        void onWatchFirmwareAvailable();

        void onWatchIsInRecoveryMode();
    }

    interface OnFirmwareAvailabilityCallback {
        void onFirmwareAvailable(boolean isAvailable);

        void onCheckFailed();
    }

    interface OnMetawatchPairedListener {
        void onMetawatchConnected();

        void onMetawatchConnectionFailed();
    }

    interface OnMetawatchUnpairedCallback {
        void onMetawatchIsUnpaired(boolean isUnpaired);
    }

    interface OnFirmwareUpdateCallback {
        void onFirmwareUpdated(int errorCode);

        void onFirmwareUpdatedProgress(int progress);
    }

    interface OnOTAStatusLoadedCallback {
        void onOTAStatus(int currentStatus);
    }
}
