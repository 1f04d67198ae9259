/*
 * Runs a bound Android service that owns the Bluetooth SPP link to one stored watch and relays
 * data between the phone and that watch. Connection state messages arrive on mConnectionHandler,
 * which stores the watch row, switches the connection notification, starts or stops managers and
 * monitors on worker threads, and passes each change to registered connectivity callbacks.
 * Received packets arrive on mCommunicationHandler and go through processIncomingPacket before
 * communication callbacks see them. Outgoing data from managers, SEND_PACKETS broadcasts and
 * binder clients is funnelled into sendPacket or sendPackets, which drop packets unless the link
 * is fully connected. Firmware updates run on their own thread and send file segments one
 * acknowledgement at a time, sharing the static OTA state, acknowledged index and segment total
 * with the packet handler.
 */
package com.meta.mm.core;

import static com.meta.mm.utils.LogUtils.LOGD;
import static com.meta.mm.utils.LogUtils.LOGE;
import static com.meta.mm.utils.LogUtils.LOGI;
import static com.meta.mm.utils.LogUtils.LOGV;
import static com.meta.mm.utils.LogUtils.LOGW;
import static com.meta.mm.utils.Utils.byteArrayToHex;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.meta.mm.MetaConstants;
import com.meta.mm.R;
import com.meta.mm.controller.impl.WatchFaceControllerImpl;
import com.meta.mm.datasources.SportsDatasource;
import com.meta.mm.downloader.Downloader;
import com.meta.mm.downloader.WirelessDownloader;
import com.meta.mm.logger.impl.EventLoggerImpl;
import com.meta.mm.managers.BaseManager;
import com.meta.mm.managers.CalendarManager;
import com.meta.mm.managers.LocationManager;
import com.meta.mm.managers.Manager;
import com.meta.mm.managers.Manager.UpdateFlag;
import com.meta.mm.managers.ManagersRegistry;
import com.meta.mm.managers.MediaControlManager;
import com.meta.mm.managers.StockManager;
import com.meta.mm.managers.WeatherManager;
import com.meta.mm.managers.WorldTimeManager;
import com.meta.mm.model.battery.impl.WatchBatteryStatusBaseImpl;
import com.meta.mm.model.otastatus.impl.OtaUpdateStatusImpl;
import com.meta.mm.model.reporting.eventtypes.TimeEvent;
import com.meta.mm.model.reporting.eventtypes.WatchFaceEvent;
import com.meta.mm.model.watchconnectionstatus.impl.WatchConnectionStatusImpl;
import com.meta.mm.model.watchface.WatchFaceList;
import com.meta.mm.monitor.GmailMonitor;
import com.meta.mm.monitor.IncomingCallMonitor;
import com.meta.mm.monitor.Monitor;
import com.meta.mm.monitor.StatusBarMonitor;
import com.meta.mm.network.rest.OTARequestRestApi.OTARequestResponse;
import com.meta.mm.notification.resident.BaseNotification;
import com.meta.mm.notification.resident.NotificationRegistry;
import com.meta.mm.protocol.Packet;
import com.meta.mm.protocol.PacketBuilder;
import com.meta.mm.protocol.Protocol;
import com.meta.mm.protocol.ServiceDescriptor;
import com.meta.mm.ui.SplashActivity;
import com.meta.mm.utils.LogUtils;
import com.meta.mm.utils.Serializer;
import com.meta.mm.utils.TextUtils;
import com.meta.mm.utils.Utils;
import com.meta.mm.utils.WatchUtils;
import com.meta.mm.utils.WorldtimeUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Meta Service foreground service.
 */

public class MetaService extends Service implements ServiceDescriptor.ServicesDataTypeList {

    static final String TAG = LogUtils.makeLogTag(MetaService.class);

