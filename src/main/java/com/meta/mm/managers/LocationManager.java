/*
 * Tracks the device position through a LocationMonitor, keeps a per-day travelled distance in a
 * persistent table, and pushes a location summary to the meta service listener. Each fix from the
 * monitor adds its distance from the previous fix to today's total and starts a background
 * refresh. That refresh replaces the cached position and reverse-geocodes its country only after a
 * move beyond 50 km, then builds a map of country, today's distance, timestamp and sunrise/sunset
 * and hands it to the listener. A midnight alarm broadcast resets the daily total, and
 * getTodayDistance also resets it whenever the stored day key differs from today's. onStart
 * creates the monitor and onStop clears it, so positions only arrive between the two calls.
 */
package com.meta.mm.managers;

import static com.meta.mm.utils.LogUtils.LOGE;
import static com.meta.mm.utils.LogUtils.LOGI;
import static com.meta.mm.utils.LogUtils.LOGV;
import static com.meta.mm.utils.LogUtils.LOGW;
import static com.meta.mm.utils.LogUtils.makeLogTag;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.text.format.DateUtils;

import com.google.android.gms.maps.LocationSource;
import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;
import com.meta.mm.MetaConstants;
import com.meta.mm.R;
import com.meta.mm.core.FeatureRegistry;
import com.meta.mm.logger.impl.EventLoggerImpl;
import com.meta.mm.model.reporting.eventtypes.LocationEvent;
import com.meta.mm.monitor.LocationMonitor;
import com.meta.mm.protocol.ServiceDescriptor;
import com.meta.mm.utils.AndroidPersistentHashTable;
import com.meta.mm.utils.LocationUtils;
import com.meta.mm.utils.Utils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Responsible for collecting and providing location information.
 */
