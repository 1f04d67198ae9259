package com.meta.mm.controller.impl;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.util.Pair;

import com.android.volley.VolleyError;
import com.meta.mm.MetaConstants;
import com.meta.mm.R;
import com.meta.mm.controller.BaseController;
import com.meta.mm.controller.WeatherController;
import com.meta.mm.core.FeatureRegistry;
import com.meta.mm.core.MetaContract;
import com.meta.mm.model.location.Location;
import com.meta.mm.model.location.impl.CursorLocation;
import com.meta.mm.model.location.impl.LocationCollectionBaseImpl;
import com.meta.mm.model.location.impl.YahooLocation;
import com.meta.mm.model.search.SearchableCollection;
import com.meta.mm.network.rest.LocationRestApi;
import com.meta.mm.network.rest.request.JsonRequest;
import com.meta.mm.report.Reportable;
import com.meta.mm.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton that keeps weather locations through MetaContract.WeatherSettings. The first row of
 * the query is always the current location, and every later row is a saved location, so all
 * readers and writers here depend on that row order.
 */
public class WeatherControllerImpl extends BaseControllerImpl implements WeatherController, Reportable {

    private static final String TAG = LogUtils.makeLogTag(WeatherControllerImpl.class);

    private static final String WEATHER_SETTINGS_PREFERENCE_KEY = "pref_weather_settings";

    // Only 4 locations and 1 default one are allowed.
    private static final int MAXIMUM_WEATHER_NUM = 5;

    /**
     * Shared cache for SavedWeatherLocationLoader. It is set by overrideWeatherLocations and by
     * each loader delivery, but never by add or delete.
     */
    private static Location sDefaultLocation;

    private static WeatherControllerImpl sInstance;

    /**
     * The instance is created on the first call only. Later calls ignore the context argument.
     */
    public static WeatherControllerImpl getInstance(Context context) {

        if (sInstance == null) {
            sInstance = new WeatherControllerImpl(context);
        }

        return sInstance;
    }

    private LocationRestApi mLocationRestApi;

    private WeatherControllerImpl(Context context) {
        super(context);

        mLocationRestApi = new LocationRestApi(mContext);
    }

    /**
     * Builds a default location with given parameters.
     *
     * @param locationName location's name to display.
     * @param locationId   location's identifier.
     * @param country      location's country.
     * @param state        location's region.
     * @return an instance of {@link Location}.
     */
    private Location buildDefaultLocation(String locationName, long locationId, String country,
                                          String state) {
        return new YahooLocation(locationName, locationId, country, state);
    }

