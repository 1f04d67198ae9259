/*
 * Manages the user's saved sport teams, which are stored through the MetaContract.SportSettings
 * content provider. Reads run synchronously through a cursor, while add, delete and replace each
 * run on a new thread and send a settings-changed broadcast tagged with the sport-team category
 * when they change data. Team searches go to the remote datasource search; results are sorted by
 * team status before the callback gets them. One lazily created instance is shared by callers, the
 * loader and reporting.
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
import com.meta.mm.controller.SportController;
import com.meta.mm.core.FeatureRegistry;
import com.meta.mm.core.MetaContract;
import com.meta.mm.datasources.DatasourcesRegistry;
import com.meta.mm.model.metaclouddatasource.DatasourceSearchRequest;
import com.meta.mm.model.metaclouddatasource.DatasourceSearchResponse;
import com.meta.mm.model.search.SearchableCollection;
import com.meta.mm.model.sport.SportTeam;
import com.meta.mm.model.sport.impl.CursorSportTeam;
import com.meta.mm.model.sport.impl.SportTeamCollectionImpl;
import com.meta.mm.network.rest.ServiceSearchRestApi;
import com.meta.mm.network.rest.request.JsonRequest;
import com.meta.mm.report.Reportable;
import com.meta.mm.utils.ClientIDGenerator;
import com.meta.mm.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SportControllerImpl extends BaseControllerImpl implements SportController, Reportable {

    private static final String TAG = LogUtils.makeLogTag(SportControllerImpl.class);
    /**
     * Created on the first getInstance call and kept after that, holding the context from that
     * first call.
     */
    private static SportControllerImpl sInstance;
    /**
     * Enforced only by addNewSportTeam; overrideSportTeams writes whatever list it is given.
     */
    private static final int MAXIMUM_SPORT_TEAM_NUM = 4;
    private ServiceSearchRestApi mServiceSearchRestApi = new ServiceSearchRestApi(mContext);

    private static final String SPORTS_SETTINGS_PREFERENCE_KEY = "pref_sport_settings";

    private SportControllerImpl(Context context) {
        super(context);
    }


    /**
     * The context passed on later calls is ignored once the instance exists.
     */
    public static SportControllerImpl getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SportControllerImpl(context);
        }
        return sInstance;
    }


    @Override
    public List<Pair<String, ?>> getKeyValueForReporting() {
        List<Pair<String, ?>> toReportValues = new ArrayList<>();

        if (isSupported()) {
            // The value is the team list read from the provider at the time of the call.
            toReportValues.add(new Pair<>(SPORTS_SETTINGS_PREFERENCE_KEY, getSavedSportTeams()));
        }

        return toReportValues;
    }


    @Override
    public boolean isSupported() {
        // Supported unless FeatureRegistry.SPORT is listed in MetaConstants.unsupportedFeatures.
        return !MetaConstants.unsupportedFeatures.contains(FeatureRegistry.SPORT);
    }


    @Override
    public void loadTeamsForSport(
            final String queryString,
            final BaseController.OnSearchLoadedCallback<SearchableCollection> callback) {
        // The request carries the device id, the API version string, the sports datasource id and
        // the raw query.
        DatasourceSearchRequest requestParam = new DatasourceSearchRequest(
                ClientIDGenerator.getDeviceId(mContext),
                mContext.getString(R.string.metacloud_service_register_api_version), DatasourcesRegistry.ID_SPORTS, queryString);

        mServiceSearchRestApi.loadServiceSearchResults(
                requestParam, new JsonRequest.RequestResponseListener<DatasourceSearchResponse>() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // On a network error the callback gets only the query, with no error
                        // details.
                        callback.onSearchFailed(queryString);
                    }


                    @Override
                    public void onResponse(DatasourceSearchResponse response) {
                        // Assumes the searched items are a List of SportTeam; it is sorted in
                        // place, so the callback receives the sorted response.
                        Collections.sort((List<SportTeam>) response.getSearchedItems(), new TeamStatusComparator());
                        callback.onSearchLoaded(queryString, response);
                    }
                });
    }


    @Override
    public void addNewSportTeam(final SportTeam teamToAdd) {
        new Thread(new Runnable() {
            @Override
            public void run() {
              // Locking the controller stops two adds from both passing the count and duplicate
              // checks before either one inserts; delete and override do not take this lock.
              synchronized (SportControllerImpl.this) {
                List<SportTeam> results = getSavedSportTeams();
                // Example: with four teams already saved, the add is dropped without any callback
                // or broadcast.
                if (getSavedSportTeams().size() < getMaxAmountOfSupportedSportTeams()) {
                    boolean shouldSave = true;
                    for (SportTeam savedTeam : results) {
                        // Team ids are compared without regard to case, so "ABC" and "abc" count
                        // as the same team.
                        if (savedTeam.getTeamId().equalsIgnoreCase(teamToAdd.getTeamId())) {
                            shouldSave = false;
                            break;
                        }
                    }

                    if (shouldSave) {
                        MetaContract.SportSettings.insert(mContext.getContentResolver(), teamToAdd);

                        // A broadcast goes out only after a real insert.
                        sendSportTeamChangedBroadcast();
                    }
                }
              }
            }
        }).start();
    }


    @Override
    public void deleteSportTeam(final SportTeam teamToDelete) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int deletedAmount = MetaContract.SportSettings.delete(
                        mContext.getContentResolver(), teamToDelete);

                // No broadcast when no row matched.
                if (deletedAmount > 0) {
                    sendSportTeamChangedBroadcast();
                }
            }
        }).start();
    }


    @Override
    public int getMaxAmountOfSupportedSportTeams() {
        return MAXIMUM_SPORT_TEAM_NUM;
    }


    @Override
    public List<SportTeam> getSavedSportTeams() {
        List<SportTeam> result = new ArrayList<SportTeam>();

        Cursor sportTeamCursor = MetaContract.SportSettings.query(mContext.getContentResolver());
        // A null cursor yields an empty list.
        while (sportTeamCursor != null && sportTeamCursor.moveToNext()) {
            SportTeam savedTeam = new CursorSportTeam(sportTeamCursor);
            result.add(savedTeam);
        }
        if (sportTeamCursor != null) {
            sportTeamCursor.close();
        }

        return result;
    }


    @Override
    public void overrideSportTeams(final List<SportTeam> newSportTeamsList) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Clearing and inserting are two separate provider calls, so a reader running
                // between them can see no teams.
                MetaContract.SportSettings.clear(mContext.getContentResolver(), false);
                MetaContract.SportSettings.bulkInsert(mContext.getContentResolver(), newSportTeamsList);

                // Sent even when the new list is empty, since clearing alone changes the settings.
                sendSportTeamChangedBroadcast();
            }
        }).start();
    }


    @Override
    public Loader<SearchableCollection> getSavedSportTeamsLoader() {
        return new SportTeamsLoader(mContext);
    }


    private void sendSportTeamChangedBroadcast() {
        LogUtils.LOGD(TAG, "sendSportTeamChangedBroadcast");
        Intent intent = new Intent("com.meta.mm.action.SETTINGS_CHANGED");
        intent.putExtra("com.meta.mm.extra.SETTINGS_CATEGORY", "com.meta.mm.extra.SETTINGS_SPORT_TEAM");
        mContext.sendBroadcast(intent);
    }


    public static class TeamStatusComparator implements Comparator<SportTeam> {
        @Override
        public int compare(SportTeam team1, SportTeam team2) {
            // Subtraction gives descending order: for statuses 1 and 3, compare(team1=1, team2=3)
            // = 2, so the status-3 team sorts first.
            return team2.getTeamStatus() - team1.getTeamStatus();
        }
    }


    /**
     * Loads the saved teams on a background thread and wraps them in a searchable collection.
     */
    private static class SportTeamsLoader extends AsyncTaskLoader<SearchableCollection> {

        public SportTeamsLoader(Context context) {
            super(context);
        }


        @Override
        public void deliverResult(SearchableCollection data) {
            // Drops results that arrive after the loader was reset or stopped.
            if (isReset() || !isStarted()) {
                return;
            }
            super.deliverResult(data);
        }


        @Override
        protected void onStartLoading() {
            // The Loader starts in a stopped state for each new instance.
            // We need to call forceLoad() in order to get the initial load.
            forceLoad();
        }


        @Override
        public SearchableCollection loadInBackground() {
            // Goes through the singleton, so if no instance exists yet it is created here with the
            // loader's context.
            return new SportTeamCollectionImpl(
                    SportControllerImpl.getInstance(getContext()).getSavedSportTeams());
        }
    }

}
