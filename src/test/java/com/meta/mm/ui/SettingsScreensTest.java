/*
 * Robolectric tests that drive the weather, stock, sport team, world time, calendar and music
 * player settings activities the way a user would, then check both the screen and what the
 * controllers saved. Before each test, setUp resets the singletons, starts StandInServer and a
 * service with a StandInWatch, pairs it and waits until it is connected. The helpers read item
 * rows from the shared settings ListView, leaving out headers and the footer, and act by clicking,
 * dispatching touch events and passing search results back. Most tests end by polling a controller
 * for the saved list and reading the SETTINGS_CHANGED broadcasts. DeviceCalendars serves two
 * calendars and records the arguments of every events query.
 */
package com.meta.mm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.meta.mm.R;
import com.meta.mm.TestHost;
import com.meta.mm.controller.impl.MetawatchBluetoothControllerImpl;
import com.meta.mm.controller.impl.SportControllerImpl;
import com.meta.mm.controller.impl.StockControllerImpl;
import com.meta.mm.controller.impl.WorldtimeControllerImpl;
import com.meta.mm.controller.impl.WeatherControllerImpl;
import com.meta.mm.model.finance.impl.YahooStockSymbol;
import com.meta.mm.model.location.Location;
import com.meta.mm.model.search.Searchable;
import com.meta.mm.model.worldtime.Worldtime;
import com.meta.mm.stub.StandInServer;
import com.meta.mm.stub.StandInWatch;
import com.meta.mm.utils.WorldtimeUtils;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The settings screens for weather, stocks, sport teams, world time, calendars and music player. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {
    /**
     * The action settingsChanged() filters on; any other broadcast is ignored when counting
     * settings changes.
     */
    private static final String SETTINGS_CHANGED = "com.meta.mm.action.SETTINGS_CHANGED";
    private Context mApp;
    private StandInWatch mWatch;

    /**
     * The singletons are reset before any controller instance is fetched below, so the instances
     * used in a test are the ones created after the reset.
     */
    @Before
    public void setUp() throws Exception {
        TestHost.resetSingletons();
        StandInServer.start();
        mApp = RuntimeEnvironment.getApplication();
        mWatch = TestHost.startServiceWithWatch();
        // The OTA flag is set to done before the watch is paired, so pairing starts with the
        // update already counted as done.
        MetawatchBluetoothControllerImpl.getInstance(mApp).setOTAWasDone(true);
        TestHost.pair(mWatch);
        // Setup fails unless the watch reaches connection state 2 within 10 s; the OTA tests use
        // the same value when they wait for the watch to come back.
        assertTrue(StandInWatch.idleUntil(() -> mWatch.connectionState() == 2, 10000));
    }

    @After
    public void tearDown() {
        // Only the watch is shut down here; the server and the singletons are reset again by the
        // next setUp.
        mWatch.shutdown();
    }

    private static void idle(long ms) {
        // Moves the main looper's clock forward by ms and runs every task that falls due in that
        // span, which lets typing delays and row animations finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The settings categories broadcast as SETTINGS_CHANGED so far. */
    private List<String> settingsChanged() {
        // The shadow application keeps every broadcast sent since the test began, in order, so
        // this list only grows during a test and each call rebuilds it from the start.
        final List<String> categories = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (SETTINGS_CHANGED.equals(i.getAction())) {
                categories.add(i.getStringExtra("com.meta.mm.extra.SETTINGS_CATEGORY"));
            }
        }
        return categories;
    }

    private static ListView list(Activity settings) {
        // Every searchable settings screen uses this one list id, so the helpers below work on all
        // of them.
        return (ListView) settings.findViewById(R.id.activity_abstractsearchablesettings_list);
    }

    /** The item rows of a settings list, in order (headers and footer left out). */
    private static List<Searchable> rows(Activity settings) {
        final ListView list = list(settings);
        final List<Searchable> rows = new ArrayList<>();
        // Skips the headers at the front and the footers at the end; with 1 header, 4 items and 1
        // footer the count is 6 and i runs from 1 to 4.
        for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
            rows.add((Searchable) list.getItemAtPosition(i));
        }
        return rows;
    }

    /** Opens a settings screen and waits for its saved items. */
    private static <A extends AbstractSearchableSettingsActivity<?>> A openSettings(Class<A> type) {
        // setup() takes the activity through create, start and resume before the test touches it.
        final A settings = Robolectric.buildActivity(type).setup().get();
        // The footer is added once the saved items are shown; the wait's result is ignored, so a
        // later assert is what fails if loading stalls.
        StandInWatch.idleUntil(() -> list(settings).getFooterViewsCount() > 0, 5000);
        return settings;
    }

    /** The footer: separator, [explanation], separator, add button, separator, maximum text. */
    private static ViewGroup footer(Activity settings) {
        final ListView list = list(settings);
        // The footer is the adapter's last position; getView with no view to reuse builds it
        // afresh, so its texts match the current item count.
        return (ViewGroup) list.getAdapter().getView(list.getCount() - 1, null, list);
    }

    private static TextView findAdd(Activity settings) {
        final ViewGroup footer = footer(settings);
        // Counting from the end keeps the index right whether or not the explanation is present:
        // with 6 children the add button is child 3, with 7 it is child 4.
        return (TextView) footer.getChildAt(footer.getChildCount() - 3);
    }

    private static String maximumText(Activity settings) {
        final ViewGroup footer = footer(settings);
        // The last child holds the maximum text, which is empty while there is still room for
        // another item.
        return ((TextView) footer.getChildAt(footer.getChildCount() - 1)).getText().toString();
    }

    /** The row view of item i on screen. */
    private static View row(Activity settings, int i) {
        final ListView list = list(settings);
        // The list creates no child views until it is measured and laid out, so the size is forced
        // to 480 by 1600 before a row is read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        // Children are numbered from the first visible position and include the headers, hence the
        // header count is added to i.
        return list.getChildAt(list.getHeaderViewsCount() + i - list.getFirstVisiblePosition());
    }

    /** Taps the delete button of item i and lets its slide-out run. */
    private static void delete(Activity settings, int i, int deleteButtonId) {
        // The click only starts the slide-out; the second of idling lets it finish before rows or
        // saved items are read.
        row(settings, i).findViewById(deleteButtonId).performClick();
        idle(1000);
    }

    /** Long-presses item from and drags it down onto item to, as a finger would. */
    private static void drag(Activity settings, int from, int to) {
        final DynamicListView list = (DynamicListView) list(settings);
        final View row = row(settings, from);
        final float x = 20;
        float y = row.getTop() + row.getHeight() / 2f;
        // The down event gives the list a touch point; the long-click listener is then called
        // directly instead of waiting for a long press to time out.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        list.getOnItemLongClickListener().onItemLongClick(list, row, list.getHeaderViewsCount() + from, 0);
        // The drop point is 80% into the target row, measured with the dragged row's height: with
        // the dragged row at top 0 and height 100, y starts at 50, and for a target row at top 100
        // the goal is 180, reached after 26 moves of 5 px.
        final float target = row(settings, to).getTop() + row.getHeight() * 0.8f;
        // Only downward drags are supported; with to above from, the target lies above y and no
        // move is sent.
        while (y < target) {
            y += 5;
            list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The up event ends the drag, and the idle lets the drop and the save it starts run.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, y, 0));
        idle(1000);
    }

    /** Taps "add" on a settings screen and runs the search screen it opens. */
    private static AbstractSearchableSearchActivity openSearch(Activity settings) {
        // At the maximum the add button starts nothing; tests check that by finding no started
        // activity after a click.
        findAdd(settings).performClick();
        // getNextStartedActivityForResult consumes the record, and the intent's component names
        // the search activity class to build.
        final Intent start = shadowOf(settings).getNextStartedActivityForResult().intent;
        // The search activity is built with the very intent the settings screen started, so it
        // receives the extras that screen set.
        return (AbstractSearchableSearchActivity) Robolectric.buildActivity(
                (Class<? extends Activity>) classOf(start), start).setup().get();
    }

    private static EditText field(Activity search) {
        return (EditText) search.findViewById(R.id.activity_abstractsearchablesearch_edittext);
    }

    private static View noResults(Activity search) {
        return search.findViewById(R.id.activity_abstractsearchablesearch_noresult_text);
    }

    /** Types a query, lets the typing delay pass and waits for the stand-in server's answer on screen. */
    private static void type(AbstractSearchableSearchActivity search, String query) {
        // Setting the text starts the search's typing delay; a 900 ms idle is not long enough for
        // the request to go out, while 1000 ms is.
        field(search).setText(query);
        idle(1000);
        // Either answer counts, results in the list or the no-results text shown; with neither
        // within 5 s the test fails.
        assertTrue(StandInWatch.idleUntil(() -> search.mListView.getCount() > 0
                || noResults(search).getVisibility() == View.VISIBLE, 5000));
    }

    /** Taps the result whose name contains the text. */
    private static void tap(AbstractSearchableSearchActivity search, String name) {
        // The first row whose name contains the text is clicked; an AssertionError is thrown when
        // no row matches.
        for (int i = 0; i < search.mListView.getCount(); i++) {
            if (((Searchable) search.mListView.getItemAtPosition(i)).getName().contains(name)) {
                shadowOf(search.mListView).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("no result " + name);
    }

    /** Hands a finished search's result back to the settings screen that started it. */
    private static void returnTo(Activity settings, Activity search) {
        // A pick must have finished the search screen; the result is then delivered to the
        // settings screen with the intent it started, so its onActivityResult runs as it would
        // after a real search.
        assertTrue(search.isFinishing());
        shadowOf(settings).receiveResult(search.getIntent(), shadowOf(search).getResultCode(),
                shadowOf(search).getResultIntent());
    }

    /** Add through the search screen: type, tap the result, return. */
    private static void addThroughSearch(Activity settings, String query, String pick) {
        final AbstractSearchableSearchActivity search = openSearch(settings);
        type(search, query);
        tap(search, pick);
        returnTo(settings, search);
    }

    /** The text of the dialog on screen, or null. */
    private static String dialogText() {
        // Returns null when no dialog has been shown or the latest one is no longer showing.
        final Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        final StringBuilder text = new StringBuilder();
        // Every TextView in the window, title, message and buttons alike, is collected one per
        // line, so callers check with contains.
        collect(dialog.getWindow().getDecorView(), text);
        // Dismissing the dialog makes a later call return null unless a new dialog has been shown.
        dialog.dismiss();
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // Buttons and edit fields are TextViews, so their texts are collected too; other leaf
        // views add nothing.
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    private static Class<?> classOf(Intent intent) {
        try {
            // The class comes from the intent's component name; a missing class turns into an
            // AssertionError.
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static List<String> ids(List<? extends Searchable> items) {
        final List<String> ids = new ArrayList<>();
        for (Searchable item : items) {
            // getStringId is the item's identity in these checks, the symbol for stocks.
            ids.add(item.getStringId());
        }
        return ids;
    }

    @Test
    public void stocksAddDeleteReorderUpToTheMaximum() {
        // The list starts full at four stocks. One is deleted, one is added through search and the
        // first two are swapped; each of those three edits sends one settings broadcast.
        final StockControllerImpl stocks = StockControllerImpl.getInstance(mApp);
        final StockSettingsActivity settings = openSettings(StockSettingsActivity.class);
        assertEquals(List.of("AAPL", "GOOG", "FOSL", "SWGAY"), ids(rows(settings)));
        // At the maximum, the footer text names the limit of 4, and the next click on add starts
        // no search.
        assertEquals(mApp.getString(R.string.stock_settings_maximum_explanation_text, 4), maximumText(settings));
        findAdd(settings).performClick();
        assertEquals(null, shadowOf(settings).getNextStartedActivityForResult());

        // Deleting the third row frees a slot, which empties the maximum text.
        delete(settings, 2, R.id.listitem_stocksettings_deletebutton);
        assertTrue(StandInWatch.idleUntil(() -> stocks.getSavedStocks().size() == 3, 5000));
        assertEquals("", maximumText(settings));
        addThroughSearch(settings, "micro", "Microsoft");
        assertTrue(StandInWatch.idleUntil(() -> stocks.getSavedStocks().size() == 4, 5000));
        // A new item is appended after the existing ones.
        assertEquals(List.of("AAPL", "GOOG", "SWGAY", "MSFT"), ids(rows(settings)));

        // Dragging row 0 onto row 1 swaps the first two entries.
        drag(settings, 0, 1);
        assertEquals(List.of("GOOG", "AAPL", "SWGAY", "MSFT"), ids(rows(settings)));
        // The save happens after the drop, so the test waits for the new first entry before
        // comparing the whole saved list.
        assertTrue(StandInWatch.idleUntil(() -> ids(stocks.getSavedStocks()).get(0).equals("GOOG"), 5000));
        assertEquals(List.of("GOOG", "AAPL", "SWGAY", "MSFT"), ids(stocks.getSavedStocks()));
        // Exactly three broadcasts, all in the stock category, one for the delete, one for the add
        // and one for the reorder.
        assertEquals(List.of("com.meta.mm.extra.SETTINGS_STOCK", "com.meta.mm.extra.SETTINGS_STOCK",
                "com.meta.mm.extra.SETTINGS_STOCK"), settingsChanged());
    }

    private static List<String> addresses(List<? extends Searchable> items) {
        final List<String> names = new ArrayList<>();
        for (Searchable item : items) {
            // Each item is cast to Location, so this helper only takes weather locations.
            names.add(((Location) item).getFormattedAddress());
        }
        return names;
    }

    @Test
    public void weatherLocationsChooseAddDeleteReorder() {
        final LocationManager lm = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        // With both location providers off, the current location cannot be found, and the screen
        // shows its location alert.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        final WeatherControllerImpl weather = WeatherControllerImpl.getInstance(mApp);
        final WeatherSettingsActivity settings = openSettings(WeatherSettingsActivity.class);
        final Spinner spinner = (Spinner) settings.findViewById(R.id.activity_weathersettings_spinner);
        // The spinner holds the default entry plus the two saved locations, three in all.
        assertTrue(StandInWatch.idleUntil(() -> spinner.getCount() == 3, 5000));
        final String dallas = "Dallas, Texas, United States", espoo = "Espoo, Uusimaa, Finland";
        // Position 0 of the spinner is the default location, here the current-location entry.
        assertEquals("Current location", ((Location) spinner.getItemAtPosition(0)).getFormattedAddress());
        assertEquals(List.of(dallas, espoo), addresses(rows(settings)));
        // The saved entry keeps its name, state and country apart; the formatted address joins
        // them with commas.
        final Location saved = weather.getSavedWeatherLocations().get(1);
        assertEquals(List.of("Espoo", "Uusimaa", "Finland"), List.of(saved.getName(), saved.getState(), saved.getCountry()));

        final View alert = settings.findViewById(R.id.activity_weathersettings_locationalert);
        assertEquals(View.VISIBLE, alert.getVisibility());
        // Clicking the alert opens the system location settings.
        alert.performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(settings).getNextStartedActivity().getAction());

        // Choosing position 2 makes that location the default: it moves to spinner position 0, and
        // the former default, current location, takes its place in the list rows, so rows go from
        // [Dallas, Espoo] to [Dallas, Current location].
        spinner.setSelection(2);
        idle(100);
        assertEquals(espoo, ((Location) spinner.getItemAtPosition(0)).getFormattedAddress());
        assertEquals(List.of(dallas, "Current location"), addresses(rows(settings)));
        assertTrue(StandInWatch.idleUntil(() -> weather.getDefaultWeatherLocation().getId() == 564617, 5000));

        // Trace of rows: after the add, [Dallas, Current location, Helsinki]; deleting row 0 gives
        // [Current location, Helsinki]; the drag swaps them.
        addThroughSearch(settings, "hels", "Helsinki");
        delete(settings, 0, R.id.listitem_weathersettings_deletebutton);
        drag(settings, 0, 1);
        final List<String> order = List.of("Helsinki, Uusimaa, Finland", "Current location");
        assertEquals(order, addresses(rows(settings)));
        assertTrue(StandInWatch.idleUntil(() -> addresses(weather.getSavedWeatherLocations()).equals(order), 5000));
        // Editing the list leaves the default chosen through the spinner unchanged.
        assertEquals(564617, weather.getDefaultWeatherLocation().getId());
        // The count is a lower bound, since each edit sends at least one broadcast; all of them
        // carry the weather location key.
        assertTrue(settingsChanged().size() >= 4);
        assertTrue(settingsChanged().stream().allMatch("pref_key_watchfaces_weather_location"::equals));
    }

    @Test
    public void sportTeamsAddSkippingUnselectableDeleteReorderUpToTheMaximum() {
        final SportControllerImpl sport = SportControllerImpl.getInstance(mApp);
        // Three teams are saved at the start, so one more fills the list to its maximum of 4.
        final SportTeamSettingsActivity settings = openSettings(SportTeamSettingsActivity.class);
        assertEquals(List.of("Cowboys", "Texas Rangers", "MAVERICKS"), names(rows(settings)));
        final AbstractSearchableSearchActivity search = openSearch(settings);
        type(search, "seattle");
        assertEquals(List.of("Seattle Seahawks", "Seattle Mariners"), names(listItems(search.mListView)));
        final View mariners = search.mListView.getAdapter().getView(1, null, search.mListView);
        // The second result is drawn at about 0.31 alpha, within 0.01, which marks it as a team
        // that cannot be picked.
        assertEquals(0.31f, mariners.findViewById(R.id.listitem_searchsportteam_name).getAlpha(), 0.01f);
        tap(search, "Mariners");
        // Tapping the dimmed result leaves the search open; only the selectable one finishes it.
        assertFalse(search.isFinishing());
        tap(search, "Seahawks");
        returnTo(settings, search);
        assertTrue(StandInWatch.idleUntil(() -> sport.getSavedSportTeams().size() == 4, 5000));
        assertEquals(mApp.getString(R.string.sport_settings_maximum_explanation_text, 4), maximumText(settings));
        findAdd(settings).performClick();
        assertEquals(null, shadowOf(settings).getNextStartedActivityForResult());

        // Trace of rows: [Cowboys, Texas Rangers, MAVERICKS, Seattle Seahawks]; deleting row 1
        // removes the second team, and the drag then swaps the first two.
        delete(settings, 1, R.id.listitem_sportteamsettings_deletebutton);
        drag(settings, 0, 1);
        final List<String> order = List.of("MAVERICKS", "Cowboys", "Seattle Seahawks");
        assertEquals(order, names(rows(settings)));
        assertTrue(StandInWatch.idleUntil(() -> names(sport.getSavedSportTeams()).equals(order), 5000));
        assertTrue(settingsChanged().size() >= 3);
        assertTrue(settingsChanged().stream().allMatch("com.meta.mm.extra.SETTINGS_SPORT_TEAM"::equals));
    }

    @Test
    public void worldTimesAddDeleteReorder() {
        final WorldtimeControllerImpl worldtime = WorldtimeControllerImpl.getInstance(mApp);
        final WorldtimeSettingsActivity settings = openSettings(WorldtimeSettingsActivity.class);
        // Trace: the add appends Tokyo, deleting row 0 leaves [Espoo, Tokyo], and the drag swaps
        // them.
        assertEquals(List.of("Dallas", "Espoo"), names(rows(settings)));
        addThroughSearch(settings, "tok", "Tokyo");
        delete(settings, 0, R.id.listitem_worldtime_settings_delete_button);
        drag(settings, 0, 1);
        final List<String> order = List.of("Tokyo", "Espoo");
        assertEquals(order, names(rows(settings)));
        assertTrue(StandInWatch.idleUntil(() -> names(worldtime.getSavedWorldTimes()).equals(order), 5000));
        // The saved world time keeps the timezone id of the picked result.
        assertEquals("Asia/Tokyo", worldtime.getSavedWorldTimes().get(0).getTimezoneId());
        assertTrue(settingsChanged().size() >= 3);
        assertTrue(settingsChanged().stream().allMatch("com.meta.mm.extra.SETTINGS_WORLD_TIME_COUNTRY_NAME"::equals));
    }

    @Test
    public void searchScreenWaitsForTypingAndReportsEmptyNoResultsAndFailure() {
        final StockSettingsActivity settings = openSettings(StockSettingsActivity.class);
        // Deleting one of the four stocks leaves room, so add opens the search screen.
        delete(settings, 3, R.id.listitem_stocksettings_deletebutton);
        final AbstractSearchableSearchActivity search = openSearch(settings);
        final EditText field = field(search);
        // A search action on an empty field is refused with the too-short dialog.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(dialogText().contains(mApp.getString(R.string.abstract_search_query_is_too_short)));

        StandInServer.clearReceived();
        // After 900 ms the typing delay has not run out, so no request has reached the server yet.
        field.setText("zzz");
        idle(900);
        assertEquals(0, StandInServer.received("/stocks/symbols").size());
        type(search, "zzz");
        // Only one request was made for both text changes, and the no-results text names the
        // query.
        assertEquals(1, StandInServer.received("/stocks/symbols").size());
        assertEquals(mApp.getString(R.string.abstract_search_no_results_with_text, "zzz"),
                ((TextView) noResults(search)).getText().toString());

        field.setText("nok");
        // The search action starts the query for the new text; the test then waits for its one
        // result row.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(StandInWatch.idleUntil(() -> search.mListView.getCount() == 1, 5000));

        // Pointing the base URL at a closed local port makes the next query fail, which shows the
        // query-failed dialog.
        System.setProperty(StandInServer.BASE_URL_PROPERTY, "http://127.0.0.1:9/");
        try {
            field.setText("intel");
            idle(1000);
            assertTrue(StandInWatch.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().isShowing(), 5000));
            assertTrue(dialogText().contains(mApp.getString(R.string.abstract_search_query_failed)));
        } finally {
            // finally calls StandInServer.start() again, so the rest of the test can reach the
            // server even when the failure check throws; the returned URL is not used.
            baseUrl();
        }

        field.setText("goo");
        // The field is laid out 400 px wide, and a touch at x 350, near its right end, clears the
        // text.
        field.layout(0, 0, 400, 80);
        field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 350, 10, 0));
        assertEquals("", field.getText().toString());

        type(search, "goo");
        tap(search, "Google");
        returnTo(settings, search);
        idle(100);
        // The picked result is already saved, so the rows stay the three left after the delete.
        assertEquals(List.of("AAPL", "GOOG", "FOSL"), ids(rows(settings)));
    }

    private static String baseUrl() {
        try {
            // Starting the server can throw IOException, which is rethrown as an AssertionError so
            // callers need no checked exception.
            return StandInServer.start();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    private static List<Searchable> listItems(ListView list) {
        final List<Searchable> items = new ArrayList<>();
        // Unlike rows(), this takes every position, headers included; the search list is read
        // through it.
        for (int i = 0; i < list.getCount(); i++) {
            items.add((Searchable) list.getItemAtPosition(i));
        }
        return items;
    }

    private static List<String> names(List<? extends Searchable> items) {
        final List<String> names = new ArrayList<>();
        for (Searchable item : items) {
            names.add(item.getName());
        }
        return names;
    }

    /** The device's calendars: two visible ones; it keeps the selections of every events query. */
    public static class DeviceCalendars extends ContentProvider {
        /**
         * Static, so the test can read what the provider recorded; it is a CopyOnWriteArrayList
         * because queries may arrive from other threads, and the test clears it first since it
         * outlives each test.
         */
        static final List<List<String>> EVENT_QUERIES = new CopyOnWriteArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Rows follow the caller's projection, which must have exactly two columns, id then
            // name; MatrixCursor throws if a row's length differs from the column count.
            final MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getPath().startsWith("/calendars")) {
                cursor.addRow(new Object[] {1L, "Personal"});
                cursor.addRow(new Object[] {2L, "Work"});
            } else if (uri.getPath().startsWith("/instances")) {
                // Events queries return no rows; only their selection arguments are kept, and
                // List.of throws on a null array or a null element.
                EVENT_QUERIES.add(List.of(args));
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * The provider only reads; insert, delete and update change nothing and report nothing
         * done.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static CheckedTextView checkRow(ListView list, int position) {
        // getView builds the row afresh, so the checked state shown is the adapter's current one.
        return (CheckedTextView) list.getAdapter().getView(position, null, list).findViewById(R.id.listitem_checkbox_text);
    }

    /** Taps a list row with the finger (down and up on it). */
    private static void touch(ListView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        // The position includes any headers, since children are indexed from the first visible
        // position.
        final View row = list.getChildAt(position - list.getFirstVisiblePosition());
        final float y = row.getTop() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, y, 0));
        // Down and up 50 ms apart at the row's center count as a tap, not a long press; the idle
        // lets the click handler and its save run.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 20, y, 0));
        idle(1000);
    }

    @Test
    public void calendarsToggleAndTheEventsQueryFollows() {
        // The static query list is cleared and the provider registered under the calendar
        // authority before the screen opens, so the screen reads both calendars from it.
        DeviceCalendars.EVENT_QUERIES.clear();
        Robolectric.setupContentProvider(DeviceCalendars.class, CalendarContract.AUTHORITY);
        final CalendarSettingsActivity screen = Robolectric.buildActivity(CalendarSettingsActivity.class).setup().get();
        final ListView list = (ListView) screen.findViewById(R.id.activity_list_list);
        assertTrue(StandInWatch.idleUntil(() -> list.getCount() == 2, 5000));
        assertEquals("Work", checkRow(list, 1).getText().toString());
        // Both calendars start checked.
        assertTrue(checkRow(list, 0).isChecked() && checkRow(list, 1).isChecked());

        touch(list, 1);
        // Unchecking the second calendar sends exactly one broadcast, under the calendar key.
        assertFalse(checkRow(list, 1).isChecked());
        assertTrue(StandInWatch.idleUntil(() -> settingsChanged().size() == 1, 5000));
        assertEquals("pref_key_watchfaces_calendar", settingsChanged().get(0));
        // A query made before the tap may still come: wait for the one with calendar 1 alone.
        assertTrue(StandInWatch.idleUntil(() -> !DeviceCalendars.EVENT_QUERIES.isEmpty()
                && DeviceCalendars.EVENT_QUERIES.get(DeviceCalendars.EVENT_QUERIES.size() - 1).contains("1")
                && !DeviceCalendars.EVENT_QUERIES.get(DeviceCalendars.EVENT_QUERIES.size() - 1).contains("2"), 5000));

        // Rule: the last calendar on stays on.
        touch(list, 0);
        // Touching the only calendar still checked leaves it checked and sends no second
        // broadcast.
        assertTrue(checkRow(list, 0).isChecked());
        idle(100);
        assertEquals(1, settingsChanged().size());
        // A new screen reads the saved choice: the first calendar checked, the second not.
        final CalendarSettingsActivity again = Robolectric.buildActivity(CalendarSettingsActivity.class).setup().get();
        final ListView reloaded = (ListView) again.findViewById(R.id.activity_list_list);
        assertTrue(StandInWatch.idleUntil(() -> reloaded.getCount() == 2, 5000));
        assertTrue(checkRow(reloaded, 0).isChecked());
        assertFalse(checkRow(reloaded, 1).isChecked());
    }

    private void installMusicApp(String pkg, String label) {
        // The package gets a label and resolve entries for both the music player intent and the
        // media button intent; the second entry names the receiver the watch buttons reach.
        final PackageManager pm = mApp.getPackageManager();
        final PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(pm).installPackage(info);
        final ResolveInfo player = new ResolveInfo();
        player.activityInfo = new ActivityInfo();
        player.activityInfo.packageName = pkg;
        player.activityInfo.name = pkg + ".Player";
        shadowOf(pm).addResolveInfoForIntent(new Intent(MediaStore.INTENT_ACTION_MUSIC_PLAYER), player);
        final ResolveInfo buttons = new ResolveInfo();
        buttons.activityInfo = new ActivityInfo();
        buttons.activityInfo.packageName = pkg;
        buttons.activityInfo.name = pkg + ".MediaButtons";
        shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_MEDIA_BUTTON), buttons);
    }

    @Test
    public void musicPlayerTapMakesTheDefaultThatTheWatchButtonsControl() {
        installMusicApp("org.example.anthem", "Anthem");
        installMusicApp("org.example.beats", "Beats");
        // Row 0 is a header, so the two installed players sit at positions 1 and 2, and the first
        // installed is checked at the start.
        final MusicPlayerSettingsActivity screen = Robolectric.buildActivity(MusicPlayerSettingsActivity.class).setup().get();
        final ListView list = (ListView) screen.findViewById(R.id.activity_list_list);
        assertEquals(1, list.getHeaderViewsCount());
        assertEquals(3, list.getCount());
        assertEquals("Anthem", checkRow(list, 1).getText().toString());
        assertTrue(checkRow(list, 1).isChecked());
        assertFalse(checkRow(list, 2).isChecked());

        // The header at position 0 is touched too; the checks below come after both touches and
        // show the player at position 2 as the only one checked.
        touch(list, 0);
        touch(list, 2);
        assertFalse(checkRow(list, 1).isChecked());
        assertTrue(checkRow(list, 2).isChecked());

        mWatch.pressButton(4);
        // Once a watch button is pressed, a media button broadcast must appear within 5 s.
        assertTrue(StandInWatch.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream().anyMatch(
                i -> Intent.ACTION_MEDIA_BUTTON.equals(i.getAction())), 5000));
        // Every media button broadcast must be addressed to the player chosen last.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_BUTTON.equals(i.getAction())) {
                assertEquals("org.example.beats", i.getComponent().getPackageName());
            }
        }
    }

    @Test
    public void duplicateIsRefusedIgnoringCase() {
        final StockSettingsActivity settings = openSettings(StockSettingsActivity.class);
        // The delete makes room and sends one broadcast; waiting for it keeps the count below
        // apart from the pick.
        delete(settings, 3, R.id.listitem_stocksettings_deletebutton);
        assertTrue(StandInWatch.idleUntil(() -> settingsChanged().size() == 1, 5000));
        // The picked symbol differs from a saved one only in letter case.
        final Intent picked = new Intent().putExtra(AbstractSearchableSearchActivity.SELECTED_SEARCH_PARAMETER,
                new YahooStockSymbol("Google Inc.", "goog", "NMS", "NASDAQ", "S", "Equity"));
        findAdd(settings).performClick();
        // The result goes back with RESULT_OK and the intent that add started, as a finished
        // search would send it.
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        idle(500);
        // The duplicate is refused: three rows and three saved items, and no broadcast beyond the
        // delete's.
        assertEquals(List.of("AAPL", "GOOG", "FOSL"), ids(rows(settings)));
        assertEquals(3, StockControllerImpl.getInstance(mApp).getSavedStocks().size());
        assertEquals(1, settingsChanged().size());
    }

    @Test
    public void worldTimeMaximumAndReorderKeptAsSavedOrder() {
        final WorldtimeSettingsActivity settings = openSettings(WorldtimeSettingsActivity.class);
        final AbstractSearchableSearchActivity search = openSearch(settings);
        type(search, "syd");
        final Worldtime first = (Worldtime) search.mListView.getItemAtPosition(0);
        final View row = search.mListView.getAdapter().getView(0, null, search.mListView);
        // The search row shows the area and timezone formatted by WorldtimeUtils from the result's
        // own fields.
        assertEquals(WorldtimeUtils.getFormattedArea(first.getState(), first.getCountryName()),
                ((TextView) row.findViewById(R.id.listitem_search_worldtime_country_name)).getText().toString());
        assertEquals(WorldtimeUtils.getFormattedTimezone(first.getTimezoneId()),
                ((TextView) row.findViewById(R.id.listitem_search_worldtime_timezone_info)).getText().toString());
        tap(search, "Sydney");
        returnTo(settings, search);
        assertEquals("", maximumText(settings));
        addThroughSearch(settings, "kath", "Kathmandu");
        // The second add reaches the maximum of 4: the explanation appears, the add button turns
        // grey, and a click starts nothing.
        assertEquals(mApp.getString(R.string.worldtime_settings_maximum_explanation_text, 4), maximumText(settings));
        assertEquals(mApp.getResources().getColor(R.color.transparent_grey), findAdd(settings).getCurrentTextColor());
        findAdd(settings).performClick();
        assertEquals(null, shadowOf(settings).getNextStartedActivityForResult());

        assertTrue(StandInWatch.idleUntil(() -> WorldtimeControllerImpl.getInstance(mApp).getSavedWorldTimes().size() == 4, 5000));
        // Trace: [Dallas, Espoo, Sydney, Kathmandu] becomes [Espoo, Dallas, Sydney, Kathmandu].
        drag(settings, 0, 1);
        final List<String> order = List.of("Espoo", "Dallas", "Sydney", "Kathmandu");
        assertEquals(order, names(rows(settings)));
        assertTrue(StandInWatch.idleUntil(() -> names(WorldtimeControllerImpl.getInstance(mApp).getSavedWorldTimes())
                .equals(order), 5000));
        // A newly opened screen lists the saved order, so the reorder was persisted and not only
        // shown.
        assertEquals(order, names(rows(openSettings(WorldtimeSettingsActivity.class))));
    }

    @Test
    public void lateAnswerToAnOlderQueryIsDropped() {
        final StockSettingsActivity settings = openSettings(StockSettingsActivity.class);
        delete(settings, 3, R.id.listitem_stocksettings_deletebutton);
        final AbstractSearchableSearchActivity search = openSearch(settings);
        StandInServer.clearReceived();
        field(search).setText("in");
        // Runs the main thread's tasks one by one up to the search, so the answer cannot be shown before
        // the text changes.
        final View progress = search.findViewById(R.id.activity_abstractsearchablesearch_progress);
        // Running main thread tasks one at a time stops once the progress view shows, with the
        // query for the first text sent but its answer not yet handled.
        while (progress.getVisibility() != View.VISIBLE) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // waitFor leaves the main thread alone, so the answer for the first text stays queued
        // while the text changes.
        assertTrue(waitFor(() -> !StandInServer.received("/stocks/symbols").isEmpty()));
        field(search).setText("nok");
        type(search, "nok");
        // The condition never holds, so this only idles for 300 ms to let any late answer arrive.
        StandInWatch.idleUntil(() -> false, 300);
        // Only the later query's result is listed; the answer for the earlier text was dropped.
        assertEquals(List.of("NOK"), ids(listItems(search.mListView)));
    }

    /** Waits without running the main thread. */
    private static boolean waitFor(java.util.function.BooleanSupplier condition) {
        // Busy-waits for up to 5 s, yielding between checks, and returns false on timeout.
        final long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.yield();
        }
        return true;
    }
}
