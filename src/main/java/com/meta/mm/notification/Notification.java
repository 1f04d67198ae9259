package com.meta.mm.notification;

/**
 * Notification interface definition.
 */
public interface Notification {

    /** send data 1 byte. */
    int SIZE_OF_EVENT_ID = 1;
    /** send data 1 byte. */
    int SIZE_OF_FLAGS = 1;
    /** send data 1 byte. */
    int SIZE_OF_CATEGORY_ID = 1;
    /** send data 1 byte. */
    int SIZE_OF_CATEGORY_COUNT = 1;
    /** send data 4 byte. */
    int SIZE_OF_NOTIFICATION_ID = 4;
    /** send data 1 byte. */
    int SIZE_OF_ATTRIBUTE_ID = 1;
    /** send data 2 byte. */
    int SIZE_OF_ATTRIBUTE_LENGTH = 2;
    /** send data 15 byte. */
    int SIZE_OF_DATE = 15;
    /** 64, app identifier size. */
    int SIZE_OF_MAXIMUM_APP_IDENTIFIER = 64;
    /** 64, size of maximum title. */
    int SIZE_OF_MAXIMUM_TITLE = 64;
    /** 64, size of maximum subtitle. */
    int SIZE_OF_MAXIMUM_SUBTITLE = 64;
    /** 128, size of maximum body. */
    int SIZE_OF_MAXIMUM_BODY = 128;
    /** 355 bytes, size of the notification buffer. */
    int SIZE_OF_MAXIMUM_NOTIFICATION = 355;

    /** notification uid constants of notification sender. */
    int BASE_NOTIFITCATION_UID = 10000;

    /**
     * First byte of every payload. buildNotification writes added or removed, chosen by its
     * isAdded flag.
     */
    interface EventId {
        /** 0, notification added. */
        int EVENT_ID_ADDED = 0;
        /** 1, notification modified. */
        int EVENT_ID_MODIFIED = 1;
        /** 2, notification removed. */
        int EVENT_ID_REMOVED = 2;
    }

    /**
     * Second payload byte. Each value is a single bit, so flags can be ORed together, e.g. silent
     * and important gives 3.
     */
    interface EventFlag {
        /***** Event Flags. *****/
        /** 1(bit 0). */
        int EVENT_FLAG_SILENT = 1;
        /** 2(bit 1). */
        int EVENT_FLAG_IMPORTANT = 2;
    }

    /**
     * Third payload byte. The fourth byte holds a per-category count, such as the unread mail
     * count.
     */
    interface CategoryId {
        /** 0. */
        int CATEGORY_ID_OTHER = 0;
        /** 1. */
        int CATEGORY_ID_INCOMING_CALL = 1;
        /** 2. */
        int CATEGORY_ID_MISSED_CALL = 2;
        /** 3. */
        int CATEGORY_ID_VOICE_MAIL = 3;
        /** 4. */
        int CATEGORY_ID_SOCIAL = 4;
        /** 5. */
        int CATEGORY_ID_SCHEDULE = 5;
        /** 6. */
        int CATEGORY_ID_EMAIL = 6;
        /** 7. */
        int CATEGORY_ID_NEWS = 7;
        /** 8. */
        int CATEGORY_ID_HEALTH_AND_FITNESS = 8;
        /** 9. */
        int CATEGORY_ID_BUSINESS_AND_FINANCE = 9;
        /** 10. */
        int CATEGORY_ID_LOCATION = 10;
        /** 11. */
        int CATEGORY_ID_ENTERTAINMENT = 11;
    }

    /**
     * After the 8-byte header (four single bytes, then a 4-byte id), each attribute is written as
     * this id byte, a 2-byte length and that many value bytes.
     */
    interface AttributeId {
        /** 0. */
        int AppIdentifier = 0;
        /** 1. */
        int Title = 1;
        /** 2. */
        int Subtitle = 2;
        /** 3. */
        int Body = 3;
        /** 4. */
        int MessageSize = 4;
        /** 5. */
        int Date = 5;

    }

    /**
     * Get id of notification.
     *
     * @return the notification identification
     */
    Long getId();

    /**
     * Get name of notification.
     *
     * @return the notification name
     */
    String getName();

    /**
     * Get description of notification.
     *
     * @return the notification description
     */
    String getDescription();

    /**
     * to judge if this instance is supported.
     *
     * @return check if this notification is supported
     */
    Boolean isSupported();

    /**
     * Get category id of notification.
     *
     * @return the notification category identification
     */
    Integer getCategoryId();

    /**
     * Get event flag of notification.
     *
     * @return the event flag
     */
    Integer getEventFlag();

}
