package com.meta.mm.logger;

import com.meta.mm.sync.Syncable;

import java.util.Map;

/**
 * Event logger interface. Insert event line into table of Application SQLite
 * Database asynchronously. Essentially event will be saved
 * even when there is no internet connection.
 */
public interface EventLogger extends Syncable {
    /**
     * Tracks an event. Data will be saved in SQLite Database asynchronously.
     * <p>
     * This method will check object for
     * {@link com.meta.mm.model.reporting.annotations.MetaEventTypeName} annotation
     * which gives it EventTypeName and retrieves Event properties from methods annotated with
     * {@link com.meta.mm.model.reporting.annotations.MetaEventProperty}.
     *
     * @param toTrackObject event object to track. Should contain MetaEventTypeName
     *                      and MetaEventProperty annotations
     */
    void track(Object toTrackObject);

    /**
     * Tracks an event. Data will be saved in SQLite Database asynchronously.
     * <p>
     * If eventTypeName is empty, event won't be tracked
     * If propertyMap is empty, event will be tracked with warning
     *
     * @param eventTypeName name representing event type
     * @param propertyMap   Map of Event Properties Name to actual Parameter to be logged
     */
    void track(String eventTypeName, Map<String, ?> propertyMap);
}
