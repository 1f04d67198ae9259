/*
 * Turns status bar notifications posted by other apps into byte messages laid out by
 * BaseNotification, through one lazily created shared instance. buildNotification writes a
 * four-byte header and a 32-bit id drawn from the mNotificationUid counter. A removal ends there.
 * An addition reads title and body text from the notification's extras (or from its ticker text on
 * older releases), then appends app identifier, title, subtitle, message size, body and date
 * attributes. getApplicationLabel gives the posting app's display name for the title, and the
 * method returns null when there is no data or no text to send.
 */
package com.meta.mm.notification.resident;

import android.app.Notification;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.meta.mm.R;
import com.meta.mm.utils.LogUtils;
import com.meta.mm.utils.TextUtils;
import com.meta.mm.utils.Utils;

public class StatusBarNotification extends BaseNotification {

    private static StatusBarNotification sInstance;

    /**
     * Creates the instance on the first call and returns that same object afterwards, so the
     * Context passed on later calls is ignored.
     */
    public static BaseNotification getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new StatusBarNotification(context);
        }
        return sInstance;
    }

    protected StatusBarNotification(Context context) {
        super(context);
        // Sets the fixed identity and metadata for this notification type. mIsSupported is true
        // only on API 18 (JELLY_BEAN_MR2) and later.
        mId = 0x0004l;
        mName = mContext.getString(R.string.status_bar_notification_name);
        mDescription = mContext.getString(R.string.status_bar_notification_desc);
        mIsSupported = Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2;
        mCategoryId = CategoryId.CATEGORY_ID_OTHER;
        mEventFlag = EventFlag.EVENT_FLAG_IMPORTANT;
    }

    @Override
    public byte[] buildNotification(Object data, boolean isAdded) {

        // 0 when the notification is added, 2 when it is removed
        mEventId = isAdded ? EventId.EVENT_ID_ADDED : EventId.EVENT_ID_REMOVED;

        // Scratch buffer sized to the protocol maximum; index tracks the write position, and the
        // final message is copied out at exactly index bytes.
        byte[] tempBytes = new byte[SIZE_OF_MAXIMUM_NOTIFICATION];

        int index = 0;

        // The header is the event id, the event flag and the category id, then a fourth byte that
        // is always written as zero.
        tempBytes[index++] = mEventId.byteValue();
        tempBytes[index++] = mEventFlag.byteValue();
        tempBytes[index++] = mCategoryId.byteValue();
        tempBytes[index++] = 0x00;

        // The counter advances on every call, whether the notification was added or removed, and
        // before the null returns below, so a call that later returns null still uses up an id. A
        // removal therefore gets a fresh id, not the one sent when the notification was added.
        mNotificationUid++;

        // The id is written as an unsigned 32-bit value spanning SIZE_OF_NOTIFICATION_ID bytes.
        System.arraycopy(Utils.longToUint32Bytes(mNotificationUid), 0, tempBytes, index, SIZE_OF_NOTIFICATION_ID);
        LogUtils.LOGD(TAG, "notification id: " + mNotificationUid);
        index += SIZE_OF_NOTIFICATION_ID;

        byte[] notificationMessage;

        // A removal message is only the header plus the id; data is never read on this path.
        if(mEventId.intValue() == EventId.EVENT_ID_REMOVED) {
            notificationMessage = new byte[index];
            System.arraycopy(tempBytes, 0, notificationMessage, 0, index);
        } else {
            if(data == null) return null;

            StringBuffer titleStrBuffer = new StringBuffer();
            StringBuffer subtitleStrBuffer = new StringBuffer();
            StringBuffer bodyStrBuffer = new StringBuffer();
            StringBuffer appIdentifierStrBuffer = new StringBuffer();

            // data must be the platform's android.service.notification.StatusBarNotification; any
            // other non-null type throws ClassCastException here.
            android.service.notification.StatusBarNotification statusBarNotification =
                    ((android.service.notification.StatusBarNotification)data);

            // Above API 18, text comes from the extras Bundle. On API 18 itself the else branch
            // uses the app label and the ticker text instead.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
                /*
                 *  Try to get the different lines of the notification.
                 *  This will fail for all the status bar notifications that only use the single
                 *  line method.
                 */
                if (statusBarNotification.getNotification().extras.
                        getCharSequenceArray(Notification.EXTRA_TEXT_LINES) != null
                        && statusBarNotification.getNotification().extras.
                        getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length > 0 ) {
                    LogUtils.LOGV(TAG, "Multiple lines");
                    try {
                        // In the multi-line case, the app label becomes the title and EXTRA_TITLE
                        // becomes the first line of the body. If the package lookup fails, the
                        // title stays empty.
                        titleStrBuffer.append(getApplicationLabel(statusBarNotification));
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    CharSequence title = (CharSequence) statusBarNotification.getNotification().extras.
                            get(Notification.EXTRA_TITLE);
                    if (!TextUtils.isEmpty(title)) {
                        bodyStrBuffer = Utils.appendText(bodyStrBuffer, title);
                        // A newline is added only when the buffer holds text after the append, so
                        // an empty body never starts with a bare newline.
                        if (!bodyStrBuffer.toString().isEmpty()) {
                            bodyStrBuffer.append("\n");
                        }
                    }
                    /*
                     *   Join each line in to a block of text, appending "\n" after each line.
                     */
                    for (CharSequence lineOfText : statusBarNotification.getNotification()
                            .extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)) {
                        // Empty lines are skipped, so they add neither text nor a newline to the
                        // body.
                        if(!TextUtils.isEmpty(lineOfText)){
                            LogUtils.LOGV(TAG, "onNotificationPosted notification has extra: " +
                                    "EXTRA_TEXT_LINES " +
                                    TextUtils.getFirstChar(lineOfText + ""));
                            bodyStrBuffer =  Utils.appendText(bodyStrBuffer, lineOfText);
                            if (!bodyStrBuffer.toString().isEmpty()) {
                                bodyStrBuffer.append("\n");
                            }
                        }
                    }
                }
                /*
                 * Single line notification.
                 */
                else {
                    LogUtils.LOGV(TAG, "single line");

                    /* Title */
                    CharSequence title = (CharSequence) statusBarNotification.getNotification().
                            extras.get(Notification.EXTRA_TITLE);
                    // In the single-line case, EXTRA_TITLE is the title and the app label is not
                    // used. Sub text, text and info text go into the body in that order, each
                    // followed by a newline when present.
                    if (!TextUtils.isEmpty(title)) {
                        titleStrBuffer = Utils.appendText(titleStrBuffer, title);
                    }
                    /* Append the sub text */
                    CharSequence extra_sub_text = (CharSequence) statusBarNotification.getNotification().
                            extras.get(Notification.EXTRA_SUB_TEXT);
                    if(!TextUtils.isEmpty(extra_sub_text)) {
                        LogUtils.LOGV(TAG, "onNotificationPosted notification has extra: " +
                                "EXTRA_SUB_TEXT " +
                                TextUtils.getFirstChar(extra_sub_text+""));
                        bodyStrBuffer = Utils.appendText(bodyStrBuffer, extra_sub_text);
                        if (!bodyStrBuffer.toString().isEmpty()) {
                            bodyStrBuffer.append("\n");
                        }
                    }
                    /* Append the text field */
                    CharSequence extra_text = (CharSequence) statusBarNotification.getNotification().
                            extras.get(Notification.EXTRA_TEXT);
                    if (!TextUtils.isEmpty(extra_text)) {
                        LogUtils.LOGV(TAG, "onNotificationPosted notification has extra: " +
                                "EXTRA_TEXT " + TextUtils.getFirstChar(extra_text+""));
                        bodyStrBuffer = Utils.appendText(bodyStrBuffer, extra_text);
                        if (!bodyStrBuffer.toString().isEmpty()) {
                            bodyStrBuffer.append("\n");
                        }
                    }
                    /* Append the info text */
                    CharSequence info_text = (CharSequence) statusBarNotification.getNotification().
                            extras.get(Notification.EXTRA_INFO_TEXT);
                    if(!TextUtils.isEmpty(info_text)) {
                        LogUtils.LOGV(TAG, "onNotificationPosted notification has extra: " +
                                "EXTRA_INFO_TEXT " +
                                TextUtils.getFirstChar(info_text+""));
                        bodyStrBuffer = Utils.appendText(bodyStrBuffer, info_text);
                        if (!bodyStrBuffer.toString().isEmpty()) {
                            bodyStrBuffer.append("\n");
                        }
                    }
                }
            } else {
                try {
                    // Before API 18, the title is the app label and the whole body is the ticker
                    // text plus a newline.
                    titleStrBuffer = titleStrBuffer.append(getApplicationLabel(statusBarNotification));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                if (!TextUtils.isEmpty(statusBarNotification.getNotification().tickerText)) {
                    bodyStrBuffer = Utils.appendText(bodyStrBuffer, statusBarNotification.getNotification().tickerText + "\n");
                }
            }

            // The package name is cut to SIZE_OF_MAXIMUM_APP_IDENTIFIER characters. The byte cap
            // applied when the attribute is written limits it again by encoded length.
            if (statusBarNotification.getPackageName().length() > SIZE_OF_MAXIMUM_APP_IDENTIFIER) {
                appIdentifierStrBuffer.append(statusBarNotification.getPackageName().substring(0, SIZE_OF_MAXIMUM_APP_IDENTIFIER));
            } else {
                appIdentifierStrBuffer.append(statusBarNotification.getPackageName());
            }

            LogUtils.LOGV(TAG, "StatusBarNotification() Title: "
                    + TextUtils.getFirstChar(titleStrBuffer+"")
                    + ", Title length: " + titleStrBuffer.toString().length());
            LogUtils.LOGV(TAG, "StatusBarNotification() Body: "
                    + TextUtils.getFirstChar(bodyStrBuffer+"")
                    + ", Body length: " + bodyStrBuffer.toString().length());

            // With neither a title nor a body there is nothing to show, so the method returns
            // null. The uid counter has already advanced by this point.
            if(bodyStrBuffer.toString().length() == 0 && titleStrBuffer.toString().length() == 0) {
                LogUtils.LOGD(TAG, "There is no text in this notification title and body...");
                return null;
            }

            int messageSize;

            // messageSize is the full encoded body length clamped to 65535, the largest uint16;
            // for example, a 70000-byte body reports 65535. It does not follow the
            // SIZE_OF_MAXIMUM_BODY cap applied to the body attribute below, so it can exceed the
            // number of body bytes actually sent.
            if((bodyStrBuffer.toString().getBytes().length) > 65535) {
                messageSize = 65535;
            } else {
                messageSize = bodyStrBuffer.toString().getBytes().length;
            }

            // Attribute id
            tempBytes[index++] = AttributeId.AppIdentifier;
            // Each attribute is an id byte, then a uint16 length in SIZE_OF_ATTRIBUTE_LENGTH
            // bytes, then that many bytes of data. Attributes appear in a fixed order: app
            // identifier, title, subtitle, message size, body, date.
            int length = appIdentifierStrBuffer.toString().getBytes().length;
            if(length > SIZE_OF_MAXIMUM_APP_IDENTIFIER) length = SIZE_OF_MAXIMUM_APP_IDENTIFIER;
            System.arraycopy(Utils.intToUint16Bytes(length), 0, tempBytes, index, SIZE_OF_ATTRIBUTE_LENGTH);
            index += SIZE_OF_ATTRIBUTE_LENGTH;
            // Only the first length bytes of the encoded string are copied, so a capped value is
            // cut by bytes, not by characters.
            System.arraycopy(appIdentifierStrBuffer.toString().getBytes(), 0, tempBytes, index, length);
            index += length;

            // Attribute id
            tempBytes[index++] = AttributeId.Title;
            length = titleStrBuffer.toString().getBytes().length;
            if(length > SIZE_OF_MAXIMUM_TITLE) length = SIZE_OF_MAXIMUM_TITLE;
            System.arraycopy(Utils.intToUint16Bytes(length), 0, tempBytes, index, SIZE_OF_ATTRIBUTE_LENGTH);
            index += SIZE_OF_ATTRIBUTE_LENGTH;
            System.arraycopy(titleStrBuffer.toString().getBytes(), 0, tempBytes, index, length);
            index += length;

            // Attribute id
            tempBytes[index++] = AttributeId.Subtitle;
            // Nothing in this class fills the subtitle, so this attribute always has length zero.
            length = subtitleStrBuffer.toString().getBytes().length;
            if(length > SIZE_OF_MAXIMUM_SUBTITLE) length = SIZE_OF_MAXIMUM_SUBTITLE;
            System.arraycopy(Utils.intToUint16Bytes(length), 0, tempBytes, index, SIZE_OF_ATTRIBUTE_LENGTH);
            index += SIZE_OF_ATTRIBUTE_LENGTH;
            System.arraycopy(subtitleStrBuffer.toString().getBytes(), 0, tempBytes, index, length);
            index += length;

            // Attribute id
            tempBytes[index++] = AttributeId.MessageSize;
            // The message size is sent as text: the clamped count is passed through
            // Utils.int2Ascii, and the bytes of its String.valueOf form are written, with their
            // own byte count as the attribute length.
            length = String.valueOf(Utils.int2Ascii(messageSize)).getBytes().length;
            System.arraycopy(Utils.intToUint16Bytes(length), 0, tempBytes, index, SIZE_OF_ATTRIBUTE_LENGTH);
            index += SIZE_OF_ATTRIBUTE_LENGTH;
            System.arraycopy(String.valueOf(Utils.int2Ascii(messageSize)).getBytes(), 0, tempBytes, index, length);
            index += length;

            // Attribute id
            tempBytes[index++] = AttributeId.Body;
            length = bodyStrBuffer.toString().getBytes().length;
            if(length > SIZE_OF_MAXIMUM_BODY) length = SIZE_OF_MAXIMUM_BODY;
            System.arraycopy(Utils.intToUint16Bytes(length), 0, tempBytes, index, SIZE_OF_ATTRIBUTE_LENGTH);
            index += SIZE_OF_ATTRIBUTE_LENGTH;
            System.arraycopy(bodyStrBuffer.toString().getBytes(), 0, tempBytes, index, length);
            index += length;

            // Attribute id
            tempBytes[index++] = AttributeId.Date;
            // The date attribute always has length SIZE_OF_DATE and is filled from
            // Utils.getNotificationDate().
            length = SIZE_OF_DATE;
            System.arraycopy(Utils.intToUint16Bytes(length), 0, tempBytes, index, SIZE_OF_ATTRIBUTE_LENGTH);
            index += SIZE_OF_ATTRIBUTE_LENGTH;
            System.arraycopy(Utils.getNotificationDate(), 0, tempBytes, index, length);
            index += length;

            // Trims the scratch buffer down to the bytes actually written.
            notificationMessage = new byte[index];
            System.arraycopy(tempBytes, 0, notificationMessage, 0 , index);
        }

        return notificationMessage;
    }

    /**
     * Utility to get the application label name from the package name.
     * @throws android.content.pm.PackageManager.NameNotFoundException
     */
    private String getApplicationLabel (android.service.notification.StatusBarNotification statusBarNotification)
            throws PackageManager.NameNotFoundException{
        // Looks up the posting package's ApplicationInfo with no flags and returns its label as a
        // String. It throws NameNotFoundException when the package is not found; both callers
        // catch this and leave the title empty.
        final PackageManager pm = mContext.getPackageManager();
        assert pm != null;
        ApplicationInfo app = pm.getApplicationInfo(
                statusBarNotification.getPackageName(), 0);
        return (String) pm.getApplicationLabel(app);
    }
}
