/*
 * Keeps a serial-port (RFCOMM) link to one bonded Bluetooth watch and tracks it with a state
 * machine whose every change is reported to a UI handler. connect() registers an ACL broadcast
 * receiver, moves to CONNECTING and starts a thread that opens a socket and blocks in connect();
 * disconnect() moves to DISCONNECTING and starts a thread that closes that socket. The socket
 * thread, the ACL receiver and fullyConnectedWithWatch() all feed events into processEvent(),
 * which maps the current state plus the event to a new state through setState(). State and last
 * event are guarded by the instance lock, the socket by its own lock, and auto-reconnect is
 * started on failures or unexpected drops and stopped on connection or explicit disconnect.
 */
package com.meta.mm.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

import com.meta.mm.utils.LogUtils;
import com.meta.mm.utils.Utils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

import static com.meta.mm.utils.LogUtils.LOGD;
import static com.meta.mm.utils.LogUtils.LOGE;
import static com.meta.mm.utils.LogUtils.LOGV;
import static com.meta.mm.utils.LogUtils.LOGW;

/**
 * SPP connection with Meta watch.<br>
 * <br>
 * List of public connection methods:<ul>
 * <li>{@link WatchConnection#connect()} - connects to the Meta watch (if there is no connection already).</li>
 * <li>{@link WatchConnection#disconnect()} - disconnects Meta watch (if there is established connection).</li>
 * <li>{@link WatchConnection#enableAutoReconnect()} - enables the auto-reconnect feature.</li>
 * <li>{@link WatchConnection#disableAutoReconnect()} - disables the auto-reconnect feature.</li>
 * <li>{@link SppConnection#setBluetoothDevice(android.bluetooth.BluetoothDevice)} - set the Bluetooth device.</li></ul>
 * 
 */
class SppConnection implements WatchConnection {
    private final static String TAG = LogUtils.makeLogTag(SppConnection.class);                 // Debug tag
    /**
     * Static, so all instances share the context passed to the most recently run constructor; it
     * is used for receiver registration and screen checks.
     */
    private static Context mContext;                                                            // Package context
    WatchCommunication mCommunication;                                                          // Communication instance
    AutoReconnect mAutoReconnect;                                                               // Auto-reconnect instance
    /**
     * Read and written only through the synchronized getState()/setState(), so threads see a
     * consistent value.
     */
    private int mState = WatchConnection.STATE_DISCONNECTED;                                    // Current state
    /**
     * Last event seen by processEvent(); for an unexpected drop it is overwritten with
     * EVENT_UNEXPECTED_DISCONNECT so getEvent() reports that instead of EVENT_DISCONNECTED.
     */
    private int mEvent = EVENT_NONE;                                                            // Current event
    /**
     * The constructor always overwrites this default with its autoReconnect argument.
     */
    private boolean mIsAutoReconnectEnabled = true;                                             // Enable/disable auto-reconnect
    /**
     * Guards mBluetoothSocket. It is not held during the blocking connect(), so another thread
     * can close the socket to abort that call.
     */
    private final Object mBtSocketLock = new Object();                                          // Locker for Bluetooth socket
    private BluetoothSocket mBluetoothSocket;                                                   // Bluetooth socket
    /**
     * Receives one Message per state change, with what set to the new state code and obj set to
     * mWatch.
     */
    private Handler mConnectionHandler;
    private Handler mCommunicationHandler;                                                      // Communication handler
    /**
     * May be null on hardware without Bluetooth; the connect runnable checks this and reports
     * EVENT_FAILURE.
     */
    BluetoothAdapter mBluetoothAdapter;                                                         // Bluetooth adapter
    BluetoothDevice mBluetoothDevice;                                                           // Bluetooth device
    /**
     * A single instance is updated in place and sent on every state change, so a handler holding
     * an earlier message sees later updates too.
     */
    Watch mWatch;                                                                               // Watch
    boolean mIsReceiverRegistered = false;                                                      // Is ACL events receiver already registered?

