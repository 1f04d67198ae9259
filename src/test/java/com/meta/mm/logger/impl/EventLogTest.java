package com.meta.mm.logger.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.BatteryManager;
import android.os.Bundle;

import com.fasterxml.jackson.databind.JsonNode;
import com.meta.mm.TestHost;
import com.meta.mm.core.MetaContract;
import com.meta.mm.logger.EventLogger;
import com.meta.mm.model.reporting.EventLog;
import com.meta.mm.model.reporting.impl.EventLogImpl;
import com.meta.mm.stub.StandInServer;
import com.meta.mm.stub.StandInWatch;
import com.meta.mm.sync.SyncAdapter;
import com.meta.mm.sync.accounts.SyncAccountService;
import com.meta.mm.sync.model.SyncOperation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The event log, stored pending and sent in batches while the phone charges. */
@RunWith(RobolectricTestRunner.class)
public class EventLogTest {
    private Application mApp;
    private String mBase;

    @Before
    public void setUp() throws Exception {
        TestHost.resetSingletons();
        mApp = RuntimeEnvironment.getApplication();
        // start returns the server's base URL, kept for restoring the property.
        mBase = StandInServer.start();
        StandInServer.clearReceived();
    }

    @After
    public void tearDown() {
        // Restoring here also covers a test that fails while the property points at the down/
        // base.
        System.setProperty(StandInServer.BASE_URL_PROPERTY, mBase);
    }

