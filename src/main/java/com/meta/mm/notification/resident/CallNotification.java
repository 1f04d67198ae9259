/*
 * Builds the byte payloads that announce an incoming phone call being added or removed, through
 * one lazily made instance. BaseNotification.send calls buildNotification and stores any non-empty
 * result; a null return makes send log a warning instead. Every payload starts with four header
 * bytes and a four-byte id. An added call then carries six attributes, each one id byte, a
 * two-byte length and that many value bytes. The id comes from mNotificationUid, which is static
 * in BaseNotification and so shared with every subclass, and is kept in sIncomingPhoneCallId so
 * the later removal names the same call.
 */
package com.meta.mm.notification.resident;

import static com.meta.mm.utils.LogUtils.LOGD;

import android.content.Context;

import com.meta.mm.R;
import com.meta.mm.monitor.IncomingCallMonitor;
import com.meta.mm.notification.Notification;
import com.meta.mm.utils.LogUtils;
import com.meta.mm.utils.TextUtils;
import com.meta.mm.utils.Utils;

/**
 * Call notification.
 */
public class CallNotification extends BaseNotification {

    /** tag. */
    private static final String TAG = LogUtils.makeLogTag(CallNotification.class);
    /** incoming phone call. */
    private static long sIncomingPhoneCallId = -1;

    /** unique callNotification instance. */
    private static CallNotification sInstance;

    /** get call notification instance.
     * @param context of call notification.
     * @return base notification instance
     * */
    public static BaseNotification getInstance(final Context context) {
        // The instance is made on the first call only; the context passed on later calls is
        // ignored, so the first context's strings and resolver stay in use.
        if (sInstance == null) {
            sInstance = new CallNotification(context);
        }

        return sInstance;
    }

    /**
     * constructor of call notification.
     * @param context of call notification.
     */
    protected CallNotification(final Context context) {
        super(context);

        // Id 1 is the key that send passes, as text, to insertPayload for every call payload.
        mId = 1L;
        mName = mContext.getString(R.string.call_notification_name);
        mDescription = mContext.getString(R.string.call_notification_desc);

        mIsSupported = true;
        mCategoryId = CategoryId.CATEGORY_ID_INCOMING_CALL;
        mEventFlag = EventFlag.EVENT_FLAG_IMPORTANT;
    }

