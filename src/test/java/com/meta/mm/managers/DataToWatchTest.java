package com.meta.mm.managers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;

import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;
import com.meta.mm.controller.BaseController;
import com.meta.mm.controller.impl.SportControllerImpl;
import com.meta.mm.controller.impl.WatchFaceControllerImpl;
import com.meta.mm.gcm.GcmIntentService;
import com.meta.mm.model.search.SearchableCollection;
import com.meta.mm.model.sport.SportTeam;
import com.meta.mm.model.watchface.WatchFace;
import com.meta.mm.stub.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** Issue 7, jobs 1-9: each data source reaches the connected watch, read back from its frames. */
@RunWith(RobolectricTestRunner.class)
public class DataToWatchTest {
    private WatchLink mLink;

    @Before
    public void setUp() throws Exception {
        mLink = new WatchLink();
    }

    @After
    public void tearDown() throws Exception {
        mLink.close();
    }

    static Location fix(double lat, double lng, long time) {
        final Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(20);
        l.setTime(time);
        l.setElapsedRealtimeNanos(time * 1000000L);
        return l;
    }

    static void simulate(Location l) {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void calendarSendsTheNextTimedEventsAndResendsOnChange() {
        mLink.calendar(1, "Work");
        final long hour = 3600000L, begin = (System.currentTimeMillis() / 60000L + 120) * 60000L;
        mLink.event(1, "Review", "Room 4", begin, false, 1, 15);
        mLink.event(2, "Holiday", "", begin - hour, true, 1, null);
        mLink.event(3, "Lunch", null, begin + 2 * hour, false, 1, null);

        mLink.connect();
        final WatchLink.Fields e0 = mLink.await(10, f -> "Review".equals(f.str())).skip(16);
        assertEquals(begin, e0.dateTime());
        assertEquals(begin + hour, e0.dateTime());
        assertEquals(begin - 15 * 60000L, e0.dateTime());
        assertEquals("Room 4", e0.str());
        final WatchLink.Fields e1 = mLink.await(11, f -> "Lunch".equals(f.str()));
        assertEquals(begin + 2 * hour, e1.skip(16).dateTime());
        assertEquals(0, e1.skip(8).dateTime()); // no reminder: the alert is the epoch
        assertEquals("", e1.str());
        assertNull(mLink.await(12, f -> true).str());

        // A new event ahead of the others moves them one slot down once the calendar settles.
        mLink.event(4, "Standup", "Hall", begin - hour, false, 1, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        mLink.await(10, f -> "Standup".equals(f.str()));
        mLink.await(11, f -> "Review".equals(f.str()));
        mLink.await(12, f -> "Lunch".equals(f.str()));
    }

    @Test
    @Config(shadows = WatchLink.Geocoding.class)
    public void locationSendsCountryDistanceAndSunTimesOfTheFixes() {
        mLink.connect();
        mLink.await(0, f -> true);

        // Three fixes ten minutes apart, 1 km north each time: 2 km travelled today, counted fix to fix.
        final long t = System.currentTimeMillis();
        simulate(fix(32.780, -96.80, t));
        simulate(fix(32.789, -96.80, t + 600000));
        simulate(fix(32.798, -96.80, t + 1200000));
        final WatchLink.Fields f = mLink.await(0, x -> "United States".equals(x.str()) && x.u16() > 1000);
        assertEquals(1996, f.skip(16).u16());
        assertTrue(Math.abs(f.dateTime() - System.currentTimeMillis()) < 60000);
        final Calendar rise = new SunriseSunsetCalculator(new com.luckycatlabs.sunrisesunset.dto.Location(32.798, -96.80),
                TimeZone.getDefault()).getOfficialSunriseCalendarForDate(Calendar.getInstance());
        assertArrayEquals(new int[] { rise.get(Calendar.MONTH) + 1, rise.get(Calendar.DATE),
                rise.get(Calendar.HOUR_OF_DAY), rise.get(Calendar.MINUTE) }, f.shortTime());
        assertTrue(f.shortTime() != null);
    }

    @Test
    public void weatherSendsCurrentAndSavedLocationsInOrder() {
        mLink.connect();
        // No fix yet: the current-location slot says the location is unknown; the saved ones have weather.
        final WatchLink.Fields none = mLink.await(5, f -> true);
        assertEquals(32766, none.s16());
        assertEquals("Dallas", mLink.await(6, f -> f.skip(22).str() != null).skip(22).str());
        assertEquals("Espoo", mLink.await(7, f -> f.skip(22).str() != null).skip(22).str());

        simulate(fix(40.70, -74.00, System.currentTimeMillis()));
        final WatchLink.Fields ny = mLink.await(5, f -> f.s16() == 12).skip(2);
        assertEquals(28, ny.u16());       // condition code
        assertEquals(14200, ny.u16());    // visibility, metres
        assertEquals(62, ny.u16());       // humidity
        ny.skip(2);
        assertEquals(300, ny.u16());      // wind direction
        assertEquals(12, ny.s16());       // chill
        assertTrue(ny.dateTime() > 0);
        assertEquals("New York", ny.str());
        assertEquals(14, ny.s16());       // today's high, low, code
        assertEquals(7, ny.s16());
        assertEquals(28, ny.u16());
        assertEquals(1, StandInServer.received("/places/woeid").size());
        assertEquals("0,2388929,564617", StandInServer.received("/weather").get(0).path("woeids").asText());
        assertEquals("2459115,2388929,564617", StandInServer.received("/weather").get(1).path("woeids").asText());
        assertNull(mLink.await(8, f -> true).skip(22).str());
        assertNull(mLink.await(9, f -> true).skip(22).str());
    }

    @Test
    public void stocksSendTheSavedSymbolsQuotes() {
        mLink.connect();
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
        assertEquals("AAPL,GOOG,FOSL,SWGAY",
                StandInServer.received("/stocks/quotes").get(0).path("symbols").asText());
    }

    @Test
    public void worldTimeSendsTheSavedCities() throws Exception {
        mLink.connect();
        final WatchLink.Fields w = mLink.await(0x87EA, f -> true);
        assertEquals("Dallas", w.str());
        final TimeZone chicago = TimeZone.getTimeZone("America/Chicago");
        assertEquals(chicago.getOffset(System.currentTimeMillis()) / 3600000, w.s8());
        assertEquals(0, w.s8());
        final int[] rise = w.shortTime(), set = w.shortTime();
        final Calendar now = Calendar.getInstance(chicago);
        assertEquals(now.get(Calendar.MONTH) + 1, rise[0]);
        assertTrue(rise[2] >= 5 && rise[2] <= 8 && set[2] >= 17 && set[2] <= 21);
        assertEquals("Espoo", w.str());
        assertEquals(TimeZone.getTimeZone("Europe/Helsinki").getOffset(System.currentTimeMillis()) / 3600000, w.s8());
        assertNull(w.skip(9).str());
        // Each city gets a daily alarm at its own next midnight.
        mLink.started();
        final List<Long> midnights = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(mLink.service.getSystemService(AlarmManager.class))
                .getScheduledAlarms()) {
            final Intent i = shadowOf(a.operation).getSavedIntent();
            if ("com.meta.mm.action.WORLDTIME_PERIODIC_UPDATE".equals(i.getAction())) {
                final Calendar c = Calendar.getInstance(TimeZone.getTimeZone(
                        i.getStringExtra("com.meta.mm.extra.WORLDTIME_ITEM_TIMEZONE")));
                c.setTimeInMillis(a.getTriggerAtMs());
                assertEquals(0, c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE));
                assertEquals(AlarmManager.INTERVAL_DAY, a.getIntervalMs());
                midnights.add(a.getTriggerAtMs());
            }
        }
        assertEquals(2, midnights.size());
    }

