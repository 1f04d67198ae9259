package com.meta.mm.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.meta.mm.core.MetaContract;

import java.util.Arrays;

/**
 * Reads paired-watch rows through MetaContract.Watches and decodes the watch info payload by fixed
 * byte offsets.
 */
public class WatchUtils {

    /**
     * Payload layout: build number at bytes 3-8, firmware 9-11, bootloader 12-14, serial 15-26 and
     * type 27-38.
     */
    private static final int WATCH_BUILDNO_OFFSET = 3; // 6 Bytes

    private static final int WATCH_FIRMWARE_VERSION_OFFSET = 9; // 3 Bytes
    
    private static final int WATCH_BOOTLOADER_OFFSET = 12; // 3 Bytes

    private static final int WATCH_SERIALNO_OFFSET = 15; // 12 Bytes

    private static final int WATCH_TYPE_OFFSET = 27; // 12 Bytes

    /**
     * 27 + 12 = 39 bytes are needed to read the whole watch type field.
     */
    public static final int WATCH_INFO_MIN_TOTAL_LENGTH = WATCH_TYPE_OFFSET + 12; // total Offset

    /**
     * A factory payload is exactly 15 bytes long, ending where the serial number would start.
     */
    public static final int WATCH_INFO_MIN_TOTAL_LENGTH_FOR_FACTORY = WATCH_SERIALNO_OFFSET;

    private static String TAG = LogUtils.makeLogTag(WatchUtils.class);

    private static WatchUtils sInstance;

    private Context mContext;

    private BluetoothDevice mWatch;

    private WatchUtils(Context context) {
        mContext = context;
    }

