package com.meta.mm.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the system calendars and event reminders from CalendarContract.
 */
public class CalendarUtils {

    private static final String TAG = LogUtils.makeLogTag(CalendarUtils.class);

    private CalendarUtils() {
    }

    public static class CalendarInfo {
        public String id;
        public String calendarDisplayName;
    }

    public static class ReminderInfo {
        public int minutes;
    }

    /**
     * Fields of one event instance, filled by subclasses.
     */
    public static abstract class AbstractEventInfo {
        public long eventId;
        public String title;
        public String location;
        public long beginTimeInMillis;
        public long endTimeInMillis;
        public boolean isAllDay;
        public boolean hasAlarm;
        public long calendarId;
    }

    /**
     * Returns the visible calendars of the device; empty, never null, when there are none or the
     * provider is unavailable.
     */
    public static List<CalendarInfo> getCalendars(Context context) {
        final List<CalendarInfo> result = new ArrayList<>();
        final Cursor cursor = context.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
                new String[]{CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME},
                CalendarContract.Calendars.VISIBLE + "=?", new String[]{"1"}, null);
        if (cursor == null) {
            LogUtils.LOGD(TAG, "No calendar provider");
            return result;
        }
        try {
            while (cursor.moveToNext()) {
                final CalendarInfo info = new CalendarInfo();
                info.id = cursor.getString(0);
                info.calendarDisplayName = cursor.getString(1);
                result.add(info);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Returns the reminders of an event, ordered by minutes before the start, largest first;
     * empty, never null, when it has none.
     */
    public static List<ReminderInfo> getReminders(Context context, long eventId) {
        final List<ReminderInfo> result = new ArrayList<>();
        final ContentResolver resolver = context.getContentResolver();
        final Cursor cursor = resolver.query(CalendarContract.Reminders.CONTENT_URI,
                new String[]{CalendarContract.Reminders.MINUTES},
                CalendarContract.Reminders.EVENT_ID + "=?", new String[]{String.valueOf(eventId)},
                CalendarContract.Reminders.MINUTES + " DESC");
        if (cursor == null) {
            return result;
        }
        try {
            while (cursor.moveToNext()) {
                final ReminderInfo info = new ReminderInfo();
                info.minutes = cursor.getInt(0);
                result.add(info);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * Returns local midnight at the start of tomorrow, in epoch ms.
     */
    public static long getStartOfNextDay() {
        final java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.set(java.util.Calendar.HOUR_OF_DAY, 0);
        calendar.set(java.util.Calendar.MINUTE, 0);
        calendar.set(java.util.Calendar.SECOND, 0);
        calendar.set(java.util.Calendar.MILLISECOND, 0);
        calendar.add(java.util.Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis();
    }
}
