/*
 * Ordered collection of event logs, also viewable as one data map per log.
 */
package com.meta.mm.model.reporting;

import java.util.List;
import java.util.Map;

public interface EventLogBundle {

    List<EventLog> getEventLogs();

    List<Map<String, ?>> getEventLogMaps();

    void addEventLog(EventLog eventLogToAdd);

    boolean isEmpty();
}
