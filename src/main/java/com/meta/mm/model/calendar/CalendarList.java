/*
 * Describes an ordered, growable set of calendars that can be read by position or filtered down to
 * the enabled ones.
 */
package com.meta.mm.model.calendar;

import android.support.annotation.Nullable;

import java.util.List;

public interface CalendarList {

    public void addCalendar(Calendar calendar);

    @Nullable
    public Calendar get(int position);

    public List<Calendar> getCalendarList();

    public List<Calendar> getEnabledCalendarList();
    
    public int size();
}
