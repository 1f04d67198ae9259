/*
 * Checks that the phone's own data reaches the watch: calendar events, location with country,
 * distance and sun times, music metadata, the watch-face layout, battery and network state. Each
 * test connects a fresh WatchLink, drives the platform through Robolectric shadows, broadcasts or
 * the test calendar provider, then reads frames back. Later frames are matched by content, because
 * await returns the newest frame whose fields satisfy the predicate.
 */
package com.meta.mm.managers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;

import com.luckycatlabs.sunrisesunset.SunriseSunsetCalculator;
import com.meta.mm.controller.impl.WatchFaceControllerImpl;
import com.meta.mm.model.watchface.WatchFace;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** The phone's own data reaches the connected watch, read back from its frames. */
@RunWith(RobolectricTestRunner.class)
public class PhoneDataToWatchTest {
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
    public void calendarSendsTheNextTimedEventsAndResendsOnChange() {
        mLink.calendar(1, "Work");
        // begin is floored to a whole minute, since dateTime carries no milliseconds, and set two
        // hours ahead: at 10:23:45 it is 12:23:00.
        final long hour = 3600000L, begin = (System.currentTimeMillis() / 60000L + 120) * 60000L;
        // Review has a 15-minute reminder; Holiday is all-day and starts earlier; Lunch starts two
        // hours after Review with no reminder.
        mLink.event(1, "Review", "Room 4", begin, false, 1, 15);
        mLink.event(2, "Holiday", "", begin - hour, true, 1, null);
        mLink.event(3, "Lunch", null, begin + 2 * hour, false, 1, null);

        mLink.connect();
        // Review in slot 10, ahead of the earlier Holiday, shows all-day events are left out;
        // skip(16) passes the title.
        final WatchLink.Fields e0 = mLink.await(10, f -> "Review".equals(f.str())).skip(16);
        // Start, then the end an hour later, then the alert 15 minutes before the start.
        assertEquals(begin, e0.dateTime());
        assertEquals(begin + hour, e0.dateTime());
        assertEquals(begin - 15 * 60000L, e0.dateTime());
        assertEquals("Room 4", e0.str());
        final WatchLink.Fields e1 = mLink.await(11, f -> "Lunch".equals(f.str()));
        // skip(16) passes the title; skip(8) then passes the end time.
        assertEquals(begin + 2 * hour, e1.skip(16).dateTime());
        assertEquals(0, e1.skip(8).dateTime()); // no reminder: the alert is the epoch
        // A null location is sent as an empty string: its first byte is 0, not all 0xFF.
        assertEquals("", e1.str());
        // Slot 12 stays empty, as only two timed events exist.
        assertNull(mLink.await(12, f -> true).str());

        // A new event ahead of the others moves them one slot down once the calendar settles.
        mLink.event(4, "Standup", "Hall", begin - hour, false, 1, null);
        // The provider's insert notifies the events URI; advancing the main looper 3 s lets the
        // change be handled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        mLink.await(10, f -> "Standup".equals(f.str()));
        mLink.await(11, f -> "Review".equals(f.str()));
        mLink.await(12, f -> "Lunch".equals(f.str()));
    }

    @Test
    @Config(shadows = WatchLink.Geocoding.class)
    public void locationSendsCountryDistanceAndSunTimesOfTheFixes() {
        mLink.connect();
        // The first location frame, sent before any fix.
        mLink.await(0, f -> true);

        // Three fixes ten minutes apart, 1 km north each time: 2 km travelled today, counted fix to fix.
        final long t = System.currentTimeMillis();
        // 0.009° of latitude is about 1 km (one degree ≈ 111 km), so the two legs make about 2 km.
        mLink.fix(32.780, -96.80, t);
        mLink.fix(32.789, -96.80, t + 600000);
        mLink.fix(32.798, -96.80, t + 1200000);
        // The predicate reads the country, then the u16 after it; a value over 1000 means at least
        // one leg was counted.
        final WatchLink.Fields f = mLink.await(0, x -> "United States".equals(x.str()) && x.u16() > 1000);
        // skip(16) passes the country on the fresh reader; 1996 is the sum of both legs.
        assertEquals(1996, f.skip(16).u16());
        assertTrue(Math.abs(f.dateTime() - System.currentTimeMillis()) < 60000);
        // Today's sunrise at the last fix in the default zone, from the same sunrise library,
        // compared field by field with the frame's short time.
        final Calendar rise = new SunriseSunsetCalculator(new com.luckycatlabs.sunrisesunset.dto.Location(32.798, -96.80),
                TimeZone.getDefault()).getOfficialSunriseCalendarForDate(Calendar.getInstance());
        assertArrayEquals(new int[] { rise.get(Calendar.MONTH) + 1, rise.get(Calendar.DATE),
                rise.get(Calendar.HOUR_OF_DAY), rise.get(Calendar.MINUTE) }, f.shortTime());
        // The sunset short time follows and is filled in.
        assertTrue(f.shortTime() != null);
    }

    @Test
    public void musicSendsStateSongAlbumAndArtistEachInItsField() {
        mLink.connect();
        // The first music frame, so the one after the broadcast is told apart by its state.
        mLink.await(19, f -> true);
        mLink.app.sendBroadcast(new Intent("com.android.music.metachanged").putExtra("track", "Song")
                .putExtra("album", "Album").putExtra("artist", "Artist").putExtra("playing", true));
        // The first u16 reads 1 once the playing state is sent; skip(2) passes it on the returned
        // reader.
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
        // Two 0xFF bytes come first, then the face count and the first face id.
        assertEquals(0xFF, all.u8());
        assertEquals(0xFF, all.u8());
        assertEquals(faces.size(), all.u8());
        assertEquals(faces.get(0).getId(), all.u8());

        WatchFaceControllerImpl.getInstance(mLink.app).disableWatchFace(faces.get(0), null);
        // The match skips the two leading bytes and waits for a count one smaller; the returned
        // reader then skips both bytes and the count.
        final WatchLink.Fields fewer = mLink.await(20, f -> f.skip(2).u8() == faces.size() - 1);
        assertEquals(faces.get(1).getId(), fewer.skip(3).u8());
    }

    @Test
    public void batteryAndNetworkChangesSendTheirPackets() {
        mLink.connect();
        // A sticky battery broadcast: level 55, plugged into AC, charging.
        mLink.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 55)
                .putExtra("plugged", BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        // Command 6 carries 6, 2, 55, the level as its last byte.
        assertArrayEquals(new byte[] { 6, 2, 55 }, mLink.watch.awaitCommand(6, 10000).payload);

        // The network manager starts after the battery one; then the network goes away.
        final ConnectivityManager cm = mLink.app.getSystemService(ConnectivityManager.class);
        final long until = System.currentTimeMillis() + 10000;
        // The disconnected state is set and broadcast again every 300 ms until a handle 23 frame
        // starting with 7 appears or 10 s pass, since the network manager starts after the battery
        // one.
        while (mLink.watch.frames().stream().noneMatch(f -> f.chi == 23 && f.u8(0) == 7)
                && System.currentTimeMillis() < until) {
            for (int type : new int[] { ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI }) {
                shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                        type, 0, true, NetworkInfo.State.DISCONNECTED));
            }
            // No active network, with mobile and Wi-Fi both disconnected.
            shadowOf(cm).setActiveNetworkInfo(null);
            mLink.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            com.meta.mm.stub.StandInWatch.idleUntil(() -> false, 300);
        }
        // The frame is already recorded, so a 100 ms wait suffices.
        assertArrayEquals(new byte[] { 7, 1 }, mLink.watch.awaitCommand(7, 100).payload);
    }
}
