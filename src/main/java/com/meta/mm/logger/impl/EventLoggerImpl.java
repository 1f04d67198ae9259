package com.meta.mm.logger.impl;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.support.annotation.Nullable;

import com.meta.mm.controller.MetaManagerController;
import com.meta.mm.controller.MetawatchBluetoothController;
import com.meta.mm.controller.UserProfileController;
import com.meta.mm.controller.impl.MetawatchBluetoothControllerImpl;
import com.meta.mm.controller.impl.UserProfileControllerImpl;
import com.meta.mm.core.MetaContract;
import com.meta.mm.logger.EventLogger;
import com.meta.mm.model.reporting.EventLog;
import com.meta.mm.model.reporting.EventLogBundle;
import com.meta.mm.model.reporting.EventLogReport;
import com.meta.mm.model.reporting.annotations.MetaEventProperty;
import com.meta.mm.model.reporting.annotations.MetaEventTypeName;
import com.meta.mm.model.reporting.impl.EventLogBundleImpl;
import com.meta.mm.model.reporting.impl.EventLogImpl;
import com.meta.mm.model.reporting.impl.EventLogReportImpl;
import com.meta.mm.network.rest.ReportingRestApi;
import com.meta.mm.sync.model.SyncOperation;
import com.meta.mm.sync.model.impl.AbstractRestrictedSyncOperation;
import com.meta.mm.sync.model.impl.AbstractUnrestrictedSyncOperation;
import com.meta.mm.utils.TextUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.meta.mm.utils.LogUtils.LOGD;
import static com.meta.mm.utils.LogUtils.LOGE;
import static com.meta.mm.utils.LogUtils.LOGW;
import static com.meta.mm.utils.LogUtils.makeLogTag;

/**
 * Implementation of EventLogger {@link com.meta.mm.logger.EventLogger} interface.
 *
 */
public class EventLoggerImpl implements EventLogger {

    private static final String TAG = makeLogTag(EventLoggerImpl.class);

    /**
     * Packs are sent only while more than MIN_SENDING_BUNDLE event lines are pending,
     * and one pack holds at most MAX_SENDING_BUNDLE event lines.
     */
    private static final int MIN_SENDING_BUNDLE = 20;
    /**
     * Example: with 250 pending rows, packs of 200 and then 50 are sent. With 215 pending, 200 are
     * sent and the remaining 15 wait for a later sync.
     */
    private static final int MAX_SENDING_BUNDLE = 200;

    /**
     * Created on the first call. Later calls ignore their context argument.
     */
    private static EventLogger sInstance;
    private Context mContext;
    private ReportingRestApi mReportingRestApi;

