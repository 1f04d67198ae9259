/*
 * Search screen for weather locations. The base activity calls performSearch with the current
 * text, which is passed with the inherited mOnSearchLoadedCallback to the weather controller.
 * Results are shown through a WeatherLocationSearchListAdapter, and this class supplies the title
 * and hint.
 */
package com.meta.mm.ui;

import com.meta.mm.R;
import com.meta.mm.controller.impl.WeatherControllerImpl;
import com.meta.mm.ui.adapter.AbstractSearchableListAdapter;
import com.meta.mm.ui.adapter.WeatherLocationSearchListAdapter;
import com.meta.mm.utils.LogUtils;

/**
 * Class used to display results of the search for location names, which should be used by the weather widget
 */
public class WeatherLocationSearchActivity extends AbstractSearchableSearchActivity {
    @SuppressWarnings("unused")
    private static final String TAG = LogUtils.makeLogTag(WeatherLocationSearchActivity.class);

    @Override
    protected int getStringResourceIdForActivityTitle() {
        return R.string.activity_label_locationsearch;
    }

    @Override
    protected int getStringResourceIdForHint() {
        return R.string.weather_search_location_hint;
    }

    @Override
    protected void performSearch(String currentSearchText) {
        // The controller singleton is looked up on each search, not kept in a field, and the
        // application context is used for the lookup.
        WeatherControllerImpl.getInstance(getApplicationContext()).loadLocationsForWeather(currentSearchText,
                mOnSearchLoadedCallback);
    }

    @Override
    protected AbstractSearchableListAdapter buildAdapterForSearchResults() {
        return new WeatherLocationSearchListAdapter(this);
    }
}
