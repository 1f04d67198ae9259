/*
 * Unread SMS entry of the resident notifications. The counter is the number of inbox messages
 * whose read flag is 0, and an added frame takes its title and text from the extras of the SMS
 * app's status bar notification.
 */
package com.meta.mm.notification.resident;

import android.content.Context;
import android.os.Bundle;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;

import com.meta.mm.R;

/**
 * Unread SMS notification. The header carries the number of unread messages of the SMS inbox.
 */
public class UnreadSmsNotification extends CounterNotification {

    private static UnreadSmsNotification sInstance;

    public static BaseNotification getInstance(final Context context) {
        // Created once from the first context passed; any later context is ignored.
        if (sInstance == null) {
            sInstance = new UnreadSmsNotification(context);
        }
        return sInstance;
    }

    protected UnreadSmsNotification(final Context context) {
        super(context);
        mId = 5L;
        mName = mContext.getString(R.string.unread_sms_notification_name);
        mDescription = mContext.getString(R.string.unread_sms_desc);

        mIsSupported = true;
        mCategoryId = CategoryId.CATEGORY_ID_SOCIAL;
        mEventFlag = EventFlag.EVENT_FLAG_IMPORTANT;
    }

    @Override
    protected int getCounter() {
        return countRows(Telephony.Sms.Inbox.CONTENT_URI, Telephony.Sms.READ + " = ?",
                new String[]{"0"});
    }

    /**
     * @param object the platform {@link StatusBarNotification} of the SMS application when added
     */
    @Override
    public byte[] buildNotification(final Object object, final boolean isAdded)
            throws IllegalArgumentException {
        // When added without a platform notification, nothing is built and null is returned.
        if (isAdded && object == null) {
            return null;
        }
        // A removal has no platform notification, so the empty Bundle only lets the lookups below
        // run; their values go unused because a removal writes no attributes.
        final Bundle extras = isAdded
                ? ((StatusBarNotification) object).getNotification().extras : new Bundle();
        return buildCounterNotification(isAdded,
                mContext.getString(R.string.app_name_of_sms_notification),
                extras.getCharSequence(android.app.Notification.EXTRA_TITLE),
                extras.getCharSequence(android.app.Notification.EXTRA_TEXT));
    }
}
