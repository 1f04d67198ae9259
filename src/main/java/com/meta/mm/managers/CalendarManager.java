/*
 * Reads upcoming events from the system calendar provider and pushes up to eight of them, one per
 * characteristic UUID, to the MetaService listener. start() starts a CalendarMonitor, runs a full
 * update and registers a daily alarm whose broadcast triggers another update; stop() stops the
 * monitor and cancels the alarm. Each update runs UpdateCalendarTask on a new thread: it gets
 * calendars from getCalendars(), which marks those in the CalendarSettings blacklist table as
 * disabled, queries the next month through query(), and sends one value map per slot through
 * sendCalendarInfoResultToService(). The same blacklist is edited by changeCalendarStatus() and
 * read in the background by CalendarLoader.
 */
package com.meta.mm.managers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.AsyncTaskLoader;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import com.meta.mm.MetaConstants;
import com.meta.mm.R;
import com.meta.mm.controller.CalendarController;
import com.meta.mm.core.FeatureRegistry;
import com.meta.mm.core.MetaContract;
import com.meta.mm.model.calendar.Calendar;
import com.meta.mm.model.calendar.CalendarList;
import com.meta.mm.model.calendar.impl.CalendarBaseImpl;
import com.meta.mm.model.calendar.impl.CalendarListBaseImpl;
import com.meta.mm.monitor.CalendarMonitor;
import com.meta.mm.protocol.ServiceDescriptor;
import com.meta.mm.utils.CalendarUtils;
import com.meta.mm.utils.LogUtils;
import com.meta.mm.utils.TextUtils;
import com.meta.mm.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * #Manager for Calendar Content by fetching data and sending it to MetaService.
 */
