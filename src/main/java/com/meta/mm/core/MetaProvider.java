/*
 * Exposes a SQLite database through Android content URIs: each URI is matched to an integer code,
 * which buildSimpleSelection turns into a table plus an optional key filter used by query, update
 * and delete through SelectionBuilder, while insert switches on the code itself to pick the table.
 * The single-notification URI filters on the calling process UID, and notification inserts stamp
 * that UID, so a caller can reach only the notification rows it created by id. Most writes call
 * notifyChange on the shared ContentResolver so cursors registered in query see the change.
 * Inserting an arrived-notification payload stores a row under a fresh random UUID and broadcasts
 * that UUID, and deleting the base content URI drops and recreates the whole database.
 */
package com.meta.mm.core;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Binder;

import com.meta.mm.utils.LogUtils;
import com.meta.mm.utils.SelectionBuilder;

import java.util.Arrays;
import java.util.UUID;

/**
 * Content provider whose static matcher is shared by all instances, while the context, resolver
 * and open helper are set per instance in onCreate.
 */
public class MetaProvider extends ContentProvider {
    /**
     * Tag for logging.
     */
    private static final String TAG = LogUtils.makeLogTag(MetaProvider.class);

    /**
     * {@link UriMatcher} codes.
     */
    private static final int MANAGERS = 200;
    /**
     * Each collection code ends in 0 and its single-row code adds 1; notification sub-resources
     * continue from 402 to 407, and watch face pages use 3000 and 3001 to stay apart from watch
     * faces at 300 and 301.
     */
    private static final int MANAGERS_ID = 201;
    private static final int WATCHES = 100;
    private static final int WATCHES_ID = 101;
    private static final int WATCH_FACES = 300;
    private static final int WATCH_FACES_ID = 301;
    private static final int WATCH_FACE_PAGES = 3000;
    private static final int WATCH_FACE_PAGES_ID = 3001;
    private static final int NOTIFICATIONS = 400;
    private static final int NOTIFICATIONS_ID = 401;
    /**
     * Codes 402 to 406 are registered in the matcher, but insert and buildSimpleSelection both
     * send them to their default branch, so every operation rejects them with
     * UnsupportedOperationException; 407 is accepted only by insert.
     */
    private static final int NOTIFICATIONS_ID_SUPPORTED = 402;
    private static final int NOTIFICATIONS_ID_ENABLED = 403;
    private static final int NOTIFICATIONS_ID_CONFIGURE_TO_ENABLE = 404;
    private static final int NOTIFICATIONS_ID_SETTINGS = 405;
    private static final int NOTIFICATIONS_ID_ARRIVED = 406;
    private static final int NOTIFICATIONS_ID_ARRIVED_PAYLOAD = 407;
    private static final int ARRIVED_NOTIFICATIONS = 500;
    private static final int ARRIVED_NOTIFICATIONS_ID = 501;
    private static final int ARRIVED_NOTIFICATIONS_ID_PAYLOAD = 502;
    private static final int CALENDAR_SETTINGS = 800;
    private static final int CALENDAR_SETTINGS_ID = 801;
    private static final int LOCATION_SETTINGS = 900;
    private static final int LOCATION_SETTINGS_ID = 901;
    private static final int WEATHER_SETTINGS = 1000;
    private static final int WEATHER_SETTINGS_ID = 1001;
    private static final int BATTERY_STATUS = 1100;
    private static final int STOCK_SETTINGS = 1200;
    private static final int STOCK_SETTINGS_ID = 1201;
    private static final int SPORT_SETTINGS = 1300;
    private static final int SPORT_SETTINGS_ID = 1301;
    private static final int WORLDTIME_SETTINGS = 1400;
    private static final int WORLDTIME_SETTINGS_ID = 1401;
    private static final int EVENT_LOGS = 1500;
    private static final int EVENT_LOGS_ID = 1501;

    /**
     * Built once when the class loads, so every switch below relies on exactly the codes
     * registered in buildUriMatcher.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();

    /**
     * Set in onCreate; deleteDatabase replaces mOpenHelper, so each operation reads the field
     * afresh instead of keeping its own copy.
     */
    private Context mContext;
    private ContentResolver mContentResolver;
    private SQLiteOpenHelper mOpenHelper;

