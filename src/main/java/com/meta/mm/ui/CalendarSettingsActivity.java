/*
 * Shows the calendars returned by the calendar controller's loader and toggles a calendar's
 * enabled status when its row is tapped, never letting the last enabled calendar be turned off.
 * The loader is restarted in every onResume, so the list is reloaded each time the screen comes
 * back to the front. onLoadFinished keeps the result in mCalendarList and switches between the
 * list and an empty-state text. The click listener indexes mCalendarList by row position, so
 * adapter rows and list entries must keep the same order. Losing the watch connection closes the
 * screen.
 */
package com.meta.mm.ui;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.meta.mm.R;
import com.meta.mm.controller.CalendarController;
import com.meta.mm.managers.CalendarManager;
import com.meta.mm.model.calendar.Calendar;
import com.meta.mm.model.calendar.CalendarList;
import com.meta.mm.ui.adapter.CalendarListAdapter;
import com.meta.mm.utils.LogUtils;

/**
 * Calendar settings activity. It simply shows a list of calendars so the
 * user can choose the ones he wants to enable or disable
 *
 *
 */
public class CalendarSettingsActivity extends AbstractWatchConnectionCallbackActivity {
    /**
     * LOG_TAG
     */
    private static final String TAG = LogUtils.makeLogTag(CalendarSettingsActivity.class);
    /**
     * Loader manager ID
     */
    private static final int CALENDARS_LOADER_MANAGER_ID = 1;
    /**
     * Calendar Controller
     */
    private CalendarController mCalendarController;
    /**
     * Calendar List adapter
     */
    private CalendarListAdapter mCalendarListAdapter;
    /**
     * Calendar list view
     */
    private ListView mCalendarListView;
    /**
     * Textview shown when no calendars found
     */
    private TextView mNoCalendarsTextview;
    /**
     * Current calendar list
     */
    private CalendarList mCalendarList;
    /**
     * List click action listener
     */
    private AdapterView.OnItemClickListener mOnItemClickListener =
            new AdapterView.OnItemClickListener() {
                // Flips the tapped calendar's status. Enabling always goes through; disabling only
                // when more than one calendar is enabled, e.g. with two enabled one can be turned
                // off, with one enabled the tap does nothing and shows no message. The row
                // position is used directly as the index into mCalendarList, which holds because
                // the list view has no header rows.
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position,
                        long l) {
                    Calendar calendar = mCalendarList.get(position);
                    final boolean isChecked = !calendar.isEnabled();
                    if (isChecked) {
                        calendar.setStatus(true);
                        // The status passed to the controller is read back from the calendar after
                        // setStatus, so the controller and the model agree; notifyDataSetChanged
                        // then redraws the rows.
                        mCalendarController.changeCalendarStatus(calendar, calendar.isEnabled());
                        mCalendarListAdapter.notifyDataSetChanged();
                    } else {
                        if (mCalendarList.getEnabledCalendarList().size() > 1) {
                            calendar.setStatus(false);
                            mCalendarController.changeCalendarStatus(calendar,
                                    calendar.isEnabled());
                            mCalendarListAdapter.notifyDataSetChanged();
                        }
                    }
                }
            };
    /**
     * Loader manager
     */
    private LoaderManager.LoaderCallbacks<CalendarList> mCalendarsLoaderCallbacks =
            new LoaderManager.LoaderCallbacks<CalendarList>() {

                // Only CALENDARS_LOADER_MANAGER_ID is mapped, to the controller's calendars
                // loader; any other id yields a null loader.
                @Override
                public Loader<CalendarList> onCreateLoader(int i, Bundle bundle) {
                    Loader<CalendarList> loader = null;
                    switch (i) {
                        case CALENDARS_LOADER_MANAGER_ID:
                            loader = mCalendarController.getCalendarsLoader();
                            break;
                        default:
                            break;
                    }
                    return loader;
                }

                @Override
                public void onLoadFinished(Loader<CalendarList> loader,
                        CalendarList calendarList) {
                    switch (loader.getId()) {
                        case CALENDARS_LOADER_MANAGER_ID:
                            mCalendarList = calendarList;
                            // A null result and an empty list are treated alike, hiding the list
                            // and showing the no-calendars text.
                            if (mCalendarList == null || mCalendarList.getCalendarList().isEmpty()) {
                                mCalendarListView.setVisibility(View.GONE);
                                mNoCalendarsTextview.setVisibility(View.VISIBLE);
                            } else {
                                mCalendarListView.setVisibility(View.VISIBLE);
                                mCalendarListAdapter.setCalendarList(calendarList.getCalendarList
                                        ());
                                mNoCalendarsTextview.setVisibility(View.GONE);
                            }
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onLoaderReset(Loader<CalendarList> loader) {
                    LogUtils.LOGD(TAG, "onLoaderReset: " + loader.getId());
                }
            };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setTitleToActionBar(R.string.activity_label_calendarsettings);
        setContentView(R.layout.activity_list);
        mCalendarController = CalendarManager.getInstance(getApplicationContext());
        initUI(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // restartLoader rather than initLoader drops the previous result and loads again on each
        // resume, so calendar changes made outside this screen show up.
        getLoaderManager().restartLoader(CALENDARS_LOADER_MANAGER_ID, null,
                mCalendarsLoaderCallbacks);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_slidein_right, R.anim.activity_slideout_right);
    }

    @Override
    protected void onWatchConnected() {

    }

    @Override
    protected void onWatchDisconnected() {
        finish();
    }

    @Override
    protected void onWatchConnecting() {

    }

    /**
     * Called from onCreate after setContentView, since the shared list layout provides both the
     * list and the empty-state text view.
     */
    @Override
    protected void initUI(Bundle savedInstanceState) {
        mCalendarListView = (ListView) findViewById(R.id.activity_list_list);
        mNoCalendarsTextview = (TextView) findViewById(R.id.activity_list_noitems_text);
        mCalendarListAdapter = new CalendarListAdapter(this);
        mCalendarListView.setAdapter(mCalendarListAdapter);
        // The item click listener reads mCalendarList, which stays null until the first load
        // finishes.
        mCalendarListView.setOnItemClickListener(mOnItemClickListener);

        // The shared list layout's empty text is set here to the calendar-specific message; it is
        // only shown when a load returns no calendars.
        mNoCalendarsTextview.setText(R.string.calendar_settings_no_calendars_found);
    }
}
