/*
 * Stand-in for the smartwatch, which these machines lack. It plays the watch's side of the RFCOMM link over
 * the socket that Robolectric's Bluetooth shadows hand to SppConnection: it keeps every frame the phone
 * sends, sends its version info on its own once the link is up, acknowledges firmware segments, restarts on
 * the firmware end frame with the build that the received image carries, and on request sends button
 * presses, battery readings and watch-face selections or drops the link. When the phone closes the link, or
 * the phone's Bluetooth is switched on or off, it sends the platform's broadcast, as the platform does.
 */
package com.meta.mm.stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

public class StandInWatch {
    public static final int CHI_WATCH_FACE = 20, CHI_OTA = 22, CHI_GENERAL = 23;

    /** One frame: characteristic handle id and payload. */
    public static final class Frame {
        public final int chi;
        public final byte[] payload;

        Frame(int chi, byte[] payload) {
            this.chi = chi;
            this.payload = payload;
        }

        public int u8(int index) {
            return payload[index] & 0xFF;
        }

        @Override
        public String toString() {
            return chi + ":" + Arrays.toString(payload);
        }
    }

    // Settings of the stand-in, sent in its version info.
    public String buildNumber = "000042";
    public byte[] firmwareVersion = { 1, 2, 3 };
    public String serialNumber = "MW0000000001";
    public String type = "META M1";
    /** Whether firmware segments are acknowledged; an error code above 0xFF00 is sent instead when set. */
    public boolean acknowledgeSegments = true;
    public int otaErrorCode;
    /** Whether the watch sends its version info by itself once the link is partially up. */
    public boolean sendsVersionOnLink = true;
    /** Whether the firmware end frame restarts the watch by itself (else restart() does), and whether it flashes. */
    public boolean restartsAfterUpdate = true;
    public boolean flashSucceeds = true;

    public final BluetoothDevice device;
    private final Context mContext;
    private final List<Frame> mFrames = Collections.synchronizedList(new ArrayList<Frame>());
    private final BlockingQueue<byte[]> mOutgoing = new LinkedBlockingQueue<byte[]>();
    private volatile Object mService;
    private volatile BluetoothSocket mSocket;
    private volatile boolean mVersionSent;
    private volatile boolean mRunning = true;
    private volatile String mReceivedBuild;
    private int mAdapterState = BluetoothAdapter.STATE_ON;

