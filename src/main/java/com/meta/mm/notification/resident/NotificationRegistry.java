/*
 * Holds the six resident notifications in a fixed list and finds one by id. Building the registry
 * calls getInstance on each notification, so the first context given also creates any of those
 * singletons not made yet.
 */
package com.meta.mm.notification.resident;

import android.content.Context;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * A registry for the resident notifications. Provides helper function to retrieve the
 * notifications per ID.
 */
public final class NotificationRegistry {

    private static NotificationRegistry sInstance;

    private final ImmutableList<BaseNotification> mNotificationsRegistry;

    private NotificationRegistry(Context context) {
        mNotificationsRegistry = ImmutableList.of(CallNotification.getInstance(context),
                GmailNotification.getInstance(context), MissedCallNotification.getInstance(context),
                StatusBarNotification.getInstance(context), UnreadSmsNotification.getInstance(context),
                WaitingCallNotification.getInstance(context));
    }

    public static NotificationRegistry getInstance(Context context) {
        // Later calls return the first registry and ignore their context.
        if (sInstance == null) {
            sInstance = new NotificationRegistry(context);
        }
        return sInstance;
    }

    public List<BaseNotification> getNotifications() {
        return mNotificationsRegistry;
    }

    /**
     * Returns null when no notification has the ID.
     */
    public BaseNotification getNotificationById(long id) {
        // Linear scan in list order; the first notification whose id matches wins.
        for (BaseNotification notification : mNotificationsRegistry) {
            if (notification.getId() == id) {
                return notification;
            }
        }
        return null;
    }
}
