package com.meta.mm.model.battery;

import java.util.Date;

/**
 * Battery status reported by a watch. Includes MAC address and timestamp of the record. Also tracks some
 * additional metrics (ex. voltage).
 */
public interface WatchBatteryStatus extends BatteryStatus {
    String getWatchAddress();
    /**
     * Built from epoch milliseconds.
     */
    Date getUpdateTimestamp();
    int getVoltage();
}
