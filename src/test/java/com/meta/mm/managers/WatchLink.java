package com.meta.mm.managers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;

import com.meta.mm.TestHost;
import com.meta.mm.core.MetaService;
import com.meta.mm.stub.StandInServer;
import com.meta.mm.stub.StandInWatch;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** A connected MetaService with the stand-in watch and server, and the decoding of the frames it sends. */
final class WatchLink {
    final Application app = RuntimeEnvironment.getApplication();
    final MetaService service;
    final StandInWatch watch;
    private boolean mHasCalendars;

    WatchLink() throws Exception {
        TestHost.resetSingletons();
        StandInServer.start();
        StandInServer.clearReceived();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_CALENDAR);
        shadowOf((LocationManager) app.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        service = TestHost.startService();
        watch = new StandInWatch(app).attachTo(service);
    }

    /** Pairs the watch as the set-up screen does and waits until the service reports it connected. */
    WatchLink connect() {
        TestHost.pair(watch);
        assertTrue(StandInWatch.idleUntil(() -> watch.connectionState() == 2, 10000));
        return this;
    }

    /** A network fix at a position and time, delivered as the platform's location service does. */
    void fix(double lat, double lng, long time) {
        final Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(20);
        l.setTime(time);
        l.setElapsedRealtimeNanos(time * 1000000L);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A visible calendar of the device, in the calendar provider the test registers. */
    void calendar(int id, String name) {
        if (!mHasCalendars) {
            Robolectric.setupContentProvider(Calendars.class, CalendarContract.AUTHORITY);
            mHasCalendars = true;
        }
        final ContentValues v = new ContentValues();
        v.put("_id", id);
        v.put("calendar_displayName", name);
        v.put("visible", 1);
        app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, v);
    }

    /** An event of an hour, with a reminder when minutes is not null. */
    void event(long id, String title, String where, long begin, boolean allDay, int calendar, Integer minutes) {
        final ContentValues v = new ContentValues();
        v.put("event_id", id);
        v.put("title", title);
        v.put("eventLocation", where);
        v.put("begin", begin);
        v.put("end", begin + 3600000L);
        v.put("allDay", allDay ? 1 : 0);
        v.put("hasAlarm", minutes != null ? 1 : 0);
        v.put("calendar_id", calendar);
        app.getContentResolver().insert(CalendarContract.Instances.CONTENT_URI, v);
        if (minutes != null) {
            final ContentValues r = new ContentValues();
            r.put("event_id", id);
            r.put("minutes", minutes);
            app.getContentResolver().insert(CalendarContract.Reminders.CONTENT_URI, r);
        }
    }

    /** The last frame on a handle that matches, waiting for one. */
    Fields await(int chi, java.util.function.Predicate<Fields> match) {
        watch.awaitFrame(f -> f.chi == chi && match.test(new Fields(f.payload)), 12000);
        return last(chi, match);
    }

    Fields last(int chi, java.util.function.Predicate<Fields> match) {
        Fields found = null;
        for (StandInWatch.Frame f : watch.frames()) {
            if (f.chi == chi && match.test(new Fields(f.payload))) {
                found = new Fields(f.payload);
            }
        }
        return found;
    }

    int count(int chi) {
        return (int) watch.frames().stream().filter(f -> f.chi == chi).count();
    }

    /** Waits until the service has started every manager on the connection. */
    void started() throws Exception {
        TestHost.awaitManagers(service);
    }

    /** No start of this test's service may leak into the next test. */
    void close() throws Exception {
        started();
        watch.shutdown();
    }

    /** Reads the fields of a characteristic back to back, as the watch does. */
    static final class Fields {
        final byte[] p;
        int i;

        Fields(byte[] payload) {
            p = payload;
        }

        Fields skip(int n) {
            i += n;
            return this;
        }

        int u8() {
            return p[i++] & 0xFF;
        }

        int s8() {
            return p[i++];
        }

        int u16() {
            final int v = (p[i] & 0xFF) | (p[i + 1] & 0xFF) << 8;
            i += 2;
            return v;
        }

        int s16() {
            return (short) u16();
        }

        int s32() {
            final int v = u16();
            return v | u16() << 16;
        }

        /** A 16-byte string: null when all 0xFF. */
        String str() {
            final byte[] b = Arrays.copyOfRange(p, i, i + 16);
            i += 16;
            if (allFF(b)) {
                return null;
            }
            int n = 0;
            while (n < 16 && b[n] != 0) {
                n++;
            }
            return new String(b, 0, n, StandardCharsets.UTF_8);
        }

        /** A length-prefixed string: null for FF FF. */
        String mstr() {
            final int n = u16();
            if (n == 0xFFFF) {
                return null;
            }
            i += n;
            return new String(p, i - n, n, StandardCharsets.UTF_8);
        }

        /** An 8-byte date-time in the phone's zone, as epoch ms; -1 when all 0xFF. */
        long dateTime() {
            final byte[] b = Arrays.copyOfRange(p, i, i + 8);
            i += 8;
            if (allFF(b)) {
                return -1;
            }
            final Calendar c = Calendar.getInstance();
            c.clear();
            c.set((b[0] & 0xFF) << 8 | b[1] & 0xFF, b[2] - 1, b[3], b[5], b[6], b[7]);
            return c.getTimeInMillis();
        }

        /** A 4-byte short time: month, day, hour, minute; null when all 0xFF. */
        int[] shortTime() {
            final byte[] b = Arrays.copyOfRange(p, i, i + 4);
            i += 4;
            return allFF(b) ? null : new int[] { b[0], b[1], b[2], b[3] };
        }

        private static boolean allFF(byte[] b) {
            for (byte x : b) {
                if (x != (byte) 0xFF) {
                    return false;
                }
            }
            return true;
        }
    }

    /** The device's geocoder: every position lies in the United States. */
    @Implements(Geocoder.class)
    public static class Geocoding {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            final Address address = new Address(Locale.US);
            address.setCountryName("United States");
            return Collections.singletonList(address);
        }
    }

    /**
     * The device's calendar provider: calendars, instances and reminders in a database of its own; a
     * change notifies the calendar URI as the platform's provider does.
     */
    public static class Calendars extends ContentProvider {
        private SQLiteDatabase mDb;

        @Override
        public boolean onCreate() {
            mDb = SQLiteDatabase.create(null);
            mDb.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, calendar_displayName TEXT, visible INTEGER)");
            mDb.execSQL("CREATE TABLE instances (event_id INTEGER PRIMARY KEY, title TEXT, eventLocation TEXT, begin INTEGER,"
                    + " end INTEGER, allDay INTEGER, hasAlarm INTEGER, calendar_id INTEGER, startDay INTEGER, startMinute INTEGER)");
            mDb.execSQL("CREATE TABLE reminders (event_id INTEGER, minutes INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return mDb.query(uri.getPathSegments().get(0), projection, selection, args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            if (values.containsKey("begin")) {
                final long begin = values.getAsLong("begin");
                values.put("startDay", begin / 86400000L);
                values.put("startMinute", begin % 86400000L / 60000L);
            }
            final long id = mDb.insert(uri.getPathSegments().get(0), null, values);
            getContext().getContentResolver().notifyChange(CalendarContract.Events.CONTENT_URI, null);
            return Uri.withAppendedPath(uri, String.valueOf(id));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
