/*
 * Builds the settings screen that summarises each feature's saved selections, shows the paired
 * watch's battery charge and firmware version, and routes taps to per-feature settings screens,
 * help, the tutorial, support email and unpairing. onActivityCreated obtains a controller
 * singleton only for each feature not listed in MetaConstants.unsupportedFeatures, then calls
 * initUI, which binds views, hides rows of unsupported features and starts the watch version and
 * battery loaders. onResume restarts a loader for each feature whose controller is non-null; the
 * callbacks fade that row's sub text in with an empty text, a single name or a count, then destroy
 * the loader. The controller fields, null for unsupported features, are the shared state that
 * decides which loaders run, so they must be set before initUI and onResume read them.
 */
package com.meta.mm.ui.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.Loader;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meta.mm.MetaConstants;
import com.meta.mm.R;
import com.meta.mm.controller.ApplicationController;
import com.meta.mm.controller.CalendarController;
import com.meta.mm.controller.MetawatchBluetoothController;
import com.meta.mm.controller.SportController;
import com.meta.mm.controller.StockController;
import com.meta.mm.controller.WeatherController;
import com.meta.mm.controller.WorldTimeController;
import com.meta.mm.controller.impl.ApplicationControllerImpl;
import com.meta.mm.controller.impl.MetawatchBluetoothControllerImpl;
import com.meta.mm.controller.impl.SportControllerImpl;
import com.meta.mm.controller.impl.StockControllerImpl;
import com.meta.mm.controller.impl.WeatherControllerImpl;
import com.meta.mm.controller.impl.WorldtimeControllerImpl;
import com.meta.mm.core.FeatureRegistry;
import com.meta.mm.managers.CalendarManager;
import com.meta.mm.model.battery.WatchBatteryStatus;
import com.meta.mm.model.battery.impl.WatchBatteryStatusBaseImpl;
import com.meta.mm.model.calendar.CalendarList;
import com.meta.mm.model.search.SearchableCollection;
import com.meta.mm.ui.CalendarSettingsActivity;
import com.meta.mm.ui.MusicPlayerSettingsActivity;
import com.meta.mm.ui.SportTeamSettingsActivity;
import com.meta.mm.ui.StockSettingsActivity;
import com.meta.mm.ui.TutorialActivity;
import com.meta.mm.ui.WeatherSettingsActivity;
import com.meta.mm.ui.WebviewActivity;
import com.meta.mm.ui.WorldtimeSettingsActivity;
import com.meta.mm.utils.ApplicationUtil;
import com.meta.mm.utils.DialogUtils;
import com.meta.mm.utils.LogUtils;
import com.meta.mm.utils.PhoneUtils;
import com.meta.mm.utils.TextUtils;
import com.meta.mm.utils.WatchUtils;

/**
 * Preference Fragment, allowing the user to interact with Meta specific settings, feature settings selection and on
 * device info.
 */
public class PreferenceFragment extends AbstractFragment {

    // Logging
    private static String TAG = LogUtils.makeLogTag(PreferenceFragment.class);

    /**
     * Uniquely identifies the battery status loader callbacks
     */
    private static final int WATCHBATTERY_LOADER_MANAGER_ID = 2;

    /**
     * Uniquely identifies the watch version loader callbacks
     */
    private static final int WATCHVERSION_LOADER_MANAGER_ID = 1;


    /**
     * Uniquely identifies the weather location loader callbacks
     */
    private static final int WEATHERLOCATIONS_LOADER_MANAGER_ID = 3;

    /**
     * Uniquely identifies the calendar loader callbacks
     */
    private static final int CALENDARS_LOADER_MANAGER_ID = 4;

    /**
     * Uniquely identifies the stocks loader callbacks
     */
    private static final int STOCKS_LOADER_MANAGER_ID = 5;

    /**
     * Uniquely identifies the sports loader callbacks
     */
    private static final int SPORTS_LOADER_MANAGER_ID = 6;

    /**
     * Uniquely identifies the worldtimes loader callbacks
     */
    private static final int WORLDTIME_LOADER_MANAGER_ID = 7;


    /**
     * Preferred music application sub text
     */
    private TextView mMusicSubTextView;

    /**
     * Watch battery level text
     */
    private TextView mWatchBatteryTextView;

    /**
     * The build number of the watch
     */
    private String mWatchBuildNumberText;

    /**
     * Watch version text view
     */
    private TextView mWatchVersionTextView;

