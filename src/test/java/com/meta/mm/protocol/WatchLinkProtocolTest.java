/*
 * Feeds PacketInputStream chosen read chunks and checks the packets it yields, then checks the
 * buffers PacketBuilder produces for time, locale and notification data. Frames here begin with a
 * two-byte little-endian handle and a two-byte little-endian payload length, and getType returns
 * the handle. The RTC and locale test changes process-wide defaults, which restore puts back after
 * every test.
 */
package com.meta.mm.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Frames read from the watch and packets built for it. */
@RunWith(RobolectricTestRunner.class)
public class WatchLinkProtocolTest {
    /**
     * Captured at construction so restore can undo the default time zone and locale changes.
     */
    private final TimeZone mZone = TimeZone.getDefault();
    private final Locale mLocale = Locale.getDefault();

    @After
    public void restore() {
        TimeZone.setDefault(mZone);
        Locale.setDefault(mLocale);
    }

    /** Hands out the given chunks one read at a time, as a socket does. */
    private static PacketInputStream chunks(int... bytesAndCuts) {
        final Deque<byte[]> reads = new ArrayDeque<byte[]>();
        int start = 0;
        // Values are bytes 0 to 255, and CUT ends a read: chunks(1, 2, CUT, 3) gives reads of [1,
        // 2] and [3], and no CUT gives one read of everything.
        for (int i = 0; i <= bytesAndCuts.length; i++) {
            if (i == bytesAndCuts.length || bytesAndCuts[i] == CUT) {
                final byte[] b = new byte[i - start];
                for (int j = 0; j < b.length; j++) {
                    b[j] = (byte) bytesAndCuts[start + j];
                }
                reads.add(b);
                start = i + 1;
            }
        }
        return new PacketInputStream(new InputStream() {
            @Override
            public int read() {
                // Single-byte reads throw, so the stream must be consumed through the buffer
                // method.
                throw new UnsupportedOperationException();
            }

            @Override
            public int read(byte[] buf) {
                if (reads.isEmpty()) {
                    return -1;
                }
                final byte[] b = reads.poll();
                System.arraycopy(b, 0, buf, 0, b.length);
                return b.length;
            }
        });
    }

    /**
     * Negative, so it cannot collide with a data value in the 0 to 255 range.
     */
    private static final int CUT = -1;

    private static void assertPacket(int chi, byte[] payload, Packet p) {
        assertEquals(chi, p.getType());
        assertArrayEquals(payload, p.getPayload());
    }

    @Test
    public void framesOfAnyLengthFollowEachOtherInOneRead() throws Exception {
        // The middle frame is type 20 with zero length and yields no packet, so the second
        // readPacket returns the type-23 frame after it.
        final PacketInputStream in = chunks(0x17, 0, 1, 0, 0x82, /* empty, passed over */ 0x14, 0, 0, 0,
                0x17, 0, 3, 0, 0x83, 1, 55);
        assertPacket(23, new byte[] { (byte) 0x82 }, in.readPacket());
        assertPacket(23, new byte[] { (byte) 0x83, 1, 55 }, in.readPacket());
    }

    @Test
    public void framesSplitAcrossReadsKeepTheirHeader() throws Exception {
        // The first frame arrives over five reads, with its handle and length bytes split apart.
        // Its last read also carries the next frame's handle and the first byte of its length.
        final PacketInputStream in = chunks(0x16, CUT, 0, CUT, 4, CUT, 0, 7, CUT, 0, 0xFF, 1,
                /* next frame, cut between its length bytes */ 0x17, 0, 2, CUT, 0, 0x82, 4);
        assertPacket(22, new byte[] { 7, 0, (byte) 0xFF, 1 }, in.readPacket());
        assertPacket(23, new byte[] { (byte) 0x82, 4 }, in.readPacket());
    }

    @Test
    public void unknownHandlesAreSkippedUntilAFrameStartsAgain() throws Exception {
        // 0xFFFF and 0x0800 are no handle of the watch; parsing restarts two bytes later.
        final PacketInputStream in = chunks(0xFF, 0xFF, 0x00, 0x08, 0x14, 0, 2, 0, 3, 0);
        assertPacket(20, new byte[] { 3, 0 }, in.readPacket());
    }

    @Test
    public void rtcAndLocalePacketsCarryLocalTimeZoneAndFormat() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        final Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(2024, Calendar.FEBRUARY, 29, 13, 45, 7);
        final Packet rtc = PacketBuilder.buildSetRtc(cal.getTime());
        // After the 23, 0, 11, 0 header comes command 2 and year 2024 as 07 E8, high byte first
        // unlike the lengths. Then month 2, day 29, a 4, 13:45:07, and 5 and 30 for the +5:30
        // offset of Asia/Kolkata, 11 payload bytes in all.
        assertArrayEquals(new byte[] { 23, 0, 11, 0, 2, 0x07, (byte) 0xE8, 2, 29, 4, 13, 45, 7, 5, 30 },
                rtc.getBuffer());

        final Context context = RuntimeEnvironment.getApplication();
        Locale.setDefault(Locale.US);
        // Both the default locale and the 12/24 setting feed the flag byte after command 3, and
        // the two cases below differ in all three low bits.
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "24");
        assertArrayEquals(new byte[] { 3, 0b101 }, PacketBuilder.buildLocaleConfiguration(context).getPayload());
        Locale.setDefault(Locale.GERMANY);
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "12");
        assertArrayEquals(new byte[] { 3, 0b010 }, PacketBuilder.buildLocaleConfiguration(context).getPayload());
    }

    @Test
    public void notificationsAreCutIntoChunksEachWithItsCommand() {
        final byte[] data = new byte[300];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        // Exactly 130 bytes still fit in a single packet.
        assertEquals(1, PacketBuilder.buildNotification(Arrays.copyOf(data, 130)).size());
        final List<Packet> packets = PacketBuilder.buildNotification(data);
        assertEquals(3, packets.size());
        int offset = 0;
        for (int i = 0; i < packets.size(); i++) {
            final byte[] buffer = packets.get(i).getBuffer();
            // Chunks carry 130, 130 and 40 data bytes, each behind command byte 5, so frame
            // lengths are 131, 131 and 41. The (byte) cast makes 131 match its byte in the buffer.
            final int length = i < 2 ? 131 : 41;
            assertArrayEquals(new byte[] { 23, 0, (byte) length, 0, 5 }, Arrays.copyOf(buffer, 5));
            assertArrayEquals(Arrays.copyOfRange(data, offset, offset + length - 1),
                    Arrays.copyOfRange(buffer, 5, buffer.length));
            // The offset moves by length - 1 because the command byte is not part of the data.
            offset += length - 1;
        }
    }
}
