package com.meta.mm.core;

import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Entity;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Mobile watch<br>
 * <br>
 * Holds the watch address, name, Bluetooth type, bond state, connection state, mode and device type.
 */
public final class Watch implements Parcelable {
    /**
     * Reads the fields in exactly the order writeToParcel writes them. Changing one side without
     * the other shifts every later field.
     */
    public static final Creator<Watch> CREATOR = new Creator<Watch>() {
        @SuppressWarnings("synthetic-access")
        @Override
        public Watch createFromParcel(Parcel src) {
            final Watch watch = new Watch();

            watch.mAddress = src.readString();
            watch.mName = src.readString();
            watch.mBluetoothType = src.readInt();
            watch.mBondState = src.readInt();
            watch.mConnectionState = src.readInt();
            watch.mMode = src.readInt();
            watch.mDeviceType = src.readInt();

            return watch;
        }

        @Override
        public Watch[] newArray(int size) {
            return new Watch[size];
        }
    };

    /**
     * Bluetooth device modes
     */
    public static final int MODE_IDLE = 0;
    public static final int MODE_APP = 1;
    public static final int MODE_NOTIFICATION = 2;
    /**
     * Valid codes are 0, 1, 2 and 4; modeName throws for anything else, including 3.
     */
    public static final int MODE_UNKNOWN = 4;

    /**
     * Bluetooth MAC address
     */
    private String mAddress;

    /**
     * Device name
     */
    private String mName;

    /**
     * Bluetooth type
     */
    private int mBluetoothType;

    /**
     * Bond state
     */
    private int mBondState = BluetoothDevice.BOND_NONE;

    /**
     * Connection state from WatchConnection class
     */
    private int mConnectionState = WatchConnection.STATE_DISCONNECTED;

    /**
     * Device mode
     */
    private int mMode = MODE_UNKNOWN;

    /**
     * Device type
     */
    private int mDeviceType;

    /**
     * Private constructor
     */
    private Watch() {
    }

    /**
     * Constructor.<BR>
     * 
     * @param btDevice
     *            Target Bluetooth device
     * @param connectionState
     *            Connection state
     * @throws NullPointerException
     *             If bluetoothDevice is null
     */
    Watch(BluetoothDevice btDevice, int connectionState) {
        this(btDevice, connectionState, MODE_UNKNOWN);
    }

    /**
     * Constructor
     * 
     * @param btDevice
     *            Bluetooth device
     */
    Watch(BluetoothDevice btDevice) {
        this(btDevice, WatchConnection.STATE_DISCONNECTED, MODE_UNKNOWN);
    }

    /**
     * Constructor
     * 
     * @param bluetoothDevice
     *            Bluetooth device
     * @param connectionState
     *            Connection state
     * @param mode
     *            Mode
     */
    Watch(BluetoothDevice bluetoothDevice, int connectionState, int mode) {
        update(bluetoothDevice, connectionState, mode);
    }

    /**
     * Creates a Watch object from an Entity.
     * 
     * @param entity
     *            database entry as Entity
     */
    public Watch(Entity entity) {
        // A missing key leaves address and name null and the other fields at their declared
        // defaults: BOND_NONE, STATE_DISCONNECTED, MODE_UNKNOWN and 0.
        ContentValues values = entity.getEntityValues();
        mAddress = values.containsKey("address") ? values.getAsString("address") : null;
        mName = values.containsKey("name") ? values.getAsString("name") : null;
        mBluetoothType = values.containsKey("bluetooth_type") ? values.getAsInteger("bluetooth_type")
                : mBluetoothType;
        mBondState = values.containsKey("bond_state") ? values.getAsInteger("bond_state")
                : mBondState;
        mConnectionState = values.containsKey("connection_state") ? values.getAsInteger("connection_state")
                : mConnectionState;
        mMode = values.containsKey("mode") ? values.getAsInteger("mode") : mMode;
        mDeviceType = values.containsKey("device_type") ? values.getAsInteger("device_type") : mDeviceType;
    }

    /**
     * Connection by connection state code
     * 
     * @param state
     *            Connection state code
     * @return Connection state name
     */
    protected static String connectionStateName(int state) {
        // Throws for an unknown code, unlike bluetoothTypeName and bondStateName, which return a
        // placeholder name.
        final String connectionStateName;
        switch (state) {
        case WatchConnection.STATE_CONNECTED:
            connectionStateName = "CONNECTED";
            break;
        case WatchConnection.STATE_CONNECTING:
            connectionStateName = "CONNECTING";
            break;
        case WatchConnection.STATE_CONNECTION_FAILED:
            connectionStateName = "CONNECTION_FAILED";
            break;
        case WatchConnection.STATE_DISCONNECTED:
            connectionStateName = "DISCONNECTED";
            break;
        case WatchConnection.STATE_DISCONNECTING:
            connectionStateName = "DISCONNECTING";
            break;
        case WatchConnection.STATE_DISCONNECTION_FAILED:
            connectionStateName = "DISCONNECTION_FAILED";
            break;
        case WatchConnection.STATE_PARTIAL_CONNECTED:
            connectionStateName = "PARTIAL_CONNECTED";
            break;
        default:
            throw new IllegalArgumentException("Unknown connection state code: " + state);
        }
        return connectionStateName;
    }

    /**
     * Gets mode name by mode code
     * 
     * @param mode
     *            Mode code
     * @return Mode name
     */
    protected static String modeName(int mode) {
        final String modeName;
        switch (mode) {
        case MODE_APP:
            modeName = "MODE_APP";
            break;
        case MODE_IDLE:
            modeName = "MODE_IDLE";
            break;
        case MODE_NOTIFICATION:
            modeName = "MODE_NOTIFICATION";
            break;
        case MODE_UNKNOWN:
            modeName = "MODE_UNKNOWN";
            break;
        default:
            throw new IllegalArgumentException("Unknown mode code: " + mode);
        }
        return modeName;

    }

