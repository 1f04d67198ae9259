/*
 * Ties an activity's lifecycle to the shared watch Bluetooth controller. It registers a
 * connection-state callback in onCreate and unregisters it in onDestroy. Pairing is queried once
 * at creation, and the connection state is queried on every resume. Both pushed state changes and
 * resume queries go through one callback, which posts to the UI thread and maps state codes onto
 * three abstract hooks.
 */
package com.meta.mm.ui;

import android.os.Bundle;
import android.os.RemoteException;

import com.meta.mm.controller.MetawatchBluetoothController;
import com.meta.mm.controller.impl.MetawatchBluetoothControllerImpl;
import com.meta.mm.core.IMWServiceConnectivityCallback;
import com.meta.mm.core.Watch;
import com.meta.mm.core.WatchConnection;
import com.meta.mm.utils.LogUtils;

public abstract class AbstractWatchConnectionCallbackActivity extends AbstractFragmentActivity {

    /**
     * Obtained from the application context, so one controller instance is shared across
     * activities.
     */
    protected MetawatchBluetoothController mMetawatchBluetoothController;
    /**
     * Filled in asynchronously by the pairing callback; it stays false until that callback
     * answers.
     */
    protected boolean mIsWatchPaired;
    private static final String TAG = LogUtils.makeLogTag(AbstractWatchConnectionCallbackActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.mMetawatchBluetoothController = MetawatchBluetoothControllerImpl.getInstance(this.getApplicationContext());
        this.mMetawatchBluetoothController.registerMetawatchConnectionStatusChangedCallback(this.mConnectivityCallback);
        this.mMetawatchBluetoothController.getIsMetawatchPaired(this.mOnMetawatchIsPairedCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Undoes the registration made in onCreate so the controller no longer calls into this
        // destroyed activity.
        this.mMetawatchBluetoothController.unregisterMetawatchConnectionStatusChangedCallback(this.mConnectivityCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Querying on each resume lets subclasses react to state changes that happened while the
        // activity was paused.
        this.mMetawatchBluetoothController.getMetawatchConnectionStatus(this.mOnMetawatchConnectionStatusRetrieveCallback);
    }
    private MetawatchBluetoothController.OnMetawatchConnectionStatusRetrieveCallback mOnMetawatchConnectionStatusRetrieveCallback = new MetawatchBluetoothController.OnMetawatchConnectionStatusRetrieveCallback() {
        @Override
        public void onMetawatchConnectionStatus(final int connectionState) {
            LogUtils.LOGD(TAG, "onMetawatchConnectionStatus " + connectionState);
            // Skipped once the activity is destroyed; otherwise the hook runs on the UI thread,
            // since callers may deliver the state from another thread.
            if (!isDestroyed()) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Map the watch connection state codes to the callbacks.
                        switch (connectionState) {
                            case WatchConnection.STATE_CONNECTING:
                            case WatchConnection.STATE_PARTIAL_CONNECTED: {
                                onWatchConnecting();
                                break;
                            }
                            case WatchConnection.STATE_CONNECTED: {
                                onWatchConnected();
                                break;
                            }
                            // Failures and in-progress disconnection are all treated as
                            // disconnected.
                            case WatchConnection.STATE_CONNECTION_FAILED:
                            case WatchConnection.STATE_DISCONNECTING:
                            case WatchConnection.STATE_DISCONNECTION_FAILED:
                            case WatchConnection.STATE_DISCONNECTED: {
                                onWatchDisconnected();
                                break;
                            }
                        }
                    }
                });
            }
        }
    };

    /**
     * Binder callback for pushed state changes; it reuses the retrieve callback so pushed and
     * queried states take the same path.
     */
    private IMWServiceConnectivityCallback mConnectivityCallback = new
            IMWServiceConnectivityCallback.Stub() {

                @Override
                public void onConnectionStateChanged(Watch watch) throws RemoteException {

                    mOnMetawatchConnectionStatusRetrieveCallback.onMetawatchConnectionStatus(watch
                            .getConnectionState());
                }
            };
    private final MetawatchBluetoothController.OnMetawatchIsPairedCallback mOnMetawatchIsPairedCallback = new
            MetawatchBluetoothController.OnMetawatchIsPairedCallback() {
                @Override
                public void onMetawachIsPaired(boolean isPaired) {
                    mIsWatchPaired = isPaired;
                }
            };

    /**
     * Returns the last cached pairing answer, or false if none has arrived yet.
     */
    public boolean getIsMetawatchPaired() {
        return mIsWatchPaired;
    }

    protected abstract void onWatchConnected();

    protected abstract void onWatchConnecting();

    protected abstract void onWatchDisconnected();
}
