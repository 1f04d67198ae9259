package com.meta.mm.monitor;

import static com.meta.mm.utils.LogUtils.LOGD;

import android.app.Notification;
import android.content.Context;
import android.service.notification.StatusBarNotification;

import com.meta.mm.notification.resident.GmailNotification;
import com.meta.mm.utils.LogUtils;

/**
 * Keeps the unread Gmail counter from the Gmail notifications that StatusBarMonitor hands over
 * and sends the Gmail notification when it changes.
 */
public class GmailMonitor implements Monitor {
    private static final String TAG = LogUtils.makeLogTag(GmailMonitor.class);
    static final String GMAIL_PACKAGE_NAME = "com.google.android.gm";

    private static GmailMonitor sInstance;

    private final Context mContext;
    private boolean mIsStarted;
    private volatile int mUnreadMessageCounter;

    private GmailMonitor(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized GmailMonitor getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GmailMonitor(context);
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

    public int getUnreadMessageCounter() {
        return mUnreadMessageCounter;
    }

    /**
     * A posted Gmail notification gives its number of messages (its number, else its lines, else
     * one); a removed one clears the counter.
     */
    void onGmailNotification(StatusBarNotification sbn, boolean isAdded) {
        if (!mIsStarted) {
            return;
        }
        int counter = 0;
        if (isAdded) {
            Notification notification = sbn.getNotification();
            CharSequence[] lines = notification.extras.getCharSequenceArray(
                    Notification.EXTRA_TEXT_LINES);
            counter = notification.number > 0 ? notification.number
                    : (lines != null && lines.length > 0) ? lines.length : 1;
        }
        LOGD(TAG, "Unread gmail: " + counter);
        if (isAdded || counter != mUnreadMessageCounter) {
            mUnreadMessageCounter = counter;
            GmailNotification.getInstance(mContext).send(isAdded ? sbn : null, isAdded);
        }
    }
}