    /**
     * Build and return a {@link android.content.UriMatcher} that catches all {@link android.net.Uri} variations
     * supported by this {@link android.content.ContentProvider}.
     */
    private static UriMatcher buildUriMatcher() {
        // With NO_MATCH as the root code an unregistered URI matches as -1, which lands in the
        // default branch and throws.
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = "com.meta.mm";

        matcher.addURI(authority, "watches", WATCHES);
        // The '*' wildcard matches exactly one path segment of any text, so 'watches/AB' maps to
        // WATCHES_ID while 'watches/AB/x' matches nothing.
        matcher.addURI(authority, "watches/*", WATCHES_ID);
        matcher.addURI(authority, "watch_faces", WATCH_FACES);
        matcher.addURI(authority, "watch_faces/*", WATCH_FACES_ID);
        matcher.addURI(authority, "watch_face_pages", WATCH_FACE_PAGES);
        matcher.addURI(authority, "watch_face_pages/*", WATCH_FACE_PAGES_ID);
        matcher.addURI(authority, "managers", MANAGERS);
        matcher.addURI(authority, "managers/*", MANAGERS_ID);
        matcher.addURI(authority, "notifications", NOTIFICATIONS);
        matcher.addURI(authority, "notifications/*", NOTIFICATIONS_ID);
        // UriMatcher compares segment by segment, so 'notifications/5/enabled' selects
        // NOTIFICATIONS_ID_ENABLED rather than NOTIFICATIONS_ID, which only takes two segments.
        matcher.addURI(authority, "notifications/*/supported", NOTIFICATIONS_ID_SUPPORTED);
        matcher.addURI(authority, "notifications/*/enabled", NOTIFICATIONS_ID_ENABLED);
        matcher.addURI(authority, "notifications/*/configure_to_enable",
                NOTIFICATIONS_ID_CONFIGURE_TO_ENABLE);
        matcher.addURI(authority, "notifications/*/settings", NOTIFICATIONS_ID_SETTINGS);
        matcher.addURI(authority, "notifications/*/arrived", NOTIFICATIONS_ID_ARRIVED);
        matcher.addURI(authority, "notifications/*/arrived/payload",
                NOTIFICATIONS_ID_ARRIVED_PAYLOAD);
        matcher.addURI(authority, "arrived_notifications", ARRIVED_NOTIFICATIONS);
        matcher.addURI(authority, "arrived_notifications/*", ARRIVED_NOTIFICATIONS_ID);
        matcher.addURI(authority, "arrived_notifications/*/payload",
                ARRIVED_NOTIFICATIONS_ID_PAYLOAD);
        // Settings share a 'settings' prefix: the two-segment path is the collection and a third
        // segment is the key or row id.
        matcher.addURI(authority, "settings/calendar", CALENDAR_SETTINGS);
        matcher.addURI(authority, "settings/calendar/*", CALENDAR_SETTINGS_ID);
        matcher.addURI(authority, "settings/location", LOCATION_SETTINGS);
        matcher.addURI(authority, "settings/location/*", LOCATION_SETTINGS_ID);
        matcher.addURI(authority, "settings/weather", WEATHER_SETTINGS);
        matcher.addURI(authority, "settings/weather/*", WEATHER_SETTINGS_ID);
        matcher.addURI(authority, "settings/stock", STOCK_SETTINGS);
        matcher.addURI(authority, "settings/stock/*", STOCK_SETTINGS_ID);
        matcher.addURI(authority, "settings/sport", SPORT_SETTINGS);
        matcher.addURI(authority, "settings/sport/*", SPORT_SETTINGS_ID);
        matcher.addURI(authority, "settings/worldtime", WORLDTIME_SETTINGS);
        matcher.addURI(authority, "settings/worldtime/*", WORLDTIME_SETTINGS_ID);
        matcher.addURI(authority, "event_logs", EVENT_LOGS);
        matcher.addURI(authority, "event_logs/*", EVENT_LOGS_ID);
        // Battery status has only a collection URI and no per-row code.
        matcher.addURI(authority, "battery_status", BATTERY_STATUS);

        return matcher;
    }

    /**
     * Helper for obtaining the UID used as notification owner.
     *
     * @return The calling UID.
     */
    private static int getOwnerUid() {
        // Binder.getCallingUid gives the UID of the process making the current IPC call, or this
        // process's own UID for a local call; the value is written to owner_uid on insert and used
        // in the single-notification filter.
        return Binder.getCallingUid();
    }

