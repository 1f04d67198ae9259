/*
 * Checks the unread SMS, missed-call and mail counts the watch receives, both when it connects and
 * when matching notifications are posted or removed. One PhoneData provider answers both the
 * call-log and the "sms" authorities: two rows for call-log queries and mUnreadSms rows for
 * anything else. Changing that field before a post or removal therefore sets the count the app
 * reads. The watch connects inside the test, after the providers are in place. posted() is also
 * used by AppNotificationsTest to build notifications.
 */
package com.meta.mm.monitor;

import static org.junit.Assert.assertEquals;

import android.app.Notification;
import android.content.Context;
import android.database.MatrixCursor;
import android.os.Process;
import android.provider.CallLog;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;

import com.meta.mm.TestHost;
import com.meta.mm.WatchNotifications;
import com.meta.mm.WatchNotifications.Note;
import com.meta.mm.stub.StandInWatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephony;

/** The unread SMS (id 5), Gmail (id 2) and missed-call (id 3) counters on the watch. */
@RunWith(RobolectricTestRunner.class)
public class CounterNotificationsTest {
    private Context mApp;
    private StandInWatch mWatch;
    /**
     * Volatile, so a change made by the test is visible to the provider answer on whatever thread
     * runs the query.
     */
    private volatile int mUnreadSms = 4;

    @Before
    public void setUp() throws Exception {
        TestHost.resetSingletons();
        mApp = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(WatchNotifications.PhoneData.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(WatchNotifications.PhoneData.class, "sms");
        WatchNotifications.PhoneData.answer = uri -> {
            final MatrixCursor c = new MatrixCursor(new String[] { "_id" });
            final int rows = CallLog.AUTHORITY.equals(uri.getAuthority()) ? 2 : mUnreadSms;
            for (int i = 0; i < rows; i++) {
                c.addRow(new Object[] { i });
            }
            return c;
        };
        // com.android.messaging becomes the default SMS app, and its notification below arrives as
        // the category-4 note labelled "Messages".
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.messaging");
    }

    @After
    public void tearDown() {
        mWatch.shutdown();
    }

    /**
     * Builds a notification as posted by pkg under the fixed uid 10123, with no tag and the
     * current time. The mail removal below passes a freshly built copy with the same package and
     * id.
     */
    static StatusBarNotification posted(String pkg, int id, Notification n) {
        return new StatusBarNotification(pkg, pkg, id, null, 10123, 0, n, Process.myUserHandle(), null,
                System.currentTimeMillis());
    }

    @Test
    public void countersAreSentOnConnectionAndWhenTheyChange() {
        mWatch = WatchNotifications.connect(mApp);
        // The first count gets a longer wait. Category 6 starts at 0, category 2 at the provider's
        // 2 call-log rows, and category 4 at the initial 4 SMS rows.
        assertEquals(0, WatchNotifications.await(mWatch, n -> n.event == 2 && n.category == 6, 20000).count);
        assertEquals(2, WatchNotifications.await(mWatch, n -> n.event == 2 && n.category == 2, 5000).count);
        assertEquals(4, WatchNotifications.await(mWatch, n -> n.event == 2 && n.category == 4, 5000).count);
        mWatch.clearFrames();

        final MetaNotificationListenerService listener =
                Robolectric.buildService(MetaNotificationListenerService.class).create().get();
        // Set before the post because the note's count of 5 comes from the provider at that time;
        // the SMS notification carries no number.
        mUnreadSms = 5;
        final StatusBarNotification sms = posted("com.android.messaging", 1, new Notification.Builder(mApp)
                .setSmallIcon(1).setContentTitle("Bob").setContentText("See you at 8").build());
        listener.onNotificationPosted(sms);
        final Note smsNote = WatchNotifications.await(mWatch, n -> n.event == 0 && n.category == 4, 5000);
        assertEquals(5, smsNote.count);
        assertEquals("Messages", smsNote.text(0));
        assertEquals("Bob", smsNote.text(1));
        assertEquals("See you at 8", smsNote.text(3));
        // Dropped to 0 before the removal, which then reports a count of 0.
        mUnreadSms = 0;
        listener.onNotificationRemoved(sms);
        assertEquals(0, WatchNotifications.await(mWatch, n -> n.event == 2 && n.category == 4, 5000).count);

        // For the mail app the count of 3 comes from the notification's setNumber value, not from
        // a provider.
        final Notification mail = new Notification.Builder(mApp).setSmallIcon(1).setContentTitle("Ann")
                .setContentText("Minutes").setNumber(3).build();
        listener.onNotificationPosted(posted("com.google.android.gm", 7, mail));
        final Note gmail = WatchNotifications.await(mWatch, n -> n.event == 0 && n.category == 6, 5000);
        assertEquals(3, gmail.count);
        assertEquals("Ann", gmail.text(1));
        listener.onNotificationRemoved(posted("com.google.android.gm", 7, mail));
        assertEquals(0, WatchNotifications.await(mWatch, n -> n.event == 2 && n.category == 6, 5000).count);
    }
}