    /** Turns Bluetooth on and bonds a wrist-watch device named like a Meta watch. */
    public StandInWatch(Context context) {
        mContext = context;
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Meta Watch");
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ClassParameter.from(int.class, BluetoothClass.Device.WEARABLE_WRIST_WATCH)));
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        final Thread writer = new Thread(this::writeLoop, "stand-in-watch-writer");
        writer.setDaemon(true);
        writer.start();
    }

    /** Follows the service's connection: every (re)connect opens a new socket, which the watch picks up. */
    public StandInWatch attachTo(Object metaService) {
        mService = metaService;
        final Thread watcher = new Thread(this::watchLoop, "stand-in-watch-link");
        watcher.setDaemon(true);
        watcher.start();
        return this;
    }

    public List<Frame> frames() {
        synchronized (mFrames) {
            return new ArrayList<Frame>(mFrames);
        }
    }

    public void clearFrames() {
        mFrames.clear();
    }

    /** Waits, running the main looper, until a frame that matches arrives; returns it. */
    public Frame awaitFrame(Predicate<Frame> match, long timeoutMs) {
        final Frame[] found = new Frame[1];
        idleUntil(() -> {
            for (Frame f : frames()) {
                if (match.test(f)) {
                    found[0] = f;
                    return true;
                }
            }
            return false;
        }, timeoutMs);
        if (found[0] == null) {
            throw new AssertionError("no matching frame; received " + frames());
        }
        return found[0];
    }

    /** A general-info frame (CHI 23) with the given command byte. */
    public Frame awaitCommand(int command, long timeoutMs) {
        return awaitFrame(f -> f.chi == CHI_GENERAL && f.payload.length > 0 && f.u8(0) == command, timeoutMs);
    }

    /** Runs the main looper until the condition holds; false when the time ran out. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
        final long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    public int connectionState() {
        final Object connection = field(mService, "mConnection");
        return connection == null ? 0 : (Integer) call(connection, "getState");
    }

    public void sendVersionInfo() {
        final byte[] p = new byte[39];
        p[0] = 0x01;
        System.arraycopy(buildNumber.getBytes(StandardCharsets.US_ASCII), 0, p, 3, 6);
        System.arraycopy(firmwareVersion, 0, p, 9, 3);
        p[12] = 1;
        System.arraycopy(Arrays.copyOf(serialNumber.getBytes(StandardCharsets.US_ASCII), 12), 0, p, 15, 12);
        System.arraycopy(Arrays.copyOf(type.getBytes(StandardCharsets.US_ASCII), 12), 0, p, 27, 12);
        mVersionSent = true;
        send(CHI_GENERAL, p);
    }

    public void pressButton(int code) {
        send(CHI_GENERAL, new byte[] { (byte) 0x82, (byte) code });
    }

    public void sendBattery(int status, int percentage) {
        send(CHI_GENERAL, new byte[] { (byte) 0x83, (byte) status, (byte) percentage });
    }

    public void selectWatchFace(int layoutIndex) {
        send(CHI_WATCH_FACE, new byte[] { (byte) layoutIndex, 0 });
    }

    /** The link drops as when the watch goes out of range or reboots. */
    public void drop() {
        final BluetoothSocket socket = mSocket;
        mSocket = null;
        mVersionSent = false;
        mOutgoing.clear();
        mContext.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        closeQuietly(socket);
    }

    /** Restarts after an update: the link drops, and the watch comes back with the build of the flashed image. */
    public void restart() {
        final String build = mReceivedBuild;
        if (flashSucceeds && build != null) {
            buildNumber = build;
        }
        drop();
    }

    public void shutdown() {
        mRunning = false;
        closeQuietly(mSocket);
    }

    /** Sends one frame [CHI u16 LE][length u16 LE][payload] to the phone. */
    public void send(int chi, byte[] payload) {
        final byte[] frame = new byte[payload.length + 4];
        frame[0] = (byte) chi;
        frame[1] = (byte) (chi >> 8);
        frame[2] = (byte) payload.length;
        frame[3] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, frame, 4, payload.length);
        mOutgoing.add(frame);
    }

    private void watchLoop() {
        while (mRunning) {
            try {
                final int adapterState = BluetoothAdapter.getDefaultAdapter().isEnabled()
                        ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF;
                if (adapterState != mAdapterState) {
                    mContext.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                            .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, mAdapterState)
                            .putExtra(BluetoothAdapter.EXTRA_STATE, adapterState));
                    mAdapterState = adapterState;
                }
                final Object connection = field(mService, "mConnection");
                final BluetoothSocket socket = connection == null ? null
                        : (BluetoothSocket) call(connection, "getBluetoothSocket");
                if (socket != null && socket != mSocket && socket.isConnected()) {
                    mSocket = socket;
                    mVersionSent = false;
                    final Thread reader = new Thread(() -> readLoop(socket), "stand-in-watch-reader");
                    reader.setDaemon(true);
                    reader.start();
                }
                final BluetoothSocket current = mSocket;
                if (current != null && !current.isConnected()) {
                    // The phone closed the link: the platform reports the ACL link gone.
                    mSocket = null;
                    mContext.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                            .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
                }
                if (mSocket != null && sendsVersionOnLink && !mVersionSent && connectionState() == 7) {
                    sendVersionInfo();
                }
                Thread.sleep(20);
            } catch (Exception e) {
                // the service is between connections; look again
                try {
                    Thread.sleep(20);
                } catch (InterruptedException ie) {
                    return;
                }
            }
        }
    }

    private void readLoop(BluetoothSocket socket) {
        try {
            final InputStream in = shadowOf(socket).getOutputStreamSink();
            while (mRunning && socket == mSocket) {
                final int chi = readU16(in);
                final byte[] payload = new byte[readU16(in)];
                int read = 0;
                while (read < payload.length) {
                    final int n = in.read(payload, read, payload.length - read);
                    if (n < 0) {
                        return;
                    }
                    read += n;
                }
                mFrames.add(new Frame(chi, payload));
                if (chi == CHI_OTA && payload.length >= 2) {
                    acknowledge(payload);
                    receiveFirmware(payload);
                }
            }
        } catch (Exception e) {
            // the link is gone
        }
    }

    private void acknowledge(byte[] segment) {
        if (otaErrorCode > 0xFF00) {
            send(CHI_OTA, new byte[] { (byte) otaErrorCode, (byte) (otaErrorCode >> 8) });
        } else if (acknowledgeSegments) {
            send(CHI_OTA, new byte[] { segment[0], segment[1] });
        }
    }

    /** Segment 0 starts with the image's build as six digits; the end frame [0, 0xFF] restarts the watch. */
    private void receiveFirmware(byte[] payload) {
        if (payload.length == 2 && payload[0] == 0 && payload[1] == (byte) 0xFF) {
            if (restartsAfterUpdate) {
                final Thread restart = new Thread(() -> {
                    try {
                        Thread.sleep(200); // the acknowledgement goes out, then the watch flashes
                        restart();
                    } catch (InterruptedException e) {
                        // shut down
                    }
                }, "stand-in-watch-restart");
                restart.setDaemon(true);
                restart.start();
            }
        } else if (payload.length >= 8 && payload[0] == 0 && payload[1] == 0) {
            final String build = new String(payload, 2, 6, StandardCharsets.US_ASCII);
            mReceivedBuild = build.matches("\\d{6}") ? build : null;
        }
    }

    private void writeLoop() {
        while (mRunning) {
            try {
                final byte[] frame = mOutgoing.take();
                final BluetoothSocket socket = mSocket;
                if (socket != null) {
                    final OutputStream out = shadowOf(socket).getInputStreamFeeder();
                    out.write(frame);
                    out.flush();
                }
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                // the link is gone; the frame is lost as on a real link
            }
        }
    }

    private static int readU16(InputStream in) throws java.io.IOException {
        final int lo = in.read(), hi = in.read();
        if (lo < 0 || hi < 0) {
            throw new java.io.EOFException();
        }
        return lo | (hi << 8);
    }

    private static void closeQuietly(BluetoothSocket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
            // already closed
        }
    }

    static Object field(Object target, String name) {
        try {
            final Field f = target.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object call(Object target, String name) {
        try {
            Class<?> c = target.getClass();
            Method m = null;
            while (m == null && c != null) {
                try {
                    m = c.getDeclaredMethod(name);
                } catch (NoSuchMethodException e) {
                    c = c.getSuperclass();
                }
            }
            m.setAccessible(true);
            return m.invoke(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
