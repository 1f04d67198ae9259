/*
 * Exercises MainActivity's watch-faces tab, preferences tab and options menu, with a StandInWatch
 * paired and connected before each test and shut down after it. Checks compare what the UI shows
 * with what WatchFaceControllerImpl saves and with the watch-face frames the watch receives.
 * connectWatch is also used by InformationScreensTest to get a connected watch.
 */
package com.meta.mm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.widget.TextView;
import com.meta.mm.network.rest.util.URLBuilderHelper;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.meta.mm.R;
import com.meta.mm.TestHost;
import com.meta.mm.controller.impl.MetawatchBluetoothControllerImpl;
import com.meta.mm.controller.impl.UserProfileControllerImpl;
import com.meta.mm.controller.impl.WatchFaceControllerImpl;
import com.meta.mm.model.watchface.WatchFace;
import com.meta.mm.stub.StandInWatch;
import com.meta.mm.ui.view.DragAndDropGridView;
import com.meta.mm.ui.view.WatchFacesGallery;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Context mApp;
    /**
     * The watch connected in setUp; tearDown shuts it down after every test.
     */
    private StandInWatch mWatch;

    @Before
    public void setUp() throws Exception {
        TestHost.resetSingletons();
        mApp = RuntimeEnvironment.getApplication();
        mWatch = connectWatch(mApp);
    }

    /** The service running with the stand-in watch paired and connected (state 2). */
    static StandInWatch connectWatch(Context app) {
        // Starts the service with the watch, pairs it, and polls for up to ten seconds. If the
        // state never reaches 2, the caller's test fails at the assertTrue.
        final StandInWatch watch = TestHost.startServiceWithWatch();
        TestHost.pair(watch);
        assertTrue(StandInWatch.idleUntil(() -> watch.connectionState() == 2, 10000));
        return watch;
    }

    @After
    public void tearDown() {
        mWatch.shutdown();
    }

    /**
     * Runs the main looper while advancing its clock by ms, so delayed posts due within that time
     * run; it waits for no condition.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private List<WatchFace> savedEnabledFaces() {
        // The enabled faces as the controller saves them. It is read again on each call, so polls
        // see new saves.
        return WatchFaceControllerImpl.getInstance(mApp).getWatchFaces(true).getWatchfaces();
    }

    /** The watch faces tab shows, selects, reorders and deletes faces, and the watch gets each layout. */
    @Test
    public void watchFacesTabSelectsReordersAndDeletesFaces() {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The poll result is not asserted; if the container never shows, the lookups below fail
        // instead.
        StandInWatch.idleUntil(() -> main.findViewById(R.id.fragment_watch_watchfaces_container) != null
                && main.findViewById(R.id.fragment_watch_watchfaces_container).getVisibility() == View.VISIBLE, 5000);
        // One more second is idled, after which the what's-new dialog is expected to be the latest
        // dialog showing.
        idle(1000);

        // First visit: the "what's new" pop-up, then the edit bubble.
        final Dialog whatsNew = ShadowDialog.getLatestDialog();
        assertTrue(whatsNew.isShowing());
        // The positive button must record that the pop-up was shown, and the edit explanation must
        // then be visible.
        whatsNew.findViewById(android.R.id.button1).performClick();
        idle(100);
        assertTrue(UserProfileControllerImpl.getInstance(mApp).hasWhatIsNewPopUpBeenShown());
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_watch_edit_watchfaces_explanation).getVisibility());

        final WatchFacesGallery gallery = main.findViewById(R.id.fragment_watch_watchfaces_gallery);
        final DragAndDropGridView grid = main.findViewById(R.id.fragment_watch_draganddrop_gridview);
        // The gallery, the grid and the grid's column count must all equal the saved enabled
        // count, which puts every face in a single grid row.
        final int enabled = savedEnabledFaces().size();
        assertEquals(enabled, gallery.getAdapter().getCount());
        assertEquals(enabled, grid.getAdapter().getCount());
        assertEquals(enabled, grid.getNumColumns());
        final View first = gallery.getSelectedView();
        assertEquals(mApp.getString(R.string.watchface_clock_name),
                ((android.widget.TextView) first.findViewById(R.id.galleryitem_watch_title_text)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.galleryitem_watch_configure_button).getVisibility());

        // Swipe to the next face: it is saved as the selected one (a selection alone sends no new layout).
        mWatch.awaitFrame(f -> f.chi == StandInWatch.CHI_WATCH_FACE, 8000); // the layout sent on connection
        // Index 1 is the second enabled face.
        gallery.setSelection(1); // where a swipe ends; a fling's scroller never settles under the paused clock
        // The selection is saved asynchronously, hence the poll.
        assertTrue(StandInWatch.idleUntil(() -> savedEnabledFaces().get(1).isCurrentlySelected(), 5000));

        // Drag the first icon onto the third: the new order is saved and sent, the dropped face selected.
        mWatch.clearFrames();
        // The expected order after the drag shows the first face taken out and put at index 2,
        // with the two after it moving left: id 0 ends between 2 and 3.
        dragGridItem(grid, 0, 2);
        // Seeing id 0 at index 2 is the sign that the new order was saved.
        assertTrue(StandInWatch.idleUntil(() -> savedEnabledFaces().get(2).getId() == 0, 5000));
        assertEquals(Arrays.asList(1, 2, 0, 3, 4, 5, -1), ids(savedEnabledFaces()));
        assertTrue(savedEnabledFaces().get(2).isCurrentlySelected());
        // Because clearFrames ran before the drag, the frame matched on payload bytes 0 and 3 must
        // have been sent after it.
        mWatch.awaitFrame(f -> f.chi == StandInWatch.CHI_WATCH_FACE && f.u8(0) == 2 && f.u8(3) == 1, 5000);

        // Delete the selected face: it is disabled, and the watch gets a layout without it.
        mWatch.clearFrames();
        // The selected view is the dropped face, id 0, so that is the face deleted.
        gallery.getSelectedView().findViewById(R.id.galleryitem_watch_delete_button).performClick();
        assertTrue(StandInWatch.idleUntil(() -> savedEnabledFaces().size() == enabled - 1, 5000));
        // Only id 0 disappears and the rest keep their order; the grid's column count shrinks with
        // it.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, -1), ids(savedEnabledFaces()));
        assertEquals(enabled - 1, grid.getNumColumns());
        // The frame is matched by payload byte 2 equalling the reduced enabled count.
        mWatch.awaitFrame(f -> f.chi == StandInWatch.CHI_WATCH_FACE && f.u8(2) == enabled - 1, 5000);
    }

    /** A long press on a grid icon, then the finger lifted over another icon, as the user drags. */
    static void dragGridItem(DragAndDropGridView grid, int from, int to) {
        // getChildAt counts visible children, so from and to are item positions only while the
        // grid shows items from the first one. The drag opens through the long-click listener,
        // then a MOVE and an UP land at the target's centre, both stamped with the same uptime.
        final View cell = grid.getChildAt(from);
        grid.getOnItemLongClickListener().onItemLongClick(grid, cell, from, grid.getAdapter().getItemId(from));
        final View target = grid.getChildAt(to);
        // Child bounds are relative to the grid, so these are the target's centre in the grid's
        // own coordinates, as onTouchEvent expects.
        final float x = (target.getLeft() + target.getRight()) / 2f, y = (target.getTop() + target.getBottom()) / 2f;
        final long now = SystemClock.uptimeMillis();
        grid.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
        grid.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Keeps list order, so comparing with a list checks order as well as membership.
     */
    static List<Integer> ids(List<WatchFace> faces) {
        final List<Integer> ids = new ArrayList<>();
        for (WatchFace f : faces) {
            ids.add(f.getId());
        }
        return ids;
    }

    /** The preferences tab shows the versions and the battery; its rows open their screens. */
    @Test
    public void preferencesTabShowsStatusAndOpensItsScreens() {
        // The always-false condition makes idleUntil simply run the looper for 500 ms before Main
        // is built.
        mWatch.sendBattery(0, 80);
        StandInWatch.idleUntil(() -> false, 500);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Index 2 is the third navigation item, the preferences tab.
        main.getActionBar().setSelectedNavigationItem(2);
        StandInWatch.idleUntil(() -> "80%".equals(text(main, R.id.fragment_preference_statusbar_battery_charge_text)), 5000);
        assertEquals("80%", text(main, R.id.fragment_preference_statusbar_battery_charge_text));
        assertEquals(MetawatchBluetoothControllerImpl.getInstance(mApp).getMetaManagerVersionName(),
                text(main, R.id.fragment_preference_statusbar_app_version_text));
        assertEquals("1.2.3", text(main, R.id.fragment_preference_statusbar_watch_version_text));

        assertOpens(main, R.id.fragment_preference_weather_preferences_button, WeatherSettingsActivity.class);
        assertOpens(main, R.id.fragment_preference_calendar_preferences_button, CalendarSettingsActivity.class);
        assertOpens(main, R.id.fragment_preference_music_preferences_button, MusicPlayerSettingsActivity.class);
        assertOpens(main, R.id.fragment_preference_stock_preferences_button, StockSettingsActivity.class);
        assertOpens(main, R.id.fragment_preference_sport_preferences_button, SportTeamSettingsActivity.class);
        assertOpens(main, R.id.fragment_preference_worldtime_preferences_button, WorldtimeSettingsActivity.class);
        // The stock row's subtitle must be the multiple-stocks string formatted with 4.
        assertEquals(mApp.getString(R.string.preference_stock_preferences_subtext_multiple, 4),
                text(main, R.id.fragment_preference_stock_preferences_button_subtitle));
        // assertOpens returns the started intent, so the help URL extra can be checked.
        assertEquals(mApp.getString(R.string.help_url), assertOpens(main, R.id.fragment_preference_help_button,
                WebviewActivity.class).getStringExtra(WebviewActivity.WEBVIEW_URL_PARAMETER));
        assertOpens(main, R.id.fragment_preference_tutorial_button, TutorialActivity.class);
        main.findViewById(R.id.fragment_preference_contact_support_button).performClick();
        final Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("000042"));

        // Removing the paired watch asks for confirmation. After the positive button, Main must
        // finish and restart at Splash; the poll itself is not asserted, but the next line fails
        // if nothing was started.
        main.findViewById(R.id.fragment_preference_remove_paired_watch_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        StandInWatch.idleUntil(() -> main.isFinishing(), 5000);
        assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Info opens About; in a debuggable build the menu switches the cloud to the development URL. */
    @Test
    public void menuOpensAboutAndSwitchesTheCloud() throws Exception {
        // The flag is set on the app's ApplicationInfo before Main is built, so the activity sees
        // a debuggable build from its first menu.
        mApp.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(500);
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_activity_main_info));
        assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_activity_main_change_to_debug));
        // The preference is written asynchronously, so the test waits for the key to exist and
        // then checks its value.
        StandInWatch.idleUntil(() -> URLBuilderHelper.getPreferences(mApp).contains(URLBuilderHelper.PREF_BASE_URL), 5000);
        assertEquals(URLBuilderHelper.DEVELOPMENT_URL,
                URLBuilderHelper.getPreferences(mApp).getString(URLBuilderHelper.PREF_BASE_URL, null));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Clicks the view and checks the class of the next started intent, then returns that intent.
     * The intent is removed from the queue when read, so each call sees its own click's start as
     * long as nothing else is queued.
     */
    static Intent assertOpens(Activity activity, int viewId, Class<?> screen) {
        activity.findViewById(viewId).performClick();
        final Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }
}
