/*
 * Report header holding app and firmware build numbers, watch type and serial number, set at
 * construction, plus an event bundle attached afterwards; Jackson writes these as stats,
 * mwm_buildno, firmware_buildno, watch_type and watch_serialno.
 */
package com.meta.mm.model.reporting.impl;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.meta.mm.model.reporting.EventLogBundle;
import com.meta.mm.model.reporting.EventLogReport;

public class EventLogReportImpl extends AbstractReportImpl implements EventLogReport {

    /**
     * Null until setEventBundle is called, so getEventBundle returns null before then.
     */
    private EventLogBundle mEventLogBundle;
    private int mMWMBuildNumber;
    private int mWatchBuildNumber;
    private String mWatchType;
    private String mWatchSerialNumber;

    public EventLogReportImpl(String client_id, String device_platform, int metaManagerBuildNumber, int watchBuildNumber, String watchType, String watchSerialNumber) {
        super(client_id, device_platform);

        mMWMBuildNumber = metaManagerBuildNumber;
        mWatchBuildNumber = watchBuildNumber;
        mWatchType = watchType;
        mWatchSerialNumber = watchSerialNumber;
    }

    @JsonProperty("stats")
    @Override
    public EventLogBundle getEventBundle() {
        return mEventLogBundle;
    }

    /**
     * Replaces any earlier bundle; the bundle is kept by reference, so logs added to it later
     * still appear in the report.
     */
    @Override
    public void setEventBundle(EventLogBundle eventBundle) {
        mEventLogBundle = eventBundle;
    }

    @JsonProperty("mwm_buildno")
    @Override
    public int getMetaManagerBuildNumber() {
        return mMWMBuildNumber;
    }

    @JsonProperty("firmware_buildno")
    @Override
    public int getWatchBuildNumber() {
        return mWatchBuildNumber;
    }

    @JsonProperty("watch_type")
    @Override
    public String getWatchType() {
        return mWatchType;
    }

    @JsonProperty("watch_serialno")
    @Override
    public String getWatchSerialNumber() {
        return mWatchSerialNumber;
    }
}
