/*
 * Fetches weather for the default location and the saved locations and writes each one into one of
 * five fixed characteristic slots, in list order, clearing the slots that are not used. onStart
 * starts a LocationMonitor, listens for location provider changes, schedules a repeating alarm
 * every 7200 s and runs one full update. Each update runs on a new thread: it builds a WOEID list
 * and resolves the current location by REST lookup only after a move of more than 5000 m. It
 * fetches weather over the network only when the cache lacks a WOEID, then sends every slot
 * through sendWeatherInfoResultToService. The alarm receiver empties the cache to force a refetch,
 * and failed lookups register a connectivity receiver that repeats the update once a network
 * connects.
 */
package com.meta.mm.managers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.model.LatLng;
import com.meta.mm.MetaConstants;
import com.meta.mm.R;
import com.meta.mm.controller.WeatherController;
import com.meta.mm.controller.impl.WeatherControllerImpl;
import com.meta.mm.core.FeatureRegistry;
import com.meta.mm.model.weather.WeatherForecastInfo;
import com.meta.mm.model.weather.WeatherInfo;
import com.meta.mm.model.weather.WeatherInfoCollection;
import com.meta.mm.model.weather.WoeidInfo;
import com.meta.mm.monitor.LocationMonitor;
import com.meta.mm.network.rest.WeatherRestApi;
import com.meta.mm.protocol.ServiceDescriptor;
import com.meta.mm.utils.LocationUtils;
import com.meta.mm.utils.LogUtils;
import com.meta.mm.utils.PhoneUtils;
import com.meta.mm.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeatherManager extends BaseManager implements ServiceDescriptor.CharacteristicsAttrKeys, ServiceDescriptor.ServiceUUIDList {

    private static final String TAG = LogUtils.makeLogTag(WeatherManager.class);
    /**
     * Position in the WOEID list picks the slot, so the default location goes to the first UUID
     * and any list entries beyond five are never sent.
     */
    private static final String[] FavoriteWeatherCharacteristicUUIDArray = new String[]{
            "3D176D04-49D4-4C73-BE56-F04E3A75B7F7",
            "351C83F8-D14B-49A0-BE58-52059FEEA321",
            "79FA8AB2-88B7-4D2C-95F1-B5CE405AD9E6",
            "0232BE45-2106-4E18-B523-CA739B10DEB2",
            "C72024FB-07B0-44D4-ACCE-23AC92D5941C",
    };

    public static final String KEY_CATEGORY_WATCHFACES_WEATHER_LOCATION = "pref_key_watchfaces_weather_location";
    /**
     * Marks the current-location entry when no WOEID has been resolved or location services are
     * off; the sender treats this value as the current location.
     */
    private static final String INVALID_WOEID_CURRENT_LOCATION = "0";
    private static WeatherManager sInstance;


    private static final int LOCATION_UPDATE_FORCE_UPDATE_THRESHOLD_IN_METERS = 5000;
    /**
     * 1800 s, which is 30 minutes, passed to LocationMonitor together with the priority and the
     * 5000 m threshold.
     */
    private static final long LOCATION_UPDATE_FREQUENCY_IN_SECONDS = 1800;
    private static final int LOCATION_UPDATE_PRIORITY = 104;
    /**
     * Multiplied by 1000 for the alarm, giving 7,200,000 ms, which is two hours, between periodic
     * refreshes.
     */
    private static final long WEATHER_UPDATE_FREQUENCY_IN_SECONDS = 7200;
    /**
     * Written into the temperature field of the current-location slot when its weather cannot be
     * shown.
     */
    private static final int LOCATION_SERVICE_IS_NOT_AVAILABLE = 32766;


    private LocationMonitor mLocationMonitor;

    private PendingIntent mOperation;


    private WeatherRestApi mWeatherRestApi;
    private WeatherController mWeatherController;
    /**
     * Last successful reverse lookup for the current location; it is reused while the device stays
     * within the threshold and is also read by the sender for the location name.
     */
    private WoeidInfo mLastCurrentLocationWOEIDInfo;

    /**
     * Keyed by WOEID and synchronized because worker threads write it while receivers clear it. A
     * key stored with a null value still counts as cached, so it is not refetched until the
     * periodic receiver clears the map.
     */
    private Map<String, WeatherInfo> mWOEIDWeatherCache;
    private boolean mPeriodicUpdatesIsEnabled = false;

    private WeatherManager(Context context) {
        super(context);
        mId = Long.valueOf(ManagersRegistry.ID_WEATHER);
        mDatasourceName = mContext.getString(R.string.weather_manager_datasource);
        mName = mContext.getString(R.string.weather_manager_name);
        mDescription = mContext.getString(R.string.weather_manager_desc);

        mWOEIDWeatherCache = Collections.synchronizedMap(new HashMap<String, WeatherInfo>());
        mWeatherRestApi = new WeatherRestApi(mContext.getApplicationContext());
        mWeatherController = WeatherControllerImpl.getInstance(mContext.getApplicationContext());

        mIsSupported = !MetaConstants.unsupportedFeatures.contains(FeatureRegistry.WEATHER);

    }

    public static WeatherManager getInstance(Context context) {
        if (sInstance == null) {
            // Keeps the application context, so the singleton does not hold on to the caller's
            // context.
            sInstance = new WeatherManager(context.getApplicationContext());
        }
        return sInstance;
    }


    /**
     * Checked again on each call instead of returning the mIsSupported value set in the
     * constructor.
     */
    @Override
    public boolean isSupported() {
        return !MetaConstants.unsupportedFeatures.contains(FeatureRegistry.WEATHER);
    }


    @Override
    public void updateAll(UpdateFlag flag) {
        updateAllWeatherData(flag);
    }


    @Override
    protected void onStart() {
        LogUtils.LOGV(TAG, "onStart()...");
        // A fresh monitor is built on each start, because onStop nulls the field after stopping
        // it.
        mLocationMonitor = new LocationMonitor(mContext,
                WeatherManager.LOCATION_UPDATE_FREQUENCY_IN_SECONDS,
                WeatherManager.LOCATION_UPDATE_PRIORITY,
                WeatherManager.LOCATION_UPDATE_FORCE_UPDATE_THRESHOLD_IN_METERS);
        if (!mLocationMonitor.isStarted()) {
            mLocationMonitor.start();
            LogUtils.LOGI(TAG, "Weather Location monitor is started!");
        }
        mLocationMonitor.setLocationUpdateListener(mOnLocationChangedListener);

        // A provider change refreshes every slot, so the current-location slot can switch to or
        // from the "0" marker and the unavailable temperature.
        mContext.registerReceiver(mLocationSettingsChangedBroadcastReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

        startPeriodicUpdates();

        updateAllWeatherData(UpdateFlag.ALWAYS_UPDATE);
    }

    @Override
    protected void onStop() {
        LogUtils.LOGV(TAG, "onStop()...");
        // Mirrors onStart: the receiver, the monitor and the alarm are all released, and the
        // monitor field is cleared so the worker sees no monitor.
        mContext.unregisterReceiver(mLocationSettingsChangedBroadcastReceiver);
        mLocationMonitor.stop();
        mLocationMonitor = null;
        stopPeriodicUpdates();
    }

    //update all weather data when the location changes
    private LocationSource.OnLocationChangedListener mOnLocationChangedListener = new LocationSource.OnLocationChangedListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                LogUtils.LOGV(TAG, "Location changed " + location);
                // Only non-null fixes trigger a refresh, and they use UPDATE_ON_SUCCESS.
                updateAllWeatherData();
            }
        }

    };

    /**
     * The fix that last led to a WOEID lookup; new fixes are measured against it with the 5000 m
     * threshold.
     */
    private Location mLastCheckedLocation;

    /**
     * Fetches weather data on a background thread and sends it to the watch.
     */
    public void updateAllWeatherData(final UpdateFlag flag) {
        LogUtils.LOGV(TAG, "updateAllWeatherData()...");
        // Each call starts its own thread, because the lookups and the weather fetch are blocking
        // network calls.
        new Thread(new Runnable() {

            @Override
            public void run() {
                //getting saved locations
                List<com.meta.mm.model.location.Location> listOfSavedLocations = new ArrayList<>();
                // The default location goes first, so it always takes slot 0, and the saved
                // locations follow in the controller's order.
                listOfSavedLocations.add(mWeatherController.getDefaultWeatherLocation());
                listOfSavedLocations.addAll(mWeatherController.getSavedWeatherLocations());

                List<String> woeidStringList = new ArrayList<>();

                //getting woeid for current location
                for (com.meta.mm.model.location.Location location : listOfSavedLocations) {
                    if (location.isCurrentLocation()) {
                        //trying to get current location update
                        LocationMonitor locationMonitor = mLocationMonitor;
                        Location newAcquiredLocation = (locationMonitor != null) ? locationMonitor.getLastKnownLocation() : null;

                        if (newAcquiredLocation == null) {
                            LogUtils.LOGD(TAG, "We don't know the location yet, wait until we are updated");
                        } else if (LocationUtils.isNewLocationFurtherThanThreshold(newAcquiredLocation, mLastCheckedLocation, LOCATION_UPDATE_FORCE_UPDATE_THRESHOLD_IN_METERS)) {
                            //hey is it new?
                            mLastCheckedLocation = newAcquiredLocation;
                            //getting new WOEID info for current location
                            WoeidInfo currentLocationWOEID = mWeatherRestApi.getWoeidInfo(new LatLng(mLastCheckedLocation.getLatitude(), mLastCheckedLocation.getLongitude()));

                            // A failed reverse lookup ends the whole update, so no slot is sent;
                            // the connectivity receiver retries once a network connects.
                            if (currentLocationWOEID == null) {
                                //registering network available listener
                                mContext.registerReceiver(mNetworkConnectivityListener, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                                return; // stop this update if we failed to get Woeid
                            }

                            mLastCurrentLocationWOEIDInfo = currentLocationWOEID;
                        } else {
                            LogUtils.LOGD(TAG, "New location is not further than previous reported one");
                        }
                        // Adds the last known WOEID, or "0" when no lookup has succeeded yet or
                        // location services are off, even if the device has not moved enough for a
                        // new lookup.
                        woeidStringList.add((mLastCurrentLocationWOEIDInfo == null || !PhoneUtils.isLocationServiceEnabled(mContext)) ? INVALID_WOEID_CURRENT_LOCATION : mLastCurrentLocationWOEIDInfo.getWoeid());
                    } else { // add woeid for other locations
                        woeidStringList.add(location.getWoeid());
                    }
                }
                //check if our cached weather data covers the current location list
                boolean needToFetchWOEIDs = false;
                // A single missing WOEID is enough to refetch the whole list in one request.
                for (String neededWOEIDString : woeidStringList) {
                    if (!mWOEIDWeatherCache.containsKey(neededWOEIDString)) {
                        needToFetchWOEIDs = true;
                        break;
                    }
                }
                if (needToFetchWOEIDs) {
                    LogUtils.LOGD(TAG, "NEED to fetch weather data using network");
                    WeatherInfoCollection weatherInfoCollection = mWeatherRestApi.getWeatherInfoData(woeidStringList);
                    // A null collection means the fetch failed; the cache is left as it is, the
                    // slots are still sent with whatever it holds, and a retry is armed on
                    // connectivity.
                    if (weatherInfoCollection != null) {
                        for (int i = 0; i < woeidStringList.size(); i++) {
                            //addressing responses to woeids which can be not in sync with map cache
                            mWOEIDWeatherCache.put(woeidStringList.get(i), (i >= weatherInfoCollection.getWeatherInfoDataCollection().size()) ? null : weatherInfoCollection.getWeatherInfoDataCollection().get(i));
                        }
                    } else {
                        //registering network available listener
                        mContext.registerReceiver(mNetworkConnectivityListener, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                    }
                } else {
                    LogUtils.LOGD(TAG, "NO need to fetch any weather data");
                }

                LogUtils.LOGD(TAG, "Need to send to watch " + woeidStringList.size() + " elements");
                // All five slots are always written. For example, with three locations, slots 0 to
                // 2 get weather and slots 3 and 4 are sent with null data, which clears them.
                for (int i = 0; i < FavoriteWeatherCharacteristicUUIDArray.length; i++) {
                    if (i < woeidStringList.size()) { // we need to set weather for current watches
                        LogUtils.LOGD(TAG, "woeid " + woeidStringList.get(i));
                        // An entry counts as the current location if it is "0" or equals the last
                        // current WOEID ignoring case, so a saved location with that same WOEID is
                        // also treated as current.
                        sendWeatherInfoResultToService(
                                FavoriteWeatherCharacteristicUUIDArray[i],
                                mWOEIDWeatherCache.get(woeidStringList.get(i)),
                                woeidStringList.get(i).equals(INVALID_WOEID_CURRENT_LOCATION) ||
                                        (mLastCurrentLocationWOEIDInfo != null) &&
                                                (woeidStringList.get(i).equalsIgnoreCase(mLastCurrentLocationWOEIDInfo.getWoeid())),
                                flag
                        );
                    } else {// we need to reset slots which are no longer in use
                        sendWeatherInfoResultToService(FavoriteWeatherCharacteristicUUIDArray[i], null, false, flag);
                    }
                }
            }
        }).start();

        // Runs on the calling thread straight after the worker starts, so an offline device arms
        // the retry even before the worker fails.
        if (!Utils.isNetworkConnectionAvailable(mContext)) {
            //registering network available listener
            mContext.registerReceiver(mNetworkConnectivityListener, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }


    public void updateAllWeatherData() {
        updateAllWeatherData(UpdateFlag.UPDATE_ON_SUCCESS);
    }

    private BroadcastReceiver mLocationSettingsChangedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((intent.getAction() != null) && (intent.getAction().equals(LocationManager.PROVIDERS_CHANGED_ACTION))) {
                PhoneUtils.isLocationServiceEnabled(mContext);
                updateAllWeatherData();
            }
        }
    };

    private void sendWeatherInfoResultToService(String uuid, WeatherInfo data, boolean isCurrentLocation, UpdateFlag flag) {
        if (flag == UpdateFlag.UPDATE_NEVER) {
            LogUtils.LOGW(TAG, "Update never flag is set.");
            return;
        }

        HashMap<String, Object> mWeatherInfoDataArray = new HashMap<>();
        //getting format for current weather for selected uuid
        String[] weatherCharacteristicFormat = ServiceDescriptor.ServiceDescriptorDictionary.get(uuid).mFormat;

        // Every field becomes null when data is null, so clearing a slot still sends every key,
        // each with a null value.
        mWeatherInfoDataArray.put(weatherCharacteristicFormat[0], (data != null) ? data.getTemperature() : null);

        mWeatherInfoDataArray.put(weatherCharacteristicFormat[1], (data != null) ? data.getConditionCode() : null);
        mWeatherInfoDataArray.put(weatherCharacteristicFormat[2], (data != null) ? data.getVisibility(VISIBILITY_RESOLUTION) : null);
        mWeatherInfoDataArray.put(weatherCharacteristicFormat[3], (data != null) ? data.getHumidity() : null);
        mWeatherInfoDataArray.put(weatherCharacteristicFormat[4], (data != null) ? data.getWindSpeed(WIND_SPEED_UNITS, 0.1) : null);
        mWeatherInfoDataArray.put(weatherCharacteristicFormat[5], (data != null) ? data.getWindDirection() : null);
        mWeatherInfoDataArray.put(weatherCharacteristicFormat[6], (data != null) ? data.getWindChill() : null);

        mWeatherInfoDataArray.put(weatherCharacteristicFormat[7], (data != null) ? Utils.datetime(data.getUpdatedTimestamp()) : null);

        if (isCurrentLocation) {
            // The current-location slot takes its name from the reverse lookup rather than from
            // the weather data.
            mWeatherInfoDataArray.put(weatherCharacteristicFormat[8], (mLastCurrentLocationWOEIDInfo != null) ? mLastCurrentLocationWOEIDInfo.getLocationName() : null);
            // A missing temperature or location services being off replaces the temperature with
            // the 32766 marker.
            if ((mWeatherInfoDataArray.get(weatherCharacteristicFormat[0]) == null) || !PhoneUtils.isLocationServiceEnabled(mContext)) {
                mWeatherInfoDataArray.remove(weatherCharacteristicFormat[0]);
                mWeatherInfoDataArray.put(weatherCharacteristicFormat[0], LOCATION_SERVICE_IS_NOT_AVAILABLE);
            }
        } else {
            mWeatherInfoDataArray.put(weatherCharacteristicFormat[8], (data != null) ? data.getLocationName() : null);
        }

        // five forecast days, three values each, starting at index 9
        for (int i = 0; i < 5; i++) {

            // Day i starts at 9 + 3i: day 0 uses 9, 10 and 11, and day 4 uses 21, 22 and 23.
            int itemToWriteInCharacteristic = 9 + i * 3;
            // Days beyond the forecast length, or a missing forecast, send nulls for all three
            // values.
            WeatherForecastInfo forecastInfoToSend = (data == null || data.getForecast() == null || data.getForecast().size() <= i) ? null : data.getForecast().get(i);
            //forecast data

            mWeatherInfoDataArray.put(weatherCharacteristicFormat[itemToWriteInCharacteristic],
                    (forecastInfoToSend != null) ? forecastInfoToSend.getMaximumTemperature() : null
            );

            itemToWriteInCharacteristic++;
            mWeatherInfoDataArray.put(weatherCharacteristicFormat[itemToWriteInCharacteristic],
                    (forecastInfoToSend != null) ? forecastInfoToSend.getMinimumTemperature() : null
            );

            itemToWriteInCharacteristic++;
            mWeatherInfoDataArray.put(weatherCharacteristicFormat[itemToWriteInCharacteristic],
                    (forecastInfoToSend != null) ? forecastInfoToSend.getCode() : null
            );
        }


        HashMap<String, Object> sendingData = new HashMap<>();
        sendingData.put("metaservice_charact_data_type_key", "metaservice_charact_data_type_charact_data");
        sendingData.put("metaservice_charact_data_uuid_key", uuid);
        sendingData.put("metaservice_charact_data_key", mWeatherInfoDataArray);
        // True only for ALWAYS_UPDATE; UPDATE_ON_SUCCESS sends false.
        sendingData.put("metaservice_charact_data_update_flag_key", flag == UpdateFlag.ALWAYS_UPDATE);

        if (mOnDataAvailableForMetaServiceListener != null) {
            mOnDataAvailableForMetaServiceListener.sendDataToMetaService(sendingData);
        } else {
            LogUtils.LOGE(TAG, "OnDataAvailableForMetaServiceListener is not initialized!");
        }
    }


    private BroadcastReceiver mWeatherUpdateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The alarm empties the cache first, so the following update has to fetch every WOEID
            // from the network again.
            if ((intent.getAction() != null) && (intent.getAction().equals("com.meta.mm.extra.PERIODICALLY_UPDATE_WEATHER"))) {
                LogUtils.LOGV(TAG, "Received periodic update.");
                mWOEIDWeatherCache.clear();
                updateAllWeatherData();
            }
        }
    };


    private BroadcastReceiver mNetworkConnectivityListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo net = cm.getActiveNetworkInfo();
            // Acts only on a connected network and unregisters itself first, so the retry fires
            // once; the update then runs only if the manager is started.
            if (net != null && net.isConnected()) {
                LogUtils.LOGV(TAG, "Network changed");
                mContext.unregisterReceiver(this);
                // Manager is active? then update weather.
                if (isStarted()) {
                    updateAllWeatherData();
                }
            }
        }
    };


    private synchronized void startPeriodicUpdates() {
        // The flag, together with synchronized, ensures the receiver and the alarm are set up only
        // once until stopPeriodicUpdates runs.
        if (!mPeriodicUpdatesIsEnabled) {
            mContext.registerReceiver(mWeatherUpdateBroadcastReceiver, new IntentFilter("com.meta.mm.extra.PERIODICALLY_UPDATE_WEATHER"));

            // Kept in a field so stopPeriodicUpdates can cancel exactly this alarm.
            mOperation = PendingIntent.getBroadcast(mContext, 0, new Intent("com.meta.mm.extra.PERIODICALLY_UPDATE_WEATHER"), 0);
            AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            // RTC_WAKEUP can wake the device; the first broadcast is due 7200 s from now and then
            // about every 7200 s, since inexact repeating lets the system shift the timing.
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + WEATHER_UPDATE_FREQUENCY_IN_SECONDS * 1000, WEATHER_UPDATE_FREQUENCY_IN_SECONDS * 1000, mOperation);
            mPeriodicUpdatesIsEnabled = true;
        }
    }

    //region Weather Constants
    private static final int WIND_SPEED_UNITS = 1;
    private static final int VISIBILITY_RESOLUTION = 0;
    //endregion

    private synchronized void stopPeriodicUpdates() {
        // Only undoes what startPeriodicUpdates set up, and clearing the flag allows a later start
        // to schedule the alarm again.
        if (mPeriodicUpdatesIsEnabled) {
            mContext.unregisterReceiver(mWeatherUpdateBroadcastReceiver);
            AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            am.cancel(mOperation);
            mPeriodicUpdatesIsEnabled = false;
        }
    }
}
