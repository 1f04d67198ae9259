package com.meta.mm.model.worldtime;

import com.google.android.gms.maps.model.LatLng;
import com.meta.mm.model.search.Searchable;

/**
 * A searchable world clock location: a place with its time zone and offsets from GMT (hours).
 */
public interface Worldtime extends Searchable {

    String getCountryCode();

    String getState();

    String getTimezoneId();

    String getGeonameId();

    LatLng getCoordinates();

    double getGmtOffset();

    double getDstOffset();

    double getRawOffset();

    String getCountryName();

    long getSunrise();

    long getSunset();
}
