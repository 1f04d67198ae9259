/*
 * Keeps event logs in insertion order; in JSON only events appears, a list of each log's data map,
 * while the log list and the empty check are hidden.
 */
package com.meta.mm.model.reporting.impl;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.meta.mm.model.reporting.EventLog;
import com.meta.mm.model.reporting.EventLogBundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EventLogBundleImpl implements EventLogBundle {

    private List<EventLog> mEventLogs = new ArrayList<>();

    @JsonIgnore
    @Override
    public List<EventLog> getEventLogs() {
        return mEventLogs;
    }

    @JsonProperty("events")
    @Override
    public List<Map<String, ?>> getEventLogMaps() {
        // A new list on each call, but it holds the logs' own map objects in log order; it is
        // empty when no logs were added.
        List<Map<String, ?>> eventLogMaps = new ArrayList<>();

        for (EventLog singleLog : mEventLogs) {
            eventLogMaps.add(singleLog.getEventMap());
        }
        return eventLogMaps;
    }

    @Override
    public void addEventLog(EventLog eventLogToAdd) {
        mEventLogs.add(eventLogToAdd);
    }

    @JsonIgnore
    @Override
    public boolean isEmpty() {
        return mEventLogs.isEmpty();
    }
}
