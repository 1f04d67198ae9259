package com.meta.mm.core;

import static com.meta.mm.stub.StandInWatch.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.meta.mm.R;
import com.meta.mm.TestHost;
import com.meta.mm.controller.MetawatchBluetoothController;
import com.meta.mm.controller.impl.MetawatchBluetoothControllerImpl;
import com.meta.mm.controller.impl.WatchFaceControllerImpl;
import com.meta.mm.protocol.Packet;
import com.meta.mm.stub.StandInWatch;
import com.meta.mm.stub.StandInWatch.Frame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The real MetaService talks to the stand-in watch. */
@RunWith(RobolectricTestRunner.class)
public class WatchLinkTest {
    private Application mApp;
    private ContentResolver mResolver;
    private IMWService mBinder;
    private StandInWatch mWatch;
    private MetawatchBluetoothControllerImpl mController;

    @Before
    public void setUp() throws Exception {
        TestHost.resetSingletons();
        mApp = RuntimeEnvironment.getApplication();
        mResolver = mApp.getContentResolver();
        final MetaService service = TestHost.startService();
        mBinder = IMWService.Stub.asInterface(service.onBind(new Intent(mApp, MetaService.class)));
        mWatch = new StandInWatch(mApp).attachTo(service);
        mController = MetawatchBluetoothControllerImpl.getInstance(mApp);
    }

    @After
    public void tearDown() {
        mWatch.shutdown();
    }

    /**
     * A one-element array serves as a mutable flag that the listener can set and idleUntil can
     * poll. A connection failure leaves it false, so callers time out rather than fail at once.
     */
    private boolean[] pair() {
        final boolean[] connected = { false };
        mController.pairMetawatch(mWatch.device, new MetawatchBluetoothController.OnMetawatchPairedListener() {
            @Override
            public void onMetawatchConnected() {
                connected[0] = true;
            }

            @Override
            public void onMetawatchConnectionFailed() {
            }
        });
        return connected;
    }

    /**
     * Command 3 is sent after connecting, so waiting for it means the connect sequence has
     * finished before the test goes on.
     */
    private void connect() {
        final boolean[] connected = pair();
        assertTrue(idleUntil(() -> connected[0], 10000));
        mWatch.awaitCommand(3, 3000);
    }

