package com.meta.mm.core;

import static com.meta.mm.stub.StandInWatch.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.Intent;

import com.meta.mm.TestHost;
import com.meta.mm.stub.StandInWatch;
import com.meta.mm.utils.WatchUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

/** What the connection refuses, and how the watch's version info is read. */
@RunWith(RobolectricTestRunner.class)
public class WatchLinkRulesTest {
    private Application mApp;
    private ContentResolver mResolver;
    private MetaService mService;
    private IMWService mBinder;
    private StandInWatch mWatch;

    @Before
    public void setUp() throws Exception {
        TestHost.resetSingletons();
        mApp = RuntimeEnvironment.getApplication();
        mResolver = mApp.getContentResolver();
        mService = TestHost.startService();
        // Calls go through the AIDL interface over the service's own binder, the same entry points
        // a client uses.
        mBinder = IMWService.Stub.asInterface(mService.onBind(new Intent(mApp, MetaService.class)));
        mWatch = new StandInWatch(mApp).attachTo(mService);
    }

    @After
    public void tearDown() {
        mWatch.shutdown();
    }

    /**
     * mConnection is private, so it is read by reflection; the tests use the returned
     * SppConnection for its socket and state.
     */
    private SppConnection connection() throws Exception {
        final java.lang.reflect.Field f = MetaService.class.getDeclaredField("mConnection");
        f.setAccessible(true);
        return (SppConnection) f.get(mService);
    }

    /** Waits for the partial link, and a little longer, so that the watch has taken up the new socket. */
    private void awaitPartial(long ms) {
        assertTrue(idleUntil(() -> mWatch.connectionState() == 7, ms));
        idleUntil(() -> false, 200);
    }

    /**
     * Byte 0 is 1, the first six ASCII characters of build go to bytes 3 to 8, and all other bytes
     * stay zero. build needs at least six characters and length at least 9, or arraycopy throws.
     */
    private static byte[] version(String build, int length) {
        final byte[] p = new byte[length];
        p[0] = 1;
        System.arraycopy(build.getBytes(StandardCharsets.US_ASCII), 0, p, 3, 6);
        return p;
    }

    @Test
    public void connectionRefusesUnbondedWatchesAndRepeatedRequests() throws Exception {
        // This address is not among the adapter's bonded devices.
        final BluetoothDevice stranger = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        mBinder.pair(stranger);
        // The condition is never true, so idleUntil simply lets 300 ms pass before the state is
        // checked.
        idleUntil(() -> false, 300);
        assertEquals(6, mBinder.getConnectionState());
        // The request is refused before any socket is opened.
        assertNull(connection().getBluetoothSocket());
        assertFalse(mBinder.hasPairedWatch());
        // Disconnecting with nothing linked leaves the state at 6.
        mBinder.disconnect();
        assertEquals(6, mBinder.getConnectionState());

        // Partially connected: only the version info moves the link on; a button is not acted on.
        mWatch.sendsVersionOnLink = false;
        mBinder.pair(mWatch.device);
        awaitPartial(5000);
        mWatch.pressButton(0x04);
        mWatch.sendBattery(1, 50);
        idleUntil(() -> false, 300);
        assertEquals(7, mBinder.getConnectionState());
        // While the link is partial, nothing at all is sent to the watch, not even a reply to the
        // battery report.
        assertTrue(mWatch.frames().isEmpty());
        assertEquals(0, shadowOf(mApp).getBroadcastIntents().stream()
                .filter(i -> Intent.ACTION_MEDIA_BUTTON.equals(i.getAction())).count());

        mWatch.sendVersionInfo();
        assertTrue(idleUntil(() -> mWatch.connectionState() == 2, 3000));
        // Waiting for the post-connect command 3 ensures the connect traffic is over before
        // clearFrames empties the list.
        mWatch.awaitCommand(3, 3000);
        // Kept so the test can show that the repeated connect and pair below reuse the same
        // socket.
        final Object socket = connection().getBluetoothSocket();
        mBinder.connect();
        mBinder.pair(mWatch.device);
        mWatch.clearFrames();
        // Once connected, a version info is no longer taken: no new time is sent back.
        mWatch.sendVersionInfo();
        idleUntil(() -> false, 400);
        assertSame(socket, connection().getBluetoothSocket());
        assertEquals(2, mBinder.getConnectionState());
        // A channel-23 frame whose first byte is 2 is the time reply that a version info would
        // trigger.
        assertTrue(mWatch.frames().stream().noneMatch(f -> f.chi == 23 && f.u8(0) == 2));

        // Disconnecting: a connect request waits until the link is down.
        mBinder.disconnect();
        // Checked right after disconnect, with no idle in between, so the state is the one set
        // synchronously.
        assertEquals(4, connection().getState());
        mBinder.connect();
        assertEquals(4, connection().getState());
    }

    @Test
    public void shortVersionInfoIsIgnoredOnceOneIsStoredButFactoryImageIsKept() throws Exception {
        final String address = mWatch.device.getAddress();
        mWatch.sendsVersionOnLink = false;
        mBinder.pair(mWatch.device);
        awaitPartial(5000);
        // A 15-byte version with '2' at byte 6 is the factory image.
        mWatch.send(23, version("000200", 15));
        assertTrue(idleUntil(() -> mWatch.connectionState() == 2, 3000));
        assertTrue(WatchUtils.isFactoryM0Image(MetaContract.Watches.getWatchVersionInfo(mResolver, address)));
        assertEquals("2000000", MetaContract.Watches.getBuildNumber(mResolver, address));

        // After the drop, the watch reconnects to partial; awaitPartial allows up to 10 seconds.
        mWatch.drop();
        awaitPartial(10000);
        // A 20-byte version info, arriving after one is stored, still lets the link connect but
        // leaves the stored build number unchanged.
        mWatch.send(23, version("000099", 20));
        assertTrue(idleUntil(() -> mWatch.connectionState() == 2, 3000));
        assertEquals("2000000", MetaContract.Watches.getBuildNumber(mResolver, address));

        mWatch.drop();
        awaitPartial(10000);
        mWatch.buildNumber = "000077";
        mWatch.type = "M1";
        mWatch.sendVersionInfo();
        assertTrue(idleUntil(() -> mWatch.connectionState() == 2, 3000));
        assertEquals("000077", MetaContract.Watches.getBuildNumber(mResolver, address));
        assertEquals("M1", MetaContract.Watches.getWatchType(mResolver, address));
        assertEquals("1.2.3", MetaContract.Watches.getFirmwareVersion(mResolver, address));
        assertFalse(WatchUtils.isFactoryM0Image(MetaContract.Watches.getWatchVersionInfo(mResolver, address)));
    }

    @Test
    public void removingTheBondInSystemSettingsUnpairs() throws Exception {
        mBinder.pair(mWatch.device);
        assertTrue(idleUntil(() -> mWatch.connectionState() == 2, 10000));
        // The bond is removed from both the device and the adapter's bonded set before the
        // broadcast, so any check the service makes agrees with the broadcast.
        shadowOf(mWatch.device).setBondState(BluetoothDevice.BOND_NONE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.<BluetoothDevice>emptySet());
        mApp.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, mWatch.device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDED));
        assertTrue(idleUntil(() -> {
            try {
                // hasPairedWatch declares a checked exception, which a BooleanSupplier cannot
                // throw, so it is rethrown unchecked.
                return !mBinder.hasPairedWatch();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 3000));
        assertEquals(6, mBinder.getConnectionState());
        // On the watch side the link may already be at 0 or still at 6, depending on timing.
        assertTrue(Arrays.asList(0, 6).contains(mWatch.connectionState()));
    }
}
