/*
 * Holds a clock reading and a UTC offset given as separate hour and minute parts, reported as the
 * Time event under rtc, utc_offset_hours and utc_offset_minutes.
 */
package com.meta.mm.model.reporting.eventtypes;

import com.meta.mm.model.reporting.annotations.MetaEventProperty;
import com.meta.mm.model.reporting.annotations.MetaEventTypeName;

@MetaEventTypeName("Time")
public class TimeEvent {

    private final long mRTC;
    private final int mUtcOffsetInHours;
    private final int mUtcOffsetInMinutes;

    /**
     * The three values are stored as given; the class neither combines the offset parts nor checks
     * their ranges.
     */
    public TimeEvent(long rtc, int utcOffsetInHours, int utcOffsetInMinutes) {
        mRTC = rtc;
        this.mUtcOffsetInHours = utcOffsetInHours;
        this.mUtcOffsetInMinutes = utcOffsetInMinutes;
    }

    @MetaEventProperty("rtc")
    public long getRTC() {
        return mRTC;
    }

    @MetaEventProperty("utc_offset_hours")
    public int getUtcOffsetInHours() {
        return mUtcOffsetInHours;
    }

    @MetaEventProperty("utc_offset_minutes")
    public int getUtcOffsetInMinutes() {
        return mUtcOffsetInMinutes;
    }
}
