/*
 * Shared string constants for intent actions, extras and a permission, grouped by feature. Senders
 * and receivers must use the same constant, since intents are matched on the exact string.
 * CoreUtils.broadcastPackets, for example, pairs LOCAL_ACTION_SEND_PACKETS with EXTRA_PACKETS.
 */
package com.meta.mm.core;

public interface Intents {
    // Generic event to indicate that some settings have changed.
    String ACTION_SETTINGS_CHANGED = "com.meta.mm.action.SETTINGS_CHANGED";

    String EXTRA_SETTINGS_CATEGORY = "com.meta.mm.extra.SETTINGS_CATEGORY";

    String EXTRA_SETTINGS_KEY = "com.meta.mm.extra.SETTINGS_KEY";

    // Generic event to indicate that packets need to be sent.
    String LOCAL_ACTION_SEND_PACKETS = "com.meta.mm.action.SEND_PACKETS";

    /**
     * Holds an ArrayList of Packet parcelables written with putParcelableArrayListExtra, so
     * readers must use getParcelableArrayListExtra.
     */
    String EXTRA_PACKETS = "com.meta.mm.extra.PACKETS";

    // Calendar
    String ACTION_CALENDAR_CHANGED = "com.meta.mm.action.CALENDAR_CHANGED";

    /**
     * This is a different string from ACTION_CALENDAR_CHANGED, so a receiver that wants both must
     * add both actions to its filter.
     */
    String ACTION_CALENDAR_PERIODIC_UPDATE = "com.meta.mm.action.CALENDAR_PERIODIC_UPDATE";

    String EXTRA_SETTINGS_SUPPORT_TYPE = "com.meta.mm.extra.SETTINGS_SUPPORT_TYPE";

    // Weather
    String ACTION_PERIODICALLY_UPDATE_WEATHER_INFO = "com.meta.mm.extra.PERIODICALLY_UPDATE_WEATHER";

    // World time
    String ACTION_WORLDTIME_PERIODIC_UPDATE = "com.meta.mm.action.WORLDTIME_PERIODIC_UPDATE";

    String EXTRA_SETTINGS_WORLD_TIME_COUNTRY_NAME = "com.meta.mm.extra.SETTINGS_WORLD_TIME_COUNTRY_NAME";

    String EXTRA_POSITION = "com.meta.mm.extra.POSITION";

    // Music
    String ACTION_MUSIC_SONG_CHANGED = "com.meta.mm.action.MUSIC_SONG_CHANGED";
    /**
     * Kept separate from ACTION_MUSIC_SONG_CHANGED, so play and pause changes arrive under their
     * own action.
     */
    String ACTION_MUSIC_PLAYING_STATE_CHANGED = "com.meta.mm.action.MUSIC_PLAYING_STATE_CHANGED";

    String EXTRA_PAGE = "com.meta.mm.extra.PAGE";

    // Notifications
    String ACTION_NOTIFICATION_ARRIVED = "com.meta.mm.action.NOTIFICATION_ARRIVED";
    /**
     * Its value differs from EXTRA_NOTIFICATION_ID, so an id stored under one key cannot be read
     * under the other.
     */
    String EXTRA_ARRIVED_NOTIFICATION_ID = "com.meta.mm.extra.ARRIVED_NOTIFICATION_ID";

    String ACTION_NOTIFICATION_CONFIGURE_TO_ENABLE = "com.meta.mm.action.CONFIGURE_TO_ENABLE";
    String EXTRA_ENABLED_STATUS = "com.meta.mm.extra.ENABLED_STATUS";

    // Notifications database
    String EXTRA_NOTIFICATION_ID = "com.meta.mm.extra.NOTIFICATION_ID";
    String EXTRA_OWNER_UID = "com.meta.mm.extra.EXTRA_OWNER_UID";

    String EXTRA_WIDGET_ID = "com.meta.mm.extra.WIDGET_ID";

    // Stock
    String ACTION_PERIODICALLY_UPDATE_STOCK_INFO = "com.meta.mm.extra.PERIODICALLY_UPDATE_STOCK";

    String EXTRA_SETTINGS_STOCK = "com.meta.mm.extra.SETTINGS_STOCK";

    // Sports
    String EXTRA_SETTINGS_SPORT_TEAM = "com.meta.mm.extra.SETTINGS_SPORT_TEAM";

    // Time
    String ACTION_NEW_DAY_STARTED = "com.meta.mm.extra.NEW_DAY_STARTED";

    // Location
    String ACTION_LOCATION_SETTINGS_CHANGED = "com.meta.mm.action.LOCATION_SETTINGS_CHANGED";

    String EXTRA_WORLDTIME_ITEM = "com.meta.mm.extra.WORLDTIME_ITEM";
    String EXTRA_WORLDTIME_ITEM_TIMEZONE = "com.meta.mm.extra.WORLDTIME_ITEM_TIMEZONE";

    String EXTRA_SETTINGS_LOCATION_TYPE = "com.meta.mm.extra.SETTINGS_LOCATION_TYPE";

    String EXTRA_SETTINGS_LOCATION_PLACE = "com.meta.mm.extra.SETTINGS_LOCATION_PLACE";

    // Sends when new firmware version is available to update on the Watch
    String ACTION_NEW_FIRMWARE_IS_AVAILABLE = "com.meta.mm.action.FIRMWARE_AVAILABLE";
    String EXTRA_FIRMWARE_INFORMATION = "com.meta.mm.extra.FIRMWARE_INFORMATION";

    String ACTION_NEW_FIRMWARE_UPDATED = "com.meta.mm.action.FIRMWARE_UPDATED";
    String EXTRA_FIRMWARE_UPDATE_STATUS = "com.meta.mm.extra.FIRMWARE_UPDATE_STATUS";
    /**
     * ACTION_NEW_FIRMWARE_UPDATED and this action are different strings, so a receiver registered
     * for one does not get the other.
     */
    String ACTION_FIRMWARE_UPDATED_STATUS = "com.meta.mm.action.FIRMWARE_UPDATED_STATUS";

    /** Signature permission that a sender of the app's own broadcasts must hold. */
    String PERMISSION_BROADCAST = "com.meta.mm.permission.BROADCAST";
}
