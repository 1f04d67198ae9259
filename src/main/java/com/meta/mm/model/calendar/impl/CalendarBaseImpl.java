/*
 * Holds a calendar's name, id and enabled flag in fields. Only the flag can change after
 * construction, through setStatus.
 */
package com.meta.mm.model.calendar.impl;

import com.meta.mm.model.calendar.Calendar;

public class CalendarBaseImpl implements Calendar {

    private String mName;
    private String mId;
    private boolean mIsEnabled;

    public CalendarBaseImpl(String name, String id, boolean isEnabled) {
        mName = name;
        mId = id;
        mIsEnabled = isEnabled;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public boolean isEnabled() {
        return mIsEnabled;
    }
    
    /**
     * Overwrites the flag that the list class reads on each call to getEnabledCalendarList, so a
     * change shows up in the next filtered list.
     */
    @Override
    public void setStatus(boolean isEnabledOrDisabled) {
        mIsEnabled = isEnabledOrDisabled;
    }
}
