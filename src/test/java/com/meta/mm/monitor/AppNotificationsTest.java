/*
 * Drives the notification listener service directly with notifications built for other apps and
 * checks what the StandInWatch receives. Each test posts through post(), which hands a
 * StatusBarNotification to the listener. It then either decodes the watch's recorded frames into
 * Note objects and waits for a match, or polls added(). Singletons are reset and a new watch
 * connection made before every test, and the watch is shut down afterwards.
 */
package com.meta.mm.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.meta.mm.TestHost;
import com.meta.mm.WatchNotifications;
import com.meta.mm.WatchNotifications.Note;
import com.meta.mm.controller.impl.NotificationControllerImpl;
import com.meta.mm.stub.StandInWatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Other apps' notifications, through the listener service, to the watch; payload and filter rules. */
@RunWith(RobolectricTestRunner.class)
public class AppNotificationsTest {
    private static final String CHAT = "com.chat.app";
    private Context mApp;
    private StandInWatch mWatch;
    private MetaNotificationListenerService mListener;

    @Before
    public void setUp() throws Exception {
        // Runs before connect, so each test starts from fresh singletons rather than ones left by
        // an earlier test.
        TestHost.resetSingletons();
        mApp = RuntimeEnvironment.getApplication();
        mWatch = WatchNotifications.connect(mApp);
        mListener = Robolectric.buildService(MetaNotificationListenerService.class).create().get();
    }

    @After
    public void tearDown() {
        mWatch.shutdown();
    }

    /**
     * Every post reuses id 1, the package as both package and op package, and the fixed uid from
     * CounterNotificationsTest.posted. Repeated posts from one package still arrive as separate
     * added notes, as the filter test's count of two shows.
     */
    private StatusBarNotification post(String pkg, String title, String text) {
        final StatusBarNotification sbn = CounterNotificationsTest.posted(pkg, 1,
                new Notification.Builder(mApp).setSmallIcon(1).setContentTitle(title).setContentText(text).build());
        mListener.onNotificationPosted(sbn);
        return sbn;
    }

    /**
     * Collects, from every frame recorded so far, the event-0 notes whose attribute 0 equals pkg.
     * The containsKey check skips notes without attribute 0 before text(0) is read.
     */
    private List<Note> added(String pkg) {
        final List<Note> notes = new ArrayList<Note>();
        for (Note n : WatchNotifications.decode(mWatch.frames())) {
            if (n.event == 0 && n.attrs.containsKey(0) && pkg.equals(n.text(0))) {
                notes.add(n);
            }
        }
        return notes;
    }

    @Test
    public void postedNotificationIsShownAndRemovedOnTheWatch() {
        final StatusBarNotification sbn = post(CHAT, "Bob", "Lunch?");
        final Note note = WatchNotifications.await(mWatch, n -> n.event == 0 && n.category == 0, 5000);
        assertEquals(CHAT, note.text(0));
        assertEquals("Bob", note.text(1));
        assertEquals("Lunch?\n", note.text(3));
        assertTrue(note.text(5).matches("\\d{8}T\\d{6}"));
        // Clearing here makes the removal wait below see only frames sent after the removal.
        mWatch.clearFrames();

        mListener.onNotificationRemoved(sbn);
        final Note removed = WatchNotifications.await(mWatch, n -> n.event == 2 && n.category == 0, 5000);
        // The removal note carries a larger uid than the note it removes, and a command-5 frame
        // with a 9-byte payload is also sent.
        assertTrue(removed.uid > note.uid);
        assertEquals(9, mWatch.awaitCommand(5, 1000).payload.length);
    }

    @Test
    public void payloadKeepsHeaderAttributeOrderAndCutsAndChunksLongText() {
        final StringBuilder body = new StringBuilder();
        while (body.length() < 200) {
            body.append("0123456789");
        }
        // The loop stops at the first multiple of ten that reaches 200, so the body is 200
        // characters, the title 201 and the package 12 + 60 = 72. All three exceed their limits:
        // package and title are cut to 64, body to 128.
        final String pkg = "com.example." + body.substring(0, 60);
        post(pkg, "T" + body, body.toString());
        final Note note = WatchNotifications.await(mWatch, n -> n.event == 0 && n.category == 0, 5000);
        assertEquals(2, note.flag);
        assertEquals(new ArrayList<Integer>(List.of(0, 1, 2, 4, 3, 5)), new ArrayList<Integer>(note.attrs.keySet()));
        assertEquals(pkg.substring(0, 64), note.text(0));
        assertEquals(64, note.attrs.get(1).length);
        assertEquals(0, note.attrs.get(2).length);
        // Attribute 4 reads "201" for this 200-character body and 201-character title.
        assertEquals("201", note.text(4));
        assertEquals(body.substring(0, 128), note.text(3));
        // Attribute 5 is the 15-character timestamp: 8 digits, T, 6 digits, as the first test's
        // pattern checks.
        assertEquals(15, note.attrs.get(5).length);

        // 8 + 67 + 67 + 3 + 6 + 131 + 18 = 300 bytes: frames of 1 + 130, 1 + 130 and 1 + 40
        final List<Integer> sizes = new ArrayList<Integer>();
        for (StandInWatch.Frame f : mWatch.frames()) {
            // Command-5 frames of 9 bytes or less, like the one sent on removal in the first test,
            // are not payload chunks and are left out.
            if (f.chi == StandInWatch.CHI_GENERAL && f.u8(0) == 5 && f.payload.length > 9) {
                sizes.add(f.payload.length);
            }
        }
        assertEquals(List.of(131, 131, 41), sizes);
    }

    @Test
    public void filterIsOnByDefaultAndSwitchingAnAppOffStopsItsNotifications() {
        // A new controller reads and writes the per-app switch that decides whether the listener
        // forwards an app's notifications.
        final NotificationControllerImpl filter = new NotificationControllerImpl(mApp);
        assertTrue(filter.getMetaFilterStatusForApplication(CHAT));
        post(CHAT, "Bob", "one");
        StandInWatch.idleUntil(() -> added(CHAT).size() == 1, 5000);

        filter.setMetaFilterStatusForApplication(CHAT, false);
        post(CHAT, "Bob", "two");
        post("com.other.app", "Sue", "three");
        // Waiting on the other app's note, posted after "two", gives the listener time to handle
        // "two" before its absence is checked.
        StandInWatch.idleUntil(() -> added("com.other.app").size() == 1, 5000);
        assertEquals(1, added(CHAT).size());

        filter.setMetaFilterStatusForApplication(CHAT, true);
        post(CHAT, "Bob", "four");
        StandInWatch.idleUntil(() -> added(CHAT).size() == 2, 5000);
        // Index 1 is the second CHAT note, so "four" follows "one" with nothing from "two" between
        // them.
        assertEquals("four\n", added(CHAT).get(1).text(3));
    }
}
