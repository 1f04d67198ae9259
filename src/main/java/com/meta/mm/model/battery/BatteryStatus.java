package com.meta.mm.model.battery;

public interface BatteryStatus {

    /**
     * @return a value representing whether battery is charged, charging, unplugged or in an unknown state.
     */
    int getBatteryStatus();

    /**
     * @return the percentage-level of charge
     */
    int getChargePercentage();

    /**
     * Possible battery status values.
     */
    static interface BatteryStatusValues {
        /**
         * The values returned by getBatteryStatus; 0 means the state is unknown.
         */
        static final int UNKNOWN = 0;
        static final int UNPLUGGED = 1;
        static final int CHARGING = 2;
        static final int FULL = 3;
    }
}