    /**
     * Returns 8 bytes for a removal, null when a removal has no earlier added call or an addition
     * has no data, else the full trimmed payload; the object must be an
     * IncomingCallMonitor.IncomingCallInfo or the cast below throws ClassCastException.
     */
    @Override
    public byte[] buildNotification(final Object object, final boolean isAdded)
            throws IllegalArgumentException {

        // The payload is written into a buffer of SIZE_OF_MAXIMUM_NOTIFICATION bytes and copied
        // out at its used length at the end; offset always points at the next free byte.
        final byte[] notification = new byte[Notification.SIZE_OF_MAXIMUM_NOTIFICATION];
        mEventId = (isAdded) ? EventId.EVENT_ID_ADDED : EventId.EVENT_ID_REMOVED;
        int offset = 0;

        notification[offset++] = mEventId.byteValue();
        notification[offset++] = mEventFlag.byteValue();
        notification[offset++] = mCategoryId.byteValue();
        notification[offset++] = 0; // category number

        // Each addition takes the next counter value, e.g. counter 4 gives id 5, and remembers it;
        // a removal reuses the remembered id, and nothing here resets it after a removal.
        if (isAdded) {
            mNotificationUid++;
            sIncomingPhoneCallId = mNotificationUid;
        } else if ((mEventId == EventId.EVENT_ID_REMOVED) && (sIncomingPhoneCallId == -1)) {
            // -1 is the start value, meaning no call has been added since the class was loaded.
            LOGD(TAG, "Invalid notification id...");
            return null;
        }

        // The id is the four bytes Utils.longToUint32Bytes gives, copied at offset 4 right after
        // the header.
        final byte[] incomingCallNotificationId = Utils.longToUint32Bytes(sIncomingPhoneCallId);

        System.arraycopy(incomingCallNotificationId, 0, notification, offset,
                Notification.SIZE_OF_NOTIFICATION_ID);

        LOGD(TAG, "Incoming call notification id: " + TextUtils.getFirstChar("" + sIncomingPhoneCallId));
        offset += Notification.SIZE_OF_NOTIFICATION_ID;

        // A removal ends after the id: header plus id make 8 bytes, copied into an array of
        // exactly that size.
        if (mEventId == EventId.EVENT_ID_REMOVED) {
            byte[] message = new byte[offset];
            System.arraycopy(notification, 0, message, 0, offset);
            return message;
        }

        // By this point an addition has already advanced the counter and stored the new id, so a
        // null object still uses up an id.
        if (object == null) {
            return null;
        }

        final IncomingCallMonitor.IncomingCallInfo info =
                (IncomingCallMonitor.IncomingCallInfo) object;

        // The title is the caller's contact text; the subtitle stays empty, so its attribute goes
        // out with length 0.
        StringBuffer title = new StringBuffer();
        title = Utils.appendText(title, info.contact);

        StringBuffer subtitle = new StringBuffer();

        StringBuffer messageBuffer = new StringBuffer();
        messageBuffer.append(
                mContext.getString(R.string.call_notification_body_text));

        StringBuffer appIdentifier = new StringBuffer();
        appIdentifier.append(mContext.getString(mContext.getApplicationInfo().labelRes));

        LOGD(TAG, "CallNotification() Title: " + TextUtils.getFirstChar("" + title));
        LOGD(TAG, "CallNotification() Body: " + TextUtils.getFirstChar("" + messageBuffer));

        final int sizeOfMessage;
        // The reported size is the whole body's byte count, capped at 65535, the largest unsigned
        // 16-bit value; e.g. a 200-byte body reports 200 here while only 128 bytes are copied
        // below.
        if (messageBuffer.toString().getBytes().length > 65535) {
            sizeOfMessage = 65535;
        } else {
            sizeOfMessage = messageBuffer.toString().getBytes().length;
        }

        // app identifier
        notification[offset++] = AttributeId.AppIdentifier;
        // Each length counts bytes from getBytes(), not characters, and a longer value is cut to
        // its first 64 bytes.
        int sizeOfAppIdentifier;
        if (appIdentifier.toString().getBytes().length
                > Notification.SIZE_OF_MAXIMUM_APP_IDENTIFIER) {
            sizeOfAppIdentifier = Notification.SIZE_OF_MAXIMUM_APP_IDENTIFIER;
        } else {
            sizeOfAppIdentifier = appIdentifier.toString().getBytes().length;
        }
        System.arraycopy(Utils.intToUint16Bytes(sizeOfAppIdentifier), 0, notification, offset,
                Notification.SIZE_OF_ATTRIBUTE_LENGTH);
        offset += Notification.SIZE_OF_ATTRIBUTE_LENGTH;
        System.arraycopy(appIdentifier.toString().getBytes(), 0, notification, offset,
                sizeOfAppIdentifier);
        offset += sizeOfAppIdentifier;

        // title
        notification[offset++] = AttributeId.Title;
        int sizeOfTitle;
        if (title.toString().getBytes().length > Notification.SIZE_OF_MAXIMUM_TITLE) {
            sizeOfTitle = Notification.SIZE_OF_MAXIMUM_TITLE;
        } else {
            sizeOfTitle = title.toString().getBytes().length;
        }

        System.arraycopy(Utils.intToUint16Bytes(sizeOfTitle), 0, notification, offset,
                Notification.SIZE_OF_ATTRIBUTE_LENGTH);
        offset += Notification.SIZE_OF_ATTRIBUTE_LENGTH;
        System.arraycopy(title.toString().getBytes(), 0, notification, offset, sizeOfTitle);
        offset += sizeOfTitle;

        // subtitle
        notification[offset++] = AttributeId.Subtitle;
        final int sizeOfSubtitle = subtitle.toString().getBytes().length;

        System.arraycopy(Utils.intToUint16Bytes(sizeOfSubtitle), 0, notification, offset,
                Notification.SIZE_OF_ATTRIBUTE_LENGTH);
        offset += Notification.SIZE_OF_ATTRIBUTE_LENGTH;
        System.arraycopy(subtitle.toString().getBytes(), 0, notification, offset, sizeOfSubtitle);
        offset += sizeOfSubtitle;

        // message size
        notification[offset++] = AttributeId.MessageSize;
        // The size goes out as text made by Utils.int2Ascii and String.valueOf; that text's byte
        // count, not the size itself, fills the length field.
        final byte[] messageSizeArray = String.valueOf(Utils.int2Ascii(sizeOfMessage)).getBytes();

        System.arraycopy(Utils.intToUint16Bytes(messageSizeArray.length), 0, notification, offset,
                Notification.SIZE_OF_ATTRIBUTE_LENGTH);
        offset += Notification.SIZE_OF_ATTRIBUTE_LENGTH;
        System.arraycopy(messageSizeArray, 0, notification, offset, messageSizeArray.length);
        offset += messageSizeArray.length;

        // message body
        notification[offset++] = AttributeId.Body;
        int sizeOfBody;
        if (messageBuffer.toString().getBytes().length > Notification.SIZE_OF_MAXIMUM_BODY) {
            sizeOfBody = Notification.SIZE_OF_MAXIMUM_BODY;
        } else {
            sizeOfBody = messageBuffer.toString().getBytes().length;
        }

        System.arraycopy(Utils.intToUint16Bytes(sizeOfBody), 0, notification, offset,
                Notification.SIZE_OF_ATTRIBUTE_LENGTH);
        offset += Notification.SIZE_OF_ATTRIBUTE_LENGTH;
        System.arraycopy(messageBuffer.toString().getBytes(), 0, notification, offset, sizeOfBody);
        offset += sizeOfBody;

        // date
        notification[offset++] = AttributeId.Date;
        // The date attribute always has length 15 and copies the first 15 bytes of
        // Utils.getNotificationDate().
        final int len = Notification.SIZE_OF_DATE;
        System.arraycopy(Utils.intToUint16Bytes(len), 0, notification, offset,
                Notification.SIZE_OF_ATTRIBUTE_LENGTH);
        offset += Notification.SIZE_OF_ATTRIBUTE_LENGTH;
        System.arraycopy(Utils.getNotificationDate(), 0, notification, offset, len);
        offset += len;

        // The returned length is the 8 header and id bytes plus, for each attribute, 3 bytes of id
        // and length and its value bytes.
        final byte[] messageResult = new byte[offset];
        System.arraycopy(notification, 0, messageResult, 0, offset);

        return messageResult;
    }

}