    @Test
    public void musicSendsStateSongAlbumAndArtistEachInItsField() {
        mLink.connect();
        mLink.await(19, f -> true);
        mLink.app.sendBroadcast(new Intent("com.android.music.metachanged").putExtra("track", "Song")
                .putExtra("album", "Album").putExtra("artist", "Artist").putExtra("playing", true));
        final WatchLink.Fields m = mLink.await(19, f -> f.u16() == 1).skip(2);
        assertEquals("Song", m.mstr());
        assertEquals("Album", m.mstr());
        assertEquals("Artist", m.mstr());
    }

    @Test
    public void watchFaceLayoutIsSentAndResentWhenAFaceIsDisabled() {
        mLink.connect();
        final List<WatchFace> faces = new ArrayList<>(
                WatchFaceControllerImpl.getInstance(mLink.app).getWatchFaces(true).getWatchfaces());
        final WatchLink.Fields all = mLink.await(20, f -> true);
        assertEquals(0xFF, all.u8());
        assertEquals(0xFF, all.u8());
        assertEquals(faces.size(), all.u8());
        assertEquals(faces.get(0).getId(), all.u8());

        WatchFaceControllerImpl.getInstance(mLink.app).disableWatchFace(faces.get(0), null);
        final WatchLink.Fields fewer = mLink.await(20, f -> f.skip(2).u8() == faces.size() - 1);
        assertEquals(faces.get(1).getId(), fewer.skip(3).u8());
    }

