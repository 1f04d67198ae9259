/*
 * Immutable phone battery snapshot reported as a PHONEBATT event, with its status and charge
 * exposed as the state and level properties.
 */
package com.meta.mm.model.battery.impl;

import com.meta.mm.model.battery.PhoneBatteryStatus;
import com.meta.mm.model.reporting.annotations.MetaEventProperty;
import com.meta.mm.model.reporting.annotations.MetaEventTypeName;

@MetaEventTypeName("PHONEBATT")
public class PhoneBatteryStatusBaseImpl implements PhoneBatteryStatus {
    private final int mBatteryStatus;
    private final int mChargePercentage;

    public PhoneBatteryStatusBaseImpl(int batteryStatus, int chargePercentage) {
        mBatteryStatus = batteryStatus;
        mChargePercentage = chargePercentage;
    }

    @MetaEventProperty("state")
    @Override
    public int getBatteryStatus() {
        return mBatteryStatus;
    }

    /**
     * The reported level is capped at 100, so 130 is reported as 100. There is no lower bound, so
     * negative values pass through unchanged.
     */
    @MetaEventProperty("level")
    @Override
    public int getChargePercentage() {
        // Report at most 100.
        return mChargePercentage <= 100 ? mChargePercentage : 100;
    }
}