public class CalendarManager extends BaseManager implements CalendarController,
        ServiceDescriptor.CharacteristicsAttrKeys, ServiceDescriptor.ServiceUUIDList {

    /**
     * Settings category carried in the SETTINGS_CHANGED broadcast so receivers can tell that the
     * calendar watchface settings changed.
     */
    public static final String KEY_CATEGORY_WATCHFACES_CALENDAR = "pref_key_watchfaces_calendar";

    private static final String TAG = LogUtils.makeLogTag(CalendarManager.class);

    /**
     * Number of event slots sent on every update; UpdateCalendarTask loops this many times and
     * each index uses the UUID at the same index in CalendarCharacteristicUUIDArray, which holds
     * eight entries.
     */
    public static final int MAX_EVENT_NUM = 8;

    /**
     * Created on the first getInstance() call; the Context passed then is the one kept for the
     * life of the instance.
     */
    private static CalendarManager sInstance;

    // Declare an array of UUIDs for sending data one by one, one UUID per event slot
    private static final String[] CalendarCharacteristicUUIDArray = new String[]{
            "94F827AC-AEC3-4058-B8FA-C039843090BA",
            "45B411B8-6F01-4886-94CC-B6C68773C4E3",
            "73C734C2-2A74-46F2-9331-B82424752610",
            "6304659E-9898-4B22-9361-8C8E2B615E73",
            "24215865-67E1-4841-A81F-3F7C15EF5539",
            "92109584-21F5-4382-916D-F7B8937B5991",
            "05ED4076-A03A-48CF-B5A0-C7D0BAB3F1B8",
            "6079BEE6-95EB-4F3C-A064-DE998E40230E"
    };

    /**
     * Kept so stopPeriodicUpdates() can cancel the same alarm that startPeriodicUpdates() set.
     */
    private PendingIntent mOperation;
    private CalendarMonitor mCalendarMonitor;
    /**
     * Guards against registering the receiver and alarm twice and against unregistering a receiver
     * that was never registered.
     */
    private boolean mPeriodicUpdatesIsEnabled = false;
    /**
     * BroadcastReceiver will be received when using AlarmManager.
     * onReceive will be called periodically
     */
    private BroadcastReceiver mAtMidnightAlarmUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts only to the periodic-update action and then runs updateAllEvents() with
            // UPDATE_ON_SUCCESS.
            if (intent.getAction() != null
                    && intent.getAction().equals(
                    "com.meta.mm.action.CALENDAR_PERIODIC_UPDATE")) {
                LogUtils.LOGD(TAG, "AtMidnightAlarmUpdateReceiver updating");
                updateAllEvents();
            }
        }
    };

    /**
     * Constructor
     *
     * @param context Application's context
     */
    protected CalendarManager(Context context) {
        super(context);

        // Fixed id from ManagersRegistry, so every instance reports the same manager id.
        mId = Long.valueOf(ManagersRegistry.ID_CALENDAR);

        mDatasourceName = mContext.getString(R.string.calendar_manager_datasource);
        mName = mContext.getString(R.string.calendar_manager_name);
        mDescription = mContext.getString(R.string.calendar_manager_desc);

        // Set from the unsupported-features set, but the isSupported() override below reads that
        // set again on each call instead of this field.
        mIsSupported = !MetaConstants.unsupportedFeatures.contains(FeatureRegistry.CALENDAR);
    }

    /**
     * Returns the single shared instance, creating it only on the first call.
     */
    public static CalendarManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CalendarManager(context);
        }
        return sInstance;
    }

    @Override
    public CalendarList getCalendars() {
        // Returns null, not an empty list, when the device has no calendars, and clears the
        // blacklist table so stale ids do not survive; UpdateCalendarTask treats null as no events
        // and sends empty slots.
        List<CalendarUtils.CalendarInfo> systemCalendarsList = CalendarUtils.getCalendars(mContext);
        if (systemCalendarsList.size() == 0) {
            // No calendars. Clean up calendar blacklist table from database
            MetaContract.CalendarSettings.deleteAll(mContext.getContentResolver());
            return null;
        }
        Cursor cursor = MetaContract.CalendarSettings.query(mContext.getContentResolver());
        List<String> blackListCalendars = new ArrayList<>();
        // Each row of the settings table is one blacklisted calendar; its id is taken from column
        // 2.
        while (cursor.moveToNext()) {
            String blackListCalendarID = cursor.getString(1);
            blackListCalendarID = cursor.getString(2);
            LogUtils.LOGD(TAG, "Found blacklist calendar id: " + blackListCalendarID);
            blackListCalendars.add(blackListCalendarID);
        }

        if (cursor != null) {
            cursor.close();
        }

        List<Calendar> uiCalendars = new ArrayList<>(systemCalendarsList.size());
        for (CalendarUtils.CalendarInfo calendarItem : systemCalendarsList) {
            // A calendar is enabled unless its id is in the blacklist, so a newly added calendar
            // starts enabled. Example: blacklist {"3"} with system calendars 1 and 3 gives
            // calendar 1 enabled and calendar 3 disabled.
            boolean isEnabled = !blackListCalendars.contains(calendarItem.id);
            uiCalendars.add(
                    new CalendarBaseImpl(calendarItem.calendarDisplayName, calendarItem.id,
                            isEnabled));
        }


        return new CalendarListBaseImpl(uiCalendars);
    }
    /**
     * Send a broadcast to notify that calendar changed
     */
    private void sendCalendarChangedBroadcast() {
        // Broadcasts SETTINGS_CHANGED with the watchface calendar category so listeners learn that
        // the blacklist changed.
        LogUtils.LOGD(TAG, "sendCalendarChangedBroadcast");
        Intent intent = new Intent(
                "com.meta.mm.action.SETTINGS_CHANGED");
        intent.putExtra("com.meta.mm.extra.SETTINGS_CATEGORY",
                KEY_CATEGORY_WATCHFACES_CALENDAR);
        mContext.sendBroadcast(intent);
    }

    @Override
    public void changeCalendarStatus(
            final Calendar calendarToChangeStatus,
            final boolean enabledOrDisabled) {
        // Save into blacklist of calendars that is no need opening
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Enabling removes the calendar's row from the blacklist and disabling inserts
                // one; the write runs on a new thread, and the broadcast is sent only after it
                // finishes.
                if (enabledOrDisabled) {
                    MetaContract.CalendarSettings.delete(mContext.getContentResolver(),
                            calendarToChangeStatus.getId());
                } else {
                    MetaContract.CalendarSettings.insert(mContext.getContentResolver(),
                            calendarToChangeStatus.getId());
                }
                sendCalendarChangedBroadcast();
            }
        }).start();
    }
    @Override
    public Loader<CalendarList> getCalendarsLoader() {
        // Each call returns a new loader, which reads calendars through the shared instance rather
        // than through the loader's own Context.
        return new CalendarLoader(mContext);
    }

    @Override
    public boolean isSupported() {
        // Evaluated on each call, so BaseManager.start() checks the current unsupported-features
        // set rather than the value stored at construction.
        return !MetaConstants.unsupportedFeatures.contains(FeatureRegistry.CALENDAR);
    }

    @Override
    public void updateAll(UpdateFlag flag) {
        // Delegates to updateAllEvents(flag), which runs the update on a new thread and returns at
        // once.
        updateAllEvents(flag);
    }

    @Override
    protected void onStart() {
        LogUtils.LOGI(TAG, "onStart()...");
        // Prepare call-back for observing calendar db
        mCalendarMonitor = CalendarMonitor.getInstance(mContext);
        // The monitor comes from CalendarMonitor.getInstance(), so it is started only if it is not
        // already running.
        if (!mCalendarMonitor.isStarted()) {
            mCalendarMonitor.start();
            LogUtils.LOGI(TAG, "Calendar monitor is started!");
        }

        // Do initial update of calendar contents.
        updateAllEvents(UpdateFlag.ALWAYS_UPDATE);

        // Start periodic update of the calendar event contents
        startPeriodicUpdates();
    }

    @Override
    protected void onStop() {
        LogUtils.LOGI(TAG, "onStop()...");

        // Stops the monitor only when it is running, then cancels the daily alarm and unregisters
        // its receiver.
        if (mCalendarMonitor.isStarted()) {
            mCalendarMonitor.stop();
        }

        stopPeriodicUpdates();
    }

    /**
     * Send to MetaService the calendar info
     *
     * @param uuid      Calendar contents's uuid
     * @param info      Calendar contents info
     * @param flag      Update flag
     */
    public void sendCalendarInfoResultToService(
            String uuid, CalendarKeyInfo info, UpdateFlag flag) {
        // UPDATE_NEVER drops the update before any map is built or sent.
        if (flag == Manager.UpdateFlag.UPDATE_NEVER) {
            LogUtils.LOGW(TAG, "Update never flag is set.");
            return;
        }
        Map<String, Object> calendarInfoDataArray = new HashMap<String, Object>();
        // The descriptor's format array for this UUID supplies the five map keys in a fixed order:
        // title, start, end, last alert and location.
        String[] calendarCharacteristicFormat =
                ServiceDescriptor.ServiceDescriptorDictionary.get(uuid).mFormat;
        // A null info or null title maps to null; an empty title is replaced by the untitled
        // string, so the "" that UpdateCalendarTask uses for events without a title is sent as
        // that string.
        calendarInfoDataArray.put(
                calendarCharacteristicFormat[0], (info != null && info.eventTitle != null) ?
                        (TextUtils.isEmpty(info.eventTitle) ?
                                mContext.getString(
                                        R.string.calendar_event_untitled) :
                                info.eventTitle) :
                        null);

        // Times are epoch milliseconds, converted to Date and formatted by Utils.datetime; a
        // missing time stays null.
        calendarInfoDataArray.put(
                calendarCharacteristicFormat[1], (info != null && info.eventStartTime != null) ?
                        Utils.datetime(new Date(info.eventStartTime)) :
                        null);

        calendarInfoDataArray.put(
                calendarCharacteristicFormat[2], (info != null && info.eventEndTime != null) ?
                        Utils.datetime(new Date(info.eventEndTime)) :
                        null);
        // UpdateCalendarTask passes 0 for an event without a reminder; 0 is non-null, so it is
        // formatted as the epoch instant rather than sent as null.
        calendarInfoDataArray.put(
                calendarCharacteristicFormat[3], (info != null && info.eventLastAlertTime != null) ?
                        Utils.datetime(new Date(info.eventLastAlertTime)) :
                        null);

        calendarInfoDataArray.put(
                calendarCharacteristicFormat[4], (info != null && info.eventLocation != null) ?
                        info.eventLocation :
                        null);

        HashMap<String, Object> sendingData = new HashMap<String, Object>();
        // Wraps the values in the envelope sent to the listener: a type marker, the characteristic
        // UUID, the value map, and a boolean that is true only for ALWAYS_UPDATE.
        sendingData.put("metaservice_charact_data_type_key",
                "metaservice_charact_data_type_charact_data");
        sendingData.put("metaservice_charact_data_uuid_key", uuid);
        sendingData.put("metaservice_charact_data_key", calendarInfoDataArray);
        sendingData.put("metaservice_charact_data_update_flag_key",
                flag == UpdateFlag.ALWAYS_UPDATE);
        // Without a listener the built data is dropped silently.
        if (mOnDataAvailableForMetaServiceListener != null) {
            mOnDataAvailableForMetaServiceListener.sendDataToMetaService(sendingData);
        }
    }

    /**
     * Return the events from begin to end of the calendars with enabled = true.
     *
     * @param begin            The begin time in long
     * @param end              The end time in long
     * @param isHideAllDay     Whether hide all day events.
     * @param allCalendars     The list that has all calendars info.
     * @return A list of events, or null if no calendar is enabled
     */
    private List<Event> query(long begin, long end, boolean isHideAllDay,
                              List<Calendar> allCalendars) {
        // We query for events from the calendars' provider that appear
        // in the selected calendar list
        ContentResolver resolver = mContext.getContentResolver();

        // Build the query params for all the calendarList events
        // that appear in the selected calendarList
        Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
        // Instances URIs take the time range as two path segments, begin then end, in epoch
        // milliseconds.
        ContentUris.appendId(builder, begin);
        ContentUris.appendId(builder, end);
        ArrayList<String> selectionArgs = new ArrayList<>();
        String where;
        // With all-day hiding only non-all-day instances are kept; in both branches only instances
        // starting strictly after begin match, so an event already in progress is left out.
        if (isHideAllDay) {
            where = CalendarContract.Instances.ALL_DAY + "=? AND "
                    + CalendarContract.Instances.BEGIN + ">?";
            selectionArgs.add("0");
            selectionArgs.add(String.valueOf(begin));
        } else {
            where = CalendarContract.Instances.BEGIN + ">?";
            selectionArgs.add(String.valueOf(begin));
        }

        // Stays true when no calendar is enabled; then no query runs and the method returns null.
        boolean isEmptyEnabledCalendars = true;
        if (!allCalendars.isEmpty()) {
            boolean isAddBracket = false;
            for (Calendar item : allCalendars) {
                if (item.isEnabled()) {
                    // Builds one bracketed OR group of calendar ids. Example: enabled ids 1 and 4
                    // add " AND (calendar_id=? OR calendar_id=? )" after the closing bracket is
                    // appended, with selection args "1" and "4" after the time args.
                    if (isAddBracket) {
                        where += " OR " + CalendarContract.Instances.CALENDAR_ID + "=? ";
                    } else {
                        where += " AND (" + CalendarContract.Instances.CALENDAR_ID + "=? ";
                        isAddBracket = true;
                    }
                    isEmptyEnabledCalendars = false;
                    selectionArgs.add(item.getId());
                }
            }
            where += ")";
        }

        List<Event> events = null;

        if (!isEmptyEnabledCalendars) {
            // Get back all the calendars matched the event
            Cursor cursor = resolver.query(builder.build(), Event.PROJECTION, where,
                    selectionArgs.toArray(new String[selectionArgs.size()]),
                    "startDay ASC, startMinute ASC, title ASC");

            // Rows arrive sorted by start day, start minute, then title, so the list is in time
            // order and slot 0 gets the soonest event.
            events = new ArrayList<Event>(cursor.getCount());
            while (cursor.moveToNext()) {
                events.add(new Event(mContext, cursor));
            }

            cursor.close();
        }

        return events;
    }

    /**
     * Plus begin time one month for end time, truncated to midnight
     */
    private long plusOneMonth(long begin) {
        // Uses the default time zone. Example: begin 15 March 14:30 becomes 15 March 00:00, then
        // 15 April 00:00; Calendar.add clamps the day, so 31 January gives the last day of
        // February.
        java.util.Calendar oneMonthLater = java.util.Calendar.getInstance();
        oneMonthLater.setTimeInMillis(begin);
        oneMonthLater.set(java.util.Calendar.HOUR_OF_DAY, 0);
        oneMonthLater.set(java.util.Calendar.MINUTE, 0);
        oneMonthLater.set(java.util.Calendar.SECOND, 0);
        oneMonthLater.set(java.util.Calendar.MILLISECOND, 0);
        oneMonthLater.add(java.util.Calendar.MONTH, 1);
        return oneMonthLater.getTimeInMillis();
    }

    /**
     * Update all calendar events. Fetch them from calendar database
     * and send them to MetaService
     */
    public void updateAllEvents(UpdateFlag flag) {
        // Each call starts a new thread, so several updates can run at the same time, each sending
        // all eight slots.
        UpdateCalendarTask mUpdateCalendarTask = new UpdateCalendarTask(flag);
        new Thread(mUpdateCalendarTask).start();
    }

    /**
     * Update all calendar events with default flag: ON_SUCCESS
     */
    public void updateAllEvents() {
        // Default used by the midnight alarm receiver.
        updateAllEvents(UpdateFlag.UPDATE_ON_SUCCESS);
    }

    /*
    * Start updating the calendar events contents daily, at midnight
	* Poll the at midnight at 12:00 AM
	*/
    private synchronized void startPeriodicUpdates() {
        // Registration, alarm and flag change happen together under the instance lock, so two
        // callers cannot both register the receiver.
        if (!mPeriodicUpdatesIsEnabled) {
            // Register a receiver to listen for the alarm being generated each night
            mContext.registerReceiver(
                    mAtMidnightAlarmUpdateReceiver,
                    new IntentFilter("com.meta.mm.action.CALENDAR_PERIODIC_UPDATE"));

            // Create an intent that will be fired when the alarm generates
            Intent updateIntent =
                    new Intent("com.meta.mm.action.CALENDAR_PERIODIC_UPDATE");
            // Request code 1 with flags 0; cancel() in stopPeriodicUpdates() uses this same
            // PendingIntent object.
            mOperation = PendingIntent.getBroadcast(mContext, 1, updateIntent, 0);

            // Get the calendar instance, add a day to it, and set it to fire at 12:00 AM
            // the following day
            java.util.Calendar calendar = java.util.Calendar.getInstance();
            // HOUR is the 12-hour field, so HOUR 0 with AM_PM set to AM gives 00:00 today, and
            // adding one day gives the next midnight. Example: at 15 March 18:20 the first alarm
            // is 16 March 00:00.
            calendar.set(java.util.Calendar.MILLISECOND, 0);
            calendar.set(java.util.Calendar.SECOND, 0);
            calendar.set(java.util.Calendar.MINUTE, 0);
            calendar.set(java.util.Calendar.HOUR, 0);
            calendar.set(java.util.Calendar.AM_PM, java.util.Calendar.AM);
            calendar.add(java.util.Calendar.DATE, 1);
            final long updateAtMidnight = calendar.getTimeInMillis();
            // Set the alarm to fire at 12:00 AM the following day, and every 24 hours later
            AlarmManager mAlarmManager = (AlarmManager) mContext
                    .getSystemService(Context.ALARM_SERVICE);
            // Inexact repeating, so the system may shift delivery; RTC_WAKEUP wakes the device,
            // and the interval is one day.
            mAlarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, updateAtMidnight,
                    AlarmManager.INTERVAL_DAY, mOperation);
            LogUtils.LOGD(TAG, "Set repeating alarm for calendar at:" + updateAtMidnight);
            mPeriodicUpdatesIsEnabled = true;
        }
    }

    /**
     * Cancel the periodic update of the calendar events
     */
    private synchronized void stopPeriodicUpdates() {

        if (mPeriodicUpdatesIsEnabled) {
            // Both the receiver and the alarm are removed before the flag is cleared, so a later
            // start registers them again from scratch.
            mContext.unregisterReceiver(mAtMidnightAlarmUpdateReceiver);
            AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            am.cancel(mOperation);
            mPeriodicUpdatesIsEnabled = false;
        }
    }

    /**
     * A loader for querying #CalendarList data.
     */
    private static class CalendarLoader extends AsyncTaskLoader<CalendarList> {
        public CalendarLoader(Context context) {
            super(context);
        }

        @Override
        public void deliverResult(final CalendarList data) {
            // Drops results after reset and passes them on only while started, so a stopped loader
            // delivers nothing.
            if (isReset()) {
                return;
            }

            if (isStarted()) {
                super.deliverResult(data);
            }
        }

        @Override
        protected void onStartLoading() {
            // Forces a new load every time loading starts; no result is cached between starts.
            forceLoad();
        }

        @Override
        public CalendarList loadInBackground() {
            // Runs getCalendars() off the main thread; a null result means the device has no
            // calendars.
            return CalendarManager.getInstance(getContext()).getCalendars();
        }
    }

    private static class Event extends CalendarUtils.AbstractEventInfo {

        /**
         * Column order must match the index constants below, which the cursor constructor reads by
         * position.
         */
        public static final String[] PROJECTION = new String[]{
                CalendarContract.Instances.EVENT_ID,      // 0
                CalendarContract.Instances.TITLE,         // 1
                CalendarContract.Instances.EVENT_LOCATION,// 2
                CalendarContract.Instances.BEGIN,         // 3
                CalendarContract.Instances.END,           // 4
                CalendarContract.Instances.ALL_DAY,       // 5
                CalendarContract.Instances.HAS_ALARM,     // 6
                CalendarContract.Instances.CALENDAR_ID    // 7
        };

        public static final int EVENT_ID = 0;
        public static final int TITLE = 1;
        public static final int LOCATION = 2;
        public static final int BEGIN = 3;
        public static final int END = 4;
        public static final int ALL_DAY = 5;
        public static final int HAS_ALARM = 6;
        public static final int CALENDAR_ID = 7;

        private Context mContext;

        public Event(Context context, long mEventId, String mTitle,
                     String mLocation, long mBeginTimeInMillis, long mEndTimeInMillis,
                     boolean mIsAllDay, boolean mHasAlarm, int mCalendarId) {
            super();
            this.eventId = mEventId;
            this.title = mTitle;
            this.location = mLocation;
            this.beginTimeInMillis = mBeginTimeInMillis;
            this.endTimeInMillis = mEndTimeInMillis;
            this.isAllDay = mIsAllDay;
            this.mContext = context;
        }

        /**
         * Make fake event without .. other data
         *
         * @param title event title
         */
        public Event(String title) {
            this.title = title;
        }

        /*
         * Constructor uses cursor as it input parameter
		 * @param context
		 * @param cursor
		 */
        public Event(Context context, Cursor cursor) {
            // Expects a cursor on a row projected with PROJECTION; integer flags become booleans,
            // with any non-zero value meaning true.
            this.eventId = cursor.getLong(EVENT_ID);
            this.title = cursor.getString(TITLE);
            this.location = cursor.getString(LOCATION);
            this.beginTimeInMillis = cursor.getLong(BEGIN);
            this.endTimeInMillis = cursor.getLong(END);
            this.isAllDay = cursor.getInt(ALL_DAY) != 0;
            this.hasAlarm = cursor.getInt(HAS_ALARM) != 0;
            this.calendarId = cursor.getLong(CALENDAR_ID);
            this.mContext = context;
        }

    }

    /**
     * The class to wrap calendarList contents
     * to be sent to MetaService
     */
    public static class CalendarKeyInfo {
        /**
         * Times below are epoch milliseconds; an all-null instance marks an empty slot.
         */
        public String eventTitle;
        public Long eventStartTime;
        public Long eventEndTime;
        public Long eventLastAlertTime;
        public String eventLocation;

        public CalendarKeyInfo(String eventTitle, Long eventStartTime,
                               Long eventEndTime, Long eventLastAlertTime, String eventLocation) {
            this.eventTitle = eventTitle;
            this.eventStartTime = eventStartTime;
            this.eventEndTime = eventEndTime;
            this.eventLastAlertTime = eventLastAlertTime;
            this.eventLocation = eventLocation;
        }
    }

    /**
     * Update to MetaService all calendar events contents as a thread
     */
    public class UpdateCalendarTask implements Runnable {
        /**
         * Passed unchanged to every sendCalendarInfoResultToService() call of this run.
         */
        private UpdateFlag mUpdateFlag;

        public UpdateCalendarTask(UpdateFlag flag) {
            mUpdateFlag = flag;
        }

        @Override
        public void run() {
            List<Event> mEvents;
            long now;
            // All-day events are hidden, and isShowTodayEvents is fixed to false here, so the
            // window always ends one month from now.
            boolean isHideAllDayEvents = true, isShowTodayEvents = false;
            long end;

            now = System.currentTimeMillis();
            if (isShowTodayEvents) {
                // Get all events of today
                end = CalendarUtils.getStartOfNextDay();
            } else {
                // Calculate the end of period (1 month from now)
                end = plusOneMonth(now);
            }

            // Reads calendars and the blacklist on this worker thread; null means no calendars.
            CalendarList allCalendars = getCalendars();

            if (allCalendars == null) {
                mEvents = null;
            } else {
                mEvents = query(now, end, isHideAllDayEvents, allCalendars.getCalendarList());
            }

            int eventsSize = 0;
            if (mEvents != null) {
                // Print out the number of upcoming events that found
                eventsSize = mEvents.size();
            }

            LogUtils.LOGV(TAG, eventsSize + " events found");

            // For each slot
            for (int idx = 0; idx < MAX_EVENT_NUM; idx++) {
                // Get the idx^th event, otherwise set this event to be null.
                Event event = null;

                // Slots beyond the number of events found get null and are sent as all-null info,
                // so all eight slots go out on every update.
                if (mEvents != null && idx < mEvents.size()) {
                    event = mEvents.get(idx);
                }

                CalendarKeyInfo mCalendarKeyInfo;

                // If no event was found, make a fake calendar event
                // Fill out calendar info
                if (event == null) {
                    mCalendarKeyInfo = new CalendarKeyInfo(null, null, null, null, null);
                } else {
                    long alertTime = 0L;

                    // Only the first reminder returned is used. Example: a 10:00 start with a
                    // 15-minute reminder gives 10:00 minus 15 × 60000 ms, i.e. 09:45; with no
                    // reminder alertTime stays 0.
                    if (event.hasAlarm) {
                        List<CalendarUtils.ReminderInfo> reminders =
                                CalendarUtils.getReminders(mContext, event.eventId);
                        LogUtils.LOGV(TAG, (reminders.size()) + " reminders for event "
                                + (idx + 1)
                                + " found");
                        if (reminders.size() > 0) {
                            alertTime = event.beginTimeInMillis - reminders.get(0).minutes * 60000L;
                        }
                    }

                    String title = "";
                    if (event.title != null) {
                        title = event.title;
                    }

                    // A null location becomes empty, so a real event sends "" rather than null for
                    // its location.
                    if (event.location == null) {
                        event.location = "";
                        LogUtils.LOGD(TAG, "location of event is null");
                    }

                    mCalendarKeyInfo = new CalendarKeyInfo(title, event.beginTimeInMillis,
                            event.endTimeInMillis, alertTime, event.location);
                }

                // Keeps the index inside the UUID array; an index with no UUID is logged and
                // nothing is sent for it.
                if (idx < CalendarCharacteristicUUIDArray.length && idx >= 0) {
                    sendCalendarInfoResultToService(
                            CalendarCharacteristicUUIDArray[idx],
                            mCalendarKeyInfo,
                            mUpdateFlag);
                } else {
                    LogUtils.LOGE(TAG, "Invalid index of calendar: " + idx);
                }
            }
        }
    }

}