    /**
     * Matches by address against the adapter's bonded set rather than by object identity, because
     * the same device can arrive as different BluetoothDevice objects (for example from an ACL
     * intent); a null bonded set counts as not bonded.
     */
    protected static boolean isBonded(BluetoothDevice device) {
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        final Set<BluetoothDevice> bondedSet = bluetoothAdapter.getBondedDevices();
        if (bondedSet != null) {
            for (final BluetoothDevice bonded : bondedSet) {
                if (bonded.getAddress().equals(device.getAddress())) {
                    LOGD(TAG, "Device is bonded");
                    return true;
                }
            }
            LOGD(TAG, "Device is not bonded");
            return false;
        } else {
            LOGE(TAG, "Failed to get bonded devices");
            return false;
        }
    }

    /**
     * Convenience overload for the device this connection currently tracks.
     */
    protected boolean isBonded() {
        return isBonded(mBluetoothDevice);
    }

    /**
     * Handler for ACL events.
     */
    final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Ignores events for other addresses; for the tracked device, a bonded ACL connect while
        // CONNECTING counts as a partial connection, and any ACL disconnect is passed on as
        // EVENT_DISCONNECTED whatever the current state.
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            LOGV(TAG, "onReceive:" + action);

            final BluetoothDevice eventBtDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            assert eventBtDevice != null;

