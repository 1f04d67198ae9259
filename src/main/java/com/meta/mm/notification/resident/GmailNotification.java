/*
 * Builds the byte payloads that report status-bar notifications in the email category, through one
 * lazily made instance. buildNotification reads a StatusBarNotification's extras into title,
 * subtitle and body text and lays them out as a four-byte header, a four-byte id and six
 * attributes, each an id byte, a two-byte length and the value bytes, with the unread count from
 * GmailMonitor in the header's category-number byte. buildRemoveNotification returns only the
 * 8-byte header and id with event id REMOVED. Both methods take a new id from the mNotificationUid
 * counter shared through BaseNotification on every call, so each call, removals included, consumes
 * an id.
 */
package com.meta.mm.notification.resident;

import static com.meta.mm.utils.LogUtils.LOGD;
import static com.meta.mm.utils.LogUtils.LOGV;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.service.notification.StatusBarNotification;

import com.meta.mm.R;
import com.meta.mm.monitor.GmailMonitor;
import com.meta.mm.notification.Notification;
import com.meta.mm.utils.LogUtils;
import com.meta.mm.utils.TextUtils;
import com.meta.mm.utils.Utils;

/**
 * Gmail notification.
 */
public class GmailNotification extends BaseNotification {

    /** tag. */
    private static final String TAG = LogUtils.makeLogTag(GmailNotification.class);

    /** unique gmail instance. */
    private static GmailNotification sInstance;
    /** instance of this GmailNotification.
     * @param context of gmail notification.
     * @return this gmail instance
     */
    public static BaseNotification getInstance(final Context context) {
        // The instance is made on the first call only; the context passed on later calls is
        // ignored.
        if (sInstance == null) {
            sInstance = new GmailNotification(context);
        }

        return sInstance;
    }

    /**
     * constructor of gmail notification.
     * @param context of gmail notification.
     */
    protected GmailNotification(final Context context) {
        super(context);

        // Id 2 is the key under which send stores this type's payloads.
        mId = 2L;
        mName = mContext.getString(R.string.gmail_notification_name);
        mDescription = mContext.getString(R.string.gmail_notification_desc);

        mIsSupported = true;
        mCategoryId = CategoryId.CATEGORY_ID_EMAIL;
        mEventFlag = EventFlag.EVENT_FLAG_IMPORTANT;
    }

    /**
     * to build notification to remove display of gmail notification.
     * @return notification bytes array of GmailNotification that want to remove notification.
     * @throws IllegalArgumentException if the argument is invalid
     */
    public byte[] buildRemoveNotification() throws IllegalArgumentException {
        // The header matches buildNotification's except that the event id is always REMOVED and
        // the category number is fixed at 0; the result is always 8 bytes.
        final byte[] notification = new byte[Notification.SIZE_OF_MAXIMUM_NOTIFICATION];
        mEventId = EventId.EVENT_ID_REMOVED;
        int offset = 0;

        notification[offset++] = mEventId.byteValue();
        notification[offset++] = mEventFlag.byteValue();
        notification[offset++] = mCategoryId.byteValue();
        notification[offset++] = 0; // category number

        // set content id
        final byte[] gmailNotificationId = Utils.longToUint32Bytes(++mNotificationUid);
        // The id is a fresh counter value, e.g. 7 becomes 8, not the id of an earlier added
        // notification.
        System.arraycopy(gmailNotificationId, 0, notification, offset, Notification.SIZE_OF_NOTIFICATION_ID);
        LOGD(TAG, "notification id: " + mNotificationUid);
        offset += Notification.SIZE_OF_NOTIFICATION_ID;

        final byte[] message = new byte[offset];
        System.arraycopy(notification, 0, message, 0, offset);
        return message;
    }

