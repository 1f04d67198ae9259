package com.meta.mm.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.meta.mm.TestHost;
import com.meta.mm.managers.MetaCloudManager;
import com.meta.mm.stub.StandInServer;
import com.meta.mm.stub.StandInWatch;
import com.meta.mm.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Commands the cloud pushes through GCM. */
@RunWith(RobolectricTestRunner.class)
public class PushCommandTest {
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        TestHost.resetSingletons();
        mApp = RuntimeEnvironment.getApplication();
        StandInServer.start();
        // Cleared so that request counts start from zero in each test.
        StandInServer.clearReceived();
    }

    /** GCM delivers a message: the receiver hands it on, and the platform runs the service it started. */
    private void push(Intent message) {
        mApp.sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory("com.meta.mm"));
        // Idling the main looper delivers the broadcast, so the receiver has run before the
        // started service is read.
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver's startService call is only recorded, not run, so the service is built from
        // the recorded intent.
        final Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // flags 0 and start id 1.
        Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void messagesShowANotificationOrUpdateTheCloudDataSources() {
        final NotificationManager notifications = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        push(new Intent().putExtra("cmd", "0").putExtra("title", "Hello").putExtra("message", "New faces"));
        assertTrue(StandInWatch.idleUntil(() -> shadowOf(notifications).getNotification(0) != null, 5000));
        final Notification shown = shadowOf(notifications).getNotification(0);
        // The message's title and message extras become the notification's title and text; tapping
        // it opens MainActivity.
        assertEquals("Hello", shadowOf(shown).getContentTitle().toString());
        assertEquals("New faces", shadowOf(shown).getContentText().toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // Cancelled so that the next check can only pass on a newly posted notification at id 0.
        notifications.cancelAll();
        // A message without cmd still posts a notification at id 0.
        push(new Intent().putExtra("title", "No command"));
        assertTrue(StandInWatch.idleUntil(() -> shadowOf(notifications).getNotification(0) != null, 5000));

        final MetaCloudManager cloud = MetaCloudManager.getInstance(mApp);
        cloud.start();
        assertTrue(StandInWatch.idleUntil(() -> StandInServer.received("/datasources/register").size() == 1, 10000));
        // This fixed wait shows that no second registration happens by itself, so the second one
        // below comes from the cmd "1" push.
        StandInWatch.idleUntil(() -> false, 500);
        assertEquals(1, StandInServer.received("/datasources/register").size());
        push(new Intent().putExtra("cmd", "1"));
        assertTrue(StandInWatch.idleUntil(() -> StandInServer.received("/datasources/register").size() == 2, 10000));
    }
}