    /**
     * Reads the connection-state notification by its fixed id and returns its text, or null if
     * none is posted.
     */
    private String notificationText() {
        final android.app.Notification n = shadowOf((NotificationManager) mApp
                .getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(MetaService.CONNECT_STATE_NOTIFICATION_ID);
        return n == null ? null : String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
    }

    @Test
    public void pairingConnectsStoresTheWatchAndSendsTimeAndLocale() throws Exception {
        // Synchronized because the AIDL callback can add states while the test reads the list.
        final List<Integer> states = Collections.synchronizedList(new ArrayList<Integer>());
        mController.registerMetawatchConnectionStatusChangedCallback(new IMWServiceConnectivityCallback.Stub() {
            @Override
            public void onConnectionStateChanged(Watch watch) {
                states.add(watch.getConnectionState());
            }
        });
        final boolean[] connected = pair();
        assertTrue(idleUntil(() -> connected[0], 10000));

        assertEquals(2, mBinder.getConnectionState());
        // Only the last two states are compared, because earlier transitions may or may not be
        // reported; the sequence must end partial (7), then connected (2).
        assertEquals(Arrays.asList(7, 2), states.subList(states.size() - 2, states.size()));
        final String address = mWatch.device.getAddress();
        assertTrue(MetaContract.Watches.watchExists(mResolver, address));
        assertEquals("000042", MetaContract.Watches.getBuildNumber(mResolver, address));
        assertEquals("1.2.3", MetaContract.Watches.getFirmwareVersion(mResolver, address));
        assertEquals("MW0000000001", MetaContract.Watches.getWatchSerialNumber(mResolver, address));
        assertEquals("META M1", MetaContract.Watches.getWatchType(mResolver, address));
        try (Cursor c = mResolver.query(MetaContract.Watches.buildWatchUri(address),
                new String[] { MetaContract.Watches.BOND_STATE }, null, null, null)) {
            assertTrue(c.moveToFirst());
            // The stored bond state must match the device's own.
            assertEquals(mWatch.device.getBondState(), c.getInt(0));
        }
        // Command 2 arrives with an 11-byte payload, and command 3 with a 2-byte payload.
        assertEquals(11, mWatch.awaitCommand(2, 3000).payload.length);
        assertEquals(2, mWatch.awaitCommand(3, 3000).payload.length);
        assertEquals(mApp.getString(R.string.metaservice_connection_state_connected), notificationText());
    }

    @Test
    public void screensQueryPairingAndConnectionState() throws Exception {
        final Object[] answers = new Object[2];
        // The answers come back through callbacks; answers[1] is polled as the sign that both have
        // been answered.
        mController.getIsMetawatchPaired(isPaired -> answers[0] = isPaired);
        mController.getMetawatchConnectionStatus(state -> answers[1] = state);
        assertTrue(idleUntil(() -> answers[1] != null, 3000));
        // Before any pairing, the controller reports not paired and state 6, and the binder has no
        // paired watch.
        assertEquals(false, answers[0]);
        assertEquals(6, answers[1]);
        assertNull(mBinder.getPairedWatch());

        connect();
        // Cleared so that the polling waits for fresh answers rather than the earlier ones.
        answers[0] = answers[1] = null;
        mController.getIsMetawatchPaired(isPaired -> answers[0] = isPaired);
        mController.getMetawatchConnectionStatus(state -> answers[1] = state);
        assertTrue(idleUntil(() -> answers[1] != null, 3000));
        assertEquals(true, answers[0]);
        assertEquals(2, answers[1]);
        assertEquals(mWatch.device.getAddress(), mBinder.getPairedWatch().getAddress());
    }

    @Test
    public void unexpectedDropShowsDisconnectedAndReconnects() throws Exception {
        connect();
        // Cleared so that the command 2 awaited after the reconnect must be a new one.
        mWatch.clearFrames();

        mWatch.drop();
        assertTrue(idleUntil(() -> mWatch.connectionState() == 6, 2000));
        assertEquals(mApp.getString(R.string.metaservice_connection_state_disconnected), notificationText());

        // The auto-reconnect timer connects again; the watch re-sends its version.
        assertTrue(idleUntil(() -> mWatch.connectionState() == 2, 10000));
        mWatch.awaitCommand(2, 3000);
        assertEquals(mApp.getString(R.string.metaservice_connection_state_connected), notificationText());
    }

    @Test
    public void disconnectKeepsThePairingAndUnpairForgetsTheWatch() throws Exception {
        connect();
        mBinder.disconnect();
        // Disconnect takes the link to 6 but keeps the stored pairing, so connectPairedMetawatch
        // can reconnect without pairing again.
        assertTrue(idleUntil(() -> mWatch.connectionState() == 6, 3000));
        assertTrue(mBinder.hasPairedWatch());

        mController.connectPairedMetawatch();
        assertTrue(idleUntil(() -> mWatch.connectionState() == 2, 10000));
        mWatch.sendBattery(1, 80);
        // One battery report is stored as one row.
        assertTrue(idleUntil(() -> count(MetaContract.BatteryStatus.CONTENT_URI) == 1, 3000));

        final boolean[] unpaired = { false };
        mController.unpairPairedMetawatch(isUnpaired -> unpaired[0] = isUnpaired);
        assertTrue(idleUntil(() -> unpaired[0], 3000));
        assertFalse(mBinder.hasPairedWatch());
        // Unpairing removes both the watch row and its battery rows.
        assertEquals(0, count(MetaContract.Watches.CONTENT_URI));
        assertEquals(0, count(MetaContract.BatteryStatus.CONTENT_URI));
        assertEquals(6, mBinder.getConnectionState());
    }

    @Test
    public void watchButtonsBatteryAndFaceSelectionReachThePhone() throws Exception {
        connect();
        final AudioManager audio = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
        // The volume starts at 5, so button 0x01 must raise it to 6 and button 0x02 must bring it
        // back to 5.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        final int volume = 5;
        mWatch.pressButton(0x01);
        assertTrue(idleUntil(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == volume + 1, 3000));
        mWatch.pressButton(0x02);
        assertTrue(idleUntil(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == volume, 3000));
        // Pairs of watch button and expected media key: 0x04 plays or pauses, 0x08 skips to next,
        // 0x40 goes to previous.
        final int[] keys = { 0x04, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0x08, KeyEvent.KEYCODE_MEDIA_NEXT,
                0x40, KeyEvent.KEYCODE_MEDIA_PREVIOUS };
        for (int i = 0; i < keys.length; i += 2) {
            mWatch.pressButton(keys[i]);
            final int key = keys[i + 1];
            // mediaKeys scans every broadcast sent so far; the three keys are distinct, so each
            // check still identifies the newly pressed button.
            assertTrue(idleUntil(() -> mediaKeys().contains(key), 3000));
        }

        // A ringing call rejected on the watch is not reported back as missed.
        mApp.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5550100"));
        // A ringing call reaches the watch as a notification with event 0 and category 1.
        mWatch.awaitFrame(f -> isNotification(f, 0, 1), 3000);
        // Button 0x20 is pressed during the ring; the later idle state must not produce an
        // event-0, category-2 notification.
        mWatch.pressButton(0x20);
        StandInWatch.idleUntil(() -> false, 200);
        mApp.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        // Going idle sends event 2 in category 1. The extra 300 ms gives any later notification
        // time to arrive before the check.
        mWatch.awaitFrame(f -> isNotification(f, 2, 1), 3000);
        StandInWatch.idleUntil(() -> false, 300);
        assertFalse(mWatch.frames().stream().anyMatch(f -> isNotification(f, 0, 2)));

        mWatch.sendBattery(1, 55);
        // One battery report gives one BatteryStatus row and one event-log row that holds the
        // string "Battery".
        assertTrue(idleUntil(() -> count(MetaContract.BatteryStatus.CONTENT_URI) == 1, 3000));
        assertTrue(idleUntil(() -> count(MetaContract.EventLogs.CONTENT_URI, "Battery") == 1, 3000));

        mWatch.selectWatchFace(1);
        // The watch's face selection becomes the selected face in the face controller.
        assertTrue(idleUntil(() -> WatchFaceControllerImpl.getInstance(mApp).getWatchFaces(true)
                .getCurrentlySelectedWatchface() == 1, 3000));
    }

    @Test
    public void sendPacketsBroadcastAndTimeChangesReachTheWatch() throws Exception {
        connect();
        mWatch.clearFrames();
        // The channel-23 packet starts with 6 and is awaited as command 6; its third byte, 90,
        // must arrive unchanged. The channel-19 packet must arrive byte for byte.
        CoreUtils.broadcastPackets(mApp, new ArrayList<Packet>(Arrays.asList(
                new Packet(23, new byte[] { 0x06, 1, 90 }), new Packet(19, new byte[] { 7, 8, 9 }))));
        assertEquals(90, mWatch.awaitCommand(6, 3000).u8(2));
        mWatch.awaitFrame(f -> f.chi == 19 && Arrays.equals(f.payload, new byte[] { 7, 8, 9 }), 3000);

        for (String action : new String[] { Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED,
                Intent.ACTION_LOCALE_CHANGED }) {
            mWatch.clearFrames();
            mApp.sendBroadcast(new Intent(action));
            // Time and time-zone changes resend command 2 and then command 3; a locale change only
            // resends command 3.
            if (!Intent.ACTION_LOCALE_CHANGED.equals(action)) {
                mWatch.awaitCommand(2, 3000);
            }
            mWatch.awaitCommand(3, 3000);
        }
    }

    private static boolean isNotification(Frame f, int eventId, int categoryId) {
        // A watch notification frame is on channel 23 with first byte 5; byte 1 holds the event
        // and byte 3 the category. The length check keeps u8(3) within the payload.
        return f.chi == 23 && f.payload.length > 3 && f.u8(0) == 5 && f.u8(1) == eventId && f.u8(3) == categoryId;
    }

    /**
     * Key codes of every ACTION_MEDIA_BUTTON broadcast recorded by the shadow, in the order they
     * were sent.
     */
    private List<Integer> mediaKeys() {
        final List<Integer> keys = new ArrayList<Integer>();
        for (Intent i : shadowOf(mApp).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_BUTTON.equals(i.getAction())) {
                keys.add(((KeyEvent) i.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode());
            }
        }
        return keys;
    }

    private int count(android.net.Uri uri) {
        try (android.database.Cursor c = mResolver.query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Counts every string cell equal to eventName, in any column of any row. A row holding the
     * name in two columns counts twice.
     */
    private int count(android.net.Uri uri, String eventName) {
        int n = 0;
        try (android.database.Cursor c = mResolver.query(uri, null, null, null, null)) {
            while (c.moveToNext()) {
                for (int i = 0; i < c.getColumnCount(); i++) {
                    if (c.getType(i) == android.database.Cursor.FIELD_TYPE_STRING && eventName.equals(c.getString(i))) {
                        n++;
                    }
                }
            }
        }
        return n;
    }
}
