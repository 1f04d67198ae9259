package com.meta.mm.utils;

import android.location.Location;

/**
 * Location helpers.
 */
public class LocationUtils {

    private LocationUtils() {
    }

    /**
     * True when either location is unknown (null), so a first fix is always taken, or when the two
     * lie more than thresholdMeters apart.
     */
    public static boolean isNewLocationFurtherThanThreshold(Location newLocation, Location oldLocation,
            int thresholdMeters) {
        if (newLocation == null || oldLocation == null) {
            return true;
        }
        return newLocation.distanceTo(oldLocation) > thresholdMeters;
    }
}