    /**
     * Lint's API-level check is turned off for the StatusBarNotification and extras calls below.
     */
    @SuppressLint("NewApi")
    @Override
    public byte[] buildNotification(final Object object, final boolean isAdded)
            throws IllegalArgumentException {

        final byte[] notification = new byte[Notification.SIZE_OF_MAXIMUM_NOTIFICATION];
        // The unread count is read on each build, so it reflects GmailMonitor at that moment, for
        // removals too.
        final int numberOfUnreadGmail =
                GmailMonitor.getInstance(mContext).getUnreadMessageCounter();
        LOGD(TAG, "Total unread gmail number is: " + numberOfUnreadGmail);
        mEventId = (isAdded) ? EventId.EVENT_ID_ADDED : EventId.EVENT_ID_REMOVED;
        int offset = 0;

        notification[offset++] = mEventId.byteValue();
        notification[offset++] = mEventFlag.byteValue();
        notification[offset++] = mCategoryId.byteValue();
        // The count is clamped to 255 before the byte cast, e.g. 300 unread gives 255.
        notification[offset++] = (byte) Math.min(numberOfUnreadGmail, 255); // category number

        // set content id
        final byte[] gmailNotificationId = Utils.longToUint32Bytes(++mNotificationUid);
        // The counter is pre-incremented before any early return, so a removal or a null object
        // also consumes an id.
        System.arraycopy(gmailNotificationId, 0, notification, offset, Notification.SIZE_OF_NOTIFICATION_ID);
        LOGD(TAG, "notification id: " + mNotificationUid);
        offset += Notification.SIZE_OF_NOTIFICATION_ID;

        // A removal stops after the 8 header and id bytes; its category-number byte still holds
        // the unread count.
        if (mEventId == EventId.EVENT_ID_REMOVED) {
            byte[] message = new byte[offset];
            System.arraycopy(notification, 0, message, 0, offset);
            return message;
        }

        // Null data on an addition yields null, which makes send log a warning.
        if (object == null) {
            return null;
        }

        StringBuffer title = new StringBuffer();
        StringBuffer subtitle = new StringBuffer();
        StringBuffer body = new StringBuffer();
        StringBuffer appIdentifier = new StringBuffer();

        // Any object other than a StatusBarNotification makes this cast throw ClassCastException.
        final StatusBarNotification statusBarNotification = (StatusBarNotification) object;
        // A non-empty EXTRA_TEXT_LINES array selects the multi-line layout; a null or empty one
        // falls through to the single-line fields.
        if (statusBarNotification.getNotification().extras
                .getCharSequenceArray(android.app.Notification.EXTRA_TEXT_LINES) != null
                && statusBarNotification.getNotification().extras
                .getCharSequenceArray(android.app.Notification.EXTRA_TEXT_LINES).length > 0) {
            // multiple line ...
            LOGD(TAG, "Multiple lines");
            // In this layout the title is the posting app's label; if its package isn't found, the
            // stack trace is printed and the title stays empty.
            try {
                title.append(getApplicationLabel(statusBarNotification));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // EXTRA_TITLE moves down to the subtitle in this layout.
            CharSequence extraTitle = (CharSequence) statusBarNotification.getNotification().extras
                    .get(android.app.Notification.EXTRA_TITLE);

            if (!TextUtils.isEmpty(extraTitle)) {
                subtitle = Utils.appendText(subtitle, extraTitle);
            }

            // Each non-empty line is appended with a trailing newline, e.g. lines a and b give a
            // body of a, newline, b, newline.
            for (final CharSequence line : statusBarNotification.getNotification()
                    .extras.getCharSequenceArray(android.app.Notification.EXTRA_TEXT_LINES)) {
                if (!TextUtils.isEmpty(line)) {
                    LOGD(TAG, "onNotificationPosted notification has extra: EXTRA_TEXT_LINES "
                            + TextUtils.getFirstChar("" + line));
                    body = Utils.appendText(body, line + "\n");
                }
            }
        } else {
            // Single-line layout: EXTRA_TITLE is the title, EXTRA_SUB_TEXT the subtitle, and
            // EXTRA_TEXT then EXTRA_INFO_TEXT the body, each non-empty one followed by a newline.
            LOGD(TAG, "single line");
            CharSequence extraTitle = (CharSequence) statusBarNotification.getNotification().extras
                    .get(android.app.Notification.EXTRA_TITLE);

            if (!TextUtils.isEmpty(extraTitle)) {
                title = Utils.appendText(title, extraTitle);
            }

            CharSequence extraSubText = (CharSequence) statusBarNotification.getNotification()
                    .extras.get(android.app.Notification.EXTRA_SUB_TEXT);

            if (!TextUtils.isEmpty(extraSubText)) {
                LOGD(TAG, "onNotificationPosted notification has extra: EXTRA_SUB_TEXT "
                        + TextUtils.getFirstChar("" + extraSubText));
                subtitle = Utils.appendText(subtitle, extraSubText + "\n");
            }

            CharSequence extraText = (CharSequence) statusBarNotification.getNotification().extras
                    .get(android.app.Notification.EXTRA_TEXT);
            if (!TextUtils.isEmpty(extraText)) {
                LOGD(TAG, "onNotificationPosted notification has extra: EXTRA_TEXT "
                        + TextUtils.getFirstChar("" + extraText));
                body = Utils.appendText(body, extraText + "\n");
            }

            CharSequence extraInfoText = (CharSequence) statusBarNotification.getNotification()
                    .extras.get(android.app.Notification.EXTRA_INFO_TEXT);
            if (!TextUtils.isEmpty(extraInfoText)) {
                LOGD(TAG, "onNotificationPosted notification has extra: EXTRA_INFO_TEXT "
                        + TextUtils.getFirstChar("" + extraInfoText));
                body = Utils.appendText(body, extraInfoText + "\n");
            }
        }

        LOGV(TAG, "GmailNotification() Title: " + TextUtils.getFirstChar("" + title));
        LOGV(TAG, "GmailNotification() SubTitle: " + TextUtils.getFirstChar("" + subtitle));
        LOGV(TAG, "GmailNotification() Body: " + TextUtils.getFirstChar("" + body));

        final int sizeOfMessage;
        // The reported size is the whole body's byte count capped at 65535, taken before the body
        // is cut to 128 bytes, e.g. 300 bytes reports 300.
        if (body.toString().getBytes().length > 65535) {
            sizeOfMessage = 65535;
        } else {
            sizeOfMessage = body.toString().getBytes().length;
        }

        // The package name is first cut to 64 characters; the byte check below caps the copy at 64
        // bytes again, because one character can take more than one byte.
        if (statusBarNotification.getPackageName().length()
                > Notification.SIZE_OF_MAXIMUM_APP_IDENTIFIER) {
            appIdentifier.append(
                    statusBarNotification.getPackageName().substring(
                            0, Notification.SIZE_OF_MAXIMUM_APP_IDENTIFIER));
        } else {
            appIdentifier.append(statusBarNotification.getPackageName());
        }

        // app identifier
        notification[offset++] = AttributeId.AppIdentifier;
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
        int sizeOfSubtitle = 0;
        // Here the subtitle is capped, at its first 64 bytes.
        if (subtitle.toString().getBytes().length > Notification.SIZE_OF_MAXIMUM_SUBTITLE) {
            sizeOfSubtitle = Notification.SIZE_OF_MAXIMUM_SUBTITLE;
        } else {
            sizeOfSubtitle = subtitle.toString().getBytes().length;
        }

        System.arraycopy(Utils.intToUint16Bytes(sizeOfSubtitle), 0, notification, offset,
                Notification.SIZE_OF_ATTRIBUTE_LENGTH);
        offset += Notification.SIZE_OF_ATTRIBUTE_LENGTH;
        System.arraycopy(subtitle.toString().getBytes(), 0, notification, offset, sizeOfSubtitle);
        offset += sizeOfSubtitle;

        // message size
        notification[offset++] = AttributeId.MessageSize;
        // The size is sent as text from Utils.int2Ascii; the length field carries that text's byte
        // count.
        final byte[] messageSizeArray = String.valueOf(Utils.int2Ascii(sizeOfMessage)).getBytes();

        System.arraycopy(Utils.intToUint16Bytes(messageSizeArray.length), 0, notification, offset,
                Notification.SIZE_OF_ATTRIBUTE_LENGTH);
        offset += Notification.SIZE_OF_ATTRIBUTE_LENGTH;
        System.arraycopy(messageSizeArray, 0, notification, offset, messageSizeArray.length);
        offset += messageSizeArray.length;

        // body
        notification[offset++] = AttributeId.Body;
        int sizeOfBody = 0;
        // A body over 128 bytes is cut to its first 128 bytes, which can split a line or a
        // multi-byte character.
        if (body.toString().getBytes().length > Notification.SIZE_OF_MAXIMUM_BODY) {
            sizeOfBody = Notification.SIZE_OF_MAXIMUM_BODY;
        } else {
            sizeOfBody = body.toString().getBytes().length;
        }

        System.arraycopy(Utils.intToUint16Bytes(sizeOfBody), 0, notification, offset,
                Notification.SIZE_OF_ATTRIBUTE_LENGTH);
        offset += Notification.SIZE_OF_ATTRIBUTE_LENGTH;
        System.arraycopy(body.toString().getBytes(), 0, notification, offset, sizeOfBody);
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

        // The returned length is the 8 header and id bytes plus, for each of the six attributes, 3
        // bytes of id and length and its value bytes.
        final byte[] messageResult = new byte[offset];
        System.arraycopy(notification, 0, messageResult, 0, offset);

        return messageResult;
    }

    /** get the appliation label of notification.
     * @param sbNotification of status bar.
     * @return the application label input param provides
     * @throws PackageManager.NameNotFoundException exception of not found package
     * */
    private String getApplicationLabel(
            final StatusBarNotification sbNotification) throws
            PackageManager.NameNotFoundException {

        // Looks up the package's ApplicationInfo with flags 0 and returns its label; a
        // NameNotFoundException from getApplicationInfo goes to the caller, which then leaves the
        // title empty.
        PackageManager packageManager = mContext.getPackageManager();
        assert packageManager != null;
        ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
                sbNotification.getPackageName(), 0);
        return (String) packageManager.getApplicationLabel(applicationInfo);
    }

}