    @Test
    public void batteryAndNetworkChangesSendTheirPackets() {
        mLink.connect();
        mLink.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 55)
                .putExtra("plugged", BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        assertArrayEquals(new byte[] { 6, 2, 55 }, mLink.watch.awaitCommand(6, 10000).payload);

        // The network manager starts after the battery one; then the network goes away.
        final ConnectivityManager cm = mLink.app.getSystemService(ConnectivityManager.class);
        final long until = System.currentTimeMillis() + 10000;
        while (mLink.watch.frames().stream().noneMatch(f -> f.chi == 23 && f.u8(0) == 7)
                && System.currentTimeMillis() < until) {
            for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
                shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                        type, 0, true, NetworkInfo.State.DISCONNECTED));
            }
            shadowOf(cm).setActiveNetworkInfo(null);
            mLink.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            com.meta.mm.stub.StandInWatch.idleUntil(() -> false, 300);
        }
        assertArrayEquals(new byte[] { 7, 1 }, mLink.watch.awaitCommand(7, 100).payload);
    }

    @Test
    public void sportsFillTheSavedTeamsSlotFromTheCloud() throws Exception {
        mLink.connect();
        final List<SportTeam> found = new ArrayList<>();
        SportControllerImpl.getInstance(mLink.app).loadTeamsForSport("Dallas",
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
        SportControllerImpl.getInstance(mLink.app).overrideSportTeams(found);

        final WatchLink.Fields s = mLink.await(0x0892, f -> f.u16() == 0).skip(2);
        assertEquals("NFL", s.str());
        assertEquals(0, s.u16());                   // scheduled
        assertEquals(0, s.u16());                   // quarter
        assertTrue(s.dateTime() > System.currentTimeMillis() + 170 * 60000L);
        assertEquals("GB", s.str());
        assertEquals("DAL", s.str());
        assertEquals(0, s.u16());
        assertEquals(0, s.u16());
        assertEquals(0xFFFF, s.u16());              // no control team
        assertEquals(0xFF, s.u8());                 // no outs
        assertEquals("Sun 4:25 PM", s.str());
        assertEquals(0xFFFF, mLink.await(0x9731, f -> true).u16());

        // A content-available push registers the teams with the cloud again.
        final int registered = StandInServer.received("/datasources/register").size();
        final Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("cmd", "1");
        Robolectric.buildIntentService(GcmIntentService.class, push).create().handleIntent();
        assertTrue(com.meta.mm.stub.StandInWatch.idleUntil(
                () -> StandInServer.received("/datasources/register").size() > registered, 10000));
        assertEquals("nfl-dal", StandInServer.received("/datasources/register").get(registered)
                .path("data").get(0).path("param").path("teams").get(0).asText());
    }
}
