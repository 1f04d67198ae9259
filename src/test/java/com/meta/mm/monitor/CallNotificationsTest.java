/*
 * Feeds phone-state broadcasts to the app and checks the call notes the StandInWatch receives as
 * calls ring, are answered, wait, are missed and are rejected. Caller names come from a PhoneData
 * provider registered under the contacts authority, whose answer knows one number only. The single
 * test depends on the order of its steps: each step waits for a note newer than the previous one's
 * uid.
 */
package com.meta.mm.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;
import android.database.MatrixCursor;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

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

/** Phone calls reach the watch as call, waiting-call and missed-call notifications. */
@RunWith(RobolectricTestRunner.class)
public class CallNotificationsTest {
    private Context mApp;
    private StandInWatch mWatch;

    @Before
    public void setUp() throws Exception {
        TestHost.resetSingletons();
        mApp = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(WatchNotifications.PhoneData.class, ContactsContract.AUTHORITY);
        // Only 5551234 yields a row, so 5559876 finds no contact and shows as the bare number,
        // while a null number is shown as "Private number".
        WatchNotifications.PhoneData.answer = uri -> {
            final MatrixCursor c = new MatrixCursor(new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup.NUMBER });
            if ("5551234".equals(uri.getLastPathSegment())) {
                c.addRow(new Object[] { "Ann Lee", "5551234" });
            }
            return c;
        };
        mWatch = WatchNotifications.connect(mApp);
    }

    @After
    public void tearDown() {
        mWatch.shutdown();
    }

    private void phone(String state, String number) {
        mApp.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }

    /**
     * Matches uid > afterUid, so passing a note's uid skips it and everything older. Passing uid -
     * 1 matches that same uid again, which is how the removal of that very note is found.
     */
    private Note await(int event, int category, long afterUid) {
        return WatchNotifications.await(mWatch, n -> n.event == event && n.category == category
                && n.uid > afterUid, 5000);
    }

    @Test
    public void callsRingAnswerWaitMissAndRejectFromTheWatch() {
        phone(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        final Note ringing = await(0, 1, 0);
        assertEquals("Ann Lee", ringing.text(1));
        assertEquals("Incoming call", ringing.text(3));

        // Going off-hook removes the ringing note under its own uid.
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        assertEquals(ringing.uid, await(2, 1, ringing.uid - 1).uid);

        // Ringing again while off-hook, without going idle first, makes this a waiting call, sent
        // in category 0 rather than 1.
        phone(TelephonyManager.EXTRA_STATE_RINGING, null);
        final Note waiting = await(0, 0, ringing.uid);
        assertEquals("Private number", waiting.text(1));
        assertEquals("Call waiting", waiting.text(3));
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals(waiting.uid, await(2, 0, waiting.uid - 1).uid);

        phone(TelephonyManager.EXTRA_STATE_RINGING, "5559876");
        final Note second = await(0, 1, waiting.uid);
        assertEquals("5559876", second.text(1));
        // Going idle straight from ringing removes the ringing note and then adds a category-2
        // note carrying the number.
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        await(2, 1, second.uid - 1);
        assertEquals("5559876", await(0, 2, second.uid).text(1));

        phone(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        final Note third = await(0, 1, second.uid);
        mWatch.pressButton(32);
        // The condition never holds, so this idles for the full second, letting the button press
        // be handled before the call goes idle.
        StandInWatch.idleUntil(() -> false, 1000);
        phone(TelephonyManager.EXTRA_STATE_IDLE, null);
        final Note removed = await(2, 1, third.uid - 1);
        // Another half-second idle gives any late missed-call note time to arrive before the
        // frames are checked for one.
        StandInWatch.idleUntil(() -> false, 500);
        for (Note n : WatchNotifications.decode(mWatch.frames())) {
            assertFalse("missed call after a rejected one: " + n, n.event == 0 && n.category == 2 && n.uid > third.uid);
        }
        assertEquals(third.uid, removed.uid);
    }
}
