/*
 * A singleton. start registers a ContentObserver on the whole calendar provider, and each change
 * notification restarts a two-second timer on the main looper. Only when no further change arrives
 * within that time does the posted runnable ask CalendarManager to update all events. stop
 * unregisters the observer and cancels any pending update.
 */
package com.meta.mm.monitor;

import static com.meta.mm.utils.LogUtils.LOGD;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;

import com.meta.mm.managers.CalendarManager;
import com.meta.mm.utils.LogUtils;

/**
 * Observes the calendar provider and lets the CalendarManager resend the events once a burst of
 * changes has settled.
 */
public class CalendarMonitor implements Monitor {
    private static final String TAG = LogUtils.makeLogTag(CalendarMonitor.class);
    private static final long UPDATE_DELAY_IN_MILLISECONDS = 2000;

    private static CalendarMonitor sInstance;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mIsStarted;

    private final Runnable mUpdateEvents = new Runnable() {
        @Override
        public void run() {
            CalendarManager.getInstance(mContext).updateAllEvents();
        }
    };

    private final ContentObserver mCalendarObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
            LOGD(TAG, "Calendar database changed");
            // Removing before posting makes this a debounce. Ten changes 0.5 s apart give one
            // update, 2 s after the last change, not ten updates.
            mHandler.removeCallbacks(mUpdateEvents);
            mHandler.postDelayed(mUpdateEvents, UPDATE_DELAY_IN_MILLISECONDS);
        }
    };

    private CalendarMonitor(Context context) {
        // Uses the application context because the static singleton outlives whichever component
        // first asks for it.
        mContext = context.getApplicationContext();
    }

    public static synchronized CalendarMonitor getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CalendarMonitor(context);
        }
        return sInstance;
    }

    @Override
    public boolean isStarted() {
        return mIsStarted;
    }

    @Override
    public synchronized void start() {
        // Passing true also reports changes to descendant URIs, such as events and calendars under
        // this authority.
        mContext.getContentResolver().registerContentObserver(CalendarContract.CONTENT_URI, true,
                mCalendarObserver);
        mIsStarted = true;
    }

    @Override
    public synchronized void stop() {
        mContext.getContentResolver().unregisterContentObserver(mCalendarObserver);
        // Drops an update still waiting, so none runs after stop.
        mHandler.removeCallbacks(mUpdateEvents);
        mIsStarted = false;
    }
}
