package com.google.android.gms.maps.model;

import java.io.Serializable;

/**
 * Stand-in for Google Maps' LatLng (the library is served only as an AAR): an immutable
 * latitude/longitude pair in degrees. Serializable, since locations travel in intents and saved
 * state.
 */
public final class LatLng implements Serializable {

    private static final long serialVersionUID = 1L;

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
