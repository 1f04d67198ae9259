/*
 * Keeps the user's saved world-time entries in the provider table behind
 * MetaContract.WorldtimeSettings and searches a remote geo datasource for new entries. One
 * process-wide instance comes from getInstance; its loader and the reporting path read the table
 * synchronously through getSavedWorldTimes. Add, delete and override each run on a new background
 * thread and then send a SETTINGS_CHANGED broadcast tagged with the world-time category. Search
 * results and failures go back through the caller's callback, never through the table.
 */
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
import com.meta.mm.controller.WorldTimeController;
import com.meta.mm.core.FeatureRegistry;
import com.meta.mm.core.MetaContract;
import com.meta.mm.datasources.DatasourcesRegistry;
import com.meta.mm.model.metaclouddatasource.DatasourceSearchRequest;
import com.meta.mm.model.metaclouddatasource.DatasourceSearchResponse;
import com.meta.mm.model.search.SearchableCollection;
import com.meta.mm.model.worldtime.Worldtime;
import com.meta.mm.model.worldtime.impl.CursorWorldtime;
import com.meta.mm.model.worldtime.impl.WorldtimeCollectionImpl;
import com.meta.mm.network.rest.ServiceSearchRestApi;
import com.meta.mm.network.rest.request.JsonRequest;
import com.meta.mm.report.Reportable;
import com.meta.mm.utils.ClientIDGenerator;

import java.util.ArrayList;
import java.util.List;

public class WorldtimeControllerImpl extends BaseControllerImpl implements WorldTimeController, Reportable {

    private static final String WORLDTIME_SETTINGS_PREFERENCE_KEY = "pref_worldtime_settings";

    /**
     * Compared directly against the saved row count in addNewWorldTime; unlike the weather cap, no
     * slot is held back for a default entry.
     */
    private static final int MAXIMUM_WORLDTIME_NUM = 4;

    private static WorldtimeControllerImpl sInstance;

    /**
     * Set from the constructor argument; every method in this class reads this field for provider,
     * resource and broadcast access.
     */
    protected Context mContext;

    private ServiceSearchRestApi mServiceSearchRestApi;

    public static WorldtimeControllerImpl getInstance(Context context) {


        // Stores the application context so the singleton outlives no activity; once created,
        // later calls ignore their context argument.
        if (sInstance == null) {
            sInstance = new WorldtimeControllerImpl(context.getApplicationContext());
        }

        return sInstance;
    }

