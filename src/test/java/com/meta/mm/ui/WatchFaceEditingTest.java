package com.meta.mm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.meta.mm.R;
import com.meta.mm.TestHost;
import com.meta.mm.controller.impl.WatchFaceControllerImpl;
import com.meta.mm.model.watchface.WatchFace;
import com.meta.mm.model.watchface.WatchFacePage;
import com.meta.mm.stub.StandInWatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WatchFaceEditingTest {
    private Context mApp;
    private StandInWatch mWatch;

    @Before
    public void setUp() throws Exception {
        TestHost.resetSingletons();
        mApp = RuntimeEnvironment.getApplication();
        mWatch = MainScreenTest.connectWatch(mApp);
    }

    @After
    public void tearDown() {
        mWatch.shutdown();
    }

    /**
     * The list is read fresh on each call, so polling lambdas see saves as they land. The false
     * argument must return disabled faces too, since callers check isEnabled() is false on faces
     * found here. An unknown id throws, which fails the test with that id.
     */
    private WatchFace savedFace(int id) {
        for (WatchFace f : WatchFaceControllerImpl.getInstance(mApp).getWatchFaces(false).getWatchfaces()) {
            if (f.getId() == id) {
                return f;
            }
        }
        throw new AssertionError("no face " + id);
    }

    private AddWatchFacesActivity startAddWatchFaces() {
        final AddWatchFacesActivity add = Robolectric.buildActivity(AddWatchFacesActivity.class).setup().get();
        final ExpandableListView list = add.findViewById(R.id.activity_addwatchfaces_watchface_list);
        // The list is shown only once loading ends; the assert fails if it is not visible within
        // 5000 ms.
        assertTrue(StandInWatch.idleUntil(() -> list.getVisibility() == View.VISIBLE, 5000));
        return add;
    }

    /** The row of a face as the list shows it; its checkbox is the user's tap target. */
    private static View row(AddWatchFacesActivity add, int faceId) {
        final ExpandableListView list = add.findViewById(R.id.activity_addwatchfaces_watchface_list);
        int group = 0;
        // The loop scans group positions until one holds faceId, because positions and face ids
        // differ; the email face, for example, has id -1.
        while (((WatchFace) list.getExpandableListAdapter().getGroup(group)).getId() != faceId) {
            group++;
        }
        // This builds a new view for the group with a null convertView rather than finding the
        // child on screen, and callers click and read that view.
        return list.getExpandableListAdapter().getGroupView(group, false, null, list);
    }

    private static void tapCheckbox(AddWatchFacesActivity add, int faceId) {
        row(add, faceId).findViewById(R.id.listitem_addwatchfaces_checkbox).performClick();
    }

    /** Every supported face listed once loaded, new ones marked; checking and unchecking are saved. */
    @Test
    public void addWatchFacesEnablesAndDisablesFaces() {
        // Flagging new faces first lets the test see the new indicator on face 6 and not on face
        // 0.
        WatchFaceControllerImpl.getInstance(mApp).markNewWatchFacesAsNew();
        final AddWatchFacesActivity add = startAddWatchFaces();
        final ExpandableListView list = add.findViewById(R.id.activity_addwatchfaces_watchface_list);
        // Groups count faces only, while getCount on the list also counts header rows.
        assertEquals(10, list.getExpandableListAdapter().getGroupCount());
        assertTrue("list items: " + list.getCount(), list.getCount() >= 11); // the help header and the ten faces
        assertEquals(View.GONE, row(add, 0).findViewById(R.id.listitem_addwatchfaces_newindicator).getVisibility());
        assertEquals(View.VISIBLE, row(add, 6).findViewById(R.id.listitem_addwatchfaces_newindicator).getVisibility());

        tapCheckbox(add, 5); // Timer off
        tapCheckbox(add, 3); // Music off
        tapCheckbox(add, 6); // Stocks on
        // Each tap flips that face's enabled state, and the wait lasts up to 5000 ms until all
        // three changes are stored.
        assertTrue(StandInWatch.idleUntil(() -> savedFace(6).isEnabled() && !savedFace(5).isEnabled()
                && !savedFace(3).isEnabled(), 5000));

        add.finish();
        // This checks that leaving the screen clears the new mark that face 6 showed above.
        assertFalse(WatchFaceControllerImpl.getInstance(mApp).isNewWatchFace(savedFace(6)));
    }

    /** Rule: at most six faces (a dialog says so) and at least one stays enabled. */
    @Test
    public void enabledFacesStayBetweenOneAndSix() {
        final AddWatchFacesActivity add = startAddWatchFaces();
        tapCheckbox(add, 5); // 7 enabled by default: down to 6
        // With six faces enabled, tapping sports (7) is refused: a dialog shows and its checkbox
        // stays unchecked.
        final View sports = row(add, 7);
        ((CheckBox) sports.findViewById(R.id.listitem_addwatchfaces_checkbox)).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(((CheckBox) sports.findViewById(R.id.listitem_addwatchfaces_checkbox)).isChecked());

        // The defaults are faces 0 to 5 plus -1, and 5 is already off, so disabling 0 to 4 leaves
        // the email face -1 as the only enabled one.
        for (int group : new int[] { 0, 1, 2, 3, 4 }) {
            tapCheckbox(add, group);
        }
        // Tapping the last enabled face is refused, so its checkbox stays checked.
        final View email = row(add, -1);
        ((CheckBox) email.findViewById(R.id.listitem_addwatchfaces_checkbox)).performClick();
        assertTrue(((CheckBox) email.findViewById(R.id.listitem_addwatchfaces_checkbox)).isChecked());
        // The wait's result is not asserted; the wait only gives the saves time to land before the
        // final checks.
        StandInWatch.idleUntil(() -> !savedFace(4).isEnabled(), 5000);
        assertTrue(savedFace(-1).isEnabled());
        assertFalse(savedFace(7).isEnabled());
        // getWatchFaces(true) lists enabled faces only, so a size of 1 confirms the lower limit
        // held.
        assertEquals(1, WatchFaceControllerImpl.getInstance(mApp).getWatchFaces(true).size());
    }

    private WatchFaceSettingsActivity startPages(int faceId) {
        // The settings screen is opened directly, with the stored face passed as the intent extra.
        final Intent intent = new Intent(mApp, WatchFaceSettingsActivity.class)
                .putExtra(WatchFaceSettingsActivity.WATCH_FACE_PARAMETER, savedFace(faceId));
        return Robolectric.buildActivity(WatchFaceSettingsActivity.class, intent).setup().get();
    }

    private static void tapPage(WatchFaceSettingsActivity pages, int index) {
        final ListView list = pages.findViewById(R.id.activity_watchfacesettings_list);
        // List positions include header rows, so with one header, page 2 sits at position 3.
        final int position = index + list.getHeaderViewsCount();
        // A null view still makes the list call its item click listener with the adapter's id for
        // that position.
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
    }

    /** The configure button opens the face's pages in order; a tap disables a page and it is saved. */
    @Test
    public void configureOpensPagesAndATapIsSaved() {
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The gallery exists only once the watch fragment is shown, and it has a selected view
        // only after faces load, so both are polled.
        StandInWatch.idleUntil(() -> main.findViewById(R.id.fragment_watch_watchfaces_gallery) != null
                && ((android.widget.Gallery) main.findViewById(R.id.fragment_watch_watchfaces_gallery)).getSelectedView() != null, 5000);
        final android.widget.Gallery gallery = main.findViewById(R.id.fragment_watch_watchfaces_gallery);
        gallery.getSelectedView().findViewById(R.id.galleryitem_watch_configure_button).performClick();
        // Robolectric records the started intent instead of launching the activity, so the test
        // builds that activity from it below.
        final Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(WatchFaceSettingsActivity.class.getName(), next.getComponent().getClassName());

        final WatchFaceSettingsActivity pages = Robolectric.buildActivity(WatchFaceSettingsActivity.class, next).setup().get();
        final ListView list = pages.findViewById(R.id.activity_watchfacesettings_list);
        // Face 0 has 8 pages, and the loop checks they are listed with ids 0 to 7 in order.
        assertEquals(8 + list.getHeaderViewsCount(), list.getCount());
        for (int i = 0; i < 8; i++) {
            assertEquals(i, ((WatchFacePage) list.getItemAtPosition(i + list.getHeaderViewsCount())).getId());
        }
        tapPage(pages, 1);
        assertTrue(StandInWatch.idleUntil(() -> !savedFace(0).getPages().get(1).isEnabled(), 5000));
        // Page 0 is checked to show that the tap changed only page 1.
        assertTrue(savedFace(0).getPages().get(0).isEnabled());
    }

    /** Rule: a tap disables an enabled page unless it is the last one; a disabled page can always be enabled. */
    @Test
    public void theLastEnabledPageStays() {
        final WatchFaceSettingsActivity pages = startPages(2); // weather: four pages
        // Tapping all four pages disables 0 to 2, and the fourth tap hits the last enabled page,
        // so it must be refused.
        for (int i = 0; i < 4; i++) {
            tapPage(pages, i);
        }
        assertTrue(StandInWatch.idleUntil(() -> !savedFace(2).getPages().get(2).isEnabled(), 5000));
        // A condition that is never true makes idleUntil run the full 300 ms, so any save from the
        // refused tap lands before the check.
        StandInWatch.idleUntil(() -> false, 300);
        List<? extends WatchFacePage> saved = savedFace(2).getPages();
        assertTrue(saved.get(3).isEnabled());
        // A disabled page can be turned back on even while only one page is enabled.
        tapPage(pages, 0);
        assertTrue(StandInWatch.idleUntil(() -> savedFace(2).getPages().get(0).isEnabled(), 5000));
    }

    /** Rule: switched-off pages are not sent; the watch gets the enabled ones in their saved order. */
    @Test
    public void disabledPagesAreNotSentToTheWatch() {
        final WatchFaceSettingsActivity pages = startPages(2); // weather: pages 0..3
        // Disabling pages 0 and 2 leaves pages 1 and 3, so face 2's list in the frame must be
        // exactly [1, 3].
        tapPage(pages, 0);
        tapPage(pages, 2);
        mWatch.awaitFrame(f -> f.chi == StandInWatch.CHI_WATCH_FACE && Arrays.asList(1, 3).equals(pagesOf(f, 2)), 5000);
    }

    /** The page ids a layout frame sends for a face: after 3 header bytes, per face id, count (0xFF: none), ids. */
    private static List<Integer> pagesOf(StandInWatch.Frame f, int faceId) {
        // Each face entry takes 2 + count bytes: the face id, a count byte, then the page ids. For
        // example, an entry 2, 2, 1, 3 gives face 2 the pages [1, 3], and the next entry starts 4
        // bytes on.
        for (int i = 3; i + 1 < f.payload.length; ) {
            // A count byte of 0xFF reads as zero ids, so that entry takes only its 2 bytes.
            final int count = f.u8(i + 1) == 0xFF ? 0 : f.u8(i + 1);
            final List<Integer> ids = new ArrayList<>();
            for (int p = 0; p < count; p++) {
                ids.add(f.u8(i + 2 + p));
            }
            // The face id is compared as a signed byte, so a face id of -1 matches a 0xFF byte.
            if (f.payload[i] == faceId) {
                return ids;
            }
            i += 2 + count;
        }
        // Null is returned when no entry holds the face, and the caller's equals check then fails.
        return null;
    }
}
