/*
 * Immutable watch battery record, built either from a database cursor row or from explicit values.
 * It is tagged as a Battery event, with status and charge as the state and level properties.
 */
package com.meta.mm.model.battery.impl;

import android.database.Cursor;

import com.meta.mm.model.battery.WatchBatteryStatus;
import com.meta.mm.model.reporting.annotations.MetaEventProperty;
import com.meta.mm.model.reporting.annotations.MetaEventTypeName;

import java.util.Date;

@MetaEventTypeName("Battery")
public class WatchBatteryStatusBaseImpl implements WatchBatteryStatus {
    private final String mWatchAddress;
    private final Date mUpdateTimestamp;

    private final int mBatteryStatus;
    private final int mChargePercentage;
    private final int mVoltage;

    /**
     * Reads the cursor's current row by column name, so the caller must position the cursor on a
     * row that has all five columns.
     */
    public WatchBatteryStatusBaseImpl(Cursor cursor) {
        mWatchAddress = cursor.getString(cursor.getColumnIndex("watch_address"));
        // The timestamp column holds epoch milliseconds, which are wrapped into a Date.
        long updateTimeMillis = cursor.getLong(cursor.getColumnIndex("timestamp"));
        mUpdateTimestamp = new Date(updateTimeMillis);
        mBatteryStatus = cursor.getInt(cursor.getColumnIndex("watch_battery_status"));
        mChargePercentage = cursor.getInt(cursor.getColumnIndex("charge_percentage"));
        mVoltage = cursor.getInt(cursor.getColumnIndex("voltage"));
    }

    /**
     * Takes the same five values directly, with the timestamp in epoch milliseconds.
     */
    public WatchBatteryStatusBaseImpl(
            String watchAddress, long updateTimeMillis, int batteryStatus, int chargePercentage, int voltage) {
        mWatchAddress = watchAddress;
        mUpdateTimestamp = new Date(updateTimeMillis);
        mBatteryStatus = batteryStatus;
        mChargePercentage = chargePercentage;
        mVoltage = voltage;
    }

    @Override
    public String getWatchAddress() {
        return mWatchAddress;
    }

    @Override
    public Date getUpdateTimestamp() {
        return mUpdateTimestamp;
    }

    /**
     * In this class only the battery status and charge level carry MetaEventProperty annotations.
     * Address, timestamp and voltage do not.
     */
    @MetaEventProperty("state")
    @Override
    public int getBatteryStatus() {
        return mBatteryStatus;
    }

    /**
     * The stored value is returned as is, without the cap to 100 that the phone status applies.
     */
    @MetaEventProperty("level")
    @Override
    public int getChargePercentage() {
        return mChargePercentage;
    }

    @Override
    public int getVoltage() {
        return mVoltage;
    }
}
