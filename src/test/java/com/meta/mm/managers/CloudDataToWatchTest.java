package com.meta.mm.managers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;

import com.meta.mm.controller.BaseController;
import com.meta.mm.controller.impl.SportControllerImpl;
import com.meta.mm.gcm.GcmIntentService;
import com.meta.mm.model.search.SearchableCollection;
import com.meta.mm.model.sport.SportTeam;
import com.meta.mm.stub.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** Data from the cloud and the saved settings reaches the connected watch. */
@RunWith(RobolectricTestRunner.class)
public class CloudDataToWatchTest {
    private WatchLink mLink;

    @Before
    public void setUp() throws Exception {
        mLink = new WatchLink();
    }

    @After
    public void tearDown() throws Exception {
        mLink.close();
    }

    @Test
    public void weatherSendsCurrentAndSavedLocationsInOrder() {
        mLink.connect();
        // No fix yet: the current-location slot says the location is unknown; the saved ones have weather.
        final WatchLink.Fields none = mLink.await(5, f -> true);
        // 32766 in the first signed 16-bit field is what the current-location slot holds while no
        // fix exists.
        assertEquals(32766, none.s16());
        // Offset 22 is where a weather slot's 16-byte place name starts; the predicate waits for a
        // name that is not all 0xFF, and the returned reader must skip the same 22 bytes again.
        assertEquals("Dallas", mLink.await(6, f -> f.skip(22).str() != null).skip(22).str());
        assertEquals("Espoo", mLink.await(7, f -> f.skip(22).str() != null).skip(22).str());

        // A network fix at New York; fix idles the main looper so the location listener runs at
        // once.
        mLink.fix(40.70, -74.00, System.currentTimeMillis());
        // The match reads the first field, and skip(2) steps past it on the returned reader, which
        // starts again at offset 0.
        final WatchLink.Fields ny = mLink.await(5, f -> f.s16() == 12).skip(2);
        assertEquals(28, ny.u16());       // condition code
        assertEquals(14200, ny.u16());    // visibility, metres
        assertEquals(62, ny.u16());       // humidity
        // Two bytes between humidity and wind direction are not checked here.
        ny.skip(2);
        assertEquals(300, ny.u16());      // wind direction
        assertEquals(12, ny.s16());       // chill
        // dateTime gives -1 for an all-0xFF field, so a positive value means the time was filled
        // in.
        assertTrue(ny.dateTime() > 0);
        assertEquals("New York", ny.str());
        assertEquals(14, ny.s16());       // today's high, low, code
        assertEquals(7, ny.s16());
        assertEquals(28, ny.u16());
        // Exactly one place lookup is made, for the single fix.
        assertEquals(1, StandInServer.received("/places/woeid").size());
        // Before the fix the current-location position of the id list holds 0; the saved ids
        // follow in slot order.
        assertEquals("0,2388929,564617", StandInServer.received("/weather").get(0).path("woeids").asText());
        // After the fix a second request puts a real id in that first position and keeps the saved
        // ids where they were.
        assertEquals("2459115,2388929,564617", StandInServer.received("/weather").get(1).path("woeids").asText());
        // Slots 8 and 9 hold no saved place, so their names stay all 0xFF.
        assertNull(mLink.await(8, f -> true).skip(22).str());
        assertNull(mLink.await(9, f -> true).skip(22).str());
    }

    @Test
    public void stocksSendTheSavedSymbolsQuotes() {
        mLink.connect();
        // Each stock is a length-prefixed symbol, a 32-bit price, a 16-bit percent change, a
        // 32-bit change and a length-prefixed exchange. Prices and changes are scaled by 1000 and
        // percents by 100, so 128950 is 128.95 and 104 is 1.04 %.
        final WatchLink.Fields s = mLink.await(0x7F44, f -> true);
        assertEquals("AAPL", s.mstr());
        assertEquals(128950, s.s32());
        assertEquals(104, s.s16());
        assertEquals(1330, s.s32());
        assertEquals("NasdaqNM", s.mstr());
        assertEquals("GOOG", s.mstr());
        assertEquals(541310, s.s32());
        assertEquals(54, s.s16());
        assertEquals(2910, s.s32());
        assertEquals("NasdaqNM", s.mstr());
        assertEquals("FOSL", s.mstr());               // the new install's own stocks have quotes too
        assertEquals(36420, s.s32());
        // skip(6) passes the 2-byte percent and 4-byte change, which are not pinned for these
        // symbols.
        assertEquals("NasdaqNM", s.skip(6).mstr());
        assertEquals("SWGAY", s.mstr());
        assertEquals(21870, s.s32());
        assertEquals("Other OTC", s.skip(6).mstr());
        // All four symbols go out in one quotes request, comma-joined in slot order.
        assertEquals("AAPL,GOOG,FOSL,SWGAY",
                StandInServer.received("/stocks/quotes").get(0).path("symbols").asText());
    }

