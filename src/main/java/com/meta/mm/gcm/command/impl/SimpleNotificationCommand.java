/*
 * Turns a push message into a status-bar notification. Its title and text come from the push
 * extras, and it plays sound and vibration. Tapping it opens MainActivity and dismisses the
 * notification.
 */
package com.meta.mm.gcm.command.impl;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.meta.mm.R;
import com.meta.mm.ui.MainActivity;

import static com.meta.mm.utils.LogUtils.LOGD;
import static com.meta.mm.utils.LogUtils.makeLogTag;

/**
 * Class with implementation of GCM action, that creates notification in
 * notification area.
 *
 */
public class SimpleNotificationCommand extends AbstractGCMCommand {

    private static final String TAG = makeLogTag(SimpleNotificationCommand.class);

    @Override
    public void execute(Context context, Bundle extraData) {
        LOGD(TAG, "Executing command with data " + extraData);

        NotificationManager nm = getNotificationManager(context);

        Intent intent = new Intent(context, MainActivity.class);
        // FLAG_CANCEL_CURRENT cancels any earlier pending intent with request code 0 before
        // creating the new one.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // If the "title" or "message" key is absent, it falls back to the app name or the
        // not-available string.
        String title = extraData.getString("title", context.getString(R.string.app_name));
        String message = extraData.getString("message", context.getString(R.string.not_available));

        Notification simpleNotification = new Notification.Builder(context)
                .setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.icon_launcher)
                .setContentIntent(pIntent)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .build();
        // Because the id is fixed at 0, each new push replaces any notification still shown
        // instead of adding another one.
        nm.notify(0, simpleNotification);
    }
}