    private void plugged(int how) {
        // Sticky, so later battery-state reads by the logger see this plug state.
        mApp.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, how));
    }

    private int rows(String state) {
        // A limit of -1 is passed, so every row in that state is counted.
        try (Cursor c = MetaContract.EventLogs.query(mApp.getContentResolver(), state, -1)) {
            return c.getCount();
        }
    }

    /**
     * Flattens the events arrays of every report received, in arrival order.
     */
    private List<JsonNode> sentEvents() {
        final List<JsonNode> events = new ArrayList<>();
        for (JsonNode report : StandInServer.received("/reports/events")) {
            report.path("stats").path("events").forEach(events::add);
        }
        return events;
    }

    /**
     * Logs count "Probe" events with data n = 0, 1, … and waits until the _PENDING rows have grown
     * by at least that many.
     */
    private void track(EventLogger logger, int count) {
        final int before = rows("_PENDING");
        for (int i = 0; i < count; i++) {
            final Map<String, Object> data = new LinkedHashMap<>();
            data.put("n", i);
            logger.track("Probe", data);
        }
        assertTrue(StandInWatch.idleUntil(() -> rows("_PENDING") >= before + count, 10000));
    }

    @Test
    public void serviceEventsAreSentWhileChargingThenCleared() {
        final StandInWatch watch = TestHost.startServiceWithWatch();
        TestHost.pair(watch);
        assertTrue(StandInWatch.idleUntil(() -> watch.connectionState() == 2, 10000));
        for (int i = 0; i < 25; i++) {
            watch.sendBattery(1, 50 + i);
        }
        // More than the 25 battery reports are expected, because the connection and other service
        // events are logged too.
        assertTrue(StandInWatch.idleUntil(() -> rows("_PENDING") > 25, 10000));
        watch.shutdown();
        StandInWatch.idleUntil(() -> watch.connectionState() != 2, 5000);
        final int pending = rows("_PENDING");

        plugged(BatteryManager.BATTERY_PLUGGED_AC);
        // Runs the sync in the test thread, so its uploads are done when the method returns.
        new SyncAdapter(mApp, true).onPerformSync(SyncAccountService.getAccount(), new Bundle(), "com.meta.mm",
                null, new SyncResult());

        final List<JsonNode> events = sentEvents();
        final Set<String> types = new HashSet<>();
        events.forEach(e -> types.add(e.path("type").asText()));
        assertTrue(types.toString(), types.containsAll(Arrays.asList("WATCHCONNECTION", "BATTERY", "TIME")));
        assertTrue(events.size() >= pending);
        // After a successful sync, no _SUCCEED rows remain: uploaded rows are cleared in the same
        // sync.
        assertEquals(0, rows("_SUCCEED"));
    }

    @Test
    public void uploadSendsBatchesOfAtMost200WhileMoreThan20ArePendingAndKeepsFailedOnes() {
        final EventLogger logger = EventLoggerImpl.getInstance(mApp);
        final List<SyncOperation> operations = logger.getSyncOperations();
        track(logger, 215);
        plugged(BatteryManager.BATTERY_PLUGGED_USB);

        // Under the down/ base, the upload fails, so no row may become _SUCCEED.
        System.setProperty(StandInServer.BASE_URL_PROPERTY, mBase + "down/");
        operations.get(0).execute();
        System.setProperty(StandInServer.BASE_URL_PROPERTY, mBase);
        assertEquals(0, rows("_SUCCEED"));

        operations.get(0).execute();
        final List<JsonNode> reports = StandInServer.received("/reports/events");
        // With 215 pending, the first batch takes 200 and leaves 15; 15 is not over 20, so every
        // report holds more than 20 events and the rest stay pending.
        assertEquals(200, reports.get(0).path("stats").path("events").size());
        for (JsonNode report : reports) {
            assertTrue(report.path("stats").path("events").size() > 20);
        }
        assertEquals(sentEvents().size(), rows("_SUCCEED"));
        assertTrue(rows("_PENDING") <= 20);
        // The second operation clears the uploaded _SUCCEED rows.
        operations.get(1).execute();
        assertEquals(0, rows("_SUCCEED"));

        // Twenty pending events wait; an event saved with no data is read back and makes 21.
        track(logger, 20 - rows("_PENDING"));
        operations.get(0).execute();
        assertEquals(reports.size(), StandInServer.received("/reports/events").size());
        final ContentValues empty = new ContentValues();
        empty.put("event_name", "Probe");
        empty.put("event_timestamp", 1);
        empty.put("event_timezone", "UTC");
        empty.put("event_state", "_PENDING");
        // A row with empty event_data must still be read back and sent, taking the pending count
        // from 20 to 21.
        empty.put("event_data", "");
        mApp.getContentResolver().insert(MetaContract.EventLogs.CONTENT_URI, empty);
        operations.get(0).execute();
        assertEquals(reports.size() + 1, StandInServer.received("/reports/events").size());
        assertEquals(21, StandInServer.received("/reports/events").get(reports.size())
                .path("stats").path("events").size());
    }

    @Test
    public void uploadIsDueOnlyOnUsbOrAcPower() {
        final SyncOperation upload = EventLoggerImpl.getInstance(mApp).getSyncOperations().get(0);
        // Before any plug-state broadcast, no upload is due.
        assertFalse(upload.needsExecution());
        plugged(BatteryManager.BATTERY_PLUGGED_AC);
        assertTrue(upload.needsExecution());
        plugged(BatteryManager.BATTERY_PLUGGED_USB);
        assertTrue(upload.needsExecution());
        // Wireless charging does not count; only USB or AC power makes the upload due.
        plugged(BatteryManager.BATTERY_PLUGGED_WIRELESS);
        assertFalse(upload.needsExecution());
        plugged(0);
        assertFalse(upload.needsExecution());
    }

    @Test
    public void eventDataSurvivesTheCsvOfItsRow() {
        final Map<String, Object> data = new LinkedHashMap<>();
        data.put("Level", 42);
        data.put("big", 3000000000L);
        data.put("ratio", 1.5);
        data.put("offset", -3);
        data.put("on", true);
        data.put("ids", Arrays.asList(1, 2));
        data.put("label", "a;b \"c\"");
        // Values of several types, plus a string with a semicolon, a space and quotes, are stored
        // in one row and read back through the cursor constructor.
        MetaContract.EventLogs.insert(mApp.getContentResolver(), new EventLogImpl("Probe", data));

        final EventLog read;
        try (Cursor c = MetaContract.EventLogs.query(mApp.getContentResolver(), "_PENDING", -1)) {
            assertTrue(c.moveToFirst());
            read = new EventLogImpl(c);
        }
        final Map<String, ?> map = read.getEventMap();
        assertFalse(read.containsInvalidData());
        // The event name comes back as the upper-cased type, and the key "Level" comes back as
        // "level".
        assertEquals("PROBE", map.get("type"));
        assertEquals(42, map.get("level"));
        // A long beyond the int range, a double, a negative int, a boolean and a list all keep
        // their type and value.
        assertEquals(3000000000L, map.get("big"));
        assertEquals(1.5, map.get("ratio"));
        assertEquals(-3, map.get("offset"));
        assertEquals(true, map.get("on"));
        assertEquals(Arrays.asList(1, 2), map.get("ids"));
        assertEquals("a;b \"c\"", map.get("label"));
    }
}