    @Test
    public void worldTimeSendsTheSavedCities() throws Exception {
        mLink.connect();
        final WatchLink.Fields w = mLink.await(0x87EA, f -> true);
        // After each city name come its UTC offset in whole hours as a signed byte, another signed
        // byte, then sunrise and sunset as 4-byte short times.
        assertEquals("Dallas", w.str());
        final TimeZone chicago = TimeZone.getTimeZone("America/Chicago");
        // Integer division of the zone's offset in ms by 3600000 gives whole hours, e.g. -18000000
        // / 3600000 = -5; taking it for now keeps the check right across daylight saving.
        assertEquals(chicago.getOffset(System.currentTimeMillis()) / 3600000, w.s8());
        assertEquals(0, w.s8());
        final int[] rise = w.shortTime(), set = w.shortTime();
        final Calendar now = Calendar.getInstance(chicago);
        // shortTime's month is 1-based while Calendar.MONTH is 0-based, hence the +1.
        assertEquals(now.get(Calendar.MONTH) + 1, rise[0]);
        // Loose hour windows accept any season's sunrise and sunset instead of exact times.
        assertTrue(rise[2] >= 5 && rise[2] <= 8 && set[2] >= 17 && set[2] <= 21);
        assertEquals("Espoo", w.str());
        assertEquals(TimeZone.getTimeZone("Europe/Helsinki").getOffset(System.currentTimeMillis()) / 3600000, w.s8());
        // skip(9) passes Espoo's second signed byte and its two short times; the third city slot
        // is empty.
        assertNull(w.skip(9).str());
        // Each city gets a daily alarm at its own next midnight.
        mLink.started();
        final List<Long> midnights = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(mLink.service.getSystemService(AlarmManager.class))
                .getScheduledAlarms()) {
            final Intent i = shadowOf(a.operation).getSavedIntent();
            if ("com.meta.mm.action.WORLDTIME_PERIODIC_UPDATE".equals(i.getAction())) {
                // Each trigger is read in the zone carried on its own intent, so 0 minutes into
                // the day there means that city's midnight.
                final Calendar c = Calendar.getInstance(TimeZone.getTimeZone(
                        i.getStringExtra("com.meta.mm.extra.WORLDTIME_ITEM_TIMEZONE")));
                c.setTimeInMillis(a.getTriggerAtMs());
                assertEquals(0, c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE));
                assertEquals(AlarmManager.INTERVAL_DAY, a.getIntervalMs());
                midnights.add(a.getTriggerAtMs());
            }
        }
        // One alarm per saved city.
        assertEquals(2, midnights.size());
    }

    @Test
    public void sportsFillTheSavedTeamsSlotFromTheCloud() throws Exception {
        mLink.connect();
        // A new install's own teams get their games: Cowboys, Rangers and Mavericks in slots 0 to 2.
        final WatchLink.Fields s = mLink.await(0x0892, f -> f.u16() == 0).skip(2);
        assertEquals("NFL", s.str());
        assertEquals(0, s.u16());                   // scheduled
        assertEquals(0, s.u16());                   // quarter
        // The start must lie more than 170 minutes after now.
        assertTrue(s.dateTime() > System.currentTimeMillis() + 170 * 60000L);
        assertEquals("GB", s.str());
        assertEquals("DAL", s.str());
        assertEquals(0, s.u16());
        assertEquals(0, s.u16());
        assertEquals(0xFFFF, s.u16());              // no control team
        assertEquals(0xFF, s.u8());                 // no outs
        assertEquals("Sun 4:25 PM", s.str());
        // Offset 30 is 2 slot bytes, 16 league bytes, two u16 fields and 8 date bytes, which lands
        // on the first team name.
        assertEquals("TEX", mLink.await(0x9731, f -> f.u16() == 1).skip(30).str());     // home team
        assertEquals("DAL", mLink.await(0xB913, f -> f.u16() == 2).skip(30).str());
        // Clearing the recorded frames makes the awaits below see only frames sent after the team
        // override.
        mLink.watch.clearFrames();
        final List<SportTeam> found = new ArrayList<>();
        SportControllerImpl.getInstance(mLink.app).loadTeamsForSport("Cowboys",
                new BaseController.OnSearchLoadedCallback<SearchableCollection>() {
                    @Override
                    public void onSearchLoaded(String query, SearchableCollection results) {
                        for (Object team : results.getSearchedItems()) {
                            found.add((SportTeam) team);
                        }
                    }

                    @Override
                    public void onSearchFailed(String query) {
                    }
                });
        assertTrue(com.meta.mm.stub.StandInWatch.idleUntil(() -> !found.isEmpty(), 10000));
        // Replacing the saved teams with the search hits makes the sports slots go out again.
        SportControllerImpl.getInstance(mLink.app).overrideSportTeams(found);

        // Slots 1 and 2 now begin with 0xFFFF instead of their index, so they hold no team.
        assertEquals(0xFFFF, mLink.await(0x9731, f -> true).u16());
        assertEquals(0xFFFF, mLink.await(0xB913, f -> true).u16());

        // A content-available push registers the teams with the cloud again.
        final int registered = StandInServer.received("/datasources/register").size();
        final Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("cmd", "1");
        // handleIntent runs the push handling directly on the test thread.
        Robolectric.buildIntentService(GcmIntentService.class, push).create().handleIntent();
        assertTrue(com.meta.mm.stub.StandInWatch.idleUntil(
                () -> StandInServer.received("/datasources/register").size() > registered, 10000));
        // The request made after the push sits at index registered, just past those counted before
        // it.
        assertEquals("66", StandInServer.received("/datasources/register").get(registered)
                .path("data").get(0).path("param").path("teams").get(0).asText());
    }
}
