package com.meta.mm.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;

import com.meta.mm.controller.BaseController;
import com.meta.mm.controller.impl.StockControllerImpl;
import com.meta.mm.controller.impl.WorldtimeControllerImpl;
import com.meta.mm.model.calendar.Calendar;
import com.meta.mm.model.finance.Stock;
import com.meta.mm.model.finance.impl.YahooStockSymbol;
import com.meta.mm.model.search.SearchableCollection;
import com.meta.mm.model.worldtime.Worldtime;
import com.meta.mm.stub.StandInServer;
import com.meta.mm.stub.StandInWatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The rules the data jobs rest on, read back at the stand-in watch. */
@RunWith(RobolectricTestRunner.class)
public class DataToWatchRulesTest {
    /**
     * Characteristic handles of the stocks and world-time frames.
     */
    private static final int STOCKS = 0x7F44, WORLD_TIME = 0x87EA;
    private WatchLink mLink;

    @Before
    public void setUp() throws Exception {
        mLink = new WatchLink();
    }

    @After
    public void tearDown() throws Exception {
        mLink.close();
    }

    private int quoteRequests() {
        return StandInServer.received("/stocks/quotes").size();
    }

    /** Waits a moment of real time, running the main looper, for work that should not happen. */
    private static void settle() {
        // The predicate is never true, so idleUntil always runs the full 1500 ms, giving any job
        // the last action started time to send a request or frame.
        StandInWatch.idleUntil(() -> false, 1500);
    }

    @Test
    public void stocksSendNotAvailableAsEmptyFieldsKeepSignsAndFetchOnlyUncachedSymbols() {
        mLink.connect();
        // The connection's first stocks frame means the saved symbols, FOSL among them, have been
        // quoted and cached before the override.
        mLink.await(STOCKS, f -> true);
        final StockControllerImpl stocks = StockControllerImpl.getInstance(mLink.app);
        final List<Stock> chosen = new ArrayList<>();
        chosen.add(new YahooStockSymbol("Unlisted Co.", "ZZZQ", "NMS", "NASDAQ", "S", "Equity"));
        stocks.loadSymbolsForStocks("MSFT", new BaseController.OnSearchLoadedCallback<SearchableCollection>() {
            @Override
            public void onSearchLoaded(String query, SearchableCollection results) {
                chosen.add((Stock) results.getSearchedItems().get(0));
            }

            @Override
            public void onSearchFailed(String query) {
            }
        });
        // The search answers asynchronously; wait until its hit has been added.
        assertTrue(StandInWatch.idleUntil(() -> chosen.size() == 2, 10000));
        // Index 2 of the saved list is FOSL.
        chosen.add(stocks.getSavedStocks().get(2)); // FOSL, quoted at the connection
        stocks.overrideStockItems(chosen);

        // The match reads the first symbol and price; the returned reader starts again at offset
        // 0.
        final WatchLink.Fields s = mLink.await(STOCKS, f -> "ZZZQ".equals(f.mstr()) && f.s32() == Integer.MAX_VALUE);
        assertEquals("ZZZQ", s.mstr());              // the quote service knows no ZZZQ: N/A everywhere
        // A stock without a quote sends Integer.MAX_VALUE in both 32-bit fields, Short.MAX_VALUE
        // as percent and a null exchange.
        assertEquals(Integer.MAX_VALUE, s.s32());
        assertEquals(Short.MAX_VALUE, s.s16());
        assertEquals(Integer.MAX_VALUE, s.s32());
        assertNull(s.mstr());
        // With prices scaled by 1000 and percents by 100: 47.59 → 47590, -0.58 % → -58, -0.28 →
        // -280.
        assertEquals("MSFT", s.mstr());              // 47.59, -0.58 %, -0.28
        assertEquals(47590, s.s32());
        assertEquals(-58, s.s16());
        assertEquals(-280, s.s32());
        assertEquals("NasdaqNM", s.mstr());
        assertEquals("FOSL", s.mstr());              // cached: not fetched again
        assertEquals(36420, s.s32());
        // skip(6) passes FOSL's percent and change.
        assertEquals("NasdaqNM", s.skip(6).mstr());
        // Three chosen stocks leave only slot 3 of the four unused; an unused slot adds a null
        // symbol to the same not-available values.
        for (int slot = 3; slot < 4; slot++) {       // unused slots
            assertNull(s.mstr());
            assertEquals(Integer.MAX_VALUE, s.s32());
            assertEquals(Short.MAX_VALUE, s.s16());
            assertEquals(Integer.MAX_VALUE, s.s32());
            assertNull(s.mstr());
        }
        // The reader ends exactly at the payload's end, so the frame holds four slots and nothing
        // more.
        assertEquals(s.p.length, s.i);
        // The latest request lists only the two symbols without a cached quote.
        assertEquals("ZZZQ,MSFT", StandInServer.received("/stocks/quotes").get(quoteRequests() - 1).path("symbols").asText());

        // The same settings again: everything is cached and unchanged, so nothing is fetched or sent.
        final int requests = quoteRequests(), frames = mLink.count(STOCKS);
        mLink.app.sendBroadcast(new Intent("com.meta.mm.action.SETTINGS_CHANGED")
                .putExtra("com.meta.mm.extra.SETTINGS_CATEGORY", "com.meta.mm.extra.SETTINGS_STOCK"));
        settle();
        assertEquals(requests, quoteRequests());
        assertEquals(frames, mLink.count(STOCKS));
    }

