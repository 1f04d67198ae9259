/*
 * Tests device registration by UserProfileControllerImpl against StandInServer. cloudDown moves
 * the base URL system property onto unknown paths so that calls fail. Failed attempts schedule
 * retry alarms, whose delays are read back from the AlarmManager shadow. The controller makes its
 * first attempt on its own thread when it is created, so each test waits for that attempt before
 * acting. tearDown restores the property, which is global to the JVM.
 */
package com.meta.mm.controller.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.meta.mm.R;
import com.meta.mm.TestHost;
import com.meta.mm.network.rest.util.URLBuilderHelper;
import com.meta.mm.stub.StandInServer;
import com.meta.mm.stub.StandInWatch;
import com.meta.mm.sync.SyncAdapter;
import com.meta.mm.sync.accounts.SyncAccountService;
import com.meta.mm.sync.model.SyncOperation;
import com.meta.mm.ui.MainActivity;
import com.meta.mm.ui.SplashActivity;
import com.meta.mm.utils.AndroidPersistentHashTable;
import com.meta.mm.utils.ClientIDGenerator;
import com.meta.mm.utils.LogUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

/** Registering the device with the cloud (and its retries), and unregistering it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceRegistrationTest {
    private Application mApp;
    /**
     * The base URL from StandInServer.start, kept so that cloudDown can switch away from it and
     * back.
     */
    private String mBase;

    @Before
    public void setUp() throws Exception {
        TestHost.resetSingletons();
        mApp = RuntimeEnvironment.getApplication();
        mBase = StandInServer.start();
        StandInServer.clearReceived();
    }

    @After
    public void tearDown() {
        // Restores the base URL even when a test fails, because a system property outlives the
        // test.
        cloudDown(false);
    }

    /** Points the app at paths the cloud does not know, so each of its calls fails. */
    private void cloudDown(boolean down) {
        // Appending "down/" sends a register call to /down/devices/register, which is the path the
        // failing tests wait for.
        System.setProperty(StandInServer.BASE_URL_PROPERTY, down ? mBase + "down/" : mBase);
    }

    private void sync() {
        new SyncAdapter(mApp, true).onPerformSync(SyncAccountService.getAccount(), new Bundle(), "com.meta.mm",
                null, new SyncResult());
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
    }

    /** The delay of the retry alarm set since `before` (whole seconds; the attempt itself takes less). */
    private long retryDelay(long before) {
        // The whole-second cut hides the time the attempt took. For example, a trigger 2 350 ms
        // after before gives 2 350 / 1000 * 1000 = 2000.
        return (alarms().peekNextScheduledAlarm().triggerAtTime - before) / 1000 * 1000;
    }

    /** Waits for the registration the controller starts on its own thread when it is created. */
    private UserProfileControllerImpl profileAfterItsFirstAttempt(String path) {
        final UserProfileControllerImpl profile = UserProfileControllerImpl.getInstance(mApp);
        // The first wait only needs the request to have arrived. The second waits until
        // registration is true for the working path and false for the failing one; its result is
        // ignored.
        assertTrue(StandInWatch.idleUntil(() -> !StandInServer.received(path).isEmpty(), 10000));
        StandInWatch.idleUntil(() -> profile.isUserProfileRegistered() == path.equals("/devices/register"), 5000);
        return profile;
    }

    private String expectedToken() throws Exception {
        // Asks GoogleCloudMessaging for the token under the sender id from resources, which is the
        // value the registration should carry.
        return GoogleCloudMessaging.getInstance(mApp).register(mApp.getString(R.string.GCM_SENDER_ID));
    }

    @Test
    public void syncRegistersTheDeviceRetryingWhileTheCloudFails() throws Exception {
        cloudDown(true);
        final UserProfileControllerImpl profile = profileAfterItsFirstAttempt("/down/devices/register");
        long before = System.currentTimeMillis();
        sync();
        // Two failed syncs show the delay doubling from 2 s to 4 s.
        assertEquals(2000, retryDelay(before));
        before = System.currentTimeMillis();
        sync();
        assertEquals(4000, retryDelay(before));

        // The alarm fires: the retry receiver asks the platform for a sync at once.
        final Account account = SyncAccountService.getAccount();
        // Counts requests beforehand, since earlier steps may already have made some; only the
        // increase is checked.
        final int requests = ShadowContentResolver.getStatus(account, "com.meta.mm").syncRequests;
        alarms().peekNextScheduledAlarm().operation.send();
        // Sending the PendingIntent only queues the broadcast; idling the main looper delivers it
        // to the retry receiver.
        shadowOf(Looper.getMainLooper()).idle();
        final ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, "com.meta.mm");
        assertEquals(requests + 1, status.syncRequests);
        assertTrue(status.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));

        cloudDown(false);
        sync();
        final List<JsonNode> sent = StandInServer.received("/devices/register");
        // Exactly one request reached the working path; the failed ones were recorded under
        // /down/.
        assertEquals(1, sent.size());
        assertEquals(expectedToken(), sent.get(0).path("device_token").asText());
        assertEquals(ClientIDGenerator.getDeviceId(mApp), sent.get(0).path("client_id").asText());
        assertEquals(expectedToken(), profile.getRegistrationId());
        // The table name is the cut log tag, "mm_UserProfileControlle". get returns 0 when meta_id
        // is missing, so this also checks that one was stored.
        assertTrue(new AndroidPersistentHashTable(mApp, LogUtils.makeLogTag(UserProfileControllerImpl.class))
                .get("meta_id", 0L) > 1000);

        // Registered: later syncs send the device data again.
        sync();
        // After a success, each sync sends the registration again with the same token.
        assertEquals(2, StandInServer.received("/devices/register").size());
        assertEquals(expectedToken(), StandInServer.received("/devices/register").get(1).path("device_token").asText());
    }

    @Test
    public void debugSwitchOfTheMainMenuUnregistersAndRestartsOnTheDevelopmentCloud() {
        // The cloud is up, so the automatic first attempt succeeds.
        final UserProfileControllerImpl profile = profileAfterItsFirstAttempt("/devices/register");
        assertTrue(profile.isUserProfileRegistered());

        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_activity_main_change_to_debug);
        // The switch completes asynchronously, so the test waits up to 10 s for the stored base
        // URL to equal DEVELOPMENT_URL.
        assertTrue(StandInWatch.idleUntil(() -> URLBuilderHelper.DEVELOPMENT_URL.equals(
                URLBuilderHelper.getPreferences(mApp).getString(URLBuilderHelper.PREF_BASE_URL, null)), 10000));

        assertFalse(profile.isUserProfileRegistered());
        // The next scheduled alarm must target SplashActivity, which is how the app restarts
        // itself.
        assertEquals(SplashActivity.class.getName(), shadowOf(alarms().peekNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void retriesWaitTwoSecondsDoublingToAnHourAndStartOverAfterASuccess() {
        cloudDown(true);
        final UserProfileControllerImpl profile = profileAfterItsFirstAttempt("/down/devices/register");
        final SyncOperation registration = profile.getSyncOperations().get(0);
        final List<Long> delays = new ArrayList<>();
        final List<Long> expected = new ArrayList<>();
        // Worked list: 2000 doubles to 2 048 000 (2000 * 2^10), which gives 11 delays; the next
        // value, 4 096 000, would pass the hour. Two hour-long delays follow, showing that the cap
        // holds. That makes 13 attempts in all.
        for (long delay = 2000; delay < 3600 * 1000; delay *= 2) {
            expected.add(delay);
        }
        expected.add(3600 * 1000L);
        expected.add(3600 * 1000L);
        while (delays.size() < expected.size()) {
            final long before = System.currentTimeMillis();
            // Calls execute directly, bypassing needsExecution, so every call is a fresh failed
            // attempt.
            registration.execute();
            delays.add(retryDelay(before));
        }
        assertEquals(expected, delays);

        cloudDown(false);
        registration.execute();
        assertTrue(profile.isUserProfileRegistered());
        profile.unregisterUserProfile(null);
        assertTrue(StandInWatch.idleUntil(() -> !profile.isUserProfileRegistered(), 5000));
        cloudDown(true);
        final long before = System.currentTimeMillis();
        registration.execute();
        // After a success and an unregister, a new failure starts again at 2 s, so a success
        // resets the backoff.
        assertEquals(2000, retryDelay(before));
    }
}
