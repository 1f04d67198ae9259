/*
 * A singleton. start registers a receiver for phone state broadcasts, and each broadcast goes to
 * onCallStateChanged. That method compares the new state with the previous one in mState and with
 * the current ringing call, then sends or removes a resident notification. endIncomingCall flags
 * the call as rejected before ending it, which stops the later idle state from producing a missed
 * call.
 */
package com.meta.mm.monitor;

import static com.meta.mm.utils.LogUtils.LOGD;
import static com.meta.mm.utils.LogUtils.LOGW;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import com.meta.mm.notification.resident.BaseNotification;
import com.meta.mm.notification.resident.CallNotification;
import com.meta.mm.notification.resident.MissedCallNotification;
import com.meta.mm.notification.resident.WaitingCallNotification;
import com.meta.mm.utils.LogUtils;
import com.meta.mm.utils.Utils;

import java.lang.reflect.Method;

/**
 * Follows the phone state broadcasts. A ringing call is sent as a call notification (or a waiting
 * call one while another call is active) and removed when it is answered or ends; a ringing call
 * that ends unanswered and not rejected from the watch is sent as a missed call.
 */
public class IncomingCallMonitor implements Monitor {
    private static final String TAG = LogUtils.makeLogTag(IncomingCallMonitor.class);

    private static IncomingCallMonitor sInstance;

    private final Context mContext;
    private boolean mIsStarted;
    /**
     * Holds the state from the previous broadcast. It starts at idle so that the first ringing is
     * not taken for a waiting call.
     */
    private String mState = TelephonyManager.EXTRA_STATE_IDLE;
    /**
     * Non-null exactly while a call is ringing and shown on the watch.
     */
    private IncomingCallInfo mRingingCall;
    /**
     * Fixed when ringing starts. It chooses the notification both to send and to remove, so it
     * stays constant while the call rings.
     */
    private boolean mIsWaitingCall;
    private boolean mIsRejected;

    /**
     * Caller shown on the watch.
     */
    public static class IncomingCallInfo {
        public String number;
        public String contact;

        public IncomingCallInfo(String number, String contact) {
            this.number = number;
            this.contact = contact;
        }
    }

    private final BroadcastReceiver mPhoneStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onCallStateChanged(intent.getStringExtra(TelephonyManager.EXTRA_STATE),
                    intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
        }
    };

    private IncomingCallMonitor(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized IncomingCallMonitor getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new IncomingCallMonitor(context);
        }
        return sInstance;
    }

    @Override
    public boolean isStarted() {
        return mIsStarted;
    }

    @Override
    public synchronized void start() {
        mContext.registerReceiver(mPhoneStateReceiver,
                new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        mIsStarted = true;
    }

    @Override
    public synchronized void stop() {
        mContext.unregisterReceiver(mPhoneStateReceiver);
        mIsStarted = false;
    }

    private BaseNotification getRingingNotification() {
        return mIsWaitingCall ? WaitingCallNotification.getInstance(mContext)
                : CallNotification.getInstance(mContext);
    }

    /**
     * Example: RINGING, then OFFHOOK, then IDLE. OFFHOOK removes the call notification and clears
     * mRingingCall, so IDLE finds nothing and no missed call is sent.
     */
    void onCallStateChanged(String state, String number) {
        LOGD(TAG, "Call state: " + state);
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            if (mRingingCall != null) {
                // The state is broadcast again once the number is readable.
                if (number == null || number.equals(mRingingCall.number)) {
                    return;
                }
                // A different number while still ringing replaces the shown call; the old
                // notification is removed first.
                getRingingNotification().send(null, false);
            } else {
                // Ringing while the previous state was offhook means a second call arrived during
                // an active one.
                mIsWaitingCall = TelephonyManager.EXTRA_STATE_OFFHOOK.equals(mState);
                mIsRejected = false;
            }
            mRingingCall = new IncomingCallInfo(number,
                    Utils.getContactNameFromNumber(mContext, number));
            getRingingNotification().send(mRingingCall, true);
        } else if (mRingingCall != null) {
            getRingingNotification().send(null, false);
            // Only ringing that goes straight to idle counts as missed. A waiting call is
            // excluded, and so is a call ended through endIncomingCall.
            if (TelephonyManager.EXTRA_STATE_IDLE.equals(state) && !mIsWaitingCall && !mIsRejected) {
                MissedCallNotification.getInstance(mContext).send(mRingingCall, true);
            }
            mRingingCall = null;
        }
        // Recorded last so that the waiting call check above sees the state before this broadcast.
        mState = state;
    }

    /**
     * Rejects the ringing call.
     */
    @SuppressWarnings("deprecation")
    public void endIncomingCall() {
        LOGD(TAG, "End incoming call");
        // Set before ending the call so that the idle broadcast that follows finds it set.
        mIsRejected = true;
        try {
            // From Android P on, TelecomManager.endCall is used. Older releases reach ITelephony's
            // endCall by reflection on the hidden getITelephony method.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ((TelecomManager) mContext.getSystemService(Context.TELECOM_SERVICE)).endCall();
            } else {
                TelephonyManager telephonyManager =
                        (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                Method getITelephony = TelephonyManager.class.getDeclaredMethod("getITelephony");
                getITelephony.setAccessible(true);
                Object telephony = getITelephony.invoke(telephonyManager);
                telephony.getClass().getMethod("endCall").invoke(telephony);
            }
        } catch (Exception e) {
            // Any exception is only logged and mIsRejected stays true. If the call then ends
            // unanswered, no missed call is sent.
            LOGW(TAG, "Can't end the incoming call: " + e);
        }
    }
}