    /**
     * Gets all the saved locations including the default location.
     *
     * @return a {@link List<Location>}.
     */
    private List<Location> getAllSavedLocations() {

        // The saved list has the first row already dropped. Putting the default back at index 0
        // restores the stored order for reporting. If the table is empty,
        // getDefaultWeatherLocation seeds it.
        List<Location> savedLocations = getSavedWeatherLocations();

        // Puts the default location first.
        savedLocations.add(0, getDefaultWeatherLocation());

        return savedLocations;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Pair<String, ?>> getKeyValueForReporting() {

        List<Pair<String, ?>> toReportValues = new ArrayList<>();
        if (isSupported()) {
            // Reported only while the feature is supported. The value is the whole list, with the
            // default location first.
            toReportValues.add(new Pair(WEATHER_SETTINGS_PREFERENCE_KEY, getAllSavedLocations()));
        }

        return toReportValues;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSupported() {
        return !(MetaConstants.unsupportedFeatures.contains(FeatureRegistry.WEATHER));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void loadLocationsForWeather(final String queryString, final BaseController.OnSearchLoadedCallback<SearchableCollection> callback) {
        mLocationRestApi.loadLocations(queryString, 0, new JsonRequest.RequestResponseListener<SearchableCollection>() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                LogUtils.LOGW(TAG, "loadLocationsForWeather error " + volleyError);
                // Failure and success both pass back the original query, so the caller can match
                // the answer to its request.
                callback.onSearchFailed(queryString);
            }

            @Override
            public void onResponse(SearchableCollection response) {
                callback.onSearchLoaded(queryString, response);
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addNewWeatherLocation(final Location locationToAdd) {

        // Reads and writes go through the ContentResolver off the calling thread. Callers get no
        // result, only the broadcast when a row was inserted.
        new Thread(new Runnable() {
            @Override
            public void run() {
              synchronized (WeatherControllerImpl.this) {

                // Fetches the previous locations from database.
                List<Location> results = getSavedWeatherLocations();

                // If current location's number hasn't reached the max, continue to add.
                if (getSavedWeatherLocations().size() < getMaxAmountOfSupportedWeatherLocations()) {

                    // The default location is added to the duplicate check only and is never
                    // inserted. A location whose id equals the default's id is refused. If the
                    // table was empty, this call seeds the default rows.
                    results.add(getDefaultWeatherLocation());

                    // Checks if the new item exists in existed items. Make sure there is no duplicate item.
                    boolean shouldSave = true;
                    for (Location savedLocation : results) {
                        // Duplicates are matched by id alone, so two locations with the same id
                        // but different names count as one.
                        if (savedLocation.getId() == locationToAdd.getId()
                                ) {
                            shouldSave = false;
                            break;
                        }
                    }

                    // When the list is full (four saved locations) or the location is a duplicate,
                    // the add is dropped with no insert and no broadcast.
                    if (shouldSave) {
                        // Adds to database if it isn't saved before.
                        MetaContract.WeatherSettings.insert(mContext.getContentResolver(), locationToAdd);

                        sendWeatherLocationChangedBroadcast();
                    }
                }
              }
            }
        }).start();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void deleteWeatherLocation(final Location locationToDelete) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The broadcast goes out only when at least one row was removed. Deleting an
                // unknown location is silent.
                if (MetaContract.WeatherSettings.delete(mContext.getContentResolver(), locationToDelete) > 0) {

                    sendWeatherLocationChangedBroadcast();
                }
            }
        }).start();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxAmountOfSupportedWeatherLocations() {
        // Maximum location is 5 locations including default location.
        return MAXIMUM_WEATHER_NUM - 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void overrideWeatherLocations(final Location selectedLocation, final List<Location> newLocationList) {

        // Set before the thread starts, so a selected-location loader started now gets the new
        // value at once, even before the database write finishes.
        sDefaultLocation = selectedLocation;

        new Thread(new Runnable() {
            @Override
            public void run() {

                // The selected location must be the first row, because the readers take the first
                // row as the current location.
                List<Location> clonedList = new ArrayList<>();

                // Adds the default location first.
                clonedList.add(selectedLocation);

                // Adds all the other weather locations.
                for (Location locationToAdd : newLocationList) {
                    clonedList.add(locationToAdd);
                }

                // Clear all the weather locations including the current location.
                MetaContract.WeatherSettings.clear(mContext.getContentResolver(), false);

                MetaContract.WeatherSettings.bulkInsert(mContext.getContentResolver(), clonedList);

                sendWeatherLocationChangedBroadcast();
            }
        }).start();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Loader<SearchableCollection> getSavedWeatherLocationsLoader() {
        return new WeatherLocationsLoader(mContext);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Loader<Location> getCurrentlySelectedLocationLoader() {
        return new SavedWeatherLocationLoader(mContext);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Location> getSavedWeatherLocations() {
        List<Location> result = new ArrayList<>();
        Cursor weatherLocationCursor = MetaContract.WeatherSettings.query(mContext.getContentResolver());
        try {

            while (weatherLocationCursor != null && weatherLocationCursor.moveToNext()) {
                Location savedLocation = new CursorLocation(weatherLocationCursor);
                result.add(savedLocation);
            }

            // Skip the first one, which is current location.
            if (result.size() > 0) {
                // Drops the current-location row. If only that row exists, the result is empty.
                result.remove(0);
            }


        } finally {
            assert weatherLocationCursor != null;
            weatherLocationCursor.close();
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized Location getDefaultWeatherLocation() {

        Location currentLocation;
        Cursor weatherLocationCursor = MetaContract.WeatherSettings.query(mContext.getContentResolver());
        try {
            // An empty table is seeded with three rows in order: a current-location placeholder
            // with id Location.CURRENT_LOCATION_ID and empty country and state, then two fixed default locations. The
            // placeholder object is returned, not a row read back.
            if (weatherLocationCursor.moveToNext()) {
                // Current location exists.
                currentLocation = new CursorLocation(weatherLocationCursor);

            } else {
                // Current location doesn't exist yet.
                currentLocation = buildDefaultLocation(mContext.getString(R.string.current_location),
                        Location.CURRENT_LOCATION_ID, "", "");

                // Sets the current location first.
                MetaContract.WeatherSettings.insert(mContext.getContentResolver(), currentLocation);

                // Sets the first default location.
                MetaContract.WeatherSettings.insert(mContext.getContentResolver(),
                        buildDefaultLocation(mContext.getString(R.string.default_weather_location_name_1),
                                2388929, mContext.getString(R.string.default_weather_location_country_1),
                                mContext.getString(R.string.default_weather_location_state_1)));

                // Sets the second default location.
                MetaContract.WeatherSettings.insert(mContext.getContentResolver(),
                        buildDefaultLocation(mContext.getString(R.string.default_weather_location_name_2),
                                564617, mContext.getString(R.string.default_weather_location_country_2),
                                mContext.getString(R.string.default_weather_location_state_2)));
            }
        } finally {
            assert weatherLocationCursor != null;
            weatherLocationCursor.close();
        }

        return currentLocation;
    }

    /**
     * Sends a weather settings changed event.
     */
    private void sendWeatherLocationChangedBroadcast() {
        LogUtils.LOGD(TAG, "sendWeatherLocationChangedBroadcast");
        // Notifies that the weather locations setting has changed.
        Intent intent = new Intent("com.meta.mm.action.SETTINGS_CHANGED");

        intent.putExtra("com.meta.mm.extra.SETTINGS_CATEGORY", "pref_key_watchfaces_weather_location");

        mContext.sendBroadcast(intent);
    }

    /**
     * This class implements the {@link Loader} to asynchronously
     * load the currently saved weather locations.
     */
    private static class WeatherLocationsLoader extends AsyncTaskLoader<SearchableCollection> {

        public WeatherLocationsLoader(Context context) {
            super(context);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void deliverResult(SearchableCollection data) {
            // Skips delivery if the loader has been reset.
            if (isReset()) {
                return;
            }

            // Delivers the result only while the loader is started.
            if (isStarted()) {
                super.deliverResult(data);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onStartLoading() {
            forceLoad();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public SearchableCollection loadInBackground() {

            // A loader's getContext() is the application context, so the singleton is never built
            // around an Activity here.
            return new LocationCollectionBaseImpl(WeatherControllerImpl.getInstance(getContext()).getSavedWeatherLocations());
        }
    }

    /**
     * This class implements the {@link Loader} to asynchronously
     * load the currently selected weather location.
     */
    private static class SavedWeatherLocationLoader extends AsyncTaskLoader<Location> {

        public SavedWeatherLocationLoader(Context context) {
            super(context);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void deliverResult(Location data) {
            // Skips delivery if the loader has been reset.
            if (isReset()) {
                return;
            }

            // Delivers the result only while the loader is started.
            if (isStarted()) {
                // Caches each delivered value, so the next start skips the database query.
                sDefaultLocation = data;
                super.deliverResult(data);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Location loadInBackground() {
            // Runs on the loader's background thread and may seed the default rows on an empty
            // table.
            return WeatherControllerImpl.getInstance(getContext()).getDefaultWeatherLocation();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onStartLoading() {

            // A cached value is delivered without a query. Adds and deletes do not refresh it, so
            // only a delivery or overrideWeatherLocations updates it.
            if (sDefaultLocation != null) {
                deliverResult(sDefaultLocation);
            } else {
                forceLoad();
            }
        }
    }
}
