package com.meta.mm.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.meta.mm.TestHost;
import com.meta.mm.network.rest.OTARequestRestApi.OTARequestResponse;
import com.meta.mm.stub.StandInWatch;
import com.meta.mm.utils.Serializer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** MetaService streams a firmware image to the watch in acknowledged segments. */
@RunWith(RobolectricTestRunner.class)
public class MetaServiceOTATest {
    private Context mApp;
    private StandInWatch mWatch;
    /**
     * Result codes in arrival order. The receiver appends to this list while the polling
     * conditions read it, so a copy-on-write list is used.
     */
    private final List<Integer> mResults = new CopyOnWriteArrayList<Integer>();

    @Before
    public void setUp() throws Exception {
        // Reset before the service is started, so the service is built against fresh singletons.
        TestHost.resetSingletons();
        ShadowChoreographer.setPaused(true);
        mApp = RuntimeEnvironment.getApplication();
        mWatch = TestHost.startServiceWithWatch();
        TestHost.pair(mWatch);
        // State 2 is the connected state, so the firmware is only offered once the link is fully
        // up.
        idle(() -> mWatch.connectionState() == 2, "connected");
        // Unpacks the OTARequestResponse that Serializer wrote into the FIRMWARE_INFORMATION extra
        // and keeps only its code.
        mApp.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mResults.add(((OTARequestResponse) Serializer.deserialize(
                        intent.getByteArrayExtra("com.meta.mm.extra.FIRMWARE_INFORMATION"))).code);
            }
        }, new IntentFilter("com.meta.mm.action.FIRMWARE_UPDATED"));
    }

    @After
    public void tearDown() {
        mWatch.shutdown();
    }

    /**
     * Each round advances the main looper's clock by 20 ms and then sleeps 10 ms of wall time, so
     * both posted work and work on other threads can progress. The 15-second limit is measured in
     * wall time, not looper time.
     */
    private static void idle(BooleanSupplier condition, String what) {
        final long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked only while the condition is still false, so a condition that
            // already holds passes even after the deadline.
            assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Builds a successful response (code 1) that carries only the build number, serialized the
     * same way the receiver deserializes it.
     */
    private void offer(long build) {
        final OTARequestResponse response = new OTARequestResponse();
        response.code = 1;
        response.results = new OTARequestResponse.Results();
        response.results.buildno = build;
        mApp.sendBroadcast(new Intent("com.meta.mm.action.FIRMWARE_AVAILABLE")
                .putExtra("com.meta.mm.extra.FIRMWARE_INFORMATION", Serializer.serialize(response)));
    }

    /**
     * Filters a fresh snapshot of every frame on each call, so the size seen grows as segments
     * arrive.
     */
    private List<StandInWatch.Frame> otaFrames() {
        return mWatch.frames().stream().filter(f -> f.chi == StandInWatch.CHI_OTA).collect(Collectors.toList());
    }

    @Test
    public void segmentsWaitForTheirAcknowledgementAndAnExactMultipleEnds() throws Exception {
        // 129 × 3 = 387 bytes is exactly three segments of 129 data bytes. Byte i holds i,
        // truncated to a byte, so each segment's content depends on its position.
        final byte[] image = new byte[129 * 3];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) i;
        }
        // The cache file's name is the build number, so offer(777) finds this image.
        Files.write(new File(mApp.getCacheDir(), "777").toPath(), image);
        // The watch holds back its acknowledgements; the loop below sends each one by hand.
        mWatch.acknowledgeSegments = false;
        offer(777);

        for (int i = 0; i < 3; i++) {
            final int count = i + 1;
            idle(() -> otaFrames().size() == count, "segment " + i);
            // After the segment arrives, 100 ms of wall time and 100 ms of looper time pass,
            // showing that the next segment is not sent until this one is acknowledged.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertEquals("no segment before the acknowledgement", count, otaFrames().size());
            final StandInWatch.Frame segment = otaFrames().get(i);
            // 131 = 2 index bytes + 129 image bytes.
            assertEquals(131, segment.payload.length);
            // The index is little-endian, low byte first: for segment 2 the bytes are {2, 0}.
            assertEquals(i, segment.u8(0) | segment.u8(1) << 8);
            assertArrayEquals(Arrays.copyOfRange(image, 129 * i, 129 * count),
                    Arrays.copyOfRange(segment.payload, 2, 131));
            // The acknowledgement echoes the segment index in the same two-byte little-endian
            // form.
            mWatch.send(StandInWatch.CHI_OTA, new byte[] { (byte) i, 0 });
        }
        // No empty segment follows the last full one: the end frame does.
        idle(() -> otaFrames().size() == 4, "end frame");
        assertArrayEquals(new byte[] { 0, (byte) 0xFF }, otaFrames().get(3).payload);

        // The watch flashes it and restarts; the image carries no build, so it keeps one below the offered one.
        idle(() -> !mResults.isEmpty(), "result");
        assertEquals(Arrays.asList(4), mResults);
    }

    @Test
    public void anImageMissingFromTheCacheEndsTheUpdateWithCode6() {
        // No cache file named 778 exists in this test.
        offer(778);
        idle(() -> !mResults.isEmpty(), "result");
        assertEquals(Arrays.asList(6), mResults);
        // The update ends before any segment is sent.
        assertTrue(otaFrames().isEmpty());
    }
}