    /**
     * The first context passed is kept; contexts given to later calls are ignored.
     */
    public static WatchUtils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new WatchUtils(context);
        }
        return sInstance;
    }

    /**
     * Returns the paired-watch
     *
     * @param context
     * @return {@code BluetoothDevice of the paired Watch} or Null
     */
    public static BluetoothDevice getPairedWatch(Context context) {
        ContentResolver resolver = context.getContentResolver();
        BluetoothDevice mWatch = null;
        // Only the first row is used; with no rows the result is null.
        Cursor cursor = MetaContract.Watches.query(
                resolver,
                WatchQuery.ADDRESS_PROJECTION,
                null,
                null);

        while (cursor.moveToNext()) {
            String address = cursor.getString(WatchQuery.ADDRESS);
            mWatch = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            break;
        }
        cursor.close();
        return mWatch;
    }

    /**
     * Returns the paired-watch
     *
     * @return {@code BluetoothDevice of the paired Watch} or Null
     */
    public BluetoothDevice getPairedWatch() {
        ContentResolver resolver = mContext.getContentResolver();
        Cursor cursor = MetaContract.Watches.query(
                resolver,
                WatchQuery.ADDRESS_PROJECTION,
                null,
                null);

        // mWatch is reset here, so with no rows this returns null.
        mWatch = null;
        while (cursor.moveToNext()) {
            String address = cursor.getString(WatchQuery.ADDRESS);
            mWatch = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            break;
        }
        cursor.close();
        return mWatch;
    }

    /**
     * Returns whether the phone has watch paired with it or not
     *
     * @param context
     * @return
     */
    public static boolean hasPairedWatch(Context context) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = MetaContract.Watches.query(
                resolver,
                WatchQuery.ADDRESS_PROJECTION,
                null,
                null);
        // True when at least one watch row exists.
        boolean watchPaired = (cursor.getCount() > 0);
        if (cursor != null) cursor.close();

        return watchPaired;
    }

    /**
     * Returns whether the factory image is installed on watch or not
     *
     * @param value
     * @return
     */
    public static boolean isFactoryM0Image(byte[] value) {
        // The length must be exactly 15 and byte 6 must be the character '2'.
        if (value == null || value.length == 0 || value.length != WATCH_INFO_MIN_TOTAL_LENGTH_FOR_FACTORY
                || (char) value[WATCH_BUILDNO_OFFSET + 3] != '2') {
            return false;
        }
        return true;
    }

    public static byte[] getWatchVersionInfo(Context context) {
        byte[] watchVersionInfo = null;
        String[] projection = {"address"};
        Cursor cursor = MetaContract.Watches.query(context.getContentResolver(), projection, null, null);

        // Version info is looked up for the first watch row only; null when there is no row.
        while (cursor.moveToNext()) {
            String address = cursor.getString(0);
            watchVersionInfo = MetaContract.Watches.getWatchVersionInfo(context.getContentResolver(), address);
            break;
        }

        if (cursor != null) cursor.close();

        return watchVersionInfo;
    }

    /**
     * Returns the watch build number parsed from the specified payload
     *
     * @param watchInfoValue
     * @return {@code String} represent the watch build number, or Null
     */
    public static String parseWatchBuildNumber(byte[] watchInfoValue) {
        String buildno = "";
        if (watchInfoValue == null) {
            return null;
        }

        // Works on a copy because byte 6 is overwritten below, which leaves the caller's array
        // unchanged.
        byte[] value = Arrays.copyOf(watchInfoValue, watchInfoValue.length);

        if (value != null) {

            // 0x30 (0) Major Ver, 0x30 (0) Minor Ver, 0x30 (0) Patch
            if ((char) value[WATCH_BUILDNO_OFFSET + 3] != '0') { // to prevent format 0xx
                buildno += (char) value[WATCH_BUILDNO_OFFSET + 3];
                value[WATCH_BUILDNO_OFFSET + 3] = '0';
            }
            // Bytes 3-8 are appended after any moved digit. For example, "123456" gives "4" and
            // then "123056", so "4123056", while "120456" stays "120456". The payload needs at
            // least 9 bytes.
            for (int i = WATCH_BUILDNO_OFFSET; i < WATCH_FIRMWARE_VERSION_OFFSET; i++) {
                buildno += (char) value[i];
            }

        }

        if (buildno.equals("")) {
            buildno = null;
        }

        return buildno;
    }

    /**
     * Returns the watch serial number parsed from the specified payload
     *
     * @param watchInfoValue
     * @return {@code String} represent the watch serial number, or Null
     */
    public static String parseWatchSerialNumber(byte[] watchInfoValue) {
        String serialNo = "";

        // At least 27 bytes are needed, and shorter payloads give null. All 12 bytes are taken as
        // they are, with no stop at a terminator.
        if (watchInfoValue != null && watchInfoValue.length >= (WATCH_TYPE_OFFSET)) {
            for (int i = WATCH_SERIALNO_OFFSET; i < WATCH_TYPE_OFFSET; i++) {
                serialNo += (char) watchInfoValue[i];
            }
        }

        if (serialNo.equals("")) {
            serialNo = null;
        }

        return serialNo;
    }

    /**
     * Returns the watch type parsed from the specified payload
     *
     * @param watchInfoValue
     * @return {@code String} represent the watch type, or Null
     */
    public static String parseWatchType(byte[] watchInfoValue) {
        String watchType = "";

        if (watchInfoValue != null && watchInfoValue.length >= (WATCH_INFO_MIN_TOTAL_LENGTH)) {
            for (int i = WATCH_TYPE_OFFSET; i < WATCH_INFO_MIN_TOTAL_LENGTH; i++) {
                // Reading stops at the first 0x00 or 0xFF, so a shorter type may be padded. The
                // result is null when the first byte is a terminator or the payload is under 39
                // bytes.
                if (watchInfoValue[i] == 0x00 || watchInfoValue[i] == (byte) 0xff) {
                    break;
                }
                watchType += (char) watchInfoValue[i];
            }
        }

        if (watchType.equals("")) {
            watchType = null;
        }

        return watchType;
    }

    /**
     * Returns the watch FW-version parsed from the specified payload
     *
     * @param watchInfoValue
     * @return {@code String} represent the watch version, or Null
     */
    public static String parseWatchFirmwareVersion(byte[] watchInfoValue) {
        String binversion = "";
        if (watchInfoValue != null) {
            // Bytes 9-11 are printed as signed numbers, e.g. 1, 2, 3 gives "1.2.3" and 0xFF gives
            // -1.
            int major = (watchInfoValue[WATCH_FIRMWARE_VERSION_OFFSET]);
            int minor = (watchInfoValue[WATCH_FIRMWARE_VERSION_OFFSET + 1]);
            int release = (watchInfoValue[WATCH_FIRMWARE_VERSION_OFFSET + 2]);
            binversion = String.format("%d.%d.%d", major, minor, release);
        }
        if (binversion.equals("")) {
            binversion = null;
        }

        return binversion;
    }
    
    /**
     * Returns the bootloader version parsed from the specified payload
     *
     * @param watchInfoValue
     * @return {@code String} represent the bootloader version, or Null
     */
    public static String parseBootloaderVersion(byte[] watchInfoValue) {
        String binversion = "";
        if (watchInfoValue != null) {
            // Same encoding as the firmware version, read from bytes 12-14.
            int major = (watchInfoValue[WATCH_BOOTLOADER_OFFSET]);
            int minor = (watchInfoValue[WATCH_BOOTLOADER_OFFSET + 1]);
            int release = (watchInfoValue[WATCH_BOOTLOADER_OFFSET + 2]);
            binversion = String.format("%d.%d.%d", major, minor, release);
        }
        if (binversion.equals("")) {
            binversion = null;
        }

        return binversion;
    }

    /**
     * Returns the mac address of the paired watch
     *
     * @param context
     * @return
     */
    public static String getWatchMacAddress(Context context) {
        String macAddress = "";
        String watch_address_projection[] = new String[]{
                "address",
        };
        Cursor watch_cur = MetaContract.Watches.query(
                context.getContentResolver(),
                watch_address_projection,
                null,
                null);
        // Only the first row's address is returned; null when there is no row or the address is
        // empty.
        if (watch_cur != null && watch_cur.moveToNext()) {
            macAddress = watch_cur.getString(0);
        }
        if (watch_cur != null) {
            watch_cur.close();
        }

        if (macAddress.equals("")) {
            macAddress = null;
        }

        return macAddress;
    }

    private interface WatchQuery {
        /**
         * _ID and ADDRESS below are column indexes into this projection and must follow its order.
         */
        String[] ADDRESS_PROJECTION = {
                "_id",
                "address"
        };

        int _ID = 0;
        int ADDRESS = 1;
    }
}
