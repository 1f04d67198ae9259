/*
 * Describes a searchable place with name, state, country, coordinates, an optional woeid and a
 * formatted address, plus a current-location flag.
 */
package com.meta.mm.model.location;

import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.meta.mm.model.search.Searchable;

/**
 * Interface for location model implementation.
 */
public interface Location extends Searchable {

    /**
     * Id value that marks the current location.
     */
    long CURRENT_LOCATION_ID = 0;

    String getCountry();

    String getState();

    @Nullable String getWoeid();

    LatLng getCoordinates();

    boolean isCurrentLocation();

    String getFormattedAddress();

    @Override
    String getName();

}
