/*
 * Stores one location fix, set at construction, and reports it as the Location event type, with
 * accuracy, latitude and longitude as named properties.
 */
package com.meta.mm.model.reporting.eventtypes;

import com.meta.mm.model.reporting.annotations.MetaEventProperty;
import com.meta.mm.model.reporting.annotations.MetaEventTypeName;

@MetaEventTypeName("Location")
public class LocationEvent {

    private final double mLatitude;
    private final double mLongitude;
    private final double mAccuracy;

    /**
     * Arguments are stored unchanged, with no range check on coordinates or accuracy.
     */
    public LocationEvent(double latitude, double longitude, double accuracy) {
        mLatitude = latitude;
        mLongitude = longitude;
        mAccuracy = accuracy;
    }

    @MetaEventProperty("accuracy")
    public double getAccuracy() {
        return mAccuracy;
    }


    @MetaEventProperty("latitude")
    public double getLatitude() {
        return mLatitude;
    }

    @MetaEventProperty("longitude")
    public double getLongitude() {
        return mLongitude;
    }
}