            if (eventBtDevice.getAddress().equals(mBluetoothDevice.getAddress())) {
                LOGD(TAG, "device is: " + eventBtDevice.getName() + eventBtDevice.getAddress());

                // The CONNECTING check keeps a link-level connect from advancing the state when no
                // connect() is in progress; the socket thread may also report success, and
                // whichever comes second finds the state already PARTIAL_CONNECTED and is skipped.
                if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action) && isBonded(eventBtDevice)) {
                    // Replaces the tracked device with the intent's object, which has the same
                    // address, so later Watch updates read the fresh device.
                    mBluetoothDevice = eventBtDevice;
                    if (getState() == WatchConnection.STATE_CONNECTING) {
                        processEvent(WatchConnection.EVENT_PARTIAL_CONNECTED);
                    }
                }
                if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                    mBluetoothDevice = eventBtDevice;
                    processEvent(WatchConnection.EVENT_DISCONNECTED);
                }
            }
        }
    };

    /**
     * Constructor.<br>
     * 
     * @param context
     *            The application context.
     * @param handler
     *            The handler for connection messages with UI.
     * @param communicationHandler
     *            The handler for messages from WatchCommunication.
     * @param device
     *            The Bluetooth device.
     * @throws java.lang.IllegalArgumentException
     *             If context, handler or device is null.
     */
    public SppConnection(Context context, Handler handler, Handler communicationHandler, BluetoothDevice device,
            boolean autoReconnect) {
        // The communication handler is not checked here and is passed as is to SppCommunication.
        if (context == null)
            throw new IllegalArgumentException("Context is null");
        if (handler == null)
            throw new IllegalArgumentException("Handler is null");
        if (device == null)
            throw new IllegalArgumentException("Bluetooth device is null");
        // All fields are set before SppCommunication and AutoReconnect are built, because both
        // receive this connection and may use its device and handlers.
        mContext = context;
        mConnectionHandler = handler;
        mCommunicationHandler = communicationHandler;
        mBluetoothDevice = device;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mIsAutoReconnectEnabled = autoReconnect;
        // Creates Watch
        mWatch = new Watch(device);
        // Creates communication
        mCommunication = new SppCommunication(this, mCommunicationHandler);
        // Creates auto reconnection
        mAutoReconnect = new AutoReconnect(this);
    }

    /**
     * Register ACL events receiver
     */
    private void registerAclReceiver() {
        LOGV(TAG, "registerAclReceiver()");
        // Guards against registering twice; it is unregistered only when a disconnect completes in
        // DISCONNECTING.
        if (!mIsReceiverRegistered) {
            final IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            mContext.registerReceiver(mReceiver, filter);
            mIsReceiverRegistered = true;
            LOGD(TAG, "ACL events receiver is registered");
        } else {
            LOGW(TAG, "ACL events receiver is already registered");
        }
    }

    /**
     * Unregister ACL events receiver
     */
    private void unregisterAclReceiver() {
        LOGV(TAG, "unregisterAclReceiver()");
        if (mIsReceiverRegistered) {
            mContext.unregisterReceiver(mReceiver);
            mIsReceiverRegistered = false;

            LOGD(TAG, "ACL events receiver is unregistered");
        } else {
            LOGW(TAG, "ACL events receiver is already unregistered");
        }
    }

    @Override
    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    @Override
    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        mBluetoothDevice = bluetoothDevice;
    }

    /**
     * Sets Bluetooth socket of current connection.
     */
    void setBluetoothSocket(BluetoothSocket socket) {
        // Uses the socket lock rather than the instance lock, so reading or swapping the socket
        // never waits on state changes.
        synchronized (mBtSocketLock) {
            mBluetoothSocket = socket;
        }
    }

    /**
     * Gets Bluetooth socket of current connection.
     */
    BluetoothSocket getBluetoothSocket() {
        synchronized (mBtSocketLock) {
            return mBluetoothSocket;
        }
    }

    /**
     * Connection thread
     */
    Thread mConnectThread;

    /**
     * Connection runnable
     */
    private final Runnable mConnectRunnable = new Runnable() {
        @Override
        public void run() {
            // A missing adapter is reported as a plain connection failure, which moves CONNECTING
            // to CONNECTION_FAILED and may start auto-reconnect.
            if (mBluetoothAdapter == null) {
                LOGW(TAG, "Bluetooth is not supported by this device");
                processEvent(WatchConnection.EVENT_FAILURE);
            } else {
                // Cancels any ongoing discovery
                if (mBluetoothAdapter.isDiscovering()) {
                    mBluetoothAdapter.cancelDiscovery();
                }
                try {
                    /*
                     * Connection via Reflection API.
                     */
                    LOGD(TAG, "Opening bluetooth socket...");
                    // Calls the createRfcommSocket(int) method through reflection and opens the
                    // socket on RFCOMM channel 1 directly rather than by a service UUID.
                    final Method m = mBluetoothDevice.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
                    setBluetoothSocket((BluetoothSocket) m.invoke(mBluetoothDevice, 1));
                    // Blocks until the link is up or fails; the socket lock is not held here, so
                    // the disconnect thread can close the socket to abort the call.
                    getBluetoothSocket().connect();
                    LOGD(TAG, "Bluetooth socket is opened");
                    // The state may have changed while connect() blocked (for example an ACL
                    // disconnect moved it to DISCONNECTED), so success is reported only if still
                    // CONNECTING.
                    if (getState() == WatchConnection.STATE_CONNECTING) {
                        processEvent(WatchConnection.EVENT_PARTIAL_CONNECTED);
                    }
                } catch (InvocationTargetException e) {
                    LOGE(TAG, "Failed to connect (invoke error): " + e.toString());
                    processEvent(WatchConnection.EVENT_FAILURE);
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    LOGE(TAG, "Failed to connect (rfcomm method): " + e.toString());
                    processEvent(WatchConnection.EVENT_FAILURE);
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    LOGE(TAG, "Failed to connect (reflection error): " + e.toString());
                    processEvent(WatchConnection.EVENT_FAILURE);
                    e.printStackTrace();
                } catch (IOException e) {
                    // The disconnect runnable interrupts this thread before closing the socket, so
                    // an IOException on an interrupted thread is treated as a requested abort and
                    // posts no failure event.
                    if (Thread.currentThread().isInterrupted()) {
                        LOGD(TAG, "Connection is interrupted");
                    } else {
                        LOGE(TAG, "Failed to connect: " + e.toString());
                        try {
                            // Closing after a real failure releases the half-opened socket before
                            // the state moves to CONNECTION_FAILED.
                            getBluetoothSocket().close();
                        } catch (IOException closeException) {
                            LOGW(TAG, "Failed to close bluetooth socket: " + closeException);
                        }
                        processEvent(WatchConnection.EVENT_FAILURE);
                        e.printStackTrace();
                    }
                } catch (NullPointerException e) {
                    LOGE(TAG, "Failed to connect (reflection error): " + e.toString());
                    processEvent(WatchConnection.EVENT_FAILURE);
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Disconnection thread
     */
    Thread mDisconnectThread;

    /**
     * Disconnection runnable
     */
    private final Runnable mDisconnectRunnable = new Runnable() {
        @Override
        public void run() {
            // Sets the interrupt flag first so that the connect thread, when its blocked connect()
            // fails from the close below, takes the quiet interrupted path.
            mConnectThread.interrupt();
            try {
                LOGD(TAG, "Closing bluetooth socket...");
                if (getBluetoothSocket() != null) {
                    getBluetoothSocket().close();
                }
                // No success event is posted here; leaving DISCONNECTING waits for
                // EVENT_DISCONNECTED, such as the one the ACL receiver posts when the link drops.
                LOGD(TAG, "Bluetooth socket is closed");
            } catch (IOException e) {
                LOGE(TAG, "Failed to disconnect: " + e);
                // Moves DISCONNECTING to DISCONNECTION_FAILED, from which disconnect() may be
                // called again.
                processEvent(WatchConnection.EVENT_FAILURE);
                e.printStackTrace();
            }
        }
    };

    @Override
    public void connect() {
        LOGV(TAG, "connect()");
        final int state = getState();
        // Only DISCONNECTED and CONNECTION_FAILED start a new attempt; every other known state
        // just logs, and an unknown code throws.
        switch (state) {
        case STATE_CONNECTED:
        case STATE_CONNECTING:
        case STATE_PARTIAL_CONNECTED:
            LOGW(TAG, "Skip connect request: " + getStateName(state));
            break;
        case STATE_CONNECTION_FAILED:
        case STATE_DISCONNECTED:
            LOGD(TAG, "Connecting...");
            // An unbonded device cannot be connected, so any pending auto-reconnect is stopped and
            // the state is left unchanged.
            if (!isBonded(mBluetoothDevice)) {
                mAutoReconnect.stop();
                break;
            }
            // The receiver goes up before the thread starts so an ACL connect that happens during
            // the socket connect is not missed.
            if (!mIsReceiverRegistered) {
                registerAclReceiver();
            }
            // Set before the thread starts so the runnable's CONNECTING check after connect() can
            // succeed.
            setState(STATE_CONNECTING);
            mConnectThread = new Thread(mConnectRunnable);
            mConnectThread.start();
            break;
        case STATE_DISCONNECTING:
        case STATE_DISCONNECTION_FAILED:
            LOGW(TAG, "Can't connect: " + getStateName(state));
            break;
        default:
            final String msg1 = "Illegal state code: " + state;
            LOGE(TAG, msg1);
            throw new IllegalArgumentException(msg1);
        }
    }

    @Override
    public void disconnect() {
        LOGV(TAG, "disconnect()");
        final int state = getState();
        // States that may hold an open socket close it on a worker thread; CONNECTING only stops
        // auto-reconnect, and the connect thread already running keeps going.
        switch (state) {
        case STATE_CONNECTED:
        case STATE_PARTIAL_CONNECTED:
        case STATE_DISCONNECTION_FAILED:
            LOGD(TAG, "Disconnecting...");
            // Stops any auto-reconnections
            mAutoReconnect.stop();
            // Disconnects
            setState(STATE_DISCONNECTING);
            mDisconnectThread = new Thread(mDisconnectRunnable);
            mDisconnectThread.start();
            break;
        case STATE_CONNECTION_FAILED:
            LOGW(TAG, "Can't disconnect: " + getStateName(state));
            break;
        case STATE_DISCONNECTING:
        case STATE_DISCONNECTED:
            LOGW(TAG, "Skip disconnect request: " + getStateName(state));
            break;
        case STATE_CONNECTING:
            // Stops any auto-reconnections
            mAutoReconnect.stop();
            break;
        default:
            final String msg1 = "Illegal state code: " + state;
            LOGE(TAG, msg1);
            throw new IllegalArgumentException(msg1);
        }
    }

    @Override
    public synchronized AutoReconnect getAutoReconnect() {
        return mAutoReconnect;
    }

    @Override
    public void enableAutoReconnect() {
        LOGD(TAG, "Enable auto-reconnect");
        // Only re-enables future automatic starts; nothing is started here.
        mIsAutoReconnectEnabled = true;
    }

    @Override
    public void disableAutoReconnect() {
        LOGD(TAG, "Disable auto-reconnect");
        // Also stops a reconnect already in progress, not just future ones.
        mIsAutoReconnectEnabled = false;
        mAutoReconnect.stop();
    }

    @Override
    public boolean isAutoReconnectEnabled() {
        return mIsAutoReconnectEnabled;
    }

    @Override
    public WatchCommunication getCommunication() {
        return mCommunication;
    }

    @Override
    public void fullyConnectedWithWatch() {
        // The only shown source of EVENT_CONNECTED, which moves PARTIAL_CONNECTED to CONNECTED and
        // is ignored in other states.
        processEvent(WatchConnection.EVENT_CONNECTED);
    }

    @Override
    public synchronized void setState(int newState) {
        // For an unbonded device only DISCONNECTED and CONNECTION_FAILED are accepted; any other
        // target state is dropped silently with no message.
        if (isBonded(mBluetoothDevice) || newState == STATE_DISCONNECTED || newState == STATE_CONNECTION_FAILED) {
            LOGV(TAG, "setState(" + getStateName(newState) + ")");
            // Repeating the current state sends nothing, so the handler sees only real changes.
            if (mState == newState) {
                LOGW(TAG, "State " + getStateName(newState) + " was not changed");
            } else {
                mState = newState;
                final Message msg = Message.obtain();
                assert msg != null;
                // Refreshes the shared Watch snapshot with the current device and new state before
                // it is attached to the message.
                mWatch.update(mBluetoothDevice, getState());
                msg.obj = mWatch;
                msg.what = mState;
                mConnectionHandler.sendMessage(msg);
            }
        }
    }

    @Override
    public synchronized int getState() {
        return mState;
    }

    @Override
    public synchronized void setEvent(int newEvent) {
        this.mEvent = newEvent;
    }

    @Override
    public synchronized int getEvent() {
        return this.mEvent;
    }

    @Override
    public void processEvent(int event, BluetoothDevice btDevice) {
        // The adapter state is read on each call; with the adapter off, events are processed even
        // if the device no longer appears bonded.
        final boolean isBtAdapterEnabled = BluetoothAdapter.getDefaultAdapter().isEnabled();

        // With an enabled adapter only events of a bonded device are processed
        if (isBtAdapterEnabled && !isBonded(mBluetoothDevice)) {
            // Events for a device that is not bonded while the adapter is on are dropped without
            // changing the state or the stored event.
            return;
        }

        // The state is read once, and every branch below is chosen from this snapshot even though
        // setState() may change it during the call.
        final int state = getState();

        setEvent(event);
        LOGV(TAG, "State/event: " + getStateName(state) + "/" + getEventName(event));

        // Each state reacts only to the events listed in its case; any other event is recorded by
        // setEvent() but leaves the state unchanged.
        switch (state) {
        case STATE_CONNECTED:
            if (event == EVENT_DISCONNECTED) {
                setEvent(WatchConnection.EVENT_UNEXPECTED_DISCONNECT);
                setState(STATE_DISCONNECTED);
                LOGW(TAG, "Unexpected disconnection in connected statge...");
                if (mIsAutoReconnectEnabled) {
                    // The retry period is short while the screen is on and long while it is off;
                    // for example a drop from CONNECTED with the screen on sets the event to
                    // EVENT_UNEXPECTED_DISCONNECT, the state to DISCONNECTED, and starts
                    // auto-reconnect with the short period.
                    mAutoReconnect.setAutoReconnectPeriod(Utils.isScreenOn(mContext) ? AutoReconnect.sShortAutoReconnectPeriod : AutoReconnect.sLongAutoReconnectPeriod);
                    mAutoReconnect.start();
                } else {
                    LOGD(TAG, "Auto-reconnect is disabled for this connection");
                }
            }
            break;
        case STATE_PARTIAL_CONNECTED:
            if (event == EVENT_CONNECTED) {
                setState(STATE_CONNECTED);
            }
            if (event == EVENT_DISCONNECTED) {
                setEvent(WatchConnection.EVENT_UNEXPECTED_DISCONNECT);
                setState(STATE_DISCONNECTED);
                LOGW(TAG, "Unexpected disconnection in partial connected stage...");
                // Unlike the CONNECTED case, a reconnect is started only if one is not already
                // triggered, so repeated drops do not restart it.
                if (mIsAutoReconnectEnabled && !mAutoReconnect.isTriggered()) {
                    mAutoReconnect.setAutoReconnectPeriod(Utils.isScreenOn(mContext) ? AutoReconnect.sShortAutoReconnectPeriod : AutoReconnect.sLongAutoReconnectPeriod);
                    mAutoReconnect.start();
                } else {
                    LOGD(TAG, "Auto-reconnect is disabled for this connection");
                }
            }
            break;
        case STATE_CONNECTING:
            // Either the socket thread or the ACL receiver can report the link, and the first
            // report stops any running reconnect.
            if (event == EVENT_SUCCESS || event == EVENT_PARTIAL_CONNECTED) {
                mAutoReconnect.stop();
                setState(STATE_PARTIAL_CONNECTED);
            }
            if (event == EVENT_FAILURE) {
                // A reconnect is started here whenever one is not already triggered, whether or
                // not auto-reconnect is enabled for this connection.
                setState(STATE_CONNECTION_FAILED);
                if (!mAutoReconnect.isTriggered()) {
                    mAutoReconnect.setAutoReconnectPeriod(Utils.isScreenOn(mContext) ? AutoReconnect.sShortAutoReconnectPeriod : AutoReconnect.sLongAutoReconnectPeriod);
                    mAutoReconnect.start();
                } else {
                    LOGD(TAG, "Auto-reconnect is triggered...");
                }
            }
            if (event == EVENT_DISCONNECTED) {
                // An ACL disconnect while the socket is still connecting ends the attempt; the
                // connect thread then finds the state changed and posts nothing.
                setState(STATE_DISCONNECTED);
            }
            break;
        case STATE_CONNECTION_FAILED:
        case STATE_DISCONNECTION_FAILED:
            // Both failure states wait only for an ACL disconnect to reach DISCONNECTED.
            if (event == EVENT_DISCONNECTED) {
                setState(STATE_DISCONNECTED);
            }
            break;
        case STATE_DISCONNECTING:
            if (event == EVENT_FAILURE) {
                setState(STATE_DISCONNECTION_FAILED);
            }
            if (event == EVENT_SUCCESS || event == EVENT_DISCONNECTED) {
                // The receiver is removed only here, so a failed disconnect keeps receiving ACL
                // events.
                setState(STATE_DISCONNECTED);
                unregisterAclReceiver();
            }
            break;
        case STATE_DISCONNECTED:
            // A connection report that arrives while DISCONNECTED moves the state straight to
            // PARTIAL_CONNECTED and stops auto-reconnect.
            if (event == EVENT_SUCCESS || event == EVENT_PARTIAL_CONNECTED) {
                setState(STATE_PARTIAL_CONNECTED);
                mAutoReconnect.stop();
            }
            break;
        default:
            final String msg = "Illegal state code: " + state;
            LOGE(TAG, msg);
            throw new IllegalArgumentException(msg);
        }
    }

    /**
     * Processes an event for the current Bluetooth device
     * 
     * @param event
     *            Event code
     */
    private void processEvent(int event) {
        // Passes the tracked device; the overload does not read that argument and always checks
        // mBluetoothDevice.
        processEvent(event, mBluetoothDevice);
    }

    @Override
    public String getStateName(int state) {
        // Also used in log lines inside connect(), disconnect(), setState() and processEvent(), so
        // an unknown state code throws from there too.
        switch (state) {
        case STATE_PARTIAL_CONNECTED:
            return "STATE_PARTIAL_CONNECTED";
        case STATE_CONNECTED:
            return "STATE_CONNECTED";
        case STATE_CONNECTING:
            return "STATE_CONNECTING";
        case STATE_CONNECTION_FAILED:
            return "STATE_CONNECTION_FAILED";
        case STATE_DISCONNECTING:
            return "STATE_DISCONNECTING";
        case STATE_DISCONNECTION_FAILED:
            return "STATE_DISCONNECTION_FAILED";
        case STATE_DISCONNECTED:
            return "STATE_DISCONNECTED";
        default:
            throw new IllegalArgumentException("Invalid state code: " + state);
        }
    }

    @Override
    public String getEventName(int event) {
        // processEvent() calls this in its log line, so an unknown event code throws before any
        // transition is made.
        switch (event) {
        case EVENT_PARTIAL_CONNECTED:
            return "EVENT_PARTIAL_CONNECTED";
        case EVENT_CONNECTED:
            return "EVENT_CONNECTED";
        case EVENT_UNEXPECTED_DISCONNECT:
            return "EVENT_UNEXPECTED_DISCONNECT";
        case EVENT_DISCONNECTED:
            return "EVENT_DISCONNECTED";
        case EVENT_FAILURE:
            return "EVENT_FAILURE";
        case EVENT_SUCCESS:
            return "EVENT_SUCCESS";
        default:
            throw new IllegalArgumentException("Invalid event code: " + event);
        }
    }
}