    /**
     * Weather location sub text to update
     */
    private TextView mWeatherLocationsSubTextView;

    /**
     * Calendar sub text to update
     */
    private TextView mCalendarsSubTextView;

    /**
     * Stocks sub text to update
     */
    private TextView mStocksSubTextView;

    /**
     * Sports sub text to update
     */
    private TextView mSportsSubTextView;

    /**
     * Worldtimes sub text to update
     */
    private TextView mWorldtimeSubTextView;


    /**
     * Application controller
     */
    private ApplicationController mApplicationController;

    /**
     * Interface to communicate with the hosting Activity
     */
    public interface OnUnpairRequestedListener {
        /**
         * The host activity receives this call only after the user accepts the unpair confirmation
         * dialog; onAttach makes sure the host implements this interface.
         */
        public void onUnpairRequested();
    }

    /**
     * Metawatch bluetooth controller
     */
    private MetawatchBluetoothController mMetawatchBluetoothController;

    /**
     * Holds the host activity cast in onAttach; the unpair runnable calls it without a null check,
     * relying on onAttach having thrown for any host that does not implement the interface.
     */
    private OnUnpairRequestedListener mOnUnpairRequestedListener;

    /**
     * Weather controller
     */
    private WeatherController mWeatherController;

    /**
     * Stock controller
     */
    private StockController mStockController;

    /**
     * Sport Controller
     */
    private SportController mSportController;

    /**
     * Worldtime Controller
     */
    private WorldTimeController mWorldTimeController;

    /**
     * Calendar controller
     */
    private CalendarController mCalendarController;

