/*
 * Wraps a caller-supplied list of calendars by reference, without copying it. Additions made here
 * and edits made through the original list are seen by both. get returns null past the end, and
 * the enabled view is rebuilt on each call.
 */
package com.meta.mm.model.calendar.impl;

import android.support.annotation.Nullable;

import com.meta.mm.model.calendar.Calendar;
import com.meta.mm.model.calendar.CalendarList;

import java.util.ArrayList;
import java.util.List;

public class CalendarListBaseImpl implements CalendarList {

    private List<Calendar> mCalendars;

    public CalendarListBaseImpl(List<Calendar> calendarList) {

        // A null list is rejected up front, so later calls never meet a null field.
        if (calendarList == null) {
            throw new IllegalArgumentException("Calendar List cannot be null");
        }

        mCalendars = calendarList;
    }

    @Override
    public void addCalendar(Calendar calendarToAdd) {
        mCalendars.add(calendarToAdd);
    }

    @Override
    @Nullable
    public Calendar get(int position) {
        // Only the upper bound is checked: position 3 on a three-item list gives null, while a
        // negative position is passed on to List.get.
        return position < mCalendars.size() ? mCalendars.get(position) : null;
    }

    @Override
    public List<Calendar> getCalendarList() {
        // Returns the stored list itself, so edits to it change this collection.
        return mCalendars;
    }

    @Override
    public List<Calendar> getEnabledCalendarList() {
        // Builds a new list on each call, in the original order; it is empty when no calendar is
        // enabled.
        List<Calendar> enabledCalendars = new ArrayList<Calendar>();

        for (Calendar calendar : mCalendars) {
            if (calendar.isEnabled()) {
                enabledCalendars.add(calendar);
            }
        }

        return enabledCalendars;
    }

    @Override
    public int size() {
        return mCalendars.size();
    }
}