    @Override
    public boolean onCreate() {
        mContext = getContext();
        // Java assertions only run when enabled at runtime, so without them a null context would
        // surface as a NullPointerException on the next line instead.
        assert (mContext != null);
        mContentResolver = mContext.getContentResolver();
        // Constructing the helper does not open the database; the first getReadableDatabase or
        // getWritableDatabase call does, so onCreate stays cheap and always returns true.
        mOpenHelper = new MetaDatabase(mContext);
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Only manager and watch URIs have MIME types here; any other match, including a valid
        // watch face or settings URI, throws.
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case MANAGERS:
                return "vnd.android.cursor.dir/vnd.meta.manager";
            case MANAGERS_ID:
                return "vnd.android.cursor.item/vnd.meta.manager";
            case WATCHES:
                return "vnd.android.cursor.dir/vnd.meta.watch";
            case WATCHES_ID:
                return "vnd.android.cursor.item/vnd.meta.watch";
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    /**
     * Perform a simple selection, without a special action.
     *
     * @param uri the URI to process.
     * @return the {@link SelectionBuilder} with the correct table and/or additional WHERE clause.
     */
    private SelectionBuilder buildSimpleSelection(Uri uri) {
        // A fresh builder per call keeps table and filter from one request out of the next;
        // callers then add their own selection with a further where call.
        final SelectionBuilder builder = new SelectionBuilder();
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case MANAGERS: {
                return builder.table("managers");
            }
            case MANAGERS_ID: {
                // The last path segment is the raw manager id, e.g. 'managers/42' filters on
                // manager_id '42'; it is passed as a bound argument, not spliced into the SQL.
                return builder.table("managers").where("manager_id=?",
                        uri.getLastPathSegment());
            }

            case WATCHES: {
                return builder.table("watches");
            }
            case WATCHES_ID: {
                // Watch rows are keyed by their address column rather than by _id.
                final String watchAddress = MetaContract.Watches.getWatchAddress(uri);
                return builder.table("watches").where("address=?",
                        watchAddress);
            }
            case WATCH_FACES: {
                return builder.table("watch_faces");
            }
            case WATCH_FACES_ID: {
                final String watch_face_id = MetaContract.WatchFaces.getId(uri);

                return builder.table("watch_faces").where("_id=?",
                        watch_face_id);
            }
            case WATCH_FACE_PAGES: {
                return builder.table("watch_face_pages");
            }

            case WATCH_FACE_PAGES_ID: {
                final String watch_face_page_id = MetaContract.WatchFacePages.getId(uri);
                return builder.table("watch_face_pages").where(
                        "_id=?", watch_face_page_id);
            }
            case NOTIFICATIONS: {
                return builder.table("notifications");
            }
            case NOTIFICATIONS_ID: {
                // The calling UID is added to the filter, so 'notifications/7' reaches only the
                // row with id 7 that this caller inserted; a row with the same id owned by another
                // UID is not matched and yields zero rows.
                final String notificationId = MetaContract.Notifications.getId(uri);
                final String ownerUid = String.valueOf(getOwnerUid());
                return builder.table("notifications").where(
                        "notification_id=? AND owner_uid=?",
                        notificationId, ownerUid);
            }
            case ARRIVED_NOTIFICATIONS_ID: {
                // Reads go to the table expression MetaDatabase supplies rather than the plain
                // arrived_notifications table, filtered by the UUID that
                // insertArrivedNotificationPayload generated.
                final String notificationId = MetaContract.ArrivedNotifications.getId(uri);
                return builder
                        .table(MetaDatabase.Tables.ARRIVED_NOTIFICATIONS_JOIN_NOTIFICATIONS)
                        .where("arrived_notification_id=?",
                                notificationId);
            }
            case CALENDAR_SETTINGS: {
                return builder.table("calendar_settings");
            }
            case CALENDAR_SETTINGS_ID: {
                // Calendar and location settings are matched on a 'key' column, while weather,
                // stock, sport, worldtime and event log rows are matched on _id.
                final String key = MetaContract.CalendarSettings.getId(uri);
                return builder.table("calendar_settings").where(
                        "key=?", key);
            }
            case LOCATION_SETTINGS: {
                return builder.table("location_settings");
            }
            case LOCATION_SETTINGS_ID: {
                final String key = MetaContract.LocationSettings.getId(uri);
                return builder.table("location_settings").where(
                        "key=?", key);
            }
            case WEATHER_SETTINGS: {
                return builder.table("weather_settings");
            }
            case WEATHER_SETTINGS_ID: {
                final String key = MetaContract.WeatherSettings.getId(uri);
                return builder.table("weather_settings").where(
                        "_id=?", key);
            }
            case BATTERY_STATUS: {
                return builder.table("battery_status");
            }
            case STOCK_SETTINGS: {
                return builder.table("stock_settings");
            }
            case STOCK_SETTINGS_ID: {
                final String key = MetaContract.StockSettings.getId(uri);
                return builder.table("stock_settings").where(
                        "_id=?", key);
            }
            case SPORT_SETTINGS: {
                return builder.table("sport_settings");
            }
            case SPORT_SETTINGS_ID: {
                final String key = MetaContract.StockSettings.getId(uri);
                return builder.table("sport_settings").where(
                        "_id=?", key);
            }
            case WORLDTIME_SETTINGS: {
                return builder.table("worldtime_settings");
            }
            case WORLDTIME_SETTINGS_ID: {
                final String key = MetaContract.WorldtimeSettings.getId(uri);
                return builder.table("worldtime_settings").where(
                        "_id=?", key);
            }
            case EVENT_LOGS: {
                return builder.table("event_logs");
            }
            case EVENT_LOGS_ID: {
                final String key = MetaContract.EventLogs.getId(uri);
                return builder.table("event_logs").where(
                        "_id=?", key);
            }
            // Every code not listed, such as the bare arrived_notifications collection or the
            // notification sub-resources, ends here, so query, update and delete all reject it.
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        LogUtils.LOGV(TAG, "query(uri=" + uri + ", projection=" + Arrays.toString(projection) + ")");
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        final SelectionBuilder builder = buildSimpleSelection(uri);
        // The caller's selection is applied on top of the table and key filter from the URI, so a
        // query on 'settings/calendar/units' with a selection narrows that key's rows further.
        Cursor c = builder.where(selection, selectionArgs).query(db, projection, sortOrder);

        // Registers the cursor against the requested URI so that a later notifyChange for it, from
        // insert, update or delete, marks the cursor's content as changed.
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    /**
     * Use the arrived notification UUID as key.
     */
    private void sendArrivedNotificationBroadcast(String notificationUuid) {
        // The extra carries the same UUID string that is stored as arrived_notification_id and
        // used to build the returned URI.
        Intent broadcastIntent = new Intent("com.meta.mm.action.NOTIFICATION_ARRIVED");
        broadcastIntent.putExtra("com.meta.mm.extra.ARRIVED_NOTIFICATION_ID", notificationUuid);
        mContext.sendBroadcast(broadcastIntent);
    }

    /**
     * The notification id and ownerUid have to be in the values passed for insertion.
     */
    private Uri insertArrivedNotificationPayload(SQLiteDatabase db, ContentValues values) {
        // Read before the copy so typed values are put back; getAsLong parses a numeric String
        // such as '12' to 12 and yields null when the key is missing or not numeric.
        final Long notificationId = values.getAsLong("notification_id");
        final Integer ownerUid = values.getAsInteger("owner_uid");
        // A random UUID, not the SQLite row id, identifies the arrival, so the result URI is known
        // without reading the inserted row back.
        UUID arrivedNotificationUuid = UUID.randomUUID();
        // Working on a copy leaves the caller's ContentValues unchanged.
        values = new ContentValues(values);
        values.put("arrived_notification_id", arrivedNotificationUuid.toString());
        values.put("notification_id", notificationId);
        values.put("owner_uid", ownerUid);
        // insertOrThrow raises SQLException on a constraint failure, so the broadcast below goes
        // out only after the row is stored.
        db.insertOrThrow("arrived_notifications", null, values);
        sendArrivedNotificationBroadcast(arrivedNotificationUuid.toString());

        return MetaContract.ArrivedNotifications.buildUri(arrivedNotificationUuid.toString());
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        LogUtils.LOGV(TAG, "insert(uri=" + uri + ", values=" + values.toString() + ")");
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        assert (db != null);
        // Only collection URIs accept inserts, plus the per-notification arrived payload path;
        // single-row URIs reach the default branch and throw.
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case WATCHES: {
                // The returned URI is built from the inserted 'address' value, so it identifies
                // the new watch only when callers supply that column.
                db.insertOrThrow("watches", null, values);
                mContentResolver.notifyChange(uri, null);
                return MetaContract.Watches.buildWatchUri(values.getAsString("address"));
            }
            // Watch faces, weather settings and watch face pages are stored without notifying
            // observers; these and the other break cases return the request URI unchanged instead
            // of a row URI.
            case WATCH_FACES: {
                db.insertOrThrow("watch_faces", null, values);
                break;
            }
            case MANAGERS: {
                db.insertOrThrow("managers", null, values);
                mContentResolver.notifyChange(uri, null);
                return MetaContract.Managers.buildManagerUri(values.getAsString("manager_id"));
            }

            case NOTIFICATIONS: {
                // owner_uid always comes from the calling UID, replacing any value supplied; this
                // writes into the caller's own ContentValues object.
                values.put("owner_uid", getOwnerUid());
                db.insertOrThrow("notifications", null, values);
                break;
            }
            case NOTIFICATIONS_ID_ARRIVED_PAYLOAD: {
                // Example: an insert on notifications/7/arrived/payload puts notification_id '7'
                // and the caller's UID here, the helper parses the id back to 7, stores it under a
                // new UUID, and insert returns the URI built for that UUID.
                ContentValues actualValues = new ContentValues(values);
                final String id = MetaContract.Notifications.getId(uri);
                actualValues.put("notification_id", id);
                actualValues.put("owner_uid", getOwnerUid());
                uri = insertArrivedNotificationPayload(db, actualValues);
                // Observers are notified on the new arrived-notification URI, not on the request
                // URI.
                mContentResolver.notifyChange(uri, null);
                break;
            }

            case CALENDAR_SETTINGS: {
                db.insertOrThrow("calendar_settings", null, values);
                mContentResolver.notifyChange(uri, null);
                return MetaContract.CalendarSettings.buildUri(values.getAsString("key"));
            }
            case LOCATION_SETTINGS: {
                db.insertOrThrow("location_settings", null, values);
                mContentResolver.notifyChange(uri, null);
                return MetaContract.LocationSettings.buildUri(values.getAsString("key"));
            }
            case WEATHER_SETTINGS: {
                db.insertOrThrow("weather_settings", null, values);
                break;
            }
            case BATTERY_STATUS: {
                db.insertOrThrow("battery_status", null, values);
                mContentResolver.notifyChange(uri, null);
                break;
            }
            case STOCK_SETTINGS: {
                db.insertOrThrow("stock_settings", null, values);
                mContentResolver.notifyChange(uri, null);
                break;
            }
            case WATCH_FACE_PAGES: {
                db.insertOrThrow("watch_face_pages", null, values);
                break;
            }
            case SPORT_SETTINGS: {
                db.insertOrThrow("sport_settings", null, values);
                mContentResolver.notifyChange(uri, null);
                break;
            }
            case WORLDTIME_SETTINGS: {
                db.insertOrThrow("worldtime_settings", null, values);
                mContentResolver.notifyChange(uri, null);
                break;
            }
            case EVENT_LOGS: {
                db.insertOrThrow("event_logs", null, values);
                mContentResolver.notifyChange(uri, null);
                break;
            }
            default: {
                throw new UnsupportedOperationException("Unknown uri: " + uri);
            }
        }
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        LogUtils.LOGV(TAG, "delete(uri=" + uri + ")");

        final int retVal;

        // Deleting the base URI, as opposed to any table URI, wipes the whole database and reports
        // 1 however many rows existed.
        if (MetaContract.BASE_CONTENT_URI.equals(uri)) {
            deleteDatabase();
            // Passing false for syncToNetwork asks that no network sync be requested for this
            // change.
            mContentResolver.notifyChange(uri, null, false);
            retVal = 1;
        } else {
            final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
            final SelectionBuilder builder = buildSimpleSelection(uri);
            retVal = builder.where(selection, selectionArgs).delete(db);
            // Observers are told only when at least one row was removed, so an empty delete
            // triggers no reload.
            if (retVal > 0)
                mContentResolver.notifyChange(uri, null);
        }

        return retVal;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        LogUtils.LOGV(TAG, "update(uri=" + uri + ", values=" + values.toString() + ")");
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final SelectionBuilder builder = buildSimpleSelection(uri);
        int rowsAffected = builder.where(selection, selectionArgs).update(db, values);

        // Updates to a single watch face and to watch face pages don't notify observers
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case WATCH_FACES_ID:
            case WATCH_FACE_PAGES:
            case WATCH_FACE_PAGES_ID:
                break;

            // As in delete, other URIs notify only when rows changed, so an update matching
            // nothing triggers no reload.
            default:
                if (rowsAffected > 0)
                    mContentResolver.notifyChange(uri, null);
        }

        return rowsAffected;
    }

    private void deleteDatabase() {
        // The helper is closed before the file is removed so no connection keeps using it, and a
        // new helper is created so later calls open a fresh database.
        mOpenHelper.close();
        MetaDatabase.deleteDatabase(getContext());
        mOpenHelper = new MetaDatabase(getContext());
    }
}
