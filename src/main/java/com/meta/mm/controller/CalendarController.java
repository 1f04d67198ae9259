package com.meta.mm.controller;

import android.content.Loader;

import com.meta.mm.model.calendar.Calendar;
import com.meta.mm.model.calendar.CalendarList;

/**
 * Device calendars and which of them are shown on the watch.
 */
public interface CalendarController extends BaseController {

    CalendarList getCalendars();

    void changeCalendarStatus(Calendar calendarToChangeStatus, boolean enabledOrDisabled);

    Loader<CalendarList> getCalendarsLoader();
}
