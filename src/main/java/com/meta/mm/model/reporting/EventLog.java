/*
 * Contract for one logged event: id, name, time and zone, its data as a map and as CSV text, and a
 * state string from EventLogState.
 */
package com.meta.mm.model.reporting;

import java.util.Map;

public interface EventLog {

    long getId();

    String getName();

    long getTimestamp();

    String getTimezone();

    Map<String, ?> getEventMap();

    String getMapCSV();

    String getState();

    boolean containsInvalidData();

    interface EventLogState {
        String PENDING = "_PENDING";
        String SUCCEED = "_SUCCEED";
        String INVALID = "_INVALID";
    }
}