public class LocationManager extends BaseManager implements
    ServiceDescriptor.CharacteristicsAttrKeys,
    ServiceDescriptor.ServiceUUIDList {
    private static final String TAG = makeLogTag(LocationManager.class);

    public static final String KEY_CATEGORY_WATCHFACES_LOCATION = "pref_key_watchfaces_location";

    /**
     * Today's total in whole meters, stored as an int and read back with a default of 0.
     */
    private static final String PROPERTY_TODAY_DISTANCE =
        "today_distance";
    /**
     * Holds the key from getCurrentDayKey for the day the total last restarted.
     */
    private static final String PROPERTY_TODAY_LAST_TIME_RESET_DAY =
        "reset_day";

    /**
     * Created lazily by getInstance, and it keeps the Context of the first caller.
     */
    private static LocationManager sInstance = null;

    /**
     * The first entry is the characteristic UUID that
     * sendLocationInfoResultToServiceForSunriseSunsetCalculation puts in every payload.
     */
    private static final String[] LocationCharacteristicUUIDArray = new String[]{
            "4A22AF18-2FE9-4A8B-93A7-CDE0C40CF1C5",
            "84304659-E29F-4AD1-8477-432353EFA0A9",
            "C8BCC08B-0C97-4064-B972-99147A76FDA3",
            "50AC298F-C27D-4492-8F08-03BB76AD5985",
            "7C815D2E-0962-47AE-9976-78E759C35A08"
    };

    /**
     * Position accepted by the last refresh and the only input for the sunrise and sunset times.
     * It is null until a refresh accepts a fix, and it changes only after a move beyond the 50 km
     * threshold.
     */
    private Location mCurrentLocation;

    /**
     * Previous fix, used only to measure distance. Unlike mCurrentLocation it advances on every
     * fix.
     */
    private Location mLastFix;

    private LocationMonitor mLocationMonitor;

    private AndroidPersistentHashTable mPersistenceHashTable;

    /**
     * Country of the last successful geocode. It keeps its earlier value, null at first, when
     * geocoding throws or finds no address.
     */
    private String mLastFetchedCountryName;

    /**
     * 5 * 60000 / 1000 = 300 seconds between requested updates.
     */
    private static final long LOCATION_UPDATE_FREQUENCY_IN_SECONDS = 5
            * DateUtils.MINUTE_IN_MILLIS / DateUtils.SECOND_IN_MILLIS;
    /**
     * The priority and the 100 m force-update distance are handed unchanged to the LocationMonitor
     * constructor, which gives them their meaning.
     */
    private static final int LOCATION_UPDATE_PRIORITY = 102;
    private static final int LOCATION_UPDATE_FORCE_UPDATE_THRESHOLD_IN_METERS = 100;

    /**
     * 50 * 1000 = 50000 meters. A move of, say, 30 km keeps both the cached position and the
     * cached country.
     */
    private static final int LOCATION_UPDATE_FORCE_GEOCODER_UPDATE_THRESHOLD_IN_METERS = 50 * 1000; // 50 km

    /**
     * Receives the midnight broadcast scheduled in setDailyResetDistanceTask; onStop unregisters
     * it.
     */
    private BroadcastReceiver mNewDayResetTask = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LOGV(TAG, "Reset Daily distance...");
            resetDailyTotalDistance();
            // With no accepted position the refresh is skipped, and the next fix sends the reset
            // total anyway.
            if (mCurrentLocation != null) {
                updateAllFavoriteLocationData();
            }
        }
    };

    /**
     * The distance is measured from the previous fix, so each move counts once. Distances are
     * rounded to whole meters.
     */
    private LocationSource.OnLocationChangedListener mOnLocationChangedListener = new LocationSource.OnLocationChangedListener() {

        @Override
        public void onLocationChanged(Location newLocation) {
            if (newLocation != null) {
                LOGV(TAG, "Location changed " + newLocation);
                // distanceTo gives float meters, and Math.round turns them into an int. For
                // example, fixes 12.4 m apart add 12, while a 0.4 m step adds 0 and still moves
                // mLastFix forward.
                if (mLastFix != null && newLocation != null) {
                    increaseDailyTotalDistance(Math.round(newLocation
                            .distanceTo(mLastFix)));
                }
                // Set after the distance is added, so the next fix is measured from this one.
                mLastFix = newLocation;

                // Runs on a new thread with UPDATE_ON_SUCCESS, so each fix leads to one payload
                // sent to the listener.
                updateAllFavoriteLocationData();
                // Every non-null fix is also logged as an event with latitude, longitude and
                // accuracy.
                EventLoggerImpl.getInstance(mContext).track(new LocationEvent(newLocation.getLatitude(), newLocation.getLongitude(), newLocation.getAccuracy()));
            }
        }
    };

    /**
     * Protected, so instances come from getInstance. The context strings fill the manager's name,
     * description and data source.
     */
    protected LocationManager(Context context) {
        super(context);
        mId = Long.valueOf(ManagersRegistry.ID_LOCATION);
        mDatasourceName = mContext
                .getString(R.string.location_manager_datasource);
        mName = mContext.getString(R.string.location_manager_name);
        mDescription = mContext.getString(R.string.location_manager_desc);
        mIsSupported = !MetaConstants.unsupportedFeatures
                .contains(FeatureRegistry.LOCATION);
        // The table is opened under TAG, so the stored distance and day key are tied to that tag.
        mPersistenceHashTable = new AndroidPersistentHashTable(mContext, TAG);
    }

    @Override
    protected void onStart() {
        // A new monitor is built on every start with the 300 s interval, the priority and the 100
        // m threshold.
        mLocationMonitor = new LocationMonitor(mContext,
                LOCATION_UPDATE_FREQUENCY_IN_SECONDS,
                LOCATION_UPDATE_PRIORITY,
                LOCATION_UPDATE_FORCE_UPDATE_THRESHOLD_IN_METERS);

        if (!mLocationMonitor.isStarted()) {
            mLocationMonitor.start();
            LOGI(TAG, "Location Manager monitor is started!");
        }
        mLocationMonitor.setLocationUpdateListener(mOnLocationChangedListener);
        // Registers the receiver and the repeating alarm. onStop undoes both with the same action
        // and request code 0, so the two calls must stay paired.
        setDailyResetDistanceTask();
        // ALWAYS_UPDATE makes the first payload after a start carry a true update flag.
        updateAllFavoriteLocationData(UpdateFlag.ALWAYS_UPDATE);
    }

    /**
     * The monitor is nulled here. A worker of updateAllFavoriteLocationData that runs afterwards
     * finds no last known location.
     */
    @Override
    protected void onStop() {
        LOGI(TAG, "onStop()...");
        mContext.unregisterReceiver(mNewDayResetTask);
        AlarmManager alarmManager = (AlarmManager) mContext
                .getSystemService(Context.ALARM_SERVICE);
        // The PendingIntent matches the one built when scheduling (same action, request code and
        // flags), so cancel removes that alarm.
        alarmManager.cancel(PendingIntent.getBroadcast(mContext, 0,
                new Intent("com.meta.mm.extra.NEW_DAY_STARTED"), 0));
        mLocationMonitor.stop();
        mLocationMonitor = null;
    }

    public static LocationManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LocationManager(context);
        }
        return sInstance;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    /**
     * The flag is passed on to the sending step, where only ALWAYS_UPDATE sets the payload's
     * update flag.
     */
    @Override
    public void updateAll(UpdateFlag flag) {
        updateAllFavoriteLocationData(flag);
    }

    /**
     * Schedules the "new day" broadcast at the next local midnight. HOUR=0 with AM_PM=AM gives
     * 00:00 today, and adding one day gives the next midnight; for example, a call at 15:42:10
     * first fires at 00:00:00 the following day. Milliseconds are not cleared, and the repeat is
     * inexact, so delivery may drift. getTodayDistance checks the day key itself, so correctness
     * does not depend on alarm timing.
     */
    private void setDailyResetDistanceTask() {
        LOGV(TAG, "setDailyResetDistanceTask()...");
        mContext.registerReceiver(mNewDayResetTask, new IntentFilter(
                "com.meta.mm.extra.NEW_DAY_STARTED"));
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0,
                new Intent("com.meta.mm.extra.NEW_DAY_STARTED"),
                0);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR, 0);
        calendar.set(Calendar.AM_PM, Calendar.AM);
        calendar.add(Calendar.DATE, 1);
        AlarmManager alarmManager = (AlarmManager) mContext
                .getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, pendingIntent);

    }

    /**
     * May be null, and it can trail the real position by up to the 50 km threshold.
     */
    public Location getCurrentLocation() {
        return mCurrentLocation;
    }

    /**
     * UPDATE_NEVER returns before any work. Every other call starts its own thread with no queue,
     * so calls made close together can run at the same time.
     */
    public void updateAllFavoriteLocationData(final UpdateFlag flag) {
        LOGV(TAG, "updateAllFavoriteLocationData()...");

        if (flag == UpdateFlag.UPDATE_NEVER) {
            LOGW(TAG, "Update never flag is set.");
            return; // Simply do not update the position.
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Read once into a local so that onStop nulling the field cannot cause a failure
                // between the null check and the call.
                LocationMonitor monitor = mLocationMonitor;
                Location lastKnownLocation = monitor != null ? monitor
                        .getLastKnownLocation() : null;
                // The cached position and country are replaced only when the helper reports a move
                // beyond 50 km from mCurrentLocation.
                if (lastKnownLocation != null
                        && LocationUtils.isNewLocationFurtherThanThreshold(
                        mCurrentLocation, lastKnownLocation,
                        LOCATION_UPDATE_FORCE_GEOCODER_UPDATE_THRESHOLD_IN_METERS)) {
                    mCurrentLocation = lastKnownLocation;

                    // Uses the default locale, so the country name comes back in the device
                    // language.
                    Geocoder geoCoder = new Geocoder(mContext, Locale
                            .getDefault());
                    List<Address> addresses = null;
                    if (geoCoder != null) {
                        try {
                            // A blocking lookup that asks for at most one address, which is one
                            // reason this runs off the caller's thread.
                            addresses = geoCoder.getFromLocation(
                                    mCurrentLocation.getLatitude(),
                                    mCurrentLocation.getLongitude(), 1);
                        } catch (Exception e) {
                            // Any exception is only logged, which leaves addresses null and keeps
                            // the earlier country.
                            LOGE(TAG,
                                    "updateAllFavoriteLocationData exception: ",
                                    e);
                        }
                    }
                    if (addresses != null && addresses.size() > 0) {
                        mLastFetchedCountryName = addresses.get(0).getCountryName();
                    }
                }
                // Sent whether or not a new position was accepted, so today's distance and the
                // timestamp are fresh on every call.
                sendLocationInfoResultToServiceForSunriseSunsetCalculation(flag);
            }
        }).start();
    }

    /**
     * Used by the location listener and the midnight receiver.
     */
    public void updateAllFavoriteLocationData() {
        updateAllFavoriteLocationData(UpdateFlag.UPDATE_ON_SUCCESS);
    }

    public int getTodayDistance() {
        // If the last reset day is not today, then reset the daily distance
        // traveled.
        if (!getCurrentDayKey().equalsIgnoreCase(
                mPersistenceHashTable.get(PROPERTY_TODAY_LAST_TIME_RESET_DAY,
                        ""))) {
            resetDailyTotalDistance();
        }
        return mPersistenceHashTable.get(PROPERTY_TODAY_DISTANCE, 0);
    }

    private void increaseDailyTotalDistance(int distanceInMeters) {
        // Going through getTodayDistance means a fix arriving on a new day before the alarm fires
        // resets first, and only this step counts toward the new day.
        mPersistenceHashTable.put(PROPERTY_TODAY_DISTANCE, (getTodayDistance()
                + distanceInMeters));
    }

    private void resetDailyTotalDistance() {
        // Writes both keys, so the day check in getTodayDistance passes until the date changes.
        mPersistenceHashTable.put(PROPERTY_TODAY_DISTANCE, 0);
        mPersistenceHashTable.put(PROPERTY_TODAY_LAST_TIME_RESET_DAY,
                getCurrentDayKey());
    }

    private String getCurrentDayKey() {
        // Gives "dayOfYear/year", for example "45/" followed by the year, so the same day-of-year
        // in different years gives different keys.
        return String.format("%d/%d", Calendar.getInstance().get(
                Calendar.DAY_OF_YEAR), Calendar.getInstance().get(Calendar.YEAR));
    }


    private void sendLocationInfoResultToServiceForSunriseSunsetCalculation(
            final UpdateFlag flag) {
        if (flag == UpdateFlag.UPDATE_NEVER) {
            LOGW(TAG, "Update never flag is set.");
            return; // Simply do not update the position.
        }
        Map<String, Object> mCurrentLocationInfoDataArray = new HashMap<String, Object>();
        // Null when no geocode has yet succeeded.
        mCurrentLocationInfoDataArray.put("formatString_CurrentLocationAttrName", mLastFetchedCountryName);
        mCurrentLocationInfoDataArray.put("formatUInt16_CurrentLocationTransportDistance", getTodayDistance());
        mCurrentLocationInfoDataArray.put("formatDateTime_CurrentLocationCreatedTime", Utils.datetime(new Date(System.currentTimeMillis())));
        // Sunrise and sunset are computed for today at mCurrentLocation, with the calculator built
        // on the "UTC/GMT" zone ID. The result is then formatted by Utils.getShortTimeInByteArray
        // with the device zone ID. Both entries are null when no position has been accepted.
        mCurrentLocationInfoDataArray
                .put("formatShortTime_CurrentLocationSunRise", mCurrentLocation != null ?
                        Utils.getShortTimeInByteArray(
                                new SunriseSunsetCalculator(new com.luckycatlabs.sunrisesunset.dto.Location(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()), TimeZone.getTimeZone("UTC/GMT")).
                                        getOfficialSunriseCalendarForDate(Calendar.getInstance()).getTime(),
                                TimeZone.getDefault().getID()) :
                        null);
        mCurrentLocationInfoDataArray.put("formatShortTime_CurrentLocationSunSet",
                mCurrentLocation != null ? Utils.getShortTimeInByteArray(
                        new SunriseSunsetCalculator(new com.luckycatlabs.sunrisesunset.dto.Location(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()),TimeZone.getTimeZone("UTC/GMT")).
                                getOfficialSunsetCalendarForDate(Calendar.getInstance()).getTime(),
                        TimeZone.getDefault().getID()) : null);

        // The envelope holds the data type marker, the characteristic UUID, the payload map and a
        // boolean that is true only for ALWAYS_UPDATE.
        HashMap<String, Object> sendingData = new HashMap<String, Object>();
        sendingData.put("metaservice_charact_data_type_key", "metaservice_charact_data_type_charact_data");
        sendingData.put("metaservice_charact_data_uuid_key", "4A22AF18-2FE9-4A8B-93A7-CDE0C40CF1C5");
        sendingData.put("metaservice_charact_data_key", mCurrentLocationInfoDataArray);
        sendingData.put("metaservice_charact_data_update_flag_key", (flag == UpdateFlag.ALWAYS_UPDATE) ? true : false);
        // With no listener set, the payload is dropped after logging.
        if (mOnDataAvailableForMetaServiceListener != null) {
            mOnDataAvailableForMetaServiceListener
                    .sendDataToMetaService(sendingData);
        } else {
            LOGE(TAG,
                    "OnDataAvailableForMetaServiceListener is not initialized!");
        }
    }
}
