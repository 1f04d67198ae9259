/*
 * Reads back what StandInWatch recorded as notifications, parsing the byte stream the way the
 * watch would. connect brings up the service with the watch, pairs it and waits for the link.
 * decode then joins the frames into one stream and cuts it into 8-byte headers, each followed by
 * attributes when its event is 0. await polls decode while the main looper runs. PhoneData is a
 * content provider whose replies come from one static function that a test swaps in.
 */
package com.meta.mm;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.meta.mm.stub.StandInWatch;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

/** The notifications the stand-in watch received, read back from its frames as the watch reads them. */
public final class WatchNotifications {
    private WatchNotifications() {
    }

    /** One notification: header fields and its attributes in the order they came. */
    public static final class Note {
        /**
         * Each header field is one unsigned byte, masked with 0xFF so values run from 0 to 255.
         */
        public int event, flag, category, count;
        /**
         * Four bytes, little-endian, so it always fits in 0 to 2^32-1 without a sign.
         */
        public long uid;
        /**
         * Insertion order is kept; a repeated id overwrites the bytes but keeps its first
         * position.
         */
        public final Map<Integer, byte[]> attrs = new LinkedHashMap<Integer, byte[]>();

        public String text(int attr) {
            // Uses the platform default charset. An attribute that is absent gives null bytes, so
            // new String throws NullPointerException.
            return new String(attrs.get(attr));
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("{ev=" + event + " cat=" + category + " n=" + count
                    + " uid=" + uid);
            for (Map.Entry<Integer, byte[]> a : attrs.entrySet()) {
                sb.append(' ').append(a.getKey()).append('=').append(new String(a.getValue()));
            }
            return sb.append('}').toString();
        }
    }

    /** The phone's own providers (contacts, call log, SMS), answering each query with {@link #answer}. */
    public static class PhoneData extends ContentProvider {
        /**
         * It is static, so a function set by one test stays in place until another test replaces
         * it. The default answers every query with no cursor.
         */
        public static volatile Function<Uri, Cursor> answer = uri -> null;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Only query consults answer. The remaining operations return fixed empty results.
            return answer.apply(uri);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Starts the service with the stand-in watch, pairs it and waits for the link and the monitors. */
    public static StandInWatch connect(Context app) {
        final StandInWatch watch = TestHost.startServiceWithWatch();
        TestHost.pair(watch);
        // Both conditions must hold within 10 s: connectionState must equal 2 and StatusBarMonitor
        // must report started.
        if (!StandInWatch.idleUntil(() -> watch.connectionState() == 2
                && com.meta.mm.monitor.StatusBarMonitor.getInstance(app).isStarted(), 10000)) {
            throw new AssertionError("watch not connected");
        }
        return watch;
    }

    /** Joins the notification frames (command 5 on the general channel) and splits them into notifications. */
    public static List<Note> decode(List<StandInWatch.Frame> frames) {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (StandInWatch.Frame f : frames) {
            // Only frames on the general channel whose first byte is 5 count, and that byte is
            // dropped. The length check keeps u8(0) from reading an empty payload.
            if (f.chi == StandInWatch.CHI_GENERAL && f.payload.length > 0 && f.u8(0) == 5) {
                stream.write(f.payload, 1, f.payload.length - 1);
            }
        }
        final byte[] b = stream.toByteArray();
        final List<Note> notes = new ArrayList<Note>();
        int i = 0;
        // A trailing header shorter than 8 bytes is left unparsed.
        while (i + 8 <= b.length) {
            final Note n = new Note();
            n.event = b[i] & 0xFF;
            n.flag = b[i + 1] & 0xFF;
            n.category = b[i + 2] & 0xFF;
            n.count = b[i + 3] & 0xFF;
            // Little-endian: bytes 01 02 00 00 give 0x0201 = 513.
            n.uid = (b[i + 4] & 0xFFL) | (b[i + 5] & 0xFFL) << 8 | (b[i + 6] & 0xFFL) << 16 | (b[i + 7] & 0xFFL) << 24;
            i += 8;
            // Only event 0 carries attributes, and reading stops at attribute 5. Each attribute is
            // one id byte and a 2-byte little-endian length, then the data. For example, 03 04 00
            // followed by four bytes moves i on by 7.
            while (n.event == 0 && !n.attrs.containsKey(5) && i + 3 <= b.length) {
                final int id = b[i] & 0xFF, len = (b[i + 1] & 0xFF) | (b[i + 2] & 0xFF) << 8;
                // If the attribute runs past the data received so far, the notes finished before
                // it are returned and the partial one is withheld.
                if (i + 3 + len > b.length) {
                    return notes; // the rest is still on its way
                }
                n.attrs.put(id, java.util.Arrays.copyOfRange(b, i + 3, i + 3 + len));
                i += 3 + len;
            }
            // An event-0 note that has not reached attribute 5 is incomplete too, so it is not
            // reported.
            if (n.event == 0 && !n.attrs.containsKey(5)) {
                return notes;
            }
            notes.add(n);
        }
        return notes;
    }

    /** Waits, running the main looper, for a notification that matches; returns it. */
    public static Note await(StandInWatch watch, Predicate<Note> match, long timeoutMs) {
        // A one-slot array lets the lambda hand the match out.
        final Note[] found = new Note[1];
        // The full frame list is decoded again on each poll. idleUntil's result is ignored, and
        // found[0] alone decides success.
        StandInWatch.idleUntil(() -> {
            for (Note n : decode(watch.frames())) {
                if (match.test(n)) {
                    found[0] = n;
                    return true;
                }
            }
            return false;
        }, timeoutMs);
        if (found[0] == null) {
            // The message lists every note decoded, to show what arrived instead.
            throw new AssertionError("no matching notification; received " + decode(watch.frames()));
        }
        return found[0];
    }
}
