/*
 * Drives the cloud checks by calling SyncAdapter.onPerformSync directly and judging it by the
 * requests StandInServer recorded. One test pairs the watch first so that the firmware check can
 * send the watch's build number; it then asks the controller whether an update is offered. Another
 * test checks that the configuration report goes out once and not again on a second sync. A third
 * edits the persisted last-run time to test the one-day frequency of the report operation.
 */
package com.meta.mm.controller.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SyncResult;
import android.os.Bundle;

import com.fasterxml.jackson.databind.JsonNode;
import com.meta.mm.TestHost;
import com.meta.mm.controller.MetawatchBluetoothController;
import com.meta.mm.stub.StandInServer;
import com.meta.mm.stub.StandInWatch;
import com.meta.mm.sync.SyncAdapter;
import com.meta.mm.sync.accounts.SyncAccountService;
import com.meta.mm.sync.model.SyncOperation;
import com.meta.mm.utils.AndroidPersistentHashTable;
import com.meta.mm.utils.ClientIDGenerator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The firmware check and the daily configuration report, run by the sync. */
@RunWith(RobolectricTestRunner.class)
public class CloudChecksTest {
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        // Runs before getApplication, so singletons made during this test are built with this
        // test's Application.
        TestHost.resetSingletons();
        mApp = RuntimeEnvironment.getApplication();
        StandInServer.start();
        // Clears earlier requests so that received() holds only this test's traffic.
        StandInServer.clearReceived();
    }

    private void sync() {
        // Called on the test thread rather than through the platform. The SyncResult is discarded,
        // so outcomes are read from the server and the controllers.
        new SyncAdapter(mApp, true).onPerformSync(SyncAccountService.getAccount(), new Bundle(), "com.meta.mm",
                null, new SyncResult());
    }

    /**
     * With no request recorded for the path, get(-1) throws IndexOutOfBoundsException.
     */
    private static JsonNode last(String path) {
        final List<JsonNode> received = StandInServer.received(path);
        return received.get(received.size() - 1);
    }

    @Test
    public void firmwareCheckFindsTheCloudsNewerFirmwareForTheMainScreen() {
        final StandInWatch watch = TestHost.startServiceWithWatch();
        final MetawatchBluetoothControllerImpl metawatch = MetawatchBluetoothControllerImpl.getInstance(mApp);
        TestHost.pair(watch);
        // The build number must reach the controller before the sync, because the check sends it
        // as firmware_buildno (asserted as 42 below).
        assertTrue(StandInWatch.idleUntil(() -> metawatch.getPairedWatchBuildNumber() == 42, 10000));
        final UserProfileControllerImpl profile = UserProfileControllerImpl.getInstance(mApp);

        sync();

        final JsonNode request = last("/firmware/check");
        assertEquals(42, Long.parseLong(request.path("firmware_buildno").asText()));
        assertEquals(ClientIDGenerator.getDeviceId(mApp), request.path("client_id").asText());
        assertTrue(profile.isUserProfileRegistered());
        assertEquals(profile.getRegistrationId(), request.path("device_token").asText());
        // 1030 is the build the server answers with; the controller stores it as the cloud's
        // build. No newer app build is reported.
        assertEquals(1030, metawatch.getWatchBuildNumberInMetaCloud());
        assertFalse(metawatch.isMetaManagerUpdateAvailable());

        // What the main screen asks once the watch is connected.
        final boolean[] offered = new boolean[1];
        // The callback may come later, so the flag is polled with the looper running rather than
        // read at once.
        metawatch.isWatchUpdateNeeded(new MetawatchBluetoothController.IsWatchFirmwareAvailableCallback() {
            @Override
            public void onWatchFirmwareAvailable() {
                offered[0] = true;
            }

            @Override
            public void onWatchIsInRecoveryMode() {
            }
        });
        assertTrue(StandInWatch.idleUntil(() -> offered[0], 5000));
        watch.shutdown();
        // Waits for the link to leave state 2, so that it does not carry into the next test.
        StandInWatch.idleUntil(() -> watch.connectionState() != 2, 5000);
    }

    @Test
    public void configurationReportSendsEveryReportableSettingOnceADay() {
        sync();

        final List<JsonNode> reports = StandInServer.received("/reports/configuration");
        assertEquals(1, reports.size());
        final JsonNode report = reports.get(0);
        assertEquals(ClientIDGenerator.getDeviceId(mApp), report.path("client_id").asText());
        assertEquals("1", report.path("device_platform").asText());
        final List<String> keys = new ArrayList<>();
        report.path("conf").fieldNames().forEachRemaining(keys::add);
        assertTrue(keys.toString(), keys.containsAll(Arrays.asList("device_token", "email", "tutorial_viewed", "eula",
                "watch_serialno", "watch_type", "firmware_buildno", "mwm_buildno", "pref_weather_settings",
                "pref_stock_settings", "pref_worldtime_settings", "pref_watchface_layout_settings",
                "pref_sport_settings")));
        // The stock setting is sent as a node with four entries.
        assertEquals(4, report.path("conf").path("pref_stock_settings").size());

        // A second sync on the same day must not send another report.
        sync();
        assertEquals(1, StandInServer.received("/reports/configuration").size());
    }

    @Test
    public void aRestrictedOperationIsDueAgainOnlyAfterItsFrequency() {
        // Assumes the report is the controller's first sync operation.
        final SyncOperation report = new ReportControllerImpl(mApp).getSyncOperations().get(0);
        assertTrue(report.needsExecution());
        report.execute();
        assertFalse(report.needsExecution());

        // Opens the same persistent table, named by the class's full name, in which the operation
        // keeps its last run time.
        final AndroidPersistentHashTable times =
                new AndroidPersistentHashTable(mApp, ReportControllerImpl.class.getName());
        final long day = 24 * 60 * 60 * 1000L;
        // Worked numbers: a last run one day minus 60 000 ms ago is not yet due, while exactly one
        // day ago (plus the few ms since) is due. The margin keeps the first check clear of the
        // boundary.
        times.put("last_time_executed", System.currentTimeMillis() - day + 60000);
        assertFalse(report.needsExecution());
        times.put("last_time_executed", System.currentTimeMillis() - day);
        assertTrue(report.needsExecution());
    }
}
