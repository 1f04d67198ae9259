package com.meta.mm.gcm.command.impl;

import android.app.NotificationManager;
import android.content.Context;

import com.meta.mm.gcm.command.GCMCommand;

/**
 * Base class, that realises logic needed for GCM command handling.
 *
 */
public abstract class AbstractGCMCommand implements GCMCommand {

    /**
     * Obtains an instance of the system notification service.
     *
     * @param context application context
     * @return an instance of the system notification service.
     */
    protected NotificationManager getNotificationManager(Context context) {
        // The cast is needed because getSystemService returns Object. NOTIFICATION_SERVICE yields
        // a NotificationManager.
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
