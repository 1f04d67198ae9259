/*
 * Retries a watch connection on a background Timer until the watch reports it is connected.
 * start() creates a fresh Timer and schedules a task that reads the WatchConnection state on each
 * tick. While a connection is in progress the task waits, once connected it stops the whole cycle,
 * and otherwise it calls connect() if the Bluetooth adapter is enabled. start() and stop() are
 * synchronized and share mIsTriggered, so repeated start() calls do not stack timers.
 */
package com.meta.mm.core;

import static com.meta.mm.utils.LogUtils.LOGD;

import android.bluetooth.BluetoothAdapter;

import com.meta.mm.utils.LogUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Polls the watch connection on a timer and calls connect() when it is idle and Bluetooth is on.
 * It stops itself once the state reads STATE_CONNECTED.
 */
class AutoReconnect {
    private static final String TAG = LogUtils.makeLogTag(AutoReconnect.class);

    /**
     * Periods are in seconds, for the constructor or setAutoReconnectPeriod; they are converted to
     * milliseconds only when start() schedules the task.
     */
    public static final int sShortAutoReconnectPeriod = 6;
    public static final int sLongAutoReconnectPeriod = 15;

    private int mPeriodInSec;
    private int mDelayBeforeStartInSec;
    private Timer mTimer;
    private boolean mIsTriggered = false;

    private WatchConnection mConnection;

    public AutoReconnect(WatchConnection watchConnection,
            int periodInSec, int delayBeforeStartInSec) {
        mConnection = watchConnection;
        mPeriodInSec = periodInSec;
        mDelayBeforeStartInSec = delayBeforeStartInSec;
    }

    public AutoReconnect(WatchConnection watchConnection) {
        // With these defaults the first check runs 2 s after start(), then every 6 s, so ticks
        // fall at 2, 8 and 14 s.
        this(watchConnection, sShortAutoReconnectPeriod, 2);
    }

    public boolean isTriggered() {
        return mIsTriggered;
    }

    public synchronized void start() {
        if (mIsTriggered) {
            LOGD(TAG, "Auto-reconnection is started...");
        } else {
            LOGD(TAG, "Auto-reconnection is triggered...");
            mIsTriggered = true;
            // A new Timer is needed on each start because a cancelled Timer cannot schedule again.
            mTimer = new Timer();
            mTimer.scheduleAtFixedRate(new AutoReconnectionTask(),
                    mDelayBeforeStartInSec * 1000, mPeriodInSec * 1000);
        }
    }

    public synchronized void stop() {
        if (mIsTriggered) {
            LOGD(TAG, "Auto-reconnection is stopped");
            mIsTriggered = false;
            mTimer.cancel();
        }
    }

    /**
     * Takes effect only on the next start(); a running timer keeps the period it was scheduled
     * with.
     */
    public void setAutoReconnectPeriod(int periodInSec) {
        mPeriodInSec = periodInSec;
    }

    private class AutoReconnectionTask extends TimerTask {

        @Override
        public void run() {
            LOGD(TAG, "Auto-reconnect: trying to connect...");
            switch (mConnection.getState()) {
                case WatchConnection.STATE_CONNECTING:
                case WatchConnection.STATE_PARTIAL_CONNECTED:
                    LOGD(TAG, "Auto-reconnect: connection in progress");
                    break;
                case WatchConnection.STATE_CONNECTED:
                    LOGD(TAG, "Auto-reconnect: connected");
                    // Stopping from inside run() cancels this task's timer, so no later ticks fire
                    // after this one.
                    AutoReconnect.this.stop();
                    break;
                default:
                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                    if (adapter.isEnabled()) {
                        LOGD(TAG, "Auto-reconnect: connecting...");
                        mConnection.connect();
                    } else {
                        LOGD(TAG, "Auto-reconnect: bluetooth is disabled, skipping...");
                    }
                    break;
            }
        }
    }
}
