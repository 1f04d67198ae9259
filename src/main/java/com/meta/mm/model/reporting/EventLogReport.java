/*
 * Report carrying an event bundle plus app and watch build numbers, watch type and serial number.
 */
package com.meta.mm.model.reporting;

public interface EventLogReport extends AbstractReport {


    EventLogBundle getEventBundle();

    void setEventBundle(EventLogBundle eventBundle);

    int getMetaManagerBuildNumber();

    int getWatchBuildNumber();

    String getWatchType();

    String getWatchSerialNumber();

}