    /**
     * Public, so callers can bypass getInstance; such instances keep the context as given, while
     * the REST API always gets the application context.
     */
    public WorldtimeControllerImpl(Context context) {
        super(context);
        mContext = context;
        mServiceSearchRestApi = new ServiceSearchRestApi(mContext.getApplicationContext());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Pair<String, ?>> getKeyValueForReporting() {

        List<Pair<String, ?>> toReportValues = new ArrayList<>();
        if (isSupported()) {
            toReportValues.add(new Pair(WORLDTIME_SETTINGS_PREFERENCE_KEY, getSavedWorldTimes()));
        }

        return toReportValues;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void loadSearchForWorldTime(final String queryString, final BaseController.OnSearchLoadedCallback<SearchableCollection> callback) {
        // The request carries the device id, the API version string resource, the geo datasource
        // id and the raw query text.
        DatasourceSearchRequest
                requestParam = new DatasourceSearchRequest(ClientIDGenerator.getDeviceId(mContext),
                mContext.getString(R.string.metacloud_service_register_api_version),
                DatasourcesRegistry.ID_GEO, queryString);
        // Both paths hand the original query back, so a caller with several searches in flight can
        // match each result to its query; error details are dropped.
        mServiceSearchRestApi.loadServiceSearchResults(requestParam, new JsonRequest.RequestResponseListener<DatasourceSearchResponse>() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                callback.onSearchFailed(queryString);
            }

            @Override
            public void onResponse(DatasourceSearchResponse response) {
                callback.onSearchLoaded(queryString, response);
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addNewWorldTime(final Worldtime worldTimeToAdd) {

        new Thread(new Runnable() {
            @Override
            public void run() {
              // Locking the instance makes concurrent adds run their read, check and insert one
              // after another, so two adds cannot both pass the cap check.
              synchronized (WorldtimeControllerImpl.this) {

                // Fetch the previous world times from database.
                List<Worldtime> results = getSavedWorldTimes();

                // If the number of world times hasn't reached the max, continues to add.
                if (getSavedWorldTimes().size() < getMaxAmountOfSupportedWorldTimesItems()) {


                    // Checks if the new item already exists in saved data items.
                    boolean shouldSave = true;
                    for (Worldtime time : results) {
                        // Duplicates are matched by string id ignoring case, so "ABC" and "abc"
                        // count as the same entry; with 4 entries saved the add does nothing,
                        // sending no broadcast.
                        if (worldTimeToAdd.getStringId().equalsIgnoreCase(time.getStringId())) {
                            shouldSave = false;
                            break;
                        }
                    }

                    if (shouldSave) {
                        // Adds to database if it is not saved.
                        MetaContract.WorldtimeSettings.insert(mContext.getContentResolver(), worldTimeToAdd);

                        // Sent only after a real insert, so a rejected duplicate or a full list
                        // stays silent.
                        sendWorldTimeSettingsChangedBroadcast();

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
    public void deleteWorldTime(final Worldtime worldTimeToDelete) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Broadcasts only when the provider reports at least one removed row, so deleting
                // an entry that is not stored changes nothing.
                if (MetaContract.WorldtimeSettings.delete(mContext.getContentResolver(), worldTimeToDelete) > 0) {

                    sendWorldTimeSettingsChangedBroadcast();
                }
            }
        }).start();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMaxAmountOfSupportedWorldTimesItems() {
        // Maximum is 4 world times.
        return MAXIMUM_WORLDTIME_NUM;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Worldtime> getSavedWorldTimes() {
        List<Worldtime> result = new ArrayList<>();
        // Runs the query on the caller's thread; a null cursor yields an empty list. Unlike the
        // weather table, no leading row is skipped.
        Cursor worldtimeCursor = MetaContract.WorldtimeSettings.query(mContext.getContentResolver());
        while (worldtimeCursor != null && worldtimeCursor.moveToNext()) {
            result.add(new CursorWorldtime(worldtimeCursor));
        }

        if (worldtimeCursor != null) {
            worldtimeCursor.close();
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Loader<SearchableCollection> getSavedWorldTimesLoader() {
        // Each call makes a fresh loader; it reads through getInstance, not necessarily this
        // instance.
        return new WorldtimeLoader(mContext);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void overrideWorldTimeItems(final List<Worldtime> newWorldtimeList) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                // Clears all the saved world times.
                MetaContract.WorldtimeSettings.clear(mContext.getContentResolver(), false);

                // The table is cleared first and then refilled in the given list order; no cap or
                // duplicate check is applied here, and the broadcast below follows regardless of
                // list size.
                MetaContract.WorldtimeSettings.bulkInsert(mContext.getContentResolver(), newWorldtimeList);

                sendWorldTimeSettingsChangedBroadcast();
            }
        }).start();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSupported() {
        // Supported unless the feature id is listed in MetaConstants.unsupportedFeatures.
        return !(MetaConstants.unsupportedFeatures.contains(FeatureRegistry.WORLDTIME));
    }

    /**
     * Sends a world time settings changed event.
     */
    private void sendWorldTimeSettingsChangedBroadcast() {

        // Notifies that the world time setting has changed.
        Intent intent = new Intent("com.meta.mm.action.SETTINGS_CHANGED");

        // Weather changes share this action, so receivers tell the two apart by this category
        // value.
        intent.putExtra("com.meta.mm.extra.SETTINGS_CATEGORY", "com.meta.mm.extra.SETTINGS_WORLD_TIME_COUNTRY_NAME");

        mContext.sendBroadcast(intent);
    }

    /**
     * This class implements the {@link Loader} to asynchronously
     * load the currently saved world times.
     */
    private static class WorldtimeLoader extends AsyncTaskLoader<SearchableCollection> {

        public WorldtimeLoader(Context context) {
            super(context);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void deliverResult(SearchableCollection data) {
            // Skips delivery if the loader has been reset.
            if (isReset()) {
                // A result arriving after reset is discarded rather than passed on.
                return;
            }

            // Delivers the result only while the loader is started.
            if (isStarted()) {
                // Results finishing while stopped are dropped and not cached, which is why
                // onStartLoading always reloads.
                super.deliverResult(data);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onStartLoading() {
            // Always queries again on start, so each restart reflects the current table.
            forceLoad();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public SearchableCollection loadInBackground() {

            // Builds the collection on the loader's background thread from a fresh read of the
            // table.
            return new WorldtimeCollectionImpl(WorldtimeControllerImpl.getInstance(getContext()).getSavedWorldTimes());
        }
    }
}