    /**
     * Obtain a shared instance.
     *
     * @param context application context
     * @return a shared instance of this object.
     */
    public static EventLogger getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EventLoggerImpl(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Private constructor to prevent instantiation.
     * It expects as argument only instance of Application.
     *
     * @param context should be instance of Application (throws IllegalArgumentException)
     */
    private EventLoggerImpl(Context context) {
        // The singleton outlives Activities, so it accepts only an Application context.
        if (!(context instanceof Application)) {
            throw new IllegalArgumentException("Context must be instance of Application");
        }
        mContext = context;

        mReportingRestApi = new ReportingRestApi(mContext);
    }

    @Override
    public void track(Object toTrackObject) {
        String eventTypeName = getEventTypeNameFromObjectAnnotation(toTrackObject);
        Map<String, ?> propertyMap = getEventPropertyMapFromObjectAnnotations(toTrackObject);

        track(eventTypeName, propertyMap);
    }

    @Override
    public void track(String eventTypeName, Map<String, ?> propertyMap) {
        // A null name, as returned when the MetaEventTypeName annotation is absent, aborts
        // tracking here.
        if (TextUtils.isEmpty(eventTypeName) || eventTypeName.equalsIgnoreCase("")) {
            LOGE(TAG, "EventTypeName is empty, aborting tracking");
            return;
        }
        // An empty map is still saved. track(Object) always passes a non-null map.
        if (propertyMap.isEmpty()) {
            LOGW(TAG, "All EventProperty values are empty in the given parameter");
        }
        // Returns before the row is written, because insertion runs on a separate thread.
        saveEventLogForSending(new EventLogImpl(eventTypeName, propertyMap));
    }

    @Override
    public List<SyncOperation> getSyncOperations() {
        List<SyncOperation> operations = new ArrayList<SyncOperation>();

        AbstractRestrictedSyncOperation syncOperation = new AbstractRestrictedSyncOperation(
                mContext,
                EventLoggerImpl.class.getName()) {

            @Override
            public void performExecution() {
                // first we are loading maximal possible pack of logs available to send
                EventLogBundle eventLogBundle = loadPendingLogBundle(MAX_SENDING_BUNDLE);

                // Controllers are fetched only when there is something to send.
                if (!eventLogBundle.isEmpty()) {

                    MetawatchBluetoothController metawatchBluetoothController =
                            MetawatchBluetoothControllerImpl.getInstance(mContext);
                    UserProfileController userProfileController =
                            UserProfileControllerImpl.getInstance(mContext);
                    MetaManagerController metaManagerController =
                            MetawatchBluetoothControllerImpl.getInstance(mContext);

                    // if there are following sufficient large number of events data we will continue sending it
                    while (!eventLogBundle.isEmpty() && eventLogBundle.getEventLogs().size() > MIN_SENDING_BUNDLE) {

                        EventLogReport eventLogReport = new EventLogReportImpl(
                                userProfileController.getClientId(),
                                userProfileController.getDevicePlatformId(),
                                metaManagerController.getMetaManagerBuildNumber(),
                                metawatchBluetoothController.getPairedWatchBuildNumber(),
                                metawatchBluetoothController.getPairedWatchType(),
                                metawatchBluetoothController.getPairedWatchSerialNumber()
                        );

                        eventLogReport.setEventBundle(eventLogBundle);

                        // On failure the rows stay _PENDING, so the next sync retries the same
                        // rows.
                        if (mReportingRestApi.sendEventLogReportToCloud(eventLogReport)) {
                            // Marking the rows _SUCCEED is what lets the reload below fetch the
                            // next pack. Without it the same rows would be resent forever.
                            // clearNonPendingLogs later deletes them.
                            int updatedRows = MetaContract.EventLogs.updateState(
                                    mContext.getContentResolver(),
                                    eventLogBundle.getEventLogs(),
                                    "_SUCCEED");
                            LOGD(TAG, "Sent " + updatedRows + " event logs");
                        } else {
                            // if there is any trouble with sending than we just return and will try again later
                            LOGD(TAG, "Sending event logs to cloud failed, trying next time");
                            return;
                        }
                        eventLogBundle = loadPendingLogBundle(MAX_SENDING_BUNDLE);
                    }
                } else {
                    LOGD(TAG, "No events to send");
                }
            }
        };
        syncOperation.setPowerRestriction(AbstractRestrictedSyncOperation.PowerRestrictionType.POWER);
        operations.add(syncOperation);

        // Deletes every row whose state is not _PENDING, which includes the rows already sent.
        AbstractUnrestrictedSyncOperation deleteSentLogs = new AbstractUnrestrictedSyncOperation() {

            @Override
            public void execute() {
                clearNonPendingLogs();
            }
        };
        operations.add(deleteSentLogs);

        return operations;
    }

    private void clearNonPendingLogs() {
        //We will delete all event logs that were send already to cloud.
        int removedEvents = MetaContract.EventLogs.deleteNonMatchingStateEvents(
                mContext.getContentResolver(), "_PENDING");
        LOGD(TAG, "clearNonPendingLogs cleaned: " + removedEvents + " events");
    }

    /**
     * Save event line in SQLite Database asynchronously.
     *
     * @param eventLogToSend EventLog object which will be saved
     */
    private void saveEventLogForSending(final EventLog eventLogToSend) {
        // One new thread is started per event, so inserts may finish out of order.
        new Thread(new Runnable() {

            @Override
            public void run() {
                LOGD(TAG, "Inserted " + MetaContract.EventLogs.insert(mContext.getContentResolver(),
                        eventLogToSend));
            }
        }).start();
    }

    /**
     * Load unsent events data into encapsulated model.
     * No more than maxAmountOfElements records are loaded into the pack.
     * Records with invalid data are deleted from the database.
     *
     * @param maxAmountOfElements maximal number of records to load
     * @return {@link com.meta.mm.model.reporting.EventLogBundle}
     */
    private EventLogBundle loadPendingLogBundle(int maxAmountOfElements) {

        // Load unsent events data into encapsulated model
        Cursor pendingLogsCursor = MetaContract.EventLogs.query(
                mContext.getContentResolver(),
                "_PENDING", maxAmountOfElements);

        EventLogBundle eventLogBundle = new EventLogBundleImpl();

        try {
            // A null cursor yields an empty bundle.
            if (pendingLogsCursor != null) {
                while (pendingLogsCursor.moveToNext()) {
                    EventLog eventLog = new EventLogImpl(pendingLogsCursor);
                    //If event log contains invalid data, we just clean it from database.
                    if (eventLog.containsInvalidData()) {
                        MetaContract.EventLogs.delete(mContext.getContentResolver(), eventLog);
                    } else {
                        eventLogBundle.addEventLog(eventLog);
                    }
                }
            }
        } finally {
            // The cursor is closed even when building an EventLogImpl throws.
            if (pendingLogsCursor != null) {
                pendingLogsCursor.close();
            }
        }
        LOGD(TAG, "loadPendingLogBundle loaded size: " + eventLogBundle.getEventLogs().size());

        return eventLogBundle;
    }

    /**
     * Extracts EventTypeName from {@link com.meta.mm.model.reporting.annotations.MetaEventTypeName} annotation
     *
     * @param toTrackObject object whose class annotations are inspected
     * @return Value of {@link com.meta.mm.model.reporting.annotations.MetaEventTypeName} if existing
     * otherwise returns Null
     */
    @Nullable
    private String getEventTypeNameFromObjectAnnotation(Object toTrackObject) {
        // Only class annotations are checked, and the first MetaEventTypeName found wins.
        for (Annotation annotation : toTrackObject.getClass().getAnnotations()) {
            if (annotation instanceof MetaEventTypeName) {
                LOGD(TAG, "EventTypeName found: " +
                        ((MetaEventTypeName) annotation).value());
                return ((MetaEventTypeName) annotation).value();
            }
        }
        return null;
    }

    /**
     * Extracts EventPropertyMap from {@link com.meta.mm.model.reporting.annotations.MetaEventProperty} annotations
     *
     * @param toTrackObject object whose annotated methods are invoked
     * @return Filled Map containing all values whose {@link com.meta.mm.model.reporting.annotations.MetaEventProperty}
     * is valid, otherwise returns empty Map
     */
    private Map<String, ?> getEventPropertyMapFromObjectAnnotations(Object toTrackObject) {
        Map<String, Object> resultPropertyMap = new HashMap<String, Object>();
        // getMethods lists only public methods, inherited ones included. Annotated non-public
        // methods are ignored.
        for (Method method : toTrackObject.getClass().getMethods()) {
            for (Annotation annotation : method.getAnnotations()) {
                if (annotation instanceof MetaEventProperty) {
                    try {
                        String key = ((MetaEventProperty) annotation).value();
                        // Invoked with no arguments, so an annotated method that takes parameters
                        // throws. That property is then skipped. The getter runs before the key is
                        // validated.
                        Object value = method.invoke(toTrackObject);

                        if (TextUtils.isEmpty(key) || key.equalsIgnoreCase("")) {
                            LOGE(TAG, "Event Property value in method: " + method.getName()
                                    + " is Invalid! Skipping tracking property");
                            continue;
                        }

                        LOGD(TAG, "Event Property found in method: " + method.getName()
                                + " key: " + key
                                + " value: " + value);
                        // On a duplicate key, the method visited later overwrites the earlier
                        // value. getMethods order is not fixed.
                        resultPropertyMap.put(key, value);
                    } catch (Exception e) {
                        LOGE(TAG, "getEventPropertyMapFromObjectAnnotations Exception", e);
                    }
                }
            }
        }
        return resultPropertyMap;
    }
}
