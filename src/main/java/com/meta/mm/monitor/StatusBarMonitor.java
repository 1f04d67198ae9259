/*
 * Keeps one lazily created instance per process that filters and routes other apps' notifications
 * while started. Each posted or removed notification goes through one synchronized routine. That
 * routine drops it when the monitor is stopped, the notification is ongoing, it comes from this
 * app, or it carries a call or missed-call category. Otherwise Gmail, the default SMS app and
 * every other app each go to their own handler. start and stop only flip a flag, so notifications
 * still reach this object and are ignored while stopped.
 */
package com.meta.mm.monitor;

import static com.meta.mm.utils.LogUtils.LOGD;

import android.app.Notification;
import android.content.Context;
import android.os.Build;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;

import com.meta.mm.controller.NotificationController;
import com.meta.mm.controller.impl.NotificationControllerImpl;
import com.meta.mm.notification.resident.UnreadSmsNotification;
import com.meta.mm.utils.LogUtils;

/**
 * Receives the notifications of other applications from {@link MetaNotificationListenerService}.
 * Gmail goes to the GmailMonitor, the SMS application to the unread SMS notification, calls are
 * left to the IncomingCallMonitor, and the rest is sent as status bar notifications unless the
 * Meta filter turns the application off.
 */
public class StatusBarMonitor implements Monitor {
    private static final String TAG = LogUtils.makeLogTag(StatusBarMonitor.class);

    private static StatusBarMonitor sInstance;

    private final Context mContext;
    private NotificationController mNotificationController;
    private boolean mIsStarted;

    private StatusBarMonitor(Context context) {
        // Keeps the application context so the long-lived instance does not hold the service or
        // activity that first asked for it.
        mContext = context.getApplicationContext();
    }

    public static synchronized StatusBarMonitor getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new StatusBarMonitor(context);
        }
        return sInstance;
    }

    @Override
    public boolean isStarted() {
        return mIsStarted;
    }

    @Override
    public void start() {
        mIsStarted = true;
    }

    @Override
    public void stop() {
        mIsStarted = false;
    }

    public void onNotificationPosted(StatusBarNotification sbn) {
        onNotification(sbn, true);
    }

    public void onNotificationRemoved(StatusBarNotification sbn) {
        onNotification(sbn, false);
    }

    private synchronized void onNotification(StatusBarNotification sbn, boolean isAdded) {
        String packageName = sbn.getPackageName();
        // Notification categories exist only from Lollipop; on older releases category is null and
        // the two call filters never match.
        String category = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                ? sbn.getNotification().category : null;
        if (!mIsStarted || sbn.isOngoing() || mContext.getPackageName().equals(packageName)
                || Notification.CATEGORY_CALL.equals(category)
                || Notification.CATEGORY_MISSED_CALL.equals(category)) {
            return;
        }
        LOGD(TAG, "Notification " + (isAdded ? "posted" : "removed") + " by " + packageName);
        if (GmailMonitor.GMAIL_PACKAGE_NAME.equals(packageName)) {
            GmailMonitor.getInstance(mContext).onGmailNotification(sbn, isAdded);
        } else if (packageName.equals(Telephony.Sms.getDefaultSmsPackage(mContext))) {
            // A removal passes null, so the SMS notification is updated without a source
            // notification.
            UnreadSmsNotification.getInstance(mContext).send(isAdded ? sbn : null, isAdded);
        } else {
            // Created on first use, under the lock of this synchronized routine.
            if (mNotificationController == null) {
                mNotificationController = new NotificationControllerImpl(mContext);
            }
            // Apps turned off in the Meta filter are dropped for both posting and removal.
            if (!mNotificationController.getMetaFilterStatusForApplication(packageName)) {
                return;
            }
            // Only a posting marks the app as enabled; removals are forwarded without touching
            // that state.
            if (isAdded) {
                mNotificationController.setApplicationAsNotificationEnabled(packageName);
            }
            com.meta.mm.notification.resident.StatusBarNotification.getInstance(mContext)
                    .send(sbn, isAdded);
        }
    }
}
