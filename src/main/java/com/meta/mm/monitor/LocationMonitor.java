/*
 * Turns a Play-services-style priority into one platform location provider, subscribes to it on
 * the main looper while started, and hands each fix to whichever map listener is set at that
 * moment. The constructor fixes provider, interval and distance once. start and stop only register
 * and unregister the same listener object, so one instance can be restarted. Each delivered fix is
 * kept in a volatile field, so getLastKnownLocation prefers it over the provider's stored fix, and
 * the map listener can be swapped or cleared from any thread without locking.
 */
package com.meta.mm.monitor;

import static com.meta.mm.utils.LogUtils.LOGD;
import static com.meta.mm.utils.LogUtils.LOGW;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.maps.LocationSource;
import com.meta.mm.utils.LogUtils;

/**
 * Requests position updates from the platform LocationManager and forwards each fix to the current
 * listener. The priority follows the Play services values: 100 high accuracy (GPS), 102 balanced
 * and 104 low power (network), 105 no power (passive).
 */
public class LocationMonitor implements Monitor {
    private static final String TAG = LogUtils.makeLogTag(LocationMonitor.class);
    /**
     * Priorities at or below this value select GPS, those at or above PRIORITY_NO_POWER select
     * passive, and values in between, e.g. 102 or 104, select the network provider.
     */
    private static final int PRIORITY_HIGH_ACCURACY = 100;
    private static final int PRIORITY_NO_POWER = 105;

    private final LocationManager mLocationManager;
    private final long mUpdateIntervalInMilliseconds;
    private final int mMinimumDistanceInMeters;
    private final String mProvider;
    /**
     * Volatile because it may be set from any thread while fixes arrive on the main thread; null
     * means fixes are still cached but not forwarded.
     */
    private volatile LocationSource.OnLocationChangedListener mListener;
    private volatile Location mLastLocation;
    /**
     * Written only inside the synchronized start and stop; isStarted reads it without the lock.
     */
    private boolean mIsStarted;

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            LOGD(TAG, "New location from " + location.getProvider());
            mLastLocation = location;
            // Copying the volatile field to a local keeps a concurrent
            // setLocationUpdateListener(null) from clearing it between the null check and the
            // call.
            LocationSource.OnLocationChangedListener listener = mListener;
            if (listener != null) {
                listener.onLocationChanged(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, android.os.Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationMonitor(Context context, long updateIntervalInSeconds, int priority,
                           int minimumDistanceInMeters) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Seconds become milliseconds in long arithmetic, e.g. 30 gives 30000.
        mUpdateIntervalInMilliseconds = updateIntervalInSeconds * 1000;
        mMinimumDistanceInMeters = minimumDistanceInMeters;
        // Example: priority 100 gives GPS, 102 gives network, 105 gives passive.
        String provider = priority <= PRIORITY_HIGH_ACCURACY ? LocationManager.GPS_PROVIDER
                : priority >= PRIORITY_NO_POWER ? LocationManager.PASSIVE_PROVIDER
                : LocationManager.NETWORK_PROVIDER;
        // If the chosen provider is not present on this device, the passive provider is used
        // instead.
        mProvider = mLocationManager.getAllProviders().contains(provider) ? provider
                : LocationManager.PASSIVE_PROVIDER;
    }

    @Override
    public boolean isStarted() {
        return mIsStarted;
    }

    @Override
    public synchronized void start() {
        try {
            // Callbacks run on the main looper, so start may be called from a thread that has no
            // looper.
            mLocationManager.requestLocationUpdates(mProvider, mUpdateIntervalInMilliseconds,
                    mMinimumDistanceInMeters, mLocationListener, Looper.getMainLooper());
            // Set only after the request succeeds; without location permission the monitor stays
            // stopped and the warning is the only sign.
            mIsStarted = true;
        } catch (SecurityException e) {
            LOGW(TAG, "No permission for location updates: " + e);
        }
    }

    @Override
    public synchronized void stop() {
        mLocationManager.removeUpdates(mLocationListener);
        mIsStarted = false;
    }

    public void setLocationUpdateListener(LocationSource.OnLocationChangedListener listener) {
        mListener = listener;
    }

    /**
     * @return the last fix received, else the provider's last known one; null if none.
     */
    public Location getLastKnownLocation() {
        // A fix received since start wins; the provider is asked only before the first one.
        if (mLastLocation != null) {
            return mLastLocation;
        }
        try {
            return mLocationManager.getLastKnownLocation(mProvider);
        } catch (SecurityException e) {
            LOGW(TAG, "No permission for last known location: " + e);
            return null;
        }
    }
}
