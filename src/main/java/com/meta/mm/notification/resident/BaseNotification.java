package com.meta.mm.notification.resident;

import static com.meta.mm.utils.LogUtils.LOGW;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Process;

import com.meta.mm.core.MetaContract;
import com.meta.mm.notification.AbstractNotification;
import com.meta.mm.utils.LogUtils;

/**
 * Base notification.
 */
public abstract class BaseNotification extends AbstractNotification {

    /** tag. */
    protected static final String TAG = LogUtils.makeLogTag(BaseNotification.class);

    /** context of base notification. */
    protected final Context mContext;

    /** unique notification uid for each notification instance. */
    protected static long mNotificationUid = 0;

    /**
     * constructor specifying context.
     *
     * @param context application context
     */
    protected BaseNotification(final Context context) {
        mContext = context;
        // Owner uid is always the uid of this running process.
        mOwnerUid = Process.myUid();
    }


    /**
     * Build the notification message. to send notification.
     *
     * @return the notification payload, or null if it can't be built
     * @throws IllegalArgumentException if the argument is invalid
     */
    public abstract byte[] buildNotification(Object object, boolean isAdded) throws IllegalArgumentException;

    /**
     * to send notification.
     *
     * @param data input data
     * @param isAdded is added
     */
    public void send(Object data, boolean isAdded) {
        // A null or empty payload is only logged, and nothing is inserted.
        byte[] message = buildNotification(data, isAdded);
        if (message != null && message.length > 0) {
            ContentResolver cr = mContext.getContentResolver();
            // Payloads are stored under the notification's fixed id as text, e.g. "1" for calls
            // and "2" for Gmail.
            MetaContract.Notifications.insertPayload(cr, String.valueOf(mId), message);
        } else {
            LOGW(TAG, "Can't build this notification #" + mId);
        }
    }


}