    @Test
    public void afterAReconnectionEachStockAlarmRefreshesOnce() throws Exception {
        // Waiting for every manager to start puts the stock alarm in place before the drop.
        mLink.connect().started();
        mLink.watch.drop();
        // State 6 follows the drop; the main looper is then advanced 3 s so delayed work posted
        // after it can run before state 2 is awaited.
        assertTrue(StandInWatch.idleUntil(() -> mLink.watch.connectionState() == 6, 5000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(StandInWatch.idleUntil(() -> mLink.watch.connectionState() == 2, 15000));
        // The managers start again on the new connection; the alarms are read after that.
        mLink.started();

        // The loop keeps the last stock-update alarm found; fireAlarm sends its saved intent.
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(mLink.service.getSystemService(AlarmManager.class))
                .getScheduledAlarms()) {
            if ("com.meta.mm.extra.PERIODICALLY_UPDATE_STOCK".equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                alarm = a;
            }
        }
        final int requests = quoteRequests();
        shadowOf(mLink.service.getSystemService(AlarmManager.class)).fireAlarm(alarm);
        assertTrue(StandInWatch.idleUntil(() -> quoteRequests() > requests, 10000));
        settle();
        // Exactly one more request after settle: the fired alarm refreshes once, not once per
        // manager start.
        assertEquals(requests + 1, quoteRequests());
    }

    /** A settings change reaches the location and weather managers also while they are stopped. */
    @Test
    public void stoppedLocationAndWeatherManagersStillSendOnASettingsChange() {
        // No connect here, so nothing is sent through a connection; the callbacks record each data
        // map the managers hand on.
        final List<HashMap<String, ?>> location = new CopyOnWriteArrayList<>(), weather = new CopyOnWriteArrayList<>();
        LocationManager.getInstance(mLink.app).setOnDataAvailableForMetaServiceCallBack(location::add);
        WeatherManager.getInstance(mLink.app).setOnDataAvailableForMetaServiceCallBack(weather::add);
        LocationManager.getInstance(mLink.app).updateAllFavoriteLocationData();
        WeatherManager.getInstance(mLink.app).updateAllWeatherData();
        assertTrue(StandInWatch.idleUntil(() -> !location.isEmpty() && !weather.isEmpty(), 10000));
    }

    @Test
    public void calendarSendsOnlyEnabledCalendarsAndEmptiesTheSlotsWhenNoneIs() {
        // Floors now to a whole minute and adds 60: at 10:23:45 begin is 11:23:00.
        final long begin = (System.currentTimeMillis() / 60000L + 60) * 60000L;
        mLink.calendar(1, "Work");
        mLink.calendar(2, "Home");
        // Review starts a minute before Dentist, so Review takes slot 10 and Dentist slot 11.
        mLink.event(1, "Review", null, begin + 60000L, false, 1, null);
        mLink.event(2, "Dentist", null, begin + 120000L, false, 2, null);
        mLink.connect();
        // Dentist in slot 11 shows both calendars' events have been sent.
        mLink.await(11, f -> "Dentist".equals(f.str()));

        // The settings screen turns calendars off one by one.
        final CalendarManager manager = CalendarManager.getInstance(mLink.app);
        final List<Calendar> calendars = new ArrayList<>(manager.getCalendars().getCalendarList());
        // Disabling the first listed calendar drops Review, so Dentist moves up to slot 10 and
        // slot 11 empties.
        manager.changeCalendarStatus(calendars.get(0), false);
        mLink.await(10, f -> "Dentist".equals(f.str()));
        assertNull(mLink.await(11, f -> f.str() == null).str());
        manager.changeCalendarStatus(calendars.get(1), false);
        // With no calendar enabled, slot 10 empties too.
        mLink.await(10, f -> f.str() == null);
    }

    /** The minute of the day, in the zone, at which each world-time alarm goes off. */
    private List<Integer> worldTimeAlarmMinutes(String zone) {
        final List<Integer> minutes = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(mLink.service.getSystemService(AlarmManager.class))
                .getScheduledAlarms()) {
            final Intent i = shadowOf(a.operation).getSavedIntent();
            if ("com.meta.mm.action.WORLDTIME_PERIODIC_UPDATE".equals(i.getAction())) {
                // Each trigger is converted in the given zone, not the zone carried on the intent.
                final java.util.Calendar c = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone(zone));
                c.setTimeInMillis(a.getTriggerAtMs());
                minutes.add(c.get(java.util.Calendar.HOUR_OF_DAY) * 60 + c.get(java.util.Calendar.MINUTE));
            }
        }
        return minutes;
    }

    @Test
    public void worldTimeMidnightAlarmsFollowTheSavedCitiesAlsoAfterTheListWasEmpty() throws Exception {
        mLink.connect().started();
        // Two saved cities, two alarms.
        assertEquals(2, worldTimeAlarmMinutes("Europe/Helsinki").size());
        final WorldtimeControllerImpl times = WorldtimeControllerImpl.getInstance(mLink.app);
        final List<Worldtime> saved = times.getSavedWorldTimes();
        // Deleting each saved city empties the list; the frame whose first name is null shows the
        // watch got the empty list.
        for (Worldtime city : saved) {
            times.deleteWorldTime(city);
        }
        mLink.await(WORLD_TIME, f -> f.str() == null);
        // The world-time alarms are all cancelled once the list is empty.
        assertTrue(StandInWatch.idleUntil(() -> worldTimeAlarmMinutes("Europe/Helsinki").isEmpty(), 5000));

        // Re-adding only saved.get(1), Espoo, must schedule an alarm again although the list was
        // empty.
        times.addNewWorldTime(saved.get(1));
        mLink.await(WORLD_TIME, f -> "Espoo".equals(f.str()));
        // One alarm again, at Espoo's midnight.
        StandInWatch.idleUntil(() -> !worldTimeAlarmMinutes("Europe/Helsinki").isEmpty(), 5000);
        assertEquals(Collections.singletonList(0), worldTimeAlarmMinutes("Europe/Helsinki"));
    }
}
