package com.meta.mm.model.battery;

/**
 * Simple class that tracks a battery's status:
 *  whether it's charging / charged / unplugged
 *  the approximate level of charge
 */
public interface PhoneBatteryStatus extends BatteryStatus {
}
