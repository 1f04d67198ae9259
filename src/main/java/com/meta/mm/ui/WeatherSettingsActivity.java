/*
 * Settings screen for saved weather locations, built on the shared searchable-settings base class.
 * It supplies the strings, the item limit, the loader and the controller calls, and adds a header
 * with a spinner for the currently selected location and an alert that opens location settings.
 * Two WeatherSettingsAdapter instances share state: mAdapter holds the saved list and, after each
 * data change, copies its items into mSpinnerAdapter, whose position 0 is the selected location.
 * Picking another spinner entry swaps it with the selected one and writes both back through
 * WeatherControllerImpl.
 */
package com.meta.mm.ui;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import com.meta.mm.R;
import com.meta.mm.controller.impl.WeatherControllerImpl;
import com.meta.mm.model.location.Location;
import com.meta.mm.model.search.Searchable;
import com.meta.mm.model.search.SearchableCollection;
import com.meta.mm.ui.adapter.AbstractSearchableListAdapter;
import com.meta.mm.ui.adapter.AbstractSearchableSettingsListAdapter;
import com.meta.mm.ui.adapter.WeatherSettingsAdapter;
import com.meta.mm.utils.ApplicationUtil;
import com.meta.mm.utils.LogUtils;
import com.meta.mm.utils.PhoneUtils;

import java.util.List;

public class WeatherSettingsActivity extends AbstractSearchableSettingsActivity<Location> {

    /**
     * Loader id for the currently selected location. Both loader callbacks act only on this id, so
     * any other id gets a null loader and its results are ignored.
     */
    private static final int DEFAULT_LOCATION_LOADER_MANAGER_ID = 2;
    private static final String TAG = LogUtils.makeLogTag(WeatherSettingsActivity.class);

    /**
     * Saved-location list adapter, created once in buildAdapterForSearchResults and reused
     * afterwards.
     */
    private AbstractSearchableSettingsListAdapter<Location> mAdapter;
    /**
     * Spinner adapter for the header. Whichever of the data-change listener or getExtraHeaderView
     * runs first creates it, so both check it for null.
     */
    private WeatherSettingsAdapter mSpinnerAdapter;
    private Spinner mSpinnerView;
    private View mLocationDisabledAlertView;

    /**
     * Keeps the spinner's items equal to the list's items after every list change; the selection
     * handler relies on spinner position p matching list index p - 1.
     */
    private AbstractSearchableListAdapter.OnDataSetChangedListener mOnDataSetChangedListener = new AbstractSearchableListAdapter.OnDataSetChangedListener() {
        @Override
        public void onDataSetChanged() {
            if (mSpinnerAdapter == null) {
                mSpinnerAdapter = new WeatherSettingsAdapter(WeatherSettingsActivity.this, 1);
            }
            mSpinnerAdapter.setListItems(mAdapter.getListItems());
        }
    };

    private AdapterView.OnItemSelectedListener mOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {

        // Set after a handled selection so that the next callback, such as the one caused by
        // setSelection(0), is skipped once and the flag is cleared.
        private boolean mItemSelectedWasHandled;

        @Override
        public void onItemSelected(final AdapterView<?> adapterView, final View view, final int position, final long id) {
            if (!mItemSelectedWasHandled) {
                // Position 0 is the selected location itself, so choosing it changes nothing. For
                // example, choosing position 3 takes the spinner's item 3, writes the old
                // selection into list slot 2 and makes the chosen location the new selection.
                if (position > 0) {
                    final Location previouslySelectedLocation = mSpinnerAdapter.getCurrentlySelectedLocation();
                    final Location selectedLocation = mSpinnerAdapter.getItem(position);
                    // Swap the currently selected with the previously selected location and
                    // update the rest.
                    mAdapter.getListItems().set(position - 1, previouslySelectedLocation);
                    // Only here the mSpinnerAdapter will be synched implicitly to the mAdapter.
                    mAdapter.notifyDataSetChanged();
                    mSpinnerAdapter.setCurrentlySelectedLocation(selectedLocation);
                    // At this point the mSpinnerAdapter is synced to the mAdapter. See mOnDataSetChangedListener
                    mSpinnerView.setSelection(0);
                    // sync data with the controller
                    WeatherControllerImpl.getInstance(getApplicationContext())
                            .overrideWeatherLocations(selectedLocation, mAdapter.getListItems());
                    mItemSelectedWasHandled = true;
                }
            } else {
                mItemSelectedWasHandled = false;
            }
        }

        @Override
        public void onNothingSelected(final AdapterView<?> adapterView) {
            // Nothing selected
        }
    };

