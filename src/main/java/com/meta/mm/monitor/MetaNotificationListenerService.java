package com.meta.mm.monitor;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/**
 * Notification access granted by the user (Meta filter tab): feeds the posted and removed
 * notifications to the StatusBarMonitor.
 */
public class MetaNotificationListenerService extends NotificationListenerService {

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        StatusBarMonitor.getInstance(this).onNotificationPosted(sbn);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        StatusBarMonitor.getInstance(this).onNotificationRemoved(sbn);
    }
}
