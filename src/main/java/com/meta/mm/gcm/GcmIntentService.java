package com.meta.mm.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.meta.mm.gcm.command.GCMCommand;
import com.meta.mm.gcm.command.impl.ContentAvailable;
import com.meta.mm.gcm.command.impl.SimpleNotificationCommand;
import com.meta.mm.helper.LockableSparseArray;

import static com.meta.mm.utils.LogUtils.LOGD;
import static com.meta.mm.utils.LogUtils.LOGE;
import static com.meta.mm.utils.LogUtils.makeLogTag;

/**
 * Handler of push notifications arrived from Google Cloud Messaging.
 * <p>
 * You can extend the list of available actions. In order to do it you should
 * implement new action (see {@link com.meta.mm.gcm.command.GCMCommand} class
 * as example), set new GCM action name and handler in
 * {@link com.meta.mm.gcm.GcmIntentService#MESSAGE_RECEIVERS} array.
 *
 */
public class GcmIntentService extends IntentService {

    private static final String TAG = makeLogTag(GcmIntentService.class);

    /**
     * Normal message from GCM, that asks to display it as notification in
     * notification area.
     */
    private static final int CMD_ID_NORMAL_MESSAGE = 0;
    /**
     * Also the fallback when a message has no "cmd" value, so such messages are shown as a simple
     * notification too.
     */
    private static final int CMD_ID_TEST_MESSAGE = 999;
    private static final int CMD_ID_CONTENT_AVAILABLE = 1;

    private static final String GCM_ACTION_PARAMETER = "cmd";

    /**
     * Array, that maps GCM action received in "cmd" bundle parameter and Action execution class.
     * When new action will be received this class will
     * be fetched using this array and executed.
     * <p>
     * The array is locked after it is filled, so it cannot be changed later.
     */
    private static final LockableSparseArray<GCMCommand> MESSAGE_RECEIVERS = new LockableSparseArray<GCMCommand>();

    static {
        MESSAGE_RECEIVERS.append(CMD_ID_NORMAL_MESSAGE, new SimpleNotificationCommand());
        MESSAGE_RECEIVERS.append(CMD_ID_CONTENT_AVAILABLE, new ContentAvailable());
        MESSAGE_RECEIVERS.append(CMD_ID_TEST_MESSAGE, new SimpleNotificationCommand());
        // Locked once filled. Any later append, delete, removeAt or clear throws
        // IllegalStateException.
        MESSAGE_RECEIVERS.lock();
    }

    public GcmIntentService() {
        super(GcmIntentService.class.getSimpleName());
    }

    /**
     * Runs on the IntentService worker thread. The wake lock is released for every intent,
     * including ones that are not dispatched.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        String messageType = gcm.getMessageType(intent);
        // Only GCM data messages with non-empty extras are dispatched. Other message types skip
        // straight to releasing the wake lock.
        if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_GCM.equals(messageType)) {
            LOGD(TAG, "Received: " + extras.toString());
            try {
                int action;
                if (extras.getString(GCM_ACTION_PARAMETER) != null) {
                    // A non-numeric "cmd" throws NumberFormatException. It is caught below and
                    // logged, so no command runs.
                    action = Integer.parseInt(extras.getString(GCM_ACTION_PARAMETER));
                } else {
                    action = CMD_ID_TEST_MESSAGE;
                }
                if (MESSAGE_RECEIVERS.get(action) != null) {
                    MESSAGE_RECEIVERS.get(action).execute(getApplicationContext(), extras);
                } else {
                    LOGD(TAG, "Notification type not identified");
                }
            } catch (Exception e) {
                // Catching here keeps a failing command from skipping the wake lock release below.
                LOGE(TAG, "onHandleIntent Exception executing the received command", e);
            }
            LOGD(TAG, "Completed work");
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

}