    /**
     * OnClickListener which handles most UI interaction
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // One listener serves every clickable row; the clicked view's id selects the action,
            // and an id not listed here falls through with no effect.
            switch (v.getId()) {
                case R.id.fragment_preference_weather_preferences_button:
                    // Each feature row opens its own settings activity; the sub text for that row
                    // is refreshed when this fragment resumes after the user returns.
                    openWeatherSettings();
                    break;
                case R.id.fragment_preference_calendar_preferences_button:
                    openCalendarSettings();
                    break;
                case R.id.fragment_preference_stock_preferences_button:
                    openStockSettings();
                    break;
                case R.id.fragment_preference_sport_preferences_button:
                    openSportSettings();
                    break;
                case R.id.fragment_preference_worldtime_preferences_button:
                    openWorldtimeSettings();
                    break;
                case R.id.fragment_preference_music_preferences_button:
                    openMusicSettings();
                    break;
                case R.id.fragment_preference_remove_paired_watch_button:
                    // The unpair request is wrapped in a runnable handed to the dialog, so the
                    // host is notified only from the dialog's accept action and not when the
                    // dialog is dismissed or cancelled.
                    Runnable unpairRunnable = new Runnable() {
                        @Override
                        public void run() {
                            mOnUnpairRequestedListener.onUnpairRequested();
                        }
                    };

                    DialogUtils.createAcceptCancelDialog(getActivity(), null, null,
                            getString(R.string.preference_unpair_dialog_text), null, null, null, unpairRunnable);
                    break;
                case R.id.fragment_preference_help_button:
                    openHelpAndTroubleshootingView();
                    break;
                case R.id.fragment_preference_contact_support_button:
                    openContactSupportDialog();
                    break;
                case R.id.fragment_preference_tutorial_button:
                    openTutorial();
                    break;
            }
        }

    };

    /**
     * Manages the calendars subtext loading
     */
    private LoaderManager.LoaderCallbacks<CalendarList> mCalendarsLoaderCallbacks = new LoaderManager.LoaderCallbacks<CalendarList>() {

        @Override
        public Loader<CalendarList> onCreateLoader(int id, Bundle args) {
            Loader<CalendarList> loader = null;
            // Returns null for any id other than the calendar id; ids must stay distinct across
            // all four callback objects because they share the fragment's single LoaderManager.
            switch (id) {
                case CALENDARS_LOADER_MANAGER_ID:
                    // Hide sub text
                    mCalendarsSubTextView.setAlpha(0f);

                    // The sub text is made fully transparent before loading starts so
                    // onLoadFinished can fade the new summary in rather than showing the previous
                    // text.
                    loader = mCalendarController.getCalendarsLoader();
                    break;
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<CalendarList> loader, CalendarList calendarList) {
            switch (loader.getId()) {
                case CALENDARS_LOADER_MANAGER_ID:
                    // A null list, a null enabled list and an empty list all show the empty text;
                    // exactly one enabled calendar shows its name, and two or more show the count,
                    // e.g. three enabled calendars format the multiple string with 3.
                    if (calendarList == null || calendarList.getEnabledCalendarList() == null ||
                            calendarList.getEnabledCalendarList().size() == 0) {
                        mCalendarsSubTextView.setText(R.string.preference_calendar_preferences_subtext_empty);
                    } else if (calendarList.getEnabledCalendarList().size() == 1) {
                        mCalendarsSubTextView.setText(getString(R.string.preference_calendar_preferences_subtext_one,
                                calendarList.getEnabledCalendarList().get(0).getName()));
                    } else {
                        mCalendarsSubTextView.setText(
                                getString(R.string.preference_calendar_preferences_subtext_multiple,
                                        calendarList.getEnabledCalendarList().size()));
                    }
                    // mLongAnimationDuration is not declared in this class, so it comes from
                    // AbstractFragment; the fade returns the alpha that onCreateLoader set to 0
                    // back to 1.
                    mCalendarsSubTextView.animate().alpha(1).setDuration(mLongAnimationDuration).start();
                    break;
            }
            // Destroying the loader after delivery means the next restartLoader in onResume builds
            // a fresh one, and no further results reach this row while it is not being refreshed.
            getLoaderManager().destroyLoader(loader.getId());
        }

        @Override
        public void onLoaderReset(Loader<CalendarList> loader) {
            // Only logs; the sub text keeps whatever was last written to it.
            LogUtils.LOGD(TAG, "onLoaderReset: " + loader.getId());

        }
    };

    /**
     * Manages the weather locations, stocks, sports and worldtimes subtext loading
     */
    private LoaderManager.LoaderCallbacks<SearchableCollection> mSearchableLoaderCallbacks = new LoaderManager.LoaderCallbacks<SearchableCollection>() {

        @Override
        public Loader<SearchableCollection> onCreateLoader(int id, Bundle args) {
            Loader<SearchableCollection> loader = null;
            // One callback object serves four loaders; the id picks both the controller that
            // supplies the loader and the sub text view that is hidden, and onLoadFinished must
            // switch on the same ids.
            switch (id) {
                case WEATHERLOCATIONS_LOADER_MANAGER_ID:
                    // Hide sub text
                    mWeatherLocationsSubTextView.setAlpha(0f);

                    // The weather, stock, sport and worldtime loaders all deliver a
                    // SearchableCollection, which is why they can share these callbacks.
                    loader = mWeatherController.getSavedWeatherLocationsLoader();
                    break;
                case STOCKS_LOADER_MANAGER_ID:
                    // Hide sub text
                    mStocksSubTextView.setAlpha(0f);

                    loader = mStockController.getSavedStocksLoader();
                    break;
                case SPORTS_LOADER_MANAGER_ID:
                    // Hide sub text
                    mSportsSubTextView.setAlpha(0f);

                    loader = mSportController.getSavedSportTeamsLoader();
                    break;
                case WORLDTIME_LOADER_MANAGER_ID:
                    // Hide sub text
                    mWorldtimeSubTextView.setAlpha(0f);

                    loader = mWorldTimeController.getSavedWorldTimesLoader();
                    break;
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<SearchableCollection> loader,
                                   SearchableCollection searchableCollection) {
            switch (loader.getId()) {
                case WEATHERLOCATIONS_LOADER_MANAGER_ID:
                    // The weather row first checks the phone's location service; when it is off,
                    // the saved locations are not summarised and a location-disabled text is shown
                    // instead.
                    if (PhoneUtils.isLocationServiceEnabled(getApplicationContext())) {
                        // Unlike the stock, sport and worldtime rows, the single-item weather text
                        // is formatted with the item count (1) rather than the first item's name.
                        if (searchableCollection == null || searchableCollection.getSearchedItems().isEmpty()) {
                            mWeatherLocationsSubTextView.setText(R.string.preference_weather_preferences_subtext_empty);
                        } else if (searchableCollection.getSearchedItems().size() == 1) {
                            mWeatherLocationsSubTextView
                                    .setText(getString(R.string.preference_weather_preferences_subtext_one,
                                            searchableCollection.getSearchedItems().size()));
                        } else {
                            mWeatherLocationsSubTextView.setText(getString(
                                    R.string.preference_weather_preferences_subtext_multiple,
                                    searchableCollection.getSearchedItems().size()));
                        }
                        // Clearing all four compound drawables removes a warning icon left from an
                        // earlier resume when location services were off.
                        mWeatherLocationsSubTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    } else {
                        mWeatherLocationsSubTextView.setText(R.string.preference_weather_preferences_subtext_location_disabled);
                        // The warning icon goes in the left drawable slot; the other three slots
                        // are cleared with 0.
                        mWeatherLocationsSubTextView.setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.icon_warning, 0, 0, 0);
                    }

                    mWeatherLocationsSubTextView.animate().alpha(1).setDuration(mLongAnimationDuration).start();
                    break;
                case STOCKS_LOADER_MANAGER_ID:
                    // Same three-way choice as the calendar row: null or empty shows the empty
                    // text, one saved stock shows that stock's getName(), and more show the count,
                    // e.g. four saved stocks format the multiple string with 4.
                    if (searchableCollection == null || searchableCollection.getSearchedItems().isEmpty()) {
                        mStocksSubTextView.setText(R.string.preference_stock_preferences_subtext_empty);
                    } else if (searchableCollection.getSearchedItems().size() == 1) {
                        mStocksSubTextView.setText(getString(R.string.preference_stock_preferences_subtext_one,
                                searchableCollection.getSearchedItems().get(0).getName()));
                    } else {
                        mStocksSubTextView.setText(getString(R.string.preference_stock_preferences_subtext_multiple,
                                searchableCollection.getSearchedItems().size()));
                    }
                    mStocksSubTextView.animate().alpha(1).setDuration(mLongAnimationDuration).start();
                    break;
                case SPORTS_LOADER_MANAGER_ID:
                    // Sport teams follow the same empty, single-name and count rule as stocks.
                    if (searchableCollection == null || searchableCollection.getSearchedItems().isEmpty()) {
                        mSportsSubTextView.setText(R.string.preference_sport_preferences_subtext_empty);
                    } else if (searchableCollection.getSearchedItems().size() == 1) {
                        mSportsSubTextView.setText(getString(R.string.preference_sport_preferences_subtext_one,
                                searchableCollection.getSearchedItems().get(0).getName()));
                    } else {
                        mSportsSubTextView.setText(getString(R.string.preference_sport_preferences_subtext_multiple,
                                searchableCollection.getSearchedItems().size()));
                    }
                    mSportsSubTextView.animate().alpha(1).setDuration(mLongAnimationDuration).start();
                    break;
                case WORLDTIME_LOADER_MANAGER_ID:
                    // Worldtimes follow the same empty, single-name and count rule as stocks and
                    // sports.
                    if (searchableCollection == null || searchableCollection.getSearchedItems().isEmpty()) {
                        mWorldtimeSubTextView.setText(R.string.preference_worldtime_preferences_subtext_empty);
                    } else if (searchableCollection.getSearchedItems().size() == 1) {
                        mWorldtimeSubTextView.setText(getString(R.string.preference_worldtime_preferences_subtext_one,
                                searchableCollection.getSearchedItems().get(0).getName()));
                    } else {
                        mWorldtimeSubTextView.setText(
                                getString(R.string.preference_worldtime_preferences_subtext_multiple,
                                        searchableCollection.getSearchedItems().size()));
                    }
                    mWorldtimeSubTextView.animate().alpha(1).setDuration(mLongAnimationDuration).start();
                    break;
            }
            // As with calendars, the loader is destroyed after each delivery so every resume
            // starts from a fresh restartLoader.
            getLoaderManager().destroyLoader(loader.getId());
        }

        @Override
        public void onLoaderReset(Loader<SearchableCollection> loader) {
            LogUtils.LOGD(TAG, "onLoaderReset: " + loader.getId());
        }
    };

    /**
     * Manages the watch battery charge loading
     */
    private LoaderManager.LoaderCallbacks<Cursor> mBatteryStatusLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            Loader<Cursor> loader = null;
            switch (id) {
                case WATCHBATTERY_LOADER_MANAGER_ID:
                    // The battery loader comes from the Bluetooth controller, which
                    // onActivityCreated obtains whatever features are supported.
                    loader = mMetawatchBluetoothController.getBatteryStatusCursorLoader();
                    break;
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            switch (loader.getId()) {
                case WATCHBATTERY_LOADER_MANAGER_ID:
                    // A null cursor, or one with no first row, means no battery status is
                    // available; -1 is passed because changeBatteryStatusIndicator treats anything
                    // outside 0 to 100 as unknown.
                    if (cursor == null || !cursor.moveToFirst()) {
                        // Set battery level as unknown
                        changeBatteryStatusIndicator(-1);
                    } else {
                        // The status object is built from the cursor after moveToFirst has
                        // positioned it on the first row.
                        WatchBatteryStatus watchBatteryStatus = new WatchBatteryStatusBaseImpl(cursor);
                        changeBatteryStatusIndicator(watchBatteryStatus.getChargePercentage());
                    }
                    // This loader is not destroyed after delivery, unlike the feature loaders, so
                    // it stays registered and any later result it delivers updates the indicator
                    // again.
                    break;
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            LogUtils.LOGD(TAG, "onLoaderReset: " + loader.getId());
        }
    };

    /**
     * Manages the watch version loading
     */
    private LoaderManager.LoaderCallbacks<byte[]> mWatchVersionLoaderCallbacks = new LoaderManager.LoaderCallbacks<byte[]>() {

        @Override
        public Loader<byte[]> onCreateLoader(int id, Bundle args) {
            Loader<byte[]> loader = null;
            switch (id) {
                case WATCHVERSION_LOADER_MANAGER_ID:
                    // The version loader also comes from the Bluetooth controller and delivers the
                    // raw version bytes of the paired watch.
                    loader = mMetawatchBluetoothController.getPairedWatchVersionInfoLoader();
                    break;
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<byte[]> loader, byte[] watchVersionBytes) {
            switch (loader.getId()) {
                case WATCHVERSION_LOADER_MANAGER_ID:
                    // Both the displayed firmware version and the build number are parsed from the
                    // same byte array; an empty parsed version shows the not_available text
                    // instead.
                    String versionString = WatchUtils.parseWatchFirmwareVersion(watchVersionBytes);
                    mWatchVersionTextView.setText((TextUtils.isEmpty(versionString)) ? getString(R.string
                            .not_available) : versionString);
                    // Stored for openContactSupportDialog, which checks it for emptiness to decide
                    // whether to send the support email immediately.
                    mWatchBuildNumberText = WatchUtils.parseWatchBuildNumber(watchVersionBytes);
                    break;
            }
        }

        @Override
        public void onLoaderReset(Loader<byte[]> loader) {
            // Only logs; the version text and the stored build number keep their last values.
            LogUtils.LOGD(TAG, "onLoaderReset: " + loader.getId());
        }
    };

    @Override
    public void onAttach(Activity activity) {
        // The superclass runs first, then the host is checked.
        super.onAttach(activity);

        // Verify that the host activity implements the callback interface
        try {
            // Casting here makes a host that lacks the interface fail at attach time, with a
            // message naming that activity, rather than later when unpair is accepted.
            mOnUnpairRequestedListener = (OnUnpairRequestedListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement mOnUnpairRequestedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(
                R.layout.fragment_preference, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The Bluetooth controller is obtained unconditionally because the watch version and
        // battery loaders use it whatever features are supported.
        mMetawatchBluetoothController = MetawatchBluetoothControllerImpl.getInstance(getApplicationContext());
        // Each feature controller is left null when its feature is unsupported; initUI and
        // onResume test these fields for null to skip that feature's music lookup or loader.
        if (!MetaConstants.unsupportedFeatures.contains(FeatureRegistry.WEATHER)) {
            mWeatherController = WeatherControllerImpl.getInstance(getApplicationContext());
        }
        if (!MetaConstants.unsupportedFeatures.contains(FeatureRegistry.CALENDAR)) {
            mCalendarController = CalendarManager.getInstance(getApplicationContext());
        }
        if (!MetaConstants.unsupportedFeatures.contains(FeatureRegistry.MUSIC)) {
            mApplicationController = ApplicationControllerImpl.getInstance(getApplicationContext());
        }
        if (!MetaConstants.unsupportedFeatures.contains(FeatureRegistry.STOCK)) {
            mStockController = StockControllerImpl.getInstance(getApplicationContext());
        }
        if (!MetaConstants.unsupportedFeatures.contains(FeatureRegistry.SPORT)) {
            mSportController = SportControllerImpl.getInstance(getApplicationContext());
        }
        if (!MetaConstants.unsupportedFeatures.contains(FeatureRegistry.WORLDTIME)) {
            mWorldTimeController = WorldtimeControllerImpl.getInstance(getApplicationContext());
        }

        // initUI runs last because it reads mApplicationController and starts loaders whose
        // callbacks use mMetawatchBluetoothController.
        initUI(savedInstanceState);
    }

    /**
     * The override is empty, so this fragment makes no action bar changes of its own.
     */
    @Override
    protected void setupActionBar(ActionBar actionBar) {
    }

    @Override
    protected void initUI(Bundle savedInstanceState) {
        // findViewById is not declared in this class; it is called after onCreateView has returned
        // the inflated layout, which is why view binding happens here and not in onCreateView.
        TextView appVersionTextView = (TextView) findViewById(R.id.fragment_preference_statusbar_app_version_text);
        mWatchBatteryTextView = (TextView) findViewById(
                R.id.fragment_preference_statusbar_battery_charge_text);
        mWatchVersionTextView = (TextView) findViewById(
                R.id.fragment_preference_statusbar_watch_version_text);

        // Grab sub text
        mWeatherLocationsSubTextView = (TextView) findViewById(
                R.id.fragment_preference_weather_preferences_button_subtitle);
        mCalendarsSubTextView = (TextView) findViewById(
                R.id.fragment_preference_calendar_preferences_button_subtitle);
        mMusicSubTextView = (TextView) findViewById(
                R.id.fragment_preference_music_preferences_button_subtitle);
        mStocksSubTextView = (TextView) findViewById(
                R.id.fragment_preference_stock_preferences_button_subtitle);
        mSportsSubTextView = (TextView) findViewById(
                R.id.fragment_preference_sport_preferences_button_subtitle);
        mWorldtimeSubTextView = (TextView) findViewById(
                R.id.fragment_preference_worldtime_preferences_button_subtitle);

        // Add click listeners
        RelativeLayout weather = (RelativeLayout) findViewById(
                R.id.fragment_preference_weather_preferences_button);
        // Rows of unsupported features are hidden with GONE so they take no layout space; their
        // click listeners are still set, but a GONE view receives no clicks.
        if (MetaConstants.unsupportedFeatures.contains(FeatureRegistry.WEATHER)) {
            weather.setVisibility(View.GONE);
        }
        weather.setOnClickListener(mOnClickListener);
        RelativeLayout calendar = (RelativeLayout) findViewById(
                R.id.fragment_preference_calendar_preferences_button);
        if (MetaConstants.unsupportedFeatures.contains(FeatureRegistry.CALENDAR)) {
            calendar.setVisibility(View.GONE);
        }
        calendar.setOnClickListener(mOnClickListener);
        RelativeLayout music = (RelativeLayout) findViewById(
                R.id.fragment_preference_music_preferences_button);
        if (MetaConstants.unsupportedFeatures.contains(FeatureRegistry.MUSIC)) {
            music.setVisibility(View.GONE);
        }
        music.setOnClickListener(mOnClickListener);
        RelativeLayout stocks = (RelativeLayout) findViewById(
                R.id.fragment_preference_stock_preferences_button);
        if (MetaConstants.unsupportedFeatures.contains(FeatureRegistry.STOCK)) {
            stocks.setVisibility(View.GONE);
        }
        stocks.setOnClickListener(mOnClickListener);
        RelativeLayout sports = (RelativeLayout) findViewById(
                R.id.fragment_preference_sport_preferences_button);
        if (MetaConstants.unsupportedFeatures.contains(FeatureRegistry.SPORT)) {
            sports.setVisibility(View.GONE);
        }
        sports.setOnClickListener(mOnClickListener);
        RelativeLayout worldtime = (RelativeLayout) findViewById(
                R.id.fragment_preference_worldtime_preferences_button);
        if (MetaConstants.unsupportedFeatures.contains(FeatureRegistry.WORLDTIME)) {
            worldtime.setVisibility(View.GONE);
        }
        worldtime.setOnClickListener(mOnClickListener);
        findViewById(R.id.fragment_preference_remove_paired_watch_button)
                .setOnClickListener(mOnClickListener);
        // Help, contact support and tutorial rows have no feature check and are always shown and
        // wired.
        findViewById(R.id.fragment_preference_help_button).setOnClickListener(mOnClickListener);
        findViewById(R.id.fragment_preference_contact_support_button).setOnClickListener(
                mOnClickListener);
        findViewById(R.id.fragment_preference_tutorial_button).setOnClickListener(
                mOnClickListener);

        // Set status bar info
        appVersionTextView.setText(MetawatchBluetoothControllerImpl.getInstance(getApplicationContext()).
                getMetaManagerVersionName());

        findViewById(R.id.fragment_preference_music_preferences_button).setOnClickListener(
                mOnClickListener);

        // When MUSIC is unsupported the controller is null, so the lookup is skipped and the
        // not-selected text is shown; otherwise the label of the default application for the
        // "MUSIC" type is shown.
        PackageInfo musicApplication = mApplicationController != null
                ? mApplicationController.getDefaultApplicationForType("MUSIC") : null;
        // Unlike the other feature rows, the music sub text is set once here and not refreshed in
        // onResume.
        if (musicApplication != null) {
            mMusicSubTextView.setText(getString(R.string.preference_music_preferences_subtext_selected,
                    mApplicationController.getLabelForApplication(musicApplication)));
        } else {
            mMusicSubTextView.setText(getString(R.string.preference_music_preferences_subtext_notselected));
        }

        // Initialize loader managers
        getLoaderManager().initLoader(WATCHVERSION_LOADER_MANAGER_ID, null, mWatchVersionLoaderCallbacks);
        // Both status loaders use initLoader, which reuses an existing loader with the same id
        // instead of recreating it; the version loader is started first, but the order in which
        // the two deliver results is not fixed by this code.
        getLoaderManager().initLoader(WATCHBATTERY_LOADER_MANAGER_ID, null, mBatteryStatusLoaderCallbacks);
    }

    @Override
    public void onResume() {
        super.onResume();

        // restartLoader on each resume discards any loader with that id and reloads the saved
        // selections, so returning from a settings activity shows the updated summary; null checks
        // skip features whose controllers were never obtained.
        if (mCalendarController != null) {
            getLoaderManager().restartLoader(CALENDARS_LOADER_MANAGER_ID, null, mCalendarsLoaderCallbacks);
        }
        if (mWeatherController != null) {
            getLoaderManager().restartLoader(WEATHERLOCATIONS_LOADER_MANAGER_ID, null, mSearchableLoaderCallbacks);
        }
        if (mStockController != null) {
            getLoaderManager().restartLoader(STOCKS_LOADER_MANAGER_ID, null, mSearchableLoaderCallbacks);
        }
        if (mSportController != null) {
            getLoaderManager().restartLoader(SPORTS_LOADER_MANAGER_ID, null, mSearchableLoaderCallbacks);
        }
        if (mWorldTimeController != null) {
            getLoaderManager().restartLoader(WORLDTIME_LOADER_MANAGER_ID, null, mSearchableLoaderCallbacks);
        }
    }

    /**
     * Updates the battery status text/icon
     */
    private void changeBatteryStatusIndicator(int chargePercentage) {
        // The raw value is written first, e.g. 42 gives "42%"; for an out-of-range value such as
        // -1 that text is replaced below with the not_available string.
        mWatchBatteryTextView.setText(new StringBuilder().append(chargePercentage).append("%").toString());
        // Only 0 to 100 selects an icon; thresholds step by 5 below 15 and by 10 above, e.g. 42 is
        // not below 35 but is below 45, so image_watch_battery7 is used, while 4 gives
        // image_watch_battery12 and 95 or more gives image_watch_battery1.
        if (chargePercentage >= 0 && chargePercentage <= 100) {
            if (chargePercentage < 5) {
                mWatchBatteryTextView.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.image_watch_battery12, 0, 0, 0);
            } else if (chargePercentage < 10) {
                mWatchBatteryTextView.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.image_watch_battery11, 0, 0, 0);
            } else if (chargePercentage < 15) {
                mWatchBatteryTextView.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.image_watch_battery10, 0, 0, 0);
            } else if (chargePercentage < 25) {
                mWatchBatteryTextView.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.image_watch_battery9, 0, 0, 0);
            } else if (chargePercentage < 35) {
                mWatchBatteryTextView.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.image_watch_battery8, 0, 0, 0);
            } else if (chargePercentage < 45) {
                mWatchBatteryTextView.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.image_watch_battery7, 0, 0, 0);
            } else if (chargePercentage < 55) {
                mWatchBatteryTextView.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.image_watch_battery6, 0, 0, 0);
            } else if (chargePercentage < 65) {
                mWatchBatteryTextView.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.image_watch_battery5, 0, 0, 0);
            } else if (chargePercentage < 75) {
                mWatchBatteryTextView.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.image_watch_battery4, 0, 0, 0);
            } else if (chargePercentage < 85) {
                mWatchBatteryTextView.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.image_watch_battery3, 0, 0, 0);
            } else if (chargePercentage < 95) {
                mWatchBatteryTextView.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.image_watch_battery2, 0, 0, 0);
            } else {
                mWatchBatteryTextView.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.image_watch_battery1, 0, 0, 0);
            }
        } else {
            // Unknown charging level
            mWatchBatteryTextView.setText(getString(R.string.not_available));
        }
    }

    /**
     * The email action is built once and either run directly or handed to a dialog, so both paths
     * send the same intent with whatever build number is stored when the action runs.
     */
    private void openContactSupportDialog() {
        final Runnable sendingEmailAction = new Runnable() {
            @Override
            public void run() {
                try {
                    // ApplicationUtil builds the support intent from the application context and
                    // the stored build number; when no activity can handle it, an error dialog is
                    // shown instead of letting the exception escape.
                    startActivity(ApplicationUtil.getContactSupportIntent(getApplicationContext(),
                            mWatchBuildNumberText));
                } catch (ActivityNotFoundException e) {
                    DialogUtils.createAcceptDialog(getActivity(), getString(R.string.dialog_error), null,
                            getString(R.string.activity_not_found_error_text), null, null);
                }
            }
        };
        // mWatchBuildNumberText stays unset until the watch version loader delivers, so an early
        // tap shows the dialog with the contact_support_require_watch_version text, which carries
        // the email action as its final argument.
        if (TextUtils.isEmpty(mWatchBuildNumberText)) {
            DialogUtils.createAcceptDialog(getActivity(), null, null,
                    getString(R.string.contact_support_require_watch_version), null, sendingEmailAction);
        } else {
            sendingEmailAction.run();
        }
    }

    /**
     * WebviewActivity receives its title and URL through the two string extras, both taken from
     * string resources.
     */
    private void openHelpAndTroubleshootingView() {
        Intent intent = new Intent(getApplicationContext(), WebviewActivity.class);
        intent.putExtra("com.meta.mm.webview_title",
                getString(R.string.preference_help_and_troubleshooting));
        intent.putExtra("com.meta.mm.webview_url", getString(R.string.help_url));
        // The three-argument startActivity is not declared in this class; it takes an enter and an
        // exit animation resource, and every screen this fragment opens passes the same slide-left
        // pair.
        startActivity(intent, R.anim.activity_slidein_left, R.anim.activity_slideout_left);
    }

    /**
     * The tutorial activity is started with no extras.
     */
    private void openTutorial() {
        Intent intent = new Intent(getApplicationContext(), TutorialActivity.class);
        startActivity(intent, R.anim.activity_slidein_left, R.anim.activity_slideout_left);
    }

    /**
     * Each open*Settings method starts its settings activity from the application context with the
     * same slide-left animations; none takes arguments or reads fragment state.
     */
    private void openWeatherSettings() {
        startActivity(new Intent(getApplicationContext(), WeatherSettingsActivity.class),
                R.anim.activity_slidein_left, R.anim.activity_slideout_left);
    }

    /**
     * Reached only from the calendar row, which is hidden when CALENDAR is unsupported.
     */
    private void openCalendarSettings() {
        startActivity(new Intent(getApplicationContext(), CalendarSettingsActivity.class),
                R.anim.activity_slidein_left, R.anim.activity_slideout_left);
    }

    /**
     * After returning from this screen, the music sub text is not recomputed, because it is set
     * only in initUI.
     */
    private void openMusicSettings() {
        startActivity(new Intent(getApplicationContext(), MusicPlayerSettingsActivity.class),
                R.anim.activity_slidein_left, R.anim.activity_slideout_left);
    }

    private void openStockSettings() {
        startActivity(new Intent(getApplicationContext(), StockSettingsActivity.class),
                R.anim.activity_slidein_left, R.anim.activity_slideout_left);
    }

    private void openSportSettings() {
        startActivity(new Intent(getApplicationContext(), SportTeamSettingsActivity.class),
                R.anim.activity_slidein_left, R.anim.activity_slideout_left);
    }

    /**
     * Reached only from the worldtime row, whose summary onResume refreshes when the user comes
     * back.
     */
    private void openWorldtimeSettings() {
        startActivity(new Intent(getApplicationContext(), WorldtimeSettingsActivity.class),
                R.anim.activity_slidein_left, R.anim.activity_slideout_left);
    }

}
