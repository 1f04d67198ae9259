/*
 * Builds a location from the cursor's current row, looking each column up by name; coordinates are
 * not read and stay null.
 */
package com.meta.mm.model.location.impl;

import android.database.Cursor;

public class CursorLocation extends AbstractLocation {

    private long mId;


    public CursorLocation(Cursor cursor) {
        // location_id is read as an int and widened to long.
        mId = cursor.getInt(cursor.getColumnIndex("location_id"));
        mName = cursor.getString(cursor.getColumnIndex("name"));
        mWoeid = cursor.getString(cursor.getColumnIndex("woeid"));
        mCountry = cursor.getString(cursor.getColumnIndex("country"));
        mState = cursor.getString(cursor.getColumnIndex("state"));
    }

    @Override
    public long getId() {
        return mId;
    }
}
