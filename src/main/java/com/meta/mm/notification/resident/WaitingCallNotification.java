/*
 * Builds messages that announce and withdraw a waiting incoming call, using the same header and
 * attribute layout as StatusBarNotification, through one lazily created shared instance. An added
 * call takes the next id from mNotificationUid and stores it in sIncomingPhoneCallId. The matching
 * removal reuses that stored id, so an add must come before its remove. An added message carries
 * this app's label as the identifier, the caller's contact as the title, a fixed body string and
 * the current date.
 */
package com.meta.mm.notification.resident;

import android.content.Context;

import com.meta.mm.R;
import com.meta.mm.monitor.IncomingCallMonitor;
import com.meta.mm.notification.Notification;
import com.meta.mm.utils.LogUtils;
import com.meta.mm.utils.TextUtils;
import com.meta.mm.utils.Utils;

public class WaitingCallNotification extends BaseNotification {

    private static final String TAG = LogUtils.makeLogTag(WaitingCallNotification.class);

    private static WaitingCallNotification sInstance;

    /**
     * Creates the instance on the first call; Context arguments passed on later calls are ignored.
     */
    public static BaseNotification getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new WaitingCallNotification(context);
        }
        return sInstance;
    }

    protected WaitingCallNotification(Context context) {
        super(context);
        mId = 0x0006l;
        mName = mContext.getString(R.string.waiting_call_notification_name);
        mDescription = mContext.getString(R.string.waiting_call_notification_desc);
        // Supported on every API level, with no version check.
        mIsSupported = true;
        mCategoryId = CategoryId.CATEGORY_ID_OTHER;
        mEventFlag = EventFlag.EVENT_FLAG_IMPORTANT;
    }

    /**
     * Holds the id of the last added waiting-call notification, shared by every instance, and is
     * -1 until the first add. It is not reset on removal, so a second removal sends the same id
     * again.
     */
    private static long sIncomingPhoneCallId = -1;

    @Override
    public byte[] buildNotification(Object data, boolean isAdded) throws IllegalArgumentException {

        byte[] tempBytes = new byte[Notification.SIZE_OF_MAXIMUM_NOTIFICATION];
        int index = 0;

        // 0 when the notification is added, 2 when it is removed
        mEventId = isAdded ? EventId.EVENT_ID_ADDED : EventId.EVENT_ID_REMOVED;
        tempBytes[index++] = mEventId.byteValue();

        // flag
        tempBytes[index++] = mEventFlag.byteValue();

        // category id
        tempBytes[index++] = mCategoryId.byteValue();

        tempBytes[index++] = 0x00;

        // Only an add advances the counter. For example, if mNotificationUid was 7, an add sends 8
        // and stores it, and the later removal sends 8 again rather than 9.
        if(isAdded) {
            mNotificationUid++;
            sIncomingPhoneCallId = mNotificationUid;
        } else {
            // A removal before any add has no id to refer to, so nothing is sent.
            if(sIncomingPhoneCallId == -1) {
                LogUtils.LOGD(TAG, "Invalid notification id...");
                return null;
            }
        }
        System.arraycopy(Utils.longToUint32Bytes(sIncomingPhoneCallId), 0, tempBytes, index, Notification.SIZE_OF_NOTIFICATION_ID);
        LogUtils.LOGD(TAG, "Incoming call notification id: "
                + TextUtils.getFirstChar(sIncomingPhoneCallId+""));
        index += Notification.SIZE_OF_NOTIFICATION_ID;

        byte[] notificationMessage;

        if(mEventId.intValue() == EventId.EVENT_ID_REMOVED) {

            notificationMessage = new byte[index];
            System.arraycopy(tempBytes, 0, notificationMessage, 0 , index);
        } else {
            // data must be an IncomingCallMonitor.IncomingCallInfo; its contact field becomes the
            // title.
            if(data == null) return null;

            IncomingCallMonitor.IncomingCallInfo incomingCallInfo
                    = (IncomingCallMonitor.IncomingCallInfo)data;

            StringBuffer titleStrBuffer = new StringBuffer();
            titleStrBuffer = Utils.appendText(titleStrBuffer, incomingCallInfo.contact);

            StringBuffer subtitleStrBuffer = new StringBuffer();

            StringBuffer bodyStrBuffer = new StringBuffer();
            // The body is a fixed resource string, not call-specific text. The app identifier is
            // this application's own label, read through labelRes.
            bodyStrBuffer.append(mContext.getString(R.string.waiting_call_notification_body_text));

            StringBuffer appIdentifierStrBuffer = new StringBuffer();
            appIdentifierStrBuffer.append(mContext.getString(mContext.getApplicationInfo().labelRes));

            LogUtils.LOGD(TAG, "CallNotification() Title: " + TextUtils.getFirstChar(titleStrBuffer +""));
            LogUtils.LOGD(TAG, "CallNotification() Body: " + TextUtils.getFirstChar(bodyStrBuffer+""));

            int messageSize;
            // Clamped to 65535, the uint16 maximum, as in StatusBarNotification.
            if((bodyStrBuffer.toString().getBytes().length) > 65535) {
                messageSize = 65535;
            } else {
                messageSize = bodyStrBuffer.toString().getBytes().length;
            }

            // Attribute id
            tempBytes[index++] = AttributeId.AppIdentifier;
            // Each attribute is an id byte, a uint16 length, then the bytes. App identifier, title
            // and body are capped at their protocol maximums before copying.
            int length = appIdentifierStrBuffer.toString().getBytes().length;
            if(length > Notification.SIZE_OF_MAXIMUM_APP_IDENTIFIER) length = Notification.SIZE_OF_MAXIMUM_APP_IDENTIFIER;
            System.arraycopy(Utils.intToUint16Bytes(length), 0, tempBytes, index, Notification.SIZE_OF_ATTRIBUTE_LENGTH);
            index += Notification.SIZE_OF_ATTRIBUTE_LENGTH;
            System.arraycopy(appIdentifierStrBuffer.toString().getBytes(), 0, tempBytes, index, length);
            index += length;

            // Attribute id
            tempBytes[index++] = AttributeId.Title;
            length = titleStrBuffer.toString().getBytes().length;
            if(length > Notification.SIZE_OF_MAXIMUM_TITLE) length = Notification.SIZE_OF_MAXIMUM_TITLE;
            System.arraycopy(Utils.intToUint16Bytes(length), 0, tempBytes, index, Notification.SIZE_OF_ATTRIBUTE_LENGTH);
            index += Notification.SIZE_OF_ATTRIBUTE_LENGTH;
            System.arraycopy(titleStrBuffer.toString().getBytes(), 0, tempBytes, index, length);
            index += length;

            // Attribute id
            tempBytes[index++] = AttributeId.Subtitle;
            // The subtitle is always empty here, so this writes a zero length and needs no cap
            // check.
            length = subtitleStrBuffer.toString().getBytes().length;
            System.arraycopy(Utils.intToUint16Bytes(length), 0, tempBytes, index, Notification.SIZE_OF_ATTRIBUTE_LENGTH);
            index += Notification.SIZE_OF_ATTRIBUTE_LENGTH;
            System.arraycopy(subtitleStrBuffer.toString().getBytes(), 0, tempBytes, index, length);
            index += length;

            // Attribute id
            tempBytes[index++] = AttributeId.MessageSize;
            // The clamped body size is written as the text form of Utils.int2Ascii(messageSize),
            // with that text's byte count as the attribute length.
            length = String.valueOf(Utils.int2Ascii(messageSize)).getBytes().length;
            System.arraycopy(Utils.intToUint16Bytes(length), 0, tempBytes, index, Notification.SIZE_OF_ATTRIBUTE_LENGTH);
            index += Notification.SIZE_OF_ATTRIBUTE_LENGTH;
            System.arraycopy(String.valueOf(Utils.int2Ascii(messageSize)).getBytes(), 0, tempBytes, index, length);
            index += length;

            // Attribute id
            tempBytes[index++] = AttributeId.Body;
            length = bodyStrBuffer.toString().getBytes().length;
            if(length > Notification.SIZE_OF_MAXIMUM_BODY) length = Notification.SIZE_OF_MAXIMUM_BODY;
            System.arraycopy(Utils.intToUint16Bytes(length), 0, tempBytes, index, Notification.SIZE_OF_ATTRIBUTE_LENGTH);
            index += Notification.SIZE_OF_ATTRIBUTE_LENGTH;
            System.arraycopy(bodyStrBuffer.toString().getBytes(), 0, tempBytes, index, length);
            index += length;

            // Attribute id
            tempBytes[index++] = AttributeId.Date;
            // The date attribute always has length SIZE_OF_DATE and is filled from
            // Utils.getNotificationDate().
            length = Notification.SIZE_OF_DATE;
            System.arraycopy(Utils.intToUint16Bytes(length), 0, tempBytes, index, Notification.SIZE_OF_ATTRIBUTE_LENGTH);
            index += Notification.SIZE_OF_ATTRIBUTE_LENGTH;
            System.arraycopy(Utils.getNotificationDate(), 0, tempBytes, index, length);
            index += length;

            // Trims the scratch buffer down to the bytes actually written.
            notificationMessage = new byte[index];
            System.arraycopy(tempBytes, 0, notificationMessage, 0 , index);
        }

        return notificationMessage;
    }
}
