/*
 * Missed call entry of the resident notifications. It counts the missed calls still marked new in
 * the call log, and builds a frame whose title is the caller taken from the incoming call info.
 */
package com.meta.mm.notification.resident;

import android.content.Context;
import android.provider.CallLog;

import com.meta.mm.R;
import com.meta.mm.monitor.IncomingCallMonitor;

/**
 * Missed call notification. The header carries the number of new missed calls of the call log.
 */
public class MissedCallNotification extends CounterNotification {

    private static MissedCallNotification sInstance;

    public static BaseNotification getInstance(final Context context) {
        // The first context passed creates the one instance; later calls return it whatever
        // context they pass.
        if (sInstance == null) {
            sInstance = new MissedCallNotification(context);
        }
        return sInstance;
    }

    protected MissedCallNotification(final Context context) {
        super(context);
        mId = 3L;
        mName = mContext.getString(R.string.missed_call_notification_name);
        mDescription = mContext.getString(R.string.missed_call_notification_desc);

        mIsSupported = true;
        mCategoryId = CategoryId.CATEGORY_ID_MISSED_CALL;
        mEventFlag = EventFlag.EVENT_FLAG_IMPORTANT;
    }

    @Override
    protected int getCounter() {
        // Counts call log rows whose type is the missed type and whose new flag is 1.
        return countRows(CallLog.Calls.CONTENT_URI, CallLog.Calls.TYPE + " = ? AND "
                + CallLog.Calls.NEW + " = ?", new String[]{
                String.valueOf(CallLog.Calls.MISSED_TYPE), "1"});
    }

    /**
     * @param object the {@link IncomingCallMonitor.IncomingCallInfo} of the missed call when added
     */
    @Override
    public byte[] buildNotification(final Object object, final boolean isAdded)
            throws IllegalArgumentException {
        // An added notification without call info yields null and no frame; a removal needs no
        // object and gets a null, hence empty, title.
        if (isAdded && object == null) {
            return null;
        }
        return buildCounterNotification(isAdded,
                mContext.getString(mContext.getApplicationInfo().labelRes),
                isAdded ? ((IncomingCallMonitor.IncomingCallInfo) object).contact : null,
                mContext.getString(R.string.missed_call_notification_body_text));
    }
}