    /**
     * Connection by Bluetooth type
     * 
     * @param bluetoothType
     *            Bluetooth type
     * @return Bluetooth type name
     */
    protected static String bluetoothTypeName(int bluetoothType) {
        final String bluetoothTypeName;
        switch (bluetoothType) {
        case BluetoothDevice.DEVICE_TYPE_CLASSIC:
            bluetoothTypeName = "BT_CLASSIC";
            break;
        case BluetoothDevice.DEVICE_TYPE_DUAL:
            bluetoothTypeName = "BT_DUAL";
            break;
        case BluetoothDevice.DEVICE_TYPE_LE:
            bluetoothTypeName = "BT_LE";
            break;
        case BluetoothDevice.DEVICE_TYPE_UNKNOWN:
            bluetoothTypeName = "BT_UNKNOWN";
            break;
        default:
            bluetoothTypeName = "BT_WTF?";
        }
        return bluetoothTypeName;
    }

    /**
     * Bond state
     * 
     * @param bondState
     *            Bond state
     * @return Bond state name
     */
    protected static String bondStateName(int bondState) {
        final String bondStateName;
        switch (bondState) {
        case BluetoothDevice.BOND_NONE:
            bondStateName = "NOT_BONDED";
            break;
        case BluetoothDevice.BOND_BONDED:
            bondStateName = "BONDED";
            break;
        case BluetoothDevice.BOND_BONDING:
            bondStateName = "BONDING";
            break;
        default:
            bondStateName = "BOND_WTF?";
        }
        return bondStateName;
    }

    /**
     * Throws IllegalArgumentException when the connection state or mode holds an unknown code, for
     * example one read from an Entity or a parcel.
     */
    @Override
    public String toString() {
        return mAddress + "/" + mName + "/" + connectionStateName(mConnectionState) + "/" + modeName(mMode) + "/" + bondStateName(mBondState) + "/" + bluetoothTypeName(mBluetoothType);
    }

    /**
     * Gets bluetooth type by API level
     * 
     * @param bluetoothDevice
     *            Bluetooth device
     * @return Bluetooth type
     */
    private static int getBluetoothType(BluetoothDevice bluetoothDevice) {
        // getType() exists from API 18 (JELLY_BEAN_MR2). Older releases report
        // BluetoothDevice.DEVICE_TYPE_CLASSIC.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? bluetoothDevice.getType() : BluetoothDevice.DEVICE_TYPE_CLASSIC;
    }

    /**
     * Updates Watch parameters
     * 
     * @param bluetoothDevice
     *            Bluetooth device
     * @param connectionState
     *            Connection state
     * @param mode
     *            Mode
     * @param deviceType
     *            Device type
     */
    protected void update(BluetoothDevice bluetoothDevice, int connectionState, int mode, int deviceType) {
        // bluetoothDevice must not be null. Every field is overwritten, so name and bond state are
        // refreshed from the device on each call.
        mAddress = bluetoothDevice.getAddress();
        // A device without a name gives "", so a Watch built from a device never has a null name;
        // one built from an Entity can.
        mName = bluetoothDevice.getName() != null ? bluetoothDevice.getName() : "";
        mBondState = bluetoothDevice.getBondState();
        mBluetoothType = getBluetoothType(bluetoothDevice);
        mConnectionState = connectionState;
        mMode = mode;
        mDeviceType = deviceType;
    }

    /**
     * Updates Watch parameters with device type 0
     * 
     * @param bluetoothDevice
     *            Bluetooth device
     * @param connectionState
     *            Connection state
     * @param mode
     *            Mode
     */
    protected void update(BluetoothDevice bluetoothDevice, int connectionState, int mode) {
        // Every call through this overload resets the device type to 0.
        update(bluetoothDevice, connectionState, mode, 0);
    }

    /**
     * Updates Watch parameters with unknown mode
     * 
     * @param bluetoothDevice
     *            Bluetooth device
     * @param connectionState
     *            Connection state
     */
    protected void update(BluetoothDevice bluetoothDevice, int connectionState) {
        // Every call through this overload resets the mode to MODE_UNKNOWN.
        update(bluetoothDevice, connectionState, MODE_UNKNOWN);
    }

    /**
     * Gets device address
     * 
     * @return Device address
     */
    public String getAddress() {
        return mAddress;
    }

    /**
     * Gets device name
     * 
     * @return Device name
     */
    public String getName() {
        return mName;
    }

    /**
     * Gets bluetooth type
     * 
     * @return Bluetooth type
     */
    public int getBluetoothType() {
        return mBluetoothType;
    }

    /**
     * Gets device type
     * 
     * @return Device type
     */
    public int getDeviceType() {
        return mDeviceType;
    }

    /**
     * Gets version info
     * 
     * @return Always null
     */
    public byte[] getVersionInfo() {
        return null;
    }

    /**
     * Gets connection state
     * 
     * @return Connection state
     */
    public int getConnectionState() {
        return mConnectionState;
    }

    /**
     * Gets bond state
     * 
     * @return Bond state
     */
    public int getBondState() {
        return mBondState;
    }

    /**
     * Gets mode
     * 
     * @return Mode
     */
    public int getMode() {
        return mMode;
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors.
        return 0;
    }

    /**
     * The write order must match CREATOR.createFromParcel.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(mAddress);
        parcel.writeString(mName);
        parcel.writeInt(mBluetoothType);
        parcel.writeInt(mBondState);
        parcel.writeInt(mConnectionState);
        parcel.writeInt(mMode);
        parcel.writeInt(mDeviceType);
    }
}
