/*
 * The constructor copies each stored column of the cursor's current row into fields, so the object
 * stays usable after the cursor moves or closes. The getters return those copies.
 */
package com.meta.mm.model.worldtime.impl;

import android.database.Cursor;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.android.gms.maps.model.LatLng;
import com.meta.mm.model.worldtime.Worldtime;

/**
 * A world time rebuilt from the current row of worldtime_settings. The string id is the geoname id,
 * as for search results. DST and raw offsets and sunrise/sunset are not stored and read as 0.
 */
public class CursorWorldtime implements Worldtime {

    private long mId;
    private String mName;
    private String mCountryCode;
    private String mState;
    private String mTimezoneId;
    private String mGeonameId;
    private double mGmtOffset;
    private double mLatitude;
    private double mLongitude;
    private String mCountryName;

    /**
     * The cursor must already be positioned on a row. getColumnIndex returns -1 for a name missing
     * from the projection, so every column read here has to be selected.
     */
    public CursorWorldtime(Cursor cursor) {
        mId = cursor.getLong(cursor.getColumnIndex("_id"));
        mName = cursor.getString(cursor.getColumnIndex("name"));
        mCountryCode = cursor.getString(cursor.getColumnIndex("country_code"));
        mState = cursor.getString(cursor.getColumnIndex("state"));
        mTimezoneId = cursor.getString(cursor.getColumnIndex("timezone_id"));
        mGeonameId = cursor.getString(cursor.getColumnIndex("geoname_id"));
        mGmtOffset = cursor.getDouble(cursor.getColumnIndex("gmt_offset"));
        mLatitude = cursor.getDouble(cursor.getColumnIndex("lat"));
        mLongitude = cursor.getDouble(cursor.getColumnIndex("lng"));
        mCountryName = cursor.getString(cursor.getColumnIndex("country_name"));
    }

    /**
     * JsonIgnore keeps the database id, the string id and the selectable flag out of Jackson
     * output; the place fields are still serialized.
     */
    @JsonIgnore
    @Override
    public long getId() {
        return mId;
    }

    @Override
    public String getName() {
        return mName;
    }

    @JsonIgnore
    @Override
    public String getStringId() {
        return mGeonameId;
    }

    @JsonIgnore
    @Override
    public boolean isSelectable() {
        // Every stored place can be selected.
        return true;
    }

    @Override
    public String getCountryCode() {
        return mCountryCode;
    }

    @Override
    public String getState() {
        return mState;
    }

    @Override
    public String getTimezoneId() {
        return mTimezoneId;
    }

    @Override
    public String getGeonameId() {
        return mGeonameId;
    }

    @Override
    public LatLng getCoordinates() {
        // Builds a new LatLng on each call. LatLng clamps latitude to the range -90 to 90 and
        // wraps longitude, so a stored lng of 190 comes back as -170.
        return new LatLng(mLatitude, mLongitude);
    }

    @Override
    public double getGmtOffset() {
        // Read as a double, so fractional zones such as 5.5 hours keep their half hour.
        return mGmtOffset;
    }

    @Override
    public double getDstOffset() {
        return 0;
    }

    @Override
    public double getRawOffset() {
        return 0;
    }

    @Override
    public String getCountryName() {
        return mCountryName;
    }

    @Override
    public long getSunrise() {
        return 0;
    }

    @Override
    public long getSunset() {
        return 0;
    }
}
