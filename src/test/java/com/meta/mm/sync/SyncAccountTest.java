/*
 * Checks that creating the watch-face controller registers the sync account for the com.meta.mm
 * authority, marks it syncable and auto-syncing, and gives it a periodic sync. It also checks that
 * a sync run through SyncService's bound adapter still tries each operation when every cloud call
 * fails. setUp clears the server's record of received requests, so the counts asserted at the end
 * come only from this run. The base URL is redirected through a system property and put back in a
 * finally block.
 */
package com.meta.mm.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Process;

import com.meta.mm.TestHost;
import com.meta.mm.controller.impl.WatchFaceControllerImpl;
import com.meta.mm.stub.StandInServer;
import com.meta.mm.sync.accounts.SyncAccountService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The sync account, its periodic sync, and a sync run hosted by the sync service. */
@RunWith(RobolectricTestRunner.class)
public class SyncAccountTest {

    @Before
    public void setUp() throws Exception {
        // Singletons are reset so the getInstance call below builds a fresh controller, and the
        // account assertions after it depend on that creation.
        TestHost.resetSingletons();
        StandInServer.start();
        StandInServer.clearReceived();
    }

    @Test
    public void firstControllerCreatesTheAccountAndASyncRunTriesEveryDueOperation() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final Account account = SyncAccountService.getAccount();
        // Resolving the authenticator action within the app's own package must land on
        // SyncAccountService.
        assertEquals(SyncAccountService.class.getName(), app.getPackageManager().resolveService(
                new Intent("android.accounts.AccountAuthenticator").setPackage(app.getPackageName()), 0)
                .serviceInfo.name);

        WatchFaceControllerImpl.getInstance(app);

        assertTrue(Arrays.asList(AccountManager.get(app).getAccountsByType(SyncAccountService.ACCOUNT_TYPE))
                .contains(account));
        assertEquals(1, ContentResolver.getIsSyncable(account, "com.meta.mm"));
        assertTrue(ContentResolver.getSyncAutomatically(account, "com.meta.mm"));
        // The period is in seconds: 6 * 60 * 60 = 21600, a six-hour interval. Only the first
        // periodic sync in the list is checked.
        assertEquals(6 * 60 * 60, ContentResolver.getPeriodicSyncs(account, "com.meta.mm").get(0).period);

        // The platform binds the sync service and starts a sync on its adapter. Every cloud call
        // fails here (unknown path): each operation fails and the next one still runs.
        final String base = StandInServer.start();
        // start() is called again only to read the base URL. The "down/" prefix lets the final
        // asserts pick out requests from this sync run alone.
        System.setProperty(StandInServer.BASE_URL_PROPERTY, base + "down/");
        try {
            // The calling uid is set to the system uid so the binder calls below look as if they
            // come from the platform, as in a real sync.
            ShadowBinder.setCallingUid(Process.SYSTEM_UID);
            final SyncService service = Robolectric.buildService(SyncService.class).create().get();
            final ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
                    service.onBind(new Intent("android.content.SyncAdapter")));
            // startSync returns before the sync ends. The latch is released only by onFinished,
            // and the wait allows up to 60 seconds.
            final CountDownLatch finished = new CountDownLatch(1);
            adapter.startSync(new ISyncContext.Stub() {
                @Override
                public void sendHeartbeat() {
                }

                @Override
                public void onFinished(SyncResult result) {
                    finished.countDown();
                }
            }, "com.meta.mm", account, new Bundle());
            assertTrue(finished.await(60, TimeUnit.SECONDS));
        } finally {
            System.setProperty(StandInServer.BASE_URL_PROPERTY, base);
        }

        assertFalse(StandInServer.received("/down/devices/register").isEmpty());
        assertFalse(StandInServer.received("/down/firmware/check").isEmpty());
        // Registration and the firmware check only need at least one request each, while the
        // configuration report must be sent exactly once in the run.
        assertEquals(1, StandInServer.received("/down/reports/configuration").size());
        // The event upload runs only while the phone charges.
        assertTrue(StandInServer.received("/down/reports/events").isEmpty());
    }
}