    private LoaderManager.LoaderCallbacks<Location> mDefaultLocationLoaderCallbacks = new LoaderManager.LoaderCallbacks<Location>() {

        @Override
        public Loader<Location> onCreateLoader(final int id, final Bundle args) {
            Loader<Location> loader = null;
            switch (id) {
                case DEFAULT_LOCATION_LOADER_MANAGER_ID:
                    loader = WeatherControllerImpl.getInstance(getApplicationContext()).getCurrentlySelectedLocationLoader();
                    break;
                default:
                    break;
            }
            return loader;
        }

        @Override
        public void onLoadFinished(final Loader<Location> loader, final Location data) {
            switch (loader.getId()) {
                case DEFAULT_LOCATION_LOADER_MANAGER_ID:
                    // Relies on getExtraHeaderView having set mSpinnerAdapter and mSpinnerView
                    // before it started this loader. The spinner is made visible only once a
                    // result arrives.
                    mSpinnerAdapter.setCurrentlySelectedLocation(data);
                    mSpinnerView.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onLoaderReset(final Loader<Location> loader) {
            LogUtils.LOGD(TAG, "onLoaderReset: " + loader.getId());
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Update location service header
        refreshExtraHeaderView();
    }

    @Override
    protected Class getActivityClassToLaunchOnButtonClick() {
        return WeatherLocationSearchActivity.class;
    }

    @Override
    protected int getStringResourceIdForAddNewButton() {
        return R.string.weather_settings_add_new_location_button;
    }

    @Override
    protected AbstractSearchableSettingsListAdapter buildAdapterForSearchResults() {
        // Built only once, so the data-change listener is attached to a single adapter instance.
        if (mAdapter == null) {
            mAdapter = new WeatherSettingsAdapter(this, 0);
            mAdapter.setOnDataSetChangedListener(mOnDataSetChangedListener);
        }
        return mAdapter;
    }

    @Override
    protected int getMaximumAllowedItemsInList() {
        return WeatherControllerImpl.getInstance(getApplicationContext()).getMaxAmountOfSupportedWeatherLocations();
    }

    @Override
    protected int getStringResourceIdForMaximumAmountReachedText() {
        return R.string.weather_settings_maximum_explanation_text;
    }

    @Override
    protected int getStringResourceIdForHeaderText() {
        return R.string.weather_settings_current_location_explanation_text;
    }

    @Override
    protected int getStringResourceIdForSearchableItemsExplanationText() {
        // The multiple-locations text is used only when the list holds more than one item. A null
        // adapter or a count of 0 or 1 gives the single-location text.
        return mAdapter != null && mAdapter.getCount() > 1 ?
                R.string.weather_settings_add_more_multiple_locations_explanation_text : R.string.weather_settings_add_more_single_locations_explanation_text;
    }

    @Override
    protected Loader<SearchableCollection> getSearchableCollectionLoader() {
        return WeatherControllerImpl.getInstance(getApplicationContext()).getSavedWeatherLocationsLoader();
    }

    @Override
    protected int getStringResourceIdForActivityTitle() {
        return R.string.activity_label_weathersettings;
    }

    @Override
    protected void deleteSearchableFromController(final Location toBeDeletedSearchable) {
        WeatherControllerImpl.getInstance(getApplicationContext()).deleteWeatherLocation(toBeDeletedSearchable);
    }

    @Override
    protected void addSearchableToController(final Location toBeAddedSearchable) {
        WeatherControllerImpl.getInstance(getApplicationContext()).addNewWeatherLocation(toBeAddedSearchable);
    }

    @Override
    protected void saveNewSearchableOrderInController(final List<Location> newOrderedList) {
        // The reordered list is saved together with the spinner's current location, the same pair
        // the spinner handler writes after a swap.
        WeatherControllerImpl.getInstance(getApplicationContext())
                .overrideWeatherLocations(mSpinnerAdapter.getCurrentlySelectedLocation(), newOrderedList);
    }

    /**
     * Get the header view for the settings page
     */
    @Nullable
    @Override
    protected View getExtraHeaderView() {
        if (mSpinnerAdapter == null) {
            mSpinnerAdapter = new WeatherSettingsAdapter(this, 1);
        }
        final View view = LayoutInflater.from(this).inflate(R.layout.activity_weathersettings_spinner, null);
        mSpinnerView = (Spinner) view.findViewById(R.id.activity_weathersettings_spinner);
        mSpinnerView.setAdapter(mSpinnerAdapter);
        mSpinnerView.setOnItemSelectedListener(mOnItemSelectedListener);
        // Location disabled button
        mLocationDisabledAlertView = view.findViewById(R.id.activity_weathersettings_locationalert);
        // Tapping the alert opens the system location settings. On return, onResume runs
        // refreshExtraHeaderView again, which hides the alert if the service is now enabled.
        mLocationDisabledAlertView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                startActivity(ApplicationUtil.getLocationServiceSettingsIntent(getApplicationContext()));
            }
        });
        final TextView locationDisabledAlertText = (TextView) view.findViewById(R.id.activity_weathersettings_locationalert_warning_text);
        // The string resource is parsed as HTML and stored as spannable text, so its markup is
        // shown as styling.
        locationDisabledAlertText.setText(Html.fromHtml(getString(R.string.weather_settings_location_disabled_text)),
                TextView.BufferType.SPANNABLE);
        // Fetch the currently selected default location
        getLoaderManager().initLoader(DEFAULT_LOCATION_LOADER_MANAGER_ID, null, mDefaultLocationLoaderCallbacks);
        return view;
    }

    /**
     * Updates the header view
     */
    @Override
    protected void refreshExtraHeaderView() {
        // This field is null until getExtraHeaderView has run, so a refresh before that skips
        // everything, including both adapter notifications.
        if (mLocationDisabledAlertView != null) {
            // Show it only if you cannot detect location
            if (PhoneUtils.isLocationServiceEnabled(getApplicationContext())) {
                mLocationDisabledAlertView.setVisibility(View.GONE);
            } else {
                mLocationDisabledAlertView.setVisibility(View.VISIBLE);
            }
            mSpinnerAdapter.notifyDataSetChanged();
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected boolean shouldAddToTheList(final Searchable anotherCandidateItem) {
        // Also rejects a candidate equal to the spinner's selected location, so this check keeps
        // the selected location from being added to the list a second time.
        return super.shouldAddToTheList(anotherCandidateItem)
                && !anotherCandidateItem.equals(mSpinnerAdapter.getCurrentlySelectedLocation());
    }

}
