/*
 * Turns a category's current item count into the byte frame of a resident notification. A subclass
 * supplies getCounter, usually through countRows on a content provider, and calls
 * buildCounterNotification from its own buildNotification. That method writes the header, appends
 * attributes only for an added notification, and trims the buffer to the bytes written. Each build
 * also overwrites mEventId and increments mNotificationUid on the instance.
 */
package com.meta.mm.notification.resident;

import static com.meta.mm.utils.LogUtils.LOGD;
import static com.meta.mm.utils.LogUtils.LOGW;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.meta.mm.utils.Utils;

import java.util.Arrays;

/**
 * Resident notification that carries a counter of its category (missed calls, unread messages) in
 * the header, so a removal or a connection refresh updates the watch's count.
 */
abstract class CounterNotification extends BaseNotification {

    protected CounterNotification(final Context context) {
        super(context);
    }

    /** @return current number of items of this category. */
    protected abstract int getCounter();

    /** @return number of rows of the uri matching the selection, 0 when they can't be read. */
    protected int countRows(final Uri uri, final String selection, final String[] selectionArgs) {
        Cursor cursor = null;
        try {
            // Only the _id column is projected, since nothing but the row count is used.
            cursor = mContext.getContentResolver().query(uri, new String[]{"_id"}, selection,
                    selectionArgs, null);
            return cursor != null ? cursor.getCount() : 0;
        } catch (SecurityException e) {
            LOGW(TAG, "Can't read " + uri + ": " + e);
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Builds the header (event, flag, category, counter, uid) and, for an added notification, the
     * attributes app identifier, title, subtitle, message size, body and date.
     */
    protected byte[] buildCounterNotification(final boolean isAdded, final CharSequence appIdentifier,
                                              final CharSequence title, final CharSequence body) {
        final byte[] notification = new byte[SIZE_OF_MAXIMUM_NOTIFICATION];
        mEventId = isAdded ? EventId.EVENT_ID_ADDED : EventId.EVENT_ID_REMOVED;
        final int counter = getCounter();
        LOGD(TAG, "Notification #" + mId + " counter: " + counter);
        int offset = 0;
        notification[offset++] = mEventId.byteValue();
        notification[offset++] = mEventFlag.byteValue();
        notification[offset++] = mCategoryId.byteValue();
        // The counter byte holds at most 255, so a count of 300 is written as 255 (0xFF).
        notification[offset++] = (byte) Math.min(counter, 255);
        // The uid is incremented before it is written, so each build, added or removed, carries a
        // value one above the one held before the call.
        System.arraycopy(Utils.longToUint32Bytes(++mNotificationUid), 0, notification, offset,
                SIZE_OF_NOTIFICATION_ID);
        offset += SIZE_OF_NOTIFICATION_ID;

        if (isAdded) {
            final byte[] bodyBytes = toAscii(body);
            // The message size is the full body length capped at 65535, taken before the body
            // attribute is cut to SIZE_OF_MAXIMUM_BODY, so it can be larger than the body bytes
            // actually written.
            final byte[] messageSize =
                    String.valueOf(Utils.int2Ascii(Math.min(bodyBytes.length, 65535))).getBytes();
            offset = putAttribute(notification, offset, AttributeId.AppIdentifier,
                    toAscii(appIdentifier), SIZE_OF_MAXIMUM_APP_IDENTIFIER);
            offset = putAttribute(notification, offset, AttributeId.Title, toAscii(title),
                    SIZE_OF_MAXIMUM_TITLE);
            // The subtitle is always written empty: its id byte and a zero length, with no value
            // bytes.
            offset = putAttribute(notification, offset, AttributeId.Subtitle, new byte[0], 0);
            offset = putAttribute(notification, offset, AttributeId.MessageSize, messageSize,
                    messageSize.length);
            offset = putAttribute(notification, offset, AttributeId.Body, bodyBytes,
                    SIZE_OF_MAXIMUM_BODY);
            offset = putAttribute(notification, offset, AttributeId.Date,
                    Utils.getNotificationDate(), SIZE_OF_DATE);
        }
        // Trims the fixed-size buffer to the bytes written; for a removal that is the four
        // one-byte header fields plus the SIZE_OF_NOTIFICATION_ID id bytes.
        return Arrays.copyOf(notification, offset);
    }

    private static byte[] toAscii(final CharSequence text) {
        // A null text becomes empty, so a missing title or body gives a zero-length attribute
        // rather than an exception.
        return Utils.appendText(new StringBuffer(), text == null ? "" : text).toString().getBytes();
    }

    /**
     * Writes one attribute as an id byte, a uint16 length, then the value, and returns the offset
     * just past it; a 30-byte title with a maximum of 20 is written with length 20 and only its
     * first 20 bytes.
     */
    private static int putAttribute(final byte[] buffer, int offset, final int attributeId,
                                    final byte[] value, final int maximumSize) {
        final int size = Math.min(value.length, maximumSize);
        buffer[offset++] = (byte) attributeId;
        System.arraycopy(Utils.intToUint16Bytes(size), 0, buffer, offset, SIZE_OF_ATTRIBUTE_LENGTH);
        offset += SIZE_OF_ATTRIBUTE_LENGTH;
        System.arraycopy(value, 0, buffer, offset, size);
        return offset + size;
    }
}
