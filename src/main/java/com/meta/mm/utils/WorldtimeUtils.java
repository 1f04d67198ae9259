/*
 * Turns a timezone ID into whole UTC offset hours and leftover minutes, both including daylight
 * saving, and builds labels such as "GMT+5:30, name" and "state, country". getFormattedTimezone
 * joins the hours, the zero-padded absolute minutes and the zone's display name.
 */
package com.meta.mm.utils;

import java.util.Calendar;
import java.util.TimeZone;

public class WorldtimeUtils {

    final private static String TAG = LogUtils.makeLogTag(WorldtimeUtils.class);

    public static int getTimezoneHours(String timezoneId) {

        return getUtcOffsetHours(timezoneId);
    }

    public static int getTimezoneMinutes(String timezoneId) {

        TimeZone tz = TimeZone.getTimeZone(timezoneId);
        Calendar mCalendar = Calendar.getInstance(tz);
        // Offsets are milliseconds, so dividing by 3,600,000.0 gives fractional hours; for
        // example, +5:30 gives 5.5, so wholeHours is 5 and minutes is 30, while -3:30 gives -30.
        final double offsetHours = (mCalendar.get(Calendar.ZONE_OFFSET) / (60 * 60 * 1000.0))
                + (mCalendar.get(Calendar.DST_OFFSET) / (60 * 60 * 1000.0));
        final int wholeHours = (int) offsetHours;
        final double minutes = (offsetHours - wholeHours) * 60;
        return (int) minutes;
    }

    public static int getUtcOffsetHours(String timezoneId) {

        TimeZone timezone = TimeZone.getTimeZone(timezoneId);
        // Integer division truncates toward zero, so -3:30 yields -3, not -4.
        return (timezone.getOffset(System.currentTimeMillis()) / (1000 * 60 * 60));
    }

    public static String getFormattedTimezone(String timezoneID) {
        String timeZone = "";
        StringBuilder timeZoneFormatted = new StringBuilder();
        // A null or empty ID returns an empty string.
        if (!TextUtils.isEmpty(timezoneID)) {
            final TimeZone timeZoneObj = TimeZone.getTimeZone(timezoneID);
            final int utc_hours = getTimezoneHours(timezoneID);
            String utc_mins = Integer.toString(Math.abs(getTimezoneMinutes(timezoneID)));
            if (utc_mins.length() == 1) {
                utc_mins = "0" + utc_mins;
            }
            // Negative hours already carry their minus sign, so "+" is added only for zero or
            // more.
            timeZone = "GMT" + ((utc_hours < 0) ? ""
                    : "+") + utc_hours + ":" + utc_mins + ", " + timeZoneObj.getDisplayName();
            timeZoneFormatted.append(timeZone);
        }
        return timeZoneFormatted.toString();
    }


    public static String getFormattedArea(String state, String country) {
        StringBuilder location = new StringBuilder();
        if (!TextUtils.isEmpty(state)) {
            location.append(state);
            location.append(", ");
        }
        if (!TextUtils.isEmpty(country)) {
            location.append(country);
        }
        return location.toString();
    }
}
