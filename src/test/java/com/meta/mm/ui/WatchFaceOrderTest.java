/*
 * Two Robolectric tests of how faces are ordered and stored. The first connects a StandInWatch and
 * opens MainActivity. It then drags an icon in the drag-and-drop grid through MainScreenTest
 * helpers and polls the controller's enabled faces, read by saved, until the new order is stored.
 * The second calls getWatchFaces(true) from four threads released together by a CyclicBarrier. It
 * then reads every stored page row through the content resolver and checks the rows equal the
 * default pages, with no repeats.
 */
package com.meta.mm.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.meta.mm.R;
import com.meta.mm.TestHost;
import com.meta.mm.controller.impl.WatchFaceControllerImpl;
import com.meta.mm.core.MetaContract;
import com.meta.mm.model.watchface.WatchFace;
import com.meta.mm.model.watchface.WatchFaceList;
import com.meta.mm.model.watchface.WatchFacePage;
import com.meta.mm.model.watchface.impl.WatchFacePageBaseImpl;
import com.meta.mm.stub.StandInWatch;
import com.meta.mm.ui.view.DragAndDropGridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

@RunWith(RobolectricTestRunner.class)
public class WatchFaceOrderTest {

    /** Rule: an icon dragged back onto an earlier one lands there; those between move one place on. */
    @Test
    public void anIconDraggedBackTakesTheDropPlace() throws Exception {
        TestHost.resetSingletons();
        final Context app = RuntimeEnvironment.getApplication();
        final StandInWatch watch = MainScreenTest.connectWatch(app);
        // The finally block shuts the watch down even when an assert fails, since this class has
        // no tearDown.
        try {
            final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertTrue(StandInWatch.idleUntil(() -> main.findViewById(R.id.fragment_watch_watchfaces_container) != null
                    && main.findViewById(R.id.fragment_watch_watchfaces_container).getVisibility() == View.VISIBLE, 5000));
            final DragAndDropGridView grid = main.findViewById(R.id.fragment_watch_draganddrop_gridview);
            // The default enabled order is faces 0 to 5, then the email face -1.
            assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, -1), MainScreenTest.ids(saved(app)));

            // Item 4 dropped at index 1 takes that place, and items 1, 2 and 3 each shift one on.
            // The result is 0, 4, 1, 2, 3, 5, -1.
            MainScreenTest.dragGridItem(grid, 4, 1);
            assertTrue(StandInWatch.idleUntil(() -> saved(app).get(1).getId() == 4, 5000));
            assertEquals(Arrays.asList(0, 4, 1, 2, 3, 5, -1), MainScreenTest.ids(saved(app)));
            // The face now at index 1 must be the one marked as selected.
            assertTrue(saved(app).get(1).isCurrentlySelected());
        } finally {
            watch.shutdown();
        }
    }

    private static List<WatchFace> saved(Context app) {
        return WatchFaceControllerImpl.getInstance(app).getWatchFaces(true).getWatchfaces();
    }

    /** Rule: on a fresh install, reads made at once (as at first connection) store each default page once. */
    @Test
    public void readsAtOnceStoreEachDefaultPageOnce() throws Exception {
        TestHost.resetSingletons();
        final Context app = RuntimeEnvironment.getApplication();
        final WatchFaceControllerImpl controller = WatchFaceControllerImpl.getInstance(app);
        // The barrier holds each task until all four have reached it, so the reads overlap. Its
        // party count must equal the number of tasks, or await blocks.
        final CyclicBarrier together = new CyclicBarrier(4);
        final ExecutorService pool = Executors.newFixedThreadPool(4);
        // invokeAll waits for every task, and read.get rethrows any exception a task threw, which
        // fails the test.
        for (Future<WatchFaceList> read : pool.invokeAll(Collections.nCopies(4,
                (Callable<WatchFaceList>) () -> { together.await(); return controller.getWatchFaces(true); }))) {
            read.get();
        }
        pool.shutdown();
        final List<String> stored = new ArrayList<>(); // face id:page id
        try (Cursor pages = MetaContract.WatchFacePages.query(app.getContentResolver())) {
            while (pages.moveToNext()) {
                // Each cursor row becomes a page object so its face id and page id can be read.
                final WatchFacePage page = new WatchFacePageBaseImpl(pages);
                stored.add(page.getWatchFaceId() + ":" + page.getId());
            }
        }
        // Sorting the strings gives a fixed order to compare. Only faces 0 (8 pages) and 2 (4
        // pages) have stored pages, and a repeated row would add a duplicate string and fail the
        // equality.
        Collections.sort(stored);
        assertEquals(Arrays.asList("0:0", "0:1", "0:2", "0:3", "0:4", "0:5", "0:6", "0:7", "2:0", "2:1", "2:2", "2:3"), stored);
    }
}