    // OTA START
    Runnable reconnectTimeoutTaks = new Runnable() {
        @Override
        public void run() {
            try {
                // The wait happens inside the task because startOTATimeoutTask schedules it with
                // zero delay.
                Thread.sleep(OTA_REBOOT_TIMEOUT);
                mResponse.code = WirelessDownloader.INSTALL_FAILED_REBOOT_TIMEOUT;
                notifyServiceFirmwareUpdateCompleted(mResponse, MetaService.this);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * 120000 ms gives the watch two minutes after the end packet to send fresh version info before
     * the update counts as failed.
     */
    private static final int OTA_REBOOT_TIMEOUT = 120000;
    /**
     * Holds at most one executor: startOTATimeoutTask shuts down any previous one before creating
     * a new one, and stopOTATimeoutTask shuts it down and clears the field.
     */
    ScheduledThreadPoolExecutor OTATimoutExecutor;
    /**
     * Static cache of the last binary payload accepted for each characteristic UUID, keyed by the
     * entries of ServiceDescriptor.ServiceUUIDArrayList. Entries start as null, so the first value
     * for a UUID never equals the cache and is always passed on. Binder clients receive this same
     * map object through getCharacteristicsDict.
     */
    public static Map<String, byte[]> mCharacteristicsDictionary;
    /**
     * Worker thread that runs OTAUpdateFirmwareTask; startUpdateWatchFirmware replaces it, and
     * stopUpdateWatchFirmware interrupts and clears it.
     */
    private Thread OTAUpdateThread;
    /**
     * Static result of the firmware update in progress, shared by the update thread, the packet
     * handler and the timeout task. The update task assigns it when it starts, and its code field
     * is overwritten with the outcome before each completion broadcast.
     */
    private static OTARequestResponse mResponse;
    private static final String GOOGLE_MUSIC_PLAY_APP_NAME = "com.google.android.music";
    // OTA END

    public HashMap<String, byte[]> initCharacteristicDictionary() {
        HashMap<String, byte[]> characteristicsDictionary = new HashMap<String, byte[]>();
        int size = ServiceDescriptor.ServiceUUIDArrayList.size();
        for (int j = 0; j < size; j++) {
            characteristicsDictionary.put(ServiceDescriptor.ServiceUUIDArrayList.get(j), null);
        }
        return characteristicsDictionary;
    }

    /**
     * Key for connection status notification
     */
    static final int CONNECT_STATE_NOTIFICATION_ID = 2008;

    /**
     * RemoteCallbackList drops clients whose process dies and allows one broadcast at a time, so
     * each handler below pairs beginBroadcast with finishBroadcast.
     */
    final RemoteCallbackList<IMWServiceConnectivityCallback> mConnectivityCallbacks =
            new RemoteCallbackList<IMWServiceConnectivityCallback>();
    final RemoteCallbackList<IMWServiceCommunicationCallback> mCommunicationCallbacks =
            new RemoteCallbackList<IMWServiceCommunicationCallback>();
    final RemoteCallbackList<IMWServiceFirmwareUpdateCallback> mIMWServiceFirmwareUpdateCallbacks =
            new RemoteCallbackList<IMWServiceFirmwareUpdateCallback>();

    /**
     * BluetoothAdapter.getDefaultAdapter returns null on devices without Bluetooth; getPairedWatch
     * checks for that, but the bond-state and partial-connection paths use the adapter directly.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Set when the link reaches the bonded state. mCommunicationHandler passes it as the sender of
     * every received packet, and processIncomingPacket reads its address, so it has to be set
     * before packets arrive.
     */
    private BluetoothDevice mWatch;
    private Thread mDataInitThread;
    private Thread mUpdateInitThread;
    private Thread mUpdateManagersDataTask;
    private Thread mUpdateCloseThread;
    private WatchConnection mConnection;
    ManagersRegistry mManagersRegistry;
    private WirelessDownloader mWirelessDownloader;
    private Monitor mIncomingCallMonitor;
    private Monitor mStatusBarMonitor;
    private Monitor mGmailMonitor;

    /**
     * The default Handler constructor binds to the looper of the thread that builds the service,
     * so connection messages are handled on the main thread, serialized with the broadcast
     * receivers.
     */
    private final Handler mConnectionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // msg.what carries the new connection state and msg.obj carries the Watch it concerns.
            int state = msg.what;
            final Watch watch = (Watch) msg.obj;
            assert (watch != null);

            // Before the state switch, a bonded watch that reaches the partial state is written to
            // the Watches table. An address that is not stored yet wipes every existing watch row
            // first, so pairing a different watch replaces the stored one instead of adding a
            // second row. The step is skipped while mUnpairInProgress is set.
            LOGD(TAG, "Connection state changed: " + watch);

            // Update watches info to database
            if (mConnection != null && ((SppConnection) mConnection).isBonded()
                    && !mUnpairInProgress) {
                // bonded state
                if (state == WatchConnection.STATE_PARTIAL_CONNECTED) {
                    // pair with new watch
                    if (!MetaContract.Watches.watchExists(getContentResolver(),
                            watch.getAddress())) {
                        // delete existed watches if any
                        getContentResolver().delete(MetaContract.Watches.CONTENT_URI, null, null);
                        LOGD(TAG, "Delete existed watch record from db...");
                    }
                    // insert record if not existed
                    updateOrInsert(watch);
                }
            }
            switch (state) {
                // connected
                case WatchConnection.STATE_CONNECTED: {
                    // startForeground binds the service lifetime to the connected notification.
                    // The following notify posts the same content again under the same id.
                    startForeground(CONNECT_STATE_NOTIFICATION_ID,
                            buildConnectionNotification(WatchConnection.STATE_CONNECTED));

                    NotificationManager notificationManager =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(
                            CONNECT_STATE_NOTIFICATION_ID,
                            buildConnectionNotification(WatchConnection.STATE_CONNECTED));
                    // Starting managers sleeps between managers, so this work runs on its own
                    // thread instead of blocking the main thread.
                    mUpdateInitThread = new Thread(mUpdateInitRunnable);
                    mUpdateInitThread.start();

                    // Logs a connection event with status 0. An empty stored build number is
                    // logged as 0 so Long.parseLong is never given it. The serial number, build
                    // number and type come from the row written just above for this address.
                    EventLoggerImpl.getInstance(getApplicationContext()).track(
                            new WatchConnectionStatusImpl(
                                    MetaContract.Watches.getWatchSerialNumber(getContentResolver(),
                                            watch.getAddress()),
                                    System.currentTimeMillis(),
                                    0,
                                    TextUtils.isEmpty(MetaContract.Watches.getBuildNumber(
                                            getContentResolver(), watch.getAddress())) ? 0
                                            : Long.parseLong(MetaContract.Watches.getBuildNumber(
                                            getContentResolver(), watch.getAddress())),
                                    MetaContract.Watches.getWatchType(getContentResolver(),
                                            watch.getAddress())));
                    break;
                }
                // disconnected
                case WatchConnection.STATE_DISCONNECTED: {
                    // The watch details are read before anything is torn down and are logged with
                    // status 1, which mirrors the connected case.
                    String mWatchSN =
                            MetaContract.Watches.getWatchSerialNumber(getContentResolver(),
                                    watch.getAddress());
                    long mWatchBuildNumber =
                            TextUtils.isEmpty(MetaContract.Watches.getBuildNumber(
                                    getContentResolver(), watch.getAddress())) ? 0
                                    : Long.parseLong(MetaContract.Watches.getBuildNumber(
                                    getContentResolver(), watch.getAddress()));
                    String mWatchType = MetaContract.Watches.getWatchType(getContentResolver(),
                            watch.getAddress());

                    EventLoggerImpl.getInstance(getApplicationContext()).track(
                            new WatchConnectionStatusImpl(
                                    mWatchSN,
                                    System.currentTimeMillis(),
                                    1,
                                    mWatchBuildNumber,
                                    mWatchType));
                    // disconnect and shutdown communication thread
                    if (mConnection != null) {
                        // Only the communication thread is shut down. The SppConnection object
                        // stays in mConnection, so auto reconnect and a later connect(watch) can
                        // reuse it.
                        mConnection.getCommunication().shutdown();
                    }

                    // Removing the foreground notification also clears the connected one from the
                    // shared id. Only an EVENT_UNEXPECTED_DISCONNECT posts the disconnected
                    // notification in its place, so a requested disconnect leaves none.
                    stopForeground(true);
                    // Show the disconnected notification for this disconnection event
                    if (mConnection != null
                            && mConnection.getEvent() == WatchConnection.EVENT_UNEXPECTED_DISCONNECT) {
                        NotificationManager notificationManager =
                                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.notify(
                                CONNECT_STATE_NOTIFICATION_ID,
                                buildConnectionNotification(WatchConnection.STATE_DISCONNECTED));
                    }
                    // Battery rows belong to the current link and are cleared on every
                    // disconnection.
                    getContentResolver().delete(MetaContract.BatteryStatus.CONTENT_URI, null, null);
                    // stop all managers if any
                    mUpdateCloseThread = new Thread(mStopRunnable);
                    mUpdateCloseThread.start();
                    break;
                }
                // bonded
                case WatchConnection.STATE_PARTIAL_CONNECTED:
                    // In the bonded state the communication layer is initialised and mWatch is
                    // set, so packets received from here on have a device. An IOException from
                    // initialize is only logged.
                    try {
                        if (mConnection != null) {
                            mConnection.getCommunication().initialize();
                        }
                    } catch (IOException e) {
                        LOGE(TAG, "Failed to initialize communication: " + e);
                    }
                    mWatch = mBluetoothAdapter.getRemoteDevice(watch.getAddress());

                    break;
            }
            // Issue connectivity callbacks
            int callbacksNum = mConnectivityCallbacks.beginBroadcast();
            LOGD(TAG, "Callbacks number: " + callbacksNum);
            // Every registered client hears every state, including states the switch does not
            // handle. Null entries are skipped, and a RemoteException is logged per client so one
            // failing client does not stop delivery to the rest.
            for (int i = 0; i < callbacksNum; i++) {
                try {
                    IMWServiceConnectivityCallback cb = mConnectivityCallbacks.getBroadcastItem(i);
                    if (cb == null) {
                        LOGW(TAG, "Connectivity callback is null");
                        continue;
                    }
                    cb.onConnectionStateChanged(watch);
                } catch (RemoteException e) {
                    LOGE(TAG, "Connectivity callback failed: " + e);
                    e.printStackTrace();
                }
            }
            // finishBroadcast must follow each beginBroadcast; otherwise the next beginBroadcast
            // on this list throws IllegalStateException.
            mConnectivityCallbacks.finishBroadcast();
        }
    };

    /**
     * Each received Packet is processed locally first, so the database writes and OTA state
     * changes made by processIncomingPacket are in place before clients receive the same packet
     * with EVENT_PACKET_RECEIVED. Like mConnectionHandler, it runs on the main thread.
     */
    private final Handler mCommunicationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LOGI(TAG, "Communication message: " + msg.obj);
            processIncomingPacket((Packet) msg.obj, mWatch);
            // Issue communication callbacks
            int callbacksNum = mCommunicationCallbacks.beginBroadcast();
            LOGD(TAG, "Callbacks number: " + callbacksNum);
            for (int i = 0; i < callbacksNum; i++) {
                try {
                    IMWServiceCommunicationCallback cb = mCommunicationCallbacks.getBroadcastItem(
                            i);
                    if (cb == null) {
                        LOGW(TAG, "Connectivity callback is null");
                        continue;
                    }
                    cb.communicationEventOccured(WatchCommunication.EVENT_PACKET_RECEIVED, (Packet) msg.obj,
                            mWatch);
                } catch (RemoteException e) {
                    LOGE(TAG, "Communication callback failed: " + e);
                    e.printStackTrace();
                }
            }
            mCommunicationCallbacks.finishBroadcast();
        }
    };
    /**
     * Build number stored when a firmware offer arrives. The FIRMWARE_UPDATED branch later logs it
     * beside the target build. It keeps its previous value, starting at 0, when no build number is
     * stored.
     */
    private long previousWatchBuildNumber = 0;

    /**
     * Builds connection status notification.
     */
    private Notification buildConnectionNotification(int state)
            throws IllegalArgumentException {
        String text;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle(getString(R.string.notification_title));

        switch (state) {
            // connected
            case WatchConnection.STATE_CONNECTED:
                text = getString(R.string.metaservice_connection_state_connected);
                builder.setOngoing(true).setPriority(Notification.PRIORITY_MIN).setLargeIcon(
                        BitmapFactory.decodeResource(getResources(),
                                R.drawable.icon_statusbar_connected));
                break;
            // disconnected
            case WatchConnection.STATE_DISCONNECTED:
                text = getString(R.string.metaservice_connection_state_disconnected);
                builder.setOngoing(false).setPriority(Notification.PRIORITY_DEFAULT)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                                R.drawable.icon_statusbar_disconnected));
                break;
            default:
                throw new IllegalArgumentException("Invalid connection state code " + state);
        }
        builder.setContentText(text).setSmallIcon(R.drawable.icon_statusbar_smallicon);
        Intent resultIntent = new Intent(this, SplashActivity.class);
        // Request code 0 and flags 0 give every call the same PendingIntent for SplashActivity, so
        // repeated notifications share one intent.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(this, 0, resultIntent, 0);
        builder.setContentIntent(resultPendingIntent);

        return builder.build();
    }

    /**
     * IDLE allows normal traffic. START is set when a firmware offer arrives, and FLASHING is set
     * once the end packet is sent and a reboot is awaited. Any state except IDLE makes sendPackets
     * drop everything and lets sendPacket pass only OTA packets.
     */
    public static interface OTA_STATES {
        public static final int OTA_STATE_IDLE = 1;
        public static final int OTA_STATE_FLASHING = 2;
        public static final int OTA_STATE_START = 3;
    }

    /**
     * Static, so the state outlives this instance and binder clients can poll it through
     * getOTAStatus; notifyServiceFirmwareUpdateCompleted is the place that returns it to IDLE.
     */
    private static int sOTAState = OTA_STATES.OTA_STATE_IDLE;
    /**
     * Index of the last segment the watch acknowledged, written by processIncomingPacket and
     * polled by the update thread. The value -1 means nothing has been acknowledged yet.
     */
    private static int sAckRcvedForFirmwareUpdate = -1;
    /**
     * Count of full-size segments in the firmware file, set by the update task before sending; the
     * progress percentage divides by it.
     */
    private static int sTotalSegmentNumber = -1;

    /**
     * Passes a status code to every registered firmware update callback. Null entries are skipped
     * and RemoteExceptions are logged, so the loop runs to finishBroadcast.
     */
    private void processWatchFirmwareRecoveryModeRequestEvent(int status) {
        int callbacksNum = mIMWServiceFirmwareUpdateCallbacks.beginBroadcast();
        LOGD(TAG, "Firmware Update Callbacks number: " + callbacksNum);
        for (int i = 0; i < callbacksNum; i++) {
            try {
                IMWServiceFirmwareUpdateCallback cb = mIMWServiceFirmwareUpdateCallbacks
                        .getBroadcastItem(i);
                if (cb == null) {
                    LOGW(TAG, "Watch firmware update request callback is null");
                    continue;
                }
                cb.onWatchFirmwareUpdateNotification(status);
            } catch (RemoteException e) {
                LOGE(TAG, "Watch firmware update request callback failed: " + e);
                e.printStackTrace();
            }
        }
        mIMWServiceFirmwareUpdateCallbacks.finishBroadcast();
    }

    /**
     * Reads the button code from the second payload byte, so the payload needs at least two bytes.
     * REJECT ends the incoming call through IncomingCallMonitor, the five media codes go to
     * MediaControlManager, and any other code is only logged.
     */
    private void processButtonEvent(Packet packet) {
        LOGI(TAG, "Process button event: " + byteArrayToHex(packet.getPayload()));

        // End call button
        if (packet.getPayload()[1] == Protocol.ButtonEvent.REJECT) {
            IncomingCallMonitor call = IncomingCallMonitor.getInstance(this);
            call.endIncomingCall();
        } else if (packet.getPayload()[1] == Protocol.ButtonEvent.VOLUME_UP ||
                packet.getPayload()[1] == Protocol.ButtonEvent.VOLUME_DOWN ||
                packet.getPayload()[1] == Protocol.ButtonEvent.TOGGLE ||
                packet.getPayload()[1] == Protocol.ButtonEvent.NEXT ||
                packet.getPayload()[1] == Protocol.ButtonEvent.PREVIOUS) {
            MediaControlManager mcm = MediaControlManager.getInstance(this);
            switch (packet.getPayload()[1]) {
                case Protocol.ButtonEvent.VOLUME_UP:
                    mcm.volumeUp();
                    break;
                case Protocol.ButtonEvent.VOLUME_DOWN:
                    mcm.volumeDown();
                    break;
                case Protocol.ButtonEvent.TOGGLE:
                    mcm.togglePause();
                    break;
                case Protocol.ButtonEvent.NEXT:
                    mcm.next();
                    break;
                case Protocol.ButtonEvent.PREVIOUS:
                    mcm.previous();
                    break;
            }

        } else {
            LOGD(TAG, "Invalid button...");
        }
    }

    /**
     * Sends each packet down the branch for its type. OTA acknowledgements update the shared
     * update state, general-info packets are read differently in the bonded and the connected
     * states, and watch face layout reports update the saved selection. A packet of any other type
     * is only logged.
     */
    private void processIncomingPacket(Packet packet, BluetoothDevice device) {
        LOGD(TAG, "Received packet:" + byteArrayToHex(packet.getBuffer()) + ", type:"
                + packet.getType() + ", length: " + packet.getLength());
        byte[] payload = packet.getPayload();

        if (packet.getType() == Packet.Type.META_OTA_CHARACTERISTICS.getCode()) {
            // The payload is read as an unsigned 16-bit segment index. The update thread polls
            // this same field to decide when it may send the next segment.
            sAckRcvedForFirmwareUpdate = Utils.uint16BytesToInt(packet.getPayload());
            // An index above the one encoded in FIRMWARE_END_PACKET_PAYLOAD carries an error code.
            // The cached firmware file is deleted, the update ends with that code, and the reboot
            // timer is cancelled. An index equal to it returns at once, so no progress is sent for
            // the end packet.
            if (sAckRcvedForFirmwareUpdate > Utils
                    .uint16BytesToInt(Packet.FIRMWARE_END_PACKET_PAYLOAD)) {
                // download timeout or receive exception during the OTA progress
                mResponse.code = sAckRcvedForFirmwareUpdate;
                WirelessDownloader.getInstance(this).deleteCacheFirmwareFile();
                notifyServiceFirmwareUpdateCompleted(mResponse, this);
                stopOTATimeoutTask(); // stop timeout timer
            } else if (sAckRcvedForFirmwareUpdate == Utils
                    .uint16BytesToInt(Packet.FIRMWARE_END_PACKET_PAYLOAD)) {
                // OTA is finish
                // do nothing and wait for watch disconnection
                return;
            }
            // Progress is broadcast on every fifteenth acknowledged index and as 100 when the
            // index equals the segment total. For example, with 300 segments, index 150 gives 150
            // / 300 * 100 = 50 percent. Index 0 also passes the modulo test and reports 0.
            if (sAckRcvedForFirmwareUpdate % 15 == 0) {
                float percentage =
                        (float) sAckRcvedForFirmwareUpdate / (float) sTotalSegmentNumber * 100;
                notifyFirmwareUpdateStatusProgress((int) percentage, this);
            } else if (sAckRcvedForFirmwareUpdate == sTotalSegmentNumber) {
                notifyFirmwareUpdateStatusProgress(100, this);
            }
        }
        // General info while bonded
        if (packet.getType() == Packet.Type.META_WATCH_GENERAL_INFO_CHARACTERISTICS
                .getCode() && mConnection
                    .getState() == WatchConnection.STATE_PARTIAL_CONNECTED) {
            // Version info
            if (payload[0] == ServiceDescriptor.GeneralCharacteristicCommandList.FIRMWARE_VERSION_INFO) {
                // A version payload is treated as suspect when its length is neither 15 nor at
                // least 39 and the watch already has stored version info. For example, a 20-byte
                // payload is ignored for a watch with a stored version but is stored for a watch
                // with none.
                if (packet.getPayload().length != 15 &&
                        packet.getPayload().length < 39 &&
                        MetaContract.Watches.getWatchVersionInfo(getContentResolver(), device
                                .getAddress()) != null) {
                    // We might get the wrong version, wait for the correct version or null and
                    // add null checks
                    LOGW(TAG, "Getting the wrong watch version info.");
                } else {
                    MetaContract.Watches
                            .updateVersionInfo(getContentResolver(), device.getAddress(), packet);
                    LOGI(TAG, "Build number is:" + MetaContract.Watches
                            .getBuildNumber(getContentResolver(), device.getAddress()) +
                            ", bootloader version: " + MetaContract.Watches
                            .getBootloaderVersion(getContentResolver(), device.getAddress()) +
                            ", firmware version: " + MetaContract.Watches
                            .getFirmwareVersion(getContentResolver(), device.getAddress()) +
                            ", watch serial number: " + MetaContract.Watches
                            .getWatchSerialNumber(getContentResolver(), device.getAddress()) +
                            ", watch type: " + MetaContract.Watches
                            .getWatchType(getContentResolver(), device.getAddress()));
                }
                // A version report while FLASHING means the watch came back after flashing. The
                // reboot timer is cancelled, and the result is success unless the stored build
                // number is still below the offered build. For example, stored 120 against offered
                // 125 gives INSTALL_FAILED_ERROR_VERSION, while 125 passes. An empty build number
                // counts as 0.
                if (sOTAState == OTA_STATES.OTA_STATE_FLASHING) {
                    // Watch reconnected after flashing the firmware
                    stopOTATimeoutTask();
                    if (mResponse == null) {
                        mResponse = new OTARequestResponse();
                        mResponse.code = WirelessDownloader.INSTALL_FAILED_UNKNOWN_CRASH;
                    } else {
                        mResponse.code = WirelessDownloader.INSTALL_SUCCESSFUL;
                        long currentBuildNumber = TextUtils.isEmpty(MetaContract.Watches
                                .getBuildNumber(getContentResolver(), device.getAddress())) ? 0
                                : Long.parseLong(MetaContract.Watches.getBuildNumber
                                        (getContentResolver(), device.getAddress()));
                        if (currentBuildNumber < mResponse.results.buildno) {
                            LOGD(TAG, "Now watch version is: " + MetaContract.Watches
                                    .getBuildNumber(getContentResolver(), device.getAddress()) +
                                    " and the latest version in cloud is: " + mResponse.results
                                    .buildno);
                            mResponse.code = WirelessDownloader.INSTALL_FAILED_ERROR_VERSION;
                        }
                    }
                    notifyServiceFirmwareUpdateCompleted(mResponse, this);
                }
                // Fully connected with watch
                if (mConnection != null && mConnection
                        .getState() != WatchConnection.STATE_CONNECTED) {
                    // Version info is what moves a bonded link on to fully connected. A
                    // partial-state general-info packet with any other first byte falls through
                    // this branch untouched.
                    mConnection.fullyConnectedWithWatch();
                }
                // Send phone timezone and time to watch
                sendTimeConfiguration();
                // sendPacket passes these two packets on only if the connection already reports
                // STATE_CONNECTED and no update is running.
                sendLocaleConfiguration();
            }
        } else if (packet.getType() == Packet.Type.META_WATCH_GENERAL_INFO_CHARACTERISTICS
                .getCode() && mConnection
                    .getState() == WatchConnection.STATE_CONNECTED) {
            // Button event
            if (payload[0] == -126) {
                // In the connected state the first payload byte selects a button event or a
                // battery report; general-info packets with any other first byte are ignored.
                processButtonEvent(packet);
            // Battery value
            } else if (payload[0] == -125) {
                // Status and percentage are signed bytes, so raw values above 127 become negative.
                // Every report is stored with the current time, but only percentages from 0 to 100
                // reach the event tracker.
                int batteryStatus = payload[1];
                int percentage = payload[2];
                MetaContract.BatteryStatus.insert(getContentResolver(), device.getAddress(),
                        System.currentTimeMillis(), batteryStatus, percentage);
                LOGD(TAG, "Watch battery information: percentage/" + percentage
                        + ", status/" + batteryStatus);
                // Track watch battery status and percentage.
                if (percentage >= 0
                        && percentage <= 100) {
                    EventLoggerImpl.getInstance(getApplicationContext()).track(
                            new WatchBatteryStatusBaseImpl(device.getAddress(),
                                    System.currentTimeMillis(), batteryStatus, percentage,
                                    0));
                }
            }
        } else if (packet.getType() == Packet.Type.META_WATCH_FACE_LAYOUT_CHARACTERISTICS
                .getCode()) {
            // The first payload byte is the index of the face now shown. The old selection is
            // cleared, the face at that index is marked, and the list is saved and logged. An
            // index outside the list leaves no face selected. The second byte is read but not
            // used.
            int layout = packet.getPayload()[0];
            int status = packet.getPayload()[1];

            // Update current watch face to watch face controller
            WatchFaceList watchFacesList = WatchFaceControllerImpl
                    .getInstance(getApplicationContext()).getWatchFaces(true);

            // Clean selected watch face
            watchFacesList.get(watchFacesList.getCurrentlySelectedWatchface()).setCurrentlySelected(
                    false);

            // Set new selected watch face
            for (int i = 0; i < watchFacesList.size(); i++) {
                if (i == layout) {
                    watchFacesList.get(i).setCurrentlySelected(true);
                    break;
                }
            }
            WatchFaceControllerImpl.getInstance(getApplicationContext()).saveWatchFaces(
                    watchFacesList);

            // Update watch face to event logger
            EventLoggerImpl.getInstance(getApplicationContext()).track(
                    new WatchFaceEvent(watchFacesList));
        }
    }

    /**
     * Paired watch flag.
     *
     * @return {@code true} if any paired watch found, {@code false} otherwise
     */
    private boolean hasPairedWatch() {
        // True when the Watches table has at least one row, and a null cursor counts as none. Here
        // paired means stored in that table, not bonded in the Bluetooth stack.
        LOGV(TAG, "hasPairedWatch()");
        boolean flag = false;
        Cursor cursor;

        cursor = MetaContract.Watches.query(getContentResolver(), null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                flag = true;
            }
            cursor.close();
        }
        LOGD(TAG, "Paired watch " + (flag ? "found" : "not found"));

        return flag;
    }

    /**
     * Returns paired watch if any or {@code null}.
     */
    private BluetoothDevice getPairedWatch() {
        // Builds a device from the address in the first Watches row only. It returns null when
        // Bluetooth is unsupported, the query returns no cursor, or the table is empty.
        // getRemoteDevice throws IllegalArgumentException for a malformed address.
        LOGV(TAG, "getPairedWatch()");

        BluetoothDevice device = null;
        Cursor cursor;
        if (mBluetoothAdapter == null) {
            LOGE(TAG, "Bluetooth is not supported on this device");
        } else {
            String[] projection = new String[]{
                    "address",
            };
            cursor = MetaContract.Watches.query(getContentResolver(), projection, null, null);
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    device = mBluetoothAdapter.getRemoteDevice(cursor.getString(0));
                }
                cursor.close();
            }
            LOGD(TAG, "Paired watch: " + device);
        }
        return device;
    }

    private void pair(BluetoothDevice watch) {
        // Pairing consists of connecting. The watch row and the bonded state come later from
        // mConnectionHandler when the link reports STATE_PARTIAL_CONNECTED.
        LOGD(TAG, "Pairing with watch \"" + watch + "\"...");
        connect(watch);
    }

    private void startAutoReconnect() {
        // Nothing happens without a stored watch or a connection object. The period is chosen once
        // when reconnecting starts: the short period with the screen on, the long one otherwise. A
        // reconnect that is already triggered keeps the period it started with.
        if (!hasPairedWatch() || mConnection == null) {
            return;
        }
        if (mConnection.getAutoReconnect().isTriggered()) {
            LOGD(TAG, "Skipping, it is already auto reconnected...");
        } else {
            int period = Utils.isScreenOn(this) ? AutoReconnect.sShortAutoReconnectPeriod
                    : AutoReconnect.sLongAutoReconnectPeriod;
            mConnection.getAutoReconnect().setAutoReconnectPeriod(period);
            mConnection.getAutoReconnect().start();
            LOGD(TAG, "UI ask MetaService to start auto reconnecting...");
        }

    }

    /**
     * Set and cleared by unpair and read by mConnectionHandler before it writes watch rows;
     * volatile makes the write visible across the main and binder threads.
     */
    private volatile boolean mUnpairInProgress = false;
    /**
     * One receiver serves the app-specific actions registered with Intents.PERMISSION_BROADCAST
     * and the system actions registered without one. The action checks are independent ifs, so a
     * TIMEZONE_CHANGED intent runs both the locale block and the time block and sends the locale
     * configuration twice.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LOGV(TAG, "MM_onReceive: " + action);

            if ("com.meta.mm.action.FIRMWARE_AVAILABLE".equals(action)) {
                LOGV(TAG, "Intent: " + "com.meta.mm.action.FIRMWARE_AVAILABLE");
                OTARequestResponse response = null;
                if (intent.getByteArrayExtra("com.meta.mm.extra.FIRMWARE_INFORMATION") != null
                        && intent.getByteArrayExtra("com.meta.mm.extra.FIRMWARE_INFORMATION") != null) {
                    // The offer travels as serialized bytes. The state becomes START before the
                    // link is checked, so when the watch is not connected,
                    // notifyServiceFirmwareUpdateCompleted sees a non-idle state, broadcasts the
                    // disconnected failure, and then sets the state back to IDLE.
                    response = (OTARequestResponse) Serializer.deserialize(intent
                            .getByteArrayExtra("com.meta.mm.extra.FIRMWARE_INFORMATION"));
                    sOTAState = OTA_STATES.OTA_STATE_START;
                    if (hasPairedWatch() && !TextUtils.isEmpty(
                            MetaContract.Watches.getBuildNumber(getContentResolver(),
                                    getPairedWatch().getAddress()))) {
                        // The build number before the update is recorded only when a watch is
                        // stored and its build number is not empty; getPairedWatch is queried
                        // twice here.
                        previousWatchBuildNumber = Long.parseLong(
                                MetaContract.Watches.getBuildNumber(
                                        getContentResolver(), getPairedWatch()
                                                .getAddress()));
                    }
                    if (getConnectionState() == WatchConnection.STATE_CONNECTED) {
                        startUpdateWatchFirmware(response);
                    } else {
                        response.code = WirelessDownloader.INSTALL_FAILED_DISCONNECTED;
                        notifyServiceFirmwareUpdateCompleted(response, context);
                    }
                }
            }

            if ("com.meta.mm.action.FIRMWARE_UPDATED".equals(action)) {
                LOGV(TAG, "Intent: " + "com.meta.mm.action.FIRMWARE_UPDATED");
                if (intent.getByteArrayExtra("com.meta.mm.extra.FIRMWARE_INFORMATION") != null) {
                    // The service's own completion broadcasts from
                    // notifyServiceFirmwareUpdateCompleted arrive here too. The outcome carried in
                    // the intent is reported through WirelessDownloader.sendReportToCloud on a new
                    // thread, so that work stays off the main thread.
                    final OTARequestResponse response = (OTARequestResponse) Serializer.deserialize(intent
                            .getByteArrayExtra("com.meta.mm.extra.FIRMWARE_INFORMATION"));
                    final boolean isInstalled =
                            response.code == WirelessDownloader.INSTALL_SUCCESSFUL;
                    new Thread(new Runnable() {
                        public void run() {
                            WirelessDownloader.getInstance(context).sendReportToCloud(
                                    new Downloader.ReportInfo(response.results.mid,
                                            response.results.fid,
                                            response.code,
                                            (isInstalled ? "Install was successful" :
                                                    "Installed error on MetaService."),
                                            System.currentTimeMillis()));
                        }
                    }).start();
                    // The status event takes its target build and code from the static mResponse,
                    // not from the decoded intent, and it is skipped when no update has set
                    // mResponse.
                    if (mResponse != null) {
                        EventLoggerImpl.getInstance(context.getApplicationContext()).track(
                                new OtaUpdateStatusImpl(previousWatchBuildNumber,
                                        mResponse.results.buildno,
                                        mResponse.code)
                        );
                    }
                }
            }
            if ("com.meta.mm.action.NOTIFICATION_ARRIVED".equals(action)) {
                LOGV(TAG, "Intent: " + "com.meta.mm.action.NOTIFICATION_ARRIVED");
                String id = intent.getStringExtra("com.meta.mm.extra.ARRIVED_NOTIFICATION_ID");
                // The id in the extra is turned into a content Uri, and sendNotification loads the
                // stored payload for it and sends it as packets.
                sendNotification(MetaContract.ArrivedNotifications.buildUri(id));
            }

            if ("com.meta.mm.action.SETTINGS_CHANGED".equals(action)) {
                LOGV(TAG, "Intent: " + "com.meta.mm.action.SETTINGS_CHANGED");

                // Calendar settings changed
                if (intent.getStringExtra("com.meta.mm.extra.SETTINGS_CATEGORY")
                        .equals("pref_key_watchfaces_calendar")) {
                    CalendarManager.getInstance(context).updateAllEvents();
                } else if (intent.getStringExtra("com.meta.mm.extra.SETTINGS_CATEGORY")
                        .equals("pref_key_watchfaces_location")) {
                    LocationManager.getInstance(context).updateAllFavoriteLocationData();
                } else if (intent.getStringExtra("com.meta.mm.extra.SETTINGS_CATEGORY")
                        .equals("pref_key_watchfaces_weather_location")) {
                    WeatherManager.getInstance(context).updateAllWeatherData();
                } else if (intent.getStringExtra("com.meta.mm.extra.SETTINGS_CATEGORY")
                        .equals("com.meta.mm.extra.SETTINGS_STOCK")) {
                    StockManager.getInstance(context).updateAllStockData();
                } else if (intent.getStringExtra("com.meta.mm.extra.SETTINGS_CATEGORY")
                        .equals("com.meta.mm.extra.SETTINGS_SPORT_TEAM")) {
                    SportsDatasource.getInstance(context).updateAll(UpdateFlag.UPDATE_ON_SUCCESS);
                } else if (intent.getStringExtra("com.meta.mm.extra.SETTINGS_CATEGORY")
                        .equals("com.meta.mm.extra.SETTINGS_WORLD_TIME_COUNTRY_NAME")) {
                    WorldTimeManager.getInstance(context).updateAllWorldtimeData();
                }
            }
            if (Intent.ACTION_LOCALE_CHANGED.equals(action) ||
                    Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
                LOGV(TAG, "Intent: " + action.toString());
                // Locale and timezone changes resend the locale packet, which also goes through
                // sendPacket and is dropped while the watch is not connected.
                sendLocaleConfiguration();
            }
            if (Intent.ACTION_TIME_CHANGED.equals(action) ||
                    Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
                LOGV(TAG, "Intent: " + action.toString());
                // Time or timezone changes resend the clock and locale and force a full update of
                // the calendar and world time managers. A manager is skipped when its feature is
                // listed in MetaConstants.unsupportedFeatures.
                sendTimeConfiguration();
                sendLocaleConfiguration();
                if (!MetaConstants.unsupportedFeatures.contains(FeatureRegistry.CALENDAR)) {
                    ManagersRegistry.getInstance(context).getManagerById(ManagersRegistry.ID_CALENDAR)
                            .updateAll(UpdateFlag.ALWAYS_UPDATE);
                }
                if (!MetaConstants.unsupportedFeatures.contains(FeatureRegistry.WORLDTIME)) {
                    ManagersRegistry.getInstance(context).getManagerById(ManagersRegistry.ID_WORLD_TIME)
                            .updateAll(UpdateFlag.ALWAYS_UPDATE);
                }
            }
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,
                        BluetoothDevice.BOND_NONE);
                // Unpairing is triggered only when the bond drops from BONDED to NONE for the
                // device held by mConnection, the adapter is enabled, and that device is also the
                // stored watch. Auto reconnect is stopped before unpair tears the link down.
                // Devices that report no name are ignored.
                LOGD(TAG, "Bluetooth bond state change and state is: " + state);
                BluetoothDevice device =
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                LOGD(TAG, "device is: " + device.getName() + device.getAddress());
                assert (device != null);
                if (device.getName() != null) {
                    if (mConnection != null
                            && mConnection.getBluetoothDevice().equals(device)
                            && state == BluetoothDevice.BOND_NONE
                            && intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE,
                            BluetoothDevice.BOND_NONE) == BluetoothDevice.BOND_BONDED) {
                        // Only unpair while the local Bluetooth adapter is enabled
                        if (!mBluetoothAdapter.isEnabled()) {
                            return;
                        }
                        if (device != null && hasPairedWatch()
                                && getPairedWatch().equals(device)) {
                            // Stop auto reconnecting thread before unpair
                            mConnection.getAutoReconnect().stop();
                            unpair(device);
                        }
                    }
                }
            }
        }
    };

    /**
     * Managers deliver data here as a keyed map. Characteristic data is converted to the binary
     * format of its UUID and sent only when the bytes differ from the cache, the characteristic is
     * not cacheable, or the update flag is set. Command entries already hold packets and are sent
     * as they are.
     */
    private Manager.OnDataAvailableForMetaServiceListener mOnDataAvailableForMetaServiceListener =
            new Manager.OnDataAvailableForMetaServiceListener() {
                @Override
                public void sendDataToMetaService(HashMap<String, ?> data) {
                    LOGV(TAG, "sendDataToMetaService...");
                    if (data.get("metaservice_charact_data_type_key").equals(
                            "metaservice_charact_data_type_charact_data")) {
                        String mUUID = (String)
                                data.get("metaservice_charact_data_uuid_key");
                        Boolean mCharacterDataUpdateFlag =
                                (Boolean) data.get("metaservice_charact_data_update_flag_key");

                        byte[] mUpdateData = ServiceDescriptor
                                .convertDataIntoBinaryFormat(mUUID, (HashMap) data
                                        .get("metaservice_charact_data_key"));

                        // Ignore data that could not be converted
                        if (mUpdateData != null) {
                            // Data has been changed, is not cacheable or update is forced?
                            if (!Arrays.equals(mUpdateData, mCharacteristicsDictionary
                                    .get(mUUID))
                                    || !ServiceDescriptor.ServiceDescriptorDictionary.get(mUUID)
                                    .isCacheable
                                    || mCharacterDataUpdateFlag) {
                                // The cache is written before sendPackets, which drops packets
                                // when the link is down or an update is running. A later identical
                                // value for a cacheable UUID is then skipped unless the flag
                                // forces it. For example, the same bytes sent twice go out the
                                // first time and log no change the second time.
                                mCharacteristicsDictionary.put(mUUID, mUpdateData);
                                sendPackets(PacketBuilder.buildPackets(
                                        ServiceDescriptor.UUID_CHI_MAPPING_DICTIONARY.get(mUUID),
                                        mUpdateData));
                            } else {
                                LOGV(TAG, "No data changed for characteritic UUID: " + mUUID);
                            }
                        } else {
                            LOGV(TAG, "Ignore this update...");
                        }
                    } else if (data.get("metaservice_charact_data_type_key").equals(
                            "metaservice_charact_data_type_charact_command")) {
                        ArrayList<Packet> mPackets = (ArrayList) data.get(
                                "metaservice_charact_data_key");
                        sendPackets(mPackets);
                    }
                }
            };

    /**
     * Receives packets through the SEND_PACKETS broadcast and sends them to the watch.
     */
    private class SendPacketsReceiver extends BroadcastReceiver {
        /**
         * The same instance is registered twice: with LocalBroadcastManager for in-process
         * senders, and with the system under Intents.PERMISSION_BROADCAST for senders holding that
         * permission. onDestroy unregisters both. The packets pass through sendPackets, so they
         * are dropped unless the link is connected and no update is running.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LOGD(TAG, "onReceive: " + action);
            if ("com.meta.mm.action.SEND_PACKETS".equals(action)) {
                List<Packet> packets = intent.getParcelableArrayListExtra(
                        "com.meta.mm.extra.PACKETS");
                sendPackets(packets);
            }
        }
    }

    private SendPacketsReceiver mSendPacketsReceiver = new SendPacketsReceiver();

    private final Runnable mStopRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on mUpdateCloseThread, started on each disconnection, so stopping managers does
            // not block the main thread.
            stopManagerOnDisconnection();
        }
    };

    private final Runnable mDataInitRunnable = new Runnable() {
        @Override
        public void run() {
            // Makes sure every registered manager and resident notification has a database row,
            // updating existing rows and inserting missing ones. It runs from onCreate on its own
            // thread so the provider writes stay off the main thread.
            refreshResidentManagers();
            refreshResidentNotifications();
        }
    };

    /**
     * Binder implementation of Meta Watch service communication interface, returned from
     * {@link #onBind(Intent)}.
     */
    private final IMWService.Stub mBinder = new IMWService.Stub() {
        // Binder calls run on binder threads, and most simply delegate to the service. connect and
        // disconnect are synchronized here and again on the service, so concurrent client calls
        // reach the connection one at a time.
        @Override
        public boolean hasPairedWatch() {
            return MetaService.this.hasPairedWatch();
        }

        @Override
        public BluetoothDevice getPairedWatch() {
            return MetaService.this.getPairedWatch();
        }

        @Override
        public void pair(BluetoothDevice watch) {
            MetaService.this.pair(watch);
        }

        @Override
        public void unpair(BluetoothDevice watch) {
            MetaService.this.unpair(watch);
        }

        @Override
        public int getConnectionState() throws RemoteException {
            return MetaService.this.getConnectionState();
        }

        @Override
        public synchronized void connect() throws RemoteException {
            MetaService.this.connect();
        }

        @Override
        public synchronized void disconnect() throws RemoteException {
            MetaService.this.disconnect();
        }

        @Override
        public void setAutoReconnect(boolean autoReconnect) throws RemoteException {
            // Intentionally a no-op
        }

        @Override
        public boolean getConnectionStatus() throws RemoteException {
            // Reports only whether a connection object exists, not its state. The object survives
            // disconnections and is cleared only by unpair.
            return mConnection != null;

        }

        @Override
        public void startAutoReconnect() throws RemoteException {
            MetaService.this.startAutoReconnect();
        }

        @Override
        public void registerConnectivityCallback(IMWServiceConnectivityCallback callback)
                throws RemoteException {
            LOGD(TAG, "Register connectivity callback");
            if (callback != null) {
                mConnectivityCallbacks.register(callback);
            }
        }

        @Override
        public void unregisterConnectivityCallback(IMWServiceConnectivityCallback callback)
                throws RemoteException {
            LOGD(TAG, "Unregister connectivity callback");
            if (callback != null) {
                mConnectivityCallbacks.unregister(callback);
            }
        }

        @Override
        public void registerCommunicationCallback(IMWServiceCommunicationCallback callback)
                throws RemoteException {
            if (callback != null) {
                mCommunicationCallbacks.register(callback);
            }
        }

        @Override
        public void unregisterCommunicationCallback(IMWServiceCommunicationCallback callback)
                throws RemoteException {
            if (callback != null) {
                mCommunicationCallbacks.unregister(callback);
            }
        }

        @Override
        public void registerFirmwareUpdateRequestCallback(IMWServiceFirmwareUpdateCallback callback)
                throws RemoteException {
            if (callback != null) {
                mIMWServiceFirmwareUpdateCallbacks.register(callback);
            }
        }

        @Override
        public void unregisterFirmwareUpdateRequestCallback(
                IMWServiceFirmwareUpdateCallback callback)
                throws RemoteException {
            if (callback != null) {
                mIMWServiceFirmwareUpdateCallbacks.unregister(callback);
            }
        }

        @Override
        public void sendPackets(List<Packet> packets) throws RemoteException {
            MetaService.this.sendPackets(packets);
        }

        @Override
        public Map<String, byte[]> getCharacteristicsDict() throws RemoteException {
            // Returns the live static cache, not a copy made here.
            return mCharacteristicsDictionary;
        }

        @Override
        public int getOTAStatus() throws RemoteException {
            // Returns one of the OTA_STATES values.
            return sOTAState;
        }
    };

    /**
     * Stops the active connection, removes the bond and clears stored watch data.
     */
    private void unpair(BluetoothDevice watch) {

        // The flag is read by mConnectionHandler before it writes watch rows. removeBond is a
        // hidden BluetoothDevice method, so it is reached by reflection, and each reflection
        // failure is only logged before the teardown continues.
        mUnpairInProgress = true;

        if (mConnection != null) {
            mConnection.disconnect();
        }

        try {
            Method m = BluetoothDevice.class.getMethod("removeBond");
            m.invoke(watch);
        } catch (NoSuchMethodException e) {
            LOGE(TAG, "Failed to unpair watch: " + e);
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            LOGE(TAG, "Failed to unpair watch: " + e);
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            LOGE(TAG, "Failed to unpair watch: " + e);
            e.printStackTrace();
        }

        // Clearing mConnection makes the next connect build a fresh SppConnection. The stored
        // watch and battery rows are then deleted, so hasPairedWatch returns false afterwards.
        if (mConnection != null) {
            if (mConnection.getAutoReconnect().isTriggered()) {
                mConnection.getAutoReconnect().stop();
            }
            mConnection.getCommunication().shutdown();
            mConnection = null;
        }
        mUnpairInProgress = false;
        getContentResolver().delete(MetaContract.Watches.CONTENT_URI, null, null);
        getContentResolver().delete(MetaContract.BatteryStatus.CONTENT_URI, null, null);
        stopForeground(true);
    }

    /**
     * Returns the current connection state.
     *
     * @return connection state, disconnected if there is no connection
     */
    private int getConnectionState() {
        // With no connection object, callers such as the firmware offer branch see
        // STATE_DISCONNECTED.
        return (mConnection != null) ? mConnection.getState() : WatchConnection.STATE_DISCONNECTED;
    }

    /**
     * Reuses an existing SppConnection by switching its device, or creates one wired to both
     * handlers with auto reconnect enabled, since hasAutoReconnect always returns true. Either way
     * connect is then called on the connection.
     */
    private synchronized void connect(BluetoothDevice watch) {
        LOGV(TAG, "connect(" + watch + ")");
        if (mConnection == null) {
            LOGD(TAG, "Initiate connection for device " + watch);
            mConnection = new SppConnection(this, mConnectionHandler, mCommunicationHandler,
                    watch, hasAutoReconnect());
        } else {
            mConnection.setBluetoothDevice(watch);
        }
        LOGD(TAG, "Connecting to device \"" + watch + "\"...");
        mConnection.connect();
    }

    private synchronized void connect() {
        LOGV(TAG, "connect()");
        // Without a stored watch nothing is attempted. Otherwise the device rebuilt from the
        // stored address goes through connect(watch).
        if (!hasPairedWatch()) {
            LOGW(TAG, "Can not connect: no paired watch found");
            return;
        }
        BluetoothDevice watch = getPairedWatch();
        connect(watch);
    }

    private synchronized void disconnect() {
        LOGV(TAG, "disconnect()");
        // A missing stored watch is only logged. Only the connection object is needed to
        // disconnect, and the looked-up watch is used just in the warning message.
        if (!hasPairedWatch()) {
            LOGW(TAG, "Disconnect called while no paired watch found");
        }
        BluetoothDevice watch = getPairedWatch();
        if (mConnection == null) {
            LOGW(TAG, "Connection has not bee initiated for device " + watch);
            return;
        }
        mConnection.disconnect();
    }

    protected void sendPacket(Packet packet) {
        // Packets are dropped silently unless the link is fully connected. While an update is in
        // progress, only packets of the OTA type pass.
        if (mConnection == null || mConnection
                .getState() != WatchConnection.STATE_CONNECTED) {
            return;
        }
        // Only OTA packets may be sent while an OTA update is in progress
        if (sOTAState != OTA_STATES.OTA_STATE_IDLE &&
                packet.getType() !=
                        Packet.Type.META_OTA_CHARACTERISTICS.getCode()) {
            return;
        }
        mConnection.getCommunication().sendPacket(packet);
    }

    protected void sendPackets(List<Packet> packets) {
        // Unlike sendPacket, any non-idle OTA state blocks every packet, so firmware segments have
        // to go through sendPacket one at a time.
        if (mConnection == null || mConnection
                .getState() != WatchConnection.STATE_CONNECTED) {
            return;
        }
        if (sOTAState != OTA_STATES.OTA_STATE_IDLE) {
            return;
        }
        LOGD(TAG, "sendPackets");
        mConnection.getCommunication().sendPackets(packets);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        LOGV(TAG, "onCreate()");

        stopForeground(true);
        // Resets the static cache on every creation, so the first value for each characteristic
        // after a restart is sent even if it equals what the watch last received.
        mCharacteristicsDictionary = initCharacteristicDictionary();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.meta.mm.action.NOTIFICATION_ARRIVED");
        filter.addAction("com.meta.mm.action.SETTINGS_CHANGED");
        filter.addAction("com.meta.mm.action.MUSIC_PLAYING_STATE_CHANGED");
        filter.addAction("com.meta.mm.action.MUSIC_SONG_CHANGED");
        filter.addAction("com.meta.mm.action.FIRMWARE_AVAILABLE");
        filter.addAction("com.meta.mm.action.FIRMWARE_UPDATED");
        // App-specific actions arrive only from senders holding Intents.PERMISSION_BROADCAST,
        // which includes this service's own FIRMWARE_UPDATED broadcasts.
        registerReceiver(mBroadcastReceiver, filter, Intents.PERMISSION_BROADCAST, null);
        // System broadcasts, among them the Bluetooth bond state, come from senders without it.
        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        registerReceiver(mBroadcastReceiver, filter);

        // Register SEND_PACKETS broadcast
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
                mSendPacketsReceiver, new IntentFilter("com.meta.mm.action.SEND_PACKETS"));

        // Register SEND_PACKETS broadcast
        registerReceiver(mSendPacketsReceiver, new IntentFilter("com.meta.mm.action.SEND_PACKETS"),
                Intents.PERMISSION_BROADCAST, null);
        // The monitors are only fetched here; they are started in startManagerOnConnection once a
        // watch connects.
        LOGD(TAG, "onCreate() start updates");

        // Initialize monitors
        initMonitors();

        // Run update task
        mDataInitThread = new Thread(mDataInitRunnable);
        mDataInitThread.start();
    }

    @Override
    public void onDestroy() {
        // Only the receivers are released, each registration undone once. The connection, monitors
        // and managers are left as they are.
        super.onDestroy();
        unregisterReceiver(mBroadcastReceiver);
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(
                mSendPacketsReceiver);
        unregisterReceiver(mSendPacketsReceiver);

        LOGV(TAG, "onDestroy()");
    }

    @Override
    public IBinder onBind(Intent intent) {
        LOGD(TAG, "onBind(" + intent + ") from " + Binder.getCallingUid());
        // Every client gets the same stub, so callback lists and state are shared across all bound
        // clients.
        return mBinder;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Start DummyActivity once the task is removed from recent apps
        LOGV(TAG, "onTaskRemoved()");
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a service
        // context, which has no task of its own.
        Intent restartService = new Intent(this, DummyActivity.class);
        restartService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(restartService);
    }

    private void startUpdateWatchFirmware(OTARequestResponse results) {

        // An older update thread is interrupted before the new one starts; its acknowledgement
        // wait then throws InterruptedException, which its catch block handles.
        if (OTAUpdateThread != null) {
            OTAUpdateThread.interrupt();
        }
        OTAUpdateThread = new Thread(new OTAUpdateFirmwareTask(getApplicationContext(), results));
        OTAUpdateThread.start();
    }

    /**
     * Sends the cached firmware file as numbered segments. It uses stop-and-wait: a segment goes
     * out only after the watch has acknowledged the one before it. On success it sends the end
     * packet, moves to FLASHING and starts the reboot timer. Every failure sets a code on
     * mResponse and ends the update through notifyServiceFirmwareUpdateCompleted.
     */
    public class OTAUpdateFirmwareTask implements Runnable {
        private Context mContext;
        private OTARequestResponse mOTAUpdateResponse;

        public OTAUpdateFirmwareTask(Context ctx, OTARequestResponse response) {
            mContext = ctx;
            mOTAUpdateResponse = response;
        }

        @Override
        public void run() {

            BufferedInputStream inputStream = null;
            boolean successful = false;
            try {
                String firmwarePathname;
                mResponse = mOTAUpdateResponse;
                // A null offer still produces a completion report with
                // INSTALL_FAILED_UNKNOWN_CRASH, and nothing is sent to the watch.
                if (mResponse == null) {
                    LOGD(TAG, "mResponse is null...");
                    mResponse = new OTARequestResponse();
                    mResponse.code = WirelessDownloader.INSTALL_FAILED_UNKNOWN_CRASH;
                    notifyServiceFirmwareUpdateCompleted(mResponse, mContext);
                } else {
                    // The firmware is read from a cache file named after the offered build number,
                    // for example the cache directory plus /125 for build 125.
                    firmwarePathname = getCacheDir().getAbsolutePath() + "/"
                            + mOTAUpdateResponse.results.buildno;
                    try {
                        byte[] buffer = new byte[Packet.SIZE_OF_MAXIMUM_FIRMWARE_PAYLOAD_LENGTH];
                        LOGD(TAG, "Updating firmware from file: " + firmwarePathname);
                        File firmwareFile = new File(firmwarePathname);
                        // Only full segments are counted. For example, a 1050-byte file with a
                        // 100-byte buffer gives 10: segments 0 to 9 carry 100 bytes, segment 10
                        // carries the last 50, and the next read hits end of file.
                        sTotalSegmentNumber = (int) firmwareFile.length() / buffer.length;
                        LOGD(TAG, "Updating file segment number: " + sTotalSegmentNumber);
                        LOGD(TAG, "Updating file size: " + firmwareFile.length());
                        inputStream =
                                new BufferedInputStream(new FileInputStream(firmwareFile));
                        int numberBytesSent = 0;
                        int index = 0;
                        int count = 0;
                        // Reset so that the first pass meets the send condition, because -1 equals
                        // index 0 minus 1.
                        sAckRcvedForFirmwareUpdate = -1;
                        while (true) {
                            // A segment is sent only once the acknowledged index has caught up to
                            // the previous segment. Once the acknowledgement for the segment
                            // before the last full one's successor arrives, the buffer shrinks to
                            // exactly the bytes left. A file that is an exact multiple leaves a
                            // zero-length buffer, whose read returns 0 and ends the loop.
                            if (sAckRcvedForFirmwareUpdate == index - 1) {
                                count = 0;
                                int length;
                                if (sTotalSegmentNumber == sAckRcvedForFirmwareUpdate + 1) {
                                    // For last segment packet
                                    buffer = new byte[(int) (firmwareFile.length() - numberBytesSent)];
                                    length = inputStream.read(buffer);
                                } else {
                                    length = inputStream.read(buffer);
                                }

                                // A read of 0 or -1 means every byte has gone out, so the loop
                                // ends as a success.
                                if (length <= 0) {
                                    successful = true;
                                    break;
                                }
                                numberBytesSent += length;
                                Packet packet = new Packet(buffer, index++, false);
                                sendPacket(packet);
                                LOGV(TAG, "Send packet #" + (index - 1));
                            } else {
                                // Wait 10ms for the watch to acknowledge the previous segment
                                Thread.sleep(10);
                                count++;
                                if (mConnection.getState()
                                        != WatchConnection.STATE_CONNECTED) {
                                    mResponse.code = WirelessDownloader.INSTALL_FAILED_DISCONNECTED;
                                    notifyServiceFirmwareUpdateCompleted(mResponse, mContext);
                                    break;
                                }

                                if (count > 2000) {
                                    mResponse.code = WirelessDownloader.INSTALL_FAILED_ACK_TIMEOUT;
                                    notifyServiceFirmwareUpdateCompleted(mResponse, mContext);
                                    break;
                                }
                            }
                        }
                        // The end packet goes out only if the link is still up. Either way the
                        // state moves to FLASHING, and the reboot timer starts to await the
                        // watch's version report.
                        if (successful) {
                            Packet packet =
                                    new Packet(Packet.FIRMWARE_END_PACKET_PAYLOAD, 0, true);
                            if (mConnection.getState()
                                    == WatchConnection.STATE_CONNECTED) {
                                sendPacket(packet);
                            }
                            LOGV(TAG, "Firmware update done."
                                    + " Sent number of bytes in file "
                                    + numberBytesSent);

                            LOGV(TAG, "finish index: "
                                    + sAckRcvedForFirmwareUpdate);
                            sOTAState = OTA_STATES.OTA_STATE_FLASHING;
                            startOTATimeoutTask();
                        }
                    } catch (Exception e) {
                        // Any exception inside the transfer, including an interrupt from a newer
                        // update, ends the update as INSTALL_FAILED_UNKNOWN_CRASH.
                        LOGE(TAG, "updateWatchFirmware() Error in stream open. " + e.getMessage
                                ());
                        mResponse.code = WirelessDownloader.INSTALL_FAILED_UNKNOWN_CRASH;
                        notifyServiceFirmwareUpdateCompleted(mResponse, mContext);
                    }
                }
            } finally {
                // The stream is closed on every path; a failure to close is only logged.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        LOGE(TAG, "updateWatchFirmware() Error in stream close. " + e.getMessage());
                    }
                }
            }
        }
    }

    private void stopUpdateWatchFirmware() {
        // When called from the update thread itself, the interrupt only sets that thread's flag,
        // and the thread then leaves through the break or return that follows.
        if (OTAUpdateThread != null) {
            OTAUpdateThread.interrupt();
        }
        OTAUpdateThread = null;
    }

    private void notifyServiceFirmwareUpdateCompleted(OTARequestResponse response, Context context) {
        Intent intent = new Intent("com.meta.mm.action.FIRMWARE_UPDATED");
        intent.putExtra("com.meta.mm.extra.FIRMWARE_INFORMATION", Serializer.serialize(response));
        // The broadcast goes out only while the state is not IDLE, and the state is then set to
        // IDLE. As a result only the first completion of an update is broadcast, and later
        // reports, such as a timeout firing after an error, are dropped.
        if (intent.getExtras() != null && sOTAState != OTA_STATES.OTA_STATE_IDLE) {
            LOGI(TAG, "Notify service that a new firmware was updated." + response.code);
            context.sendBroadcast(intent);
        }
        sOTAState = OTA_STATES.OTA_STATE_IDLE;
        stopUpdateWatchFirmware();
    }

    private void notifyFirmwareUpdateStatusProgress(int percentage, Context context) {
        LOGD(TAG, "Finished " + percentage + "% of firmware update....");
        Intent intent = new Intent("com.meta.mm.action.FIRMWARE_UPDATED_STATUS");
        intent.putExtra("com.meta.mm.extra.FIRMWARE_UPDATE_STATUS", percentage);
        // getExtras is non-null once putExtra has run, so the progress broadcast is always sent.
        if (intent.getExtras() != null) {
            LOGI(TAG, "Notify firmware update progress...");
            context.sendBroadcast(intent);
        }
    }

    private void refreshResidentManagers() {
        LOGD(TAG, "Refreshing resident Managers entries...");
        ManagersRegistry mManagersRegistry = ManagersRegistry.getInstance(this);
        ContentResolver mContentResolver = getContentResolver();
        List<BaseManager> managers = mManagersRegistry.getManagers();
        for (Manager manager : managers) {
            // An update that touches zero rows means the manager has no row yet, so it is
            // inserted. Running this again never creates a duplicate row for a manager whose row
            // already exists.
            if (MetaContract.Managers.update(mContentResolver, manager) == 0) {
                MetaContract.Managers.insert(mContentResolver, manager);
            }
        }
    }

    private void refreshResidentNotifications() {
        LOGD(TAG, "Refresh resident notifications entries...");
        NotificationRegistry mNotificationsRegistry = NotificationRegistry.getInstance(this);
        ContentResolver mContentResolver = getContentResolver();
        List<BaseNotification> notifications = mNotificationsRegistry.getNotifications();
        for (com.meta.mm.notification.Notification notification : notifications) {
            // Same update-or-insert rule as for managers, applied to each resident notification.
            if (MetaContract.Notifications.update(getContentResolver(), notification) == 0) {
                MetaContract.Notifications.insert(mContentResolver, notification);
            }
        }
    }

    private void updateOrInsert(Watch watch) {
        ContentResolver resolver = getContentResolver();
        // An update touching zero rows means the watch address is new, so a row is inserted.
        if (MetaContract.Watches.update(resolver, watch) == 0) {
            MetaContract.Watches.insert(resolver, watch);
        }
    }

    private void sendNotification(Uri uri) {
        LOGI(TAG, "Sending notification data...");
        String id = MetaContract.ArrivedNotifications.getId(uri);
        byte[] b = MetaContract.ArrivedNotifications.loadPayload(getContentResolver(), id);
        // A missing or empty stored payload is only logged. Otherwise it is split into packets
        // that go through sendPackets and are dropped unless the watch is connected and idle.
        if (b == null || b.length == 0) {
            LOGE(TAG, "Can't send notification type #" + id + ": no data found");
        } else {
            LOGI(TAG, "Sending data of notification type #" + id);
            List<Packet> packets = PacketBuilder.buildNotification(b);
            sendPackets(packets);
        }
    }

    private boolean hasAutoReconnect() {
        return true;
    }

    private void sendTimeConfiguration() {
        // Sets the watch clock from the current Date, then logs the UTC offset hours and minutes
        // of the default time zone, whether or not sendPacket passed the packet on.
        sendPacket(PacketBuilder.buildSetRtc(new Date()));
        // Track time settings
        EventLoggerImpl.getInstance(getApplicationContext()).track(
                new TimeEvent(System.currentTimeMillis(), WorldtimeUtils.getUtcOffsetHours
                        (TimeZone.getDefault().getID()), WorldtimeUtils.getTimezoneMinutes
                        (TimeZone.getDefault().getID())));
    }

    private void sendLocaleConfiguration() {
        // The locale packet is built from the application context, and the default locale's string
        // form is logged as the Code parameter.
        sendPacket(PacketBuilder.buildLocaleConfiguration(getApplicationContext()));
        //Need to send the locale info when locale changes or timezone changes to keep the info in sync.
        // Track Locale
        Map<String, Object> eventParameterMap = new HashMap<>();
        eventParameterMap.put("Code", Locale.getDefault().toString());
        EventLoggerImpl.getInstance(getApplicationContext()).track("Locale", eventParameterMap);
    }

    private void initMonitors() {
        // Only fetches the singleton instances; nothing is started until a watch connects.
        mManagersRegistry = ManagersRegistry.
                getInstance(this);
        mWirelessDownloader = WirelessDownloader.getInstance(this);
        mIncomingCallMonitor = IncomingCallMonitor.getInstance(this);
        mStatusBarMonitor = StatusBarMonitor.getInstance(this);
        mGmailMonitor = GmailMonitor.getInstance(this);
    }

    /**
     * Refreshes every started, supported manager whose id is not in
     * MetaConstants.unsupportedFeatures, with a growing pause between them. 1000 * i++ / 5 uses
     * integer math on the old i, giving 0, 200, 400, 600 ms and so on. An interrupt skips only the
     * current pause.
     */
    private class UpdateManagersDataTask implements Runnable {
        private Context context;
        private OTARequestResponse mOTAUpdateResponse;

        public UpdateManagersDataTask(Context ctx) {
            context = ctx;
        }

        @Override
        public void run() {

            int i = 0;
            for (Manager manager : ManagersRegistry.getInstance(context).getManagers()) {
                try {
                    if (!MetaConstants.unsupportedFeatures.contains(manager.getId())) {
                        if (!manager.isSupported()) {
                            LOGV(TAG, manager.getName() + " is not support.");
                            continue;
                        }
                        // Stagger updates with an increasing delay
                        if (manager.isStarted()) {
                            manager.updateAll(UpdateFlag.ALWAYS_UPDATE);
                            Thread.sleep(1000 * i++ / 5);
                        } else {
                            LOGV(TAG, manager.getName() + " is not started.");
                            continue;
                        }
                    }
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Should be called when connection is established and watch is ready to receive
     * updates.
     */
    private void startManagerOnConnection() {
        // Runs on mUpdateInitThread. The three monitors are fetched if missing and started if
        // stopped. Each eligible manager then receives the data listener and is started, or
        // restarted if already running. The pause grows as 200 * i ms, so five managers wait 0,
        // 200, 400, 600 and 800 ms, 2000 ms in all.
        LOGD(TAG, "updateManagerOnConnection()");

        // Start monitors
        if (mGmailMonitor == null) {
            mGmailMonitor = GmailMonitor.getInstance(this);
        }
        if (!mGmailMonitor.isStarted()) {
            mGmailMonitor.start();
        }

        if (mIncomingCallMonitor == null) {
            mIncomingCallMonitor = IncomingCallMonitor.getInstance(this);
        }
        if (!mIncomingCallMonitor.isStarted()) {
            mIncomingCallMonitor.start();
        }

        // Start Status Bar Monitor for all app based notifications
        if (mStatusBarMonitor == null) {
            mStatusBarMonitor = StatusBarMonitor.getInstance(this);
        }
        if (!mStatusBarMonitor.isStarted()) {
            mStatusBarMonitor.start();
        }

        int i = 0;
        for (Manager manager : ManagersRegistry.getInstance(this).getManagers()) {
            try {
                if (!MetaConstants.unsupportedFeatures.contains(manager.getId())) {
                    if (!manager.isSupported()) {
                        LOGV(TAG, manager.getName() + " is not support.");
                        continue;
                    }
                    manager.setOnDataAvailableForMetaServiceCallBack(
                            mOnDataAvailableForMetaServiceListener);
                    if (!manager.isStarted()) {
                        manager.start();
                    } else {
                        // Restart a manager that is still running
                        manager.stop();
                        manager.start();
                    }
                    // Stagger starts with an increasing delay
                    Thread.sleep(200 * i++);
                }
            } catch (InterruptedException e) {
            }
        }
    }

    private void stopManagerOnDisconnection() {
        // Stops the two monitors checked below and every started manager except the location
        // manager. The status bar monitor started on connection is not touched here.
        LOGD(TAG, "stopManagerOnDisconnection...");

        if (mGmailMonitor != null && mGmailMonitor.isStarted()) {
            mGmailMonitor.stop();
        }

        if (mIncomingCallMonitor != null && mIncomingCallMonitor.isStarted()) {
            mIncomingCallMonitor.stop();
        }

        for (Manager manager : ManagersRegistry.getInstance(this).getManagers()) {
            // Manager with id ID_LOCATION keeps running after disconnection
            if (manager.isStarted() && manager.getId().longValue() != ManagersRegistry.ID_LOCATION) {
                manager.stop();
            }
        }
    }

    private final Runnable mUpdateInitRunnable = new Runnable() {
        @Override
        public void run() {

            // The connection can be gone or have no device by the time this thread runs; in that
            // case nothing starts.
            if (mConnection == null || mConnection.getBluetoothDevice() == null) {
                return;
            }
            // do not turn on managers and monitors while watch is in DFU/recovery mode
            byte[] watchVersion = MetaContract.Watches.getWatchVersionInfo(getContentResolver(),
                    mConnection.getBluetoothDevice().getAddress());
            // A watch running the factory image gets no managers, monitors or notification
            // counters. The OTA downloader is started in both cases.
            if (!WatchUtils.isFactoryM0Image(watchVersion)) {
                startManagerOnConnection();
                updateNotificationCounterOnConnection();
            } else {
                LOGW(TAG, "Watch is in recovery mode and do not start managers and monitors.");
            }

            startOTADownloaderOnConnection();
        }
    };

    private void startOTADownloaderOnConnection() {
        // The downloader is fetched if missing and started only when it is not already running, so
        // repeated connections do not start it twice.
        LOGD(TAG, "startOTADownloaderOnConnection...");
        // Start OTA downloader:
        if (mWirelessDownloader == null) {
            mWirelessDownloader = WirelessDownloader.getInstance(this);
        }
        if (!mWirelessDownloader.isStarted()) {
            mWirelessDownloader.start();
        }
    }

    private void updateNotificationCounterOnConnection() {
        LOGD(TAG, "updateNotificationCounterOnConnection()...");
        // Sends the resident notifications with ids 2, 3 and 5 with null data, so their counters
        // are refreshed on each new connection.
        NotificationRegistry.getInstance(this).getNotificationById(2L)
                .send(null, false);

        NotificationRegistry.getInstance(this).getNotificationById(3L)
                .send(null, false);

        NotificationRegistry.getInstance(this).getNotificationById(5L)
                .send(null, false);
    }

    private void startOTATimeoutTask() {
        // Shuts down any earlier timer before creating a new one. The task is scheduled with zero
        // delay, and the two-minute wait happens inside it.
        if (OTATimoutExecutor != null) {
            OTATimoutExecutor.shutdownNow();
            OTATimoutExecutor = null;
        }
        OTATimoutExecutor = new ScheduledThreadPoolExecutor(1);
        OTATimoutExecutor.schedule(reconnectTimeoutTaks, 0, TimeUnit.MILLISECONDS);
        LOGD(TAG, "Start OTA Timeout Task...");
    }

    private void stopOTATimeoutTask() {
        // shutdownNow interrupts the sleeping timeout task, so no reboot-timeout failure is
        // reported.
        LOGD(TAG, "Stop OTA Timeout Task...");
        if (OTATimoutExecutor != null) {
            OTATimoutExecutor.shutdownNow();
            OTATimoutExecutor = null;
        }
    }
}
