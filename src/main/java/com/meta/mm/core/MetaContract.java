/*
 * Defines the table columns, content URIs and MIME types of the com.meta.mm content provider, and
 * wraps ContentResolver calls so callers can insert, update, query and delete rows without
 * building URIs or ContentValues themselves. Each nested table class pairs a protected columns
 * interface with static helpers that turn model objects into ContentValues and send them to a URI
 * under BASE_CONTENT_URI. Every bulkInsert helper calls notifyChange on its table URI itself;
 * clears and per-row updates notify only when asked, or when rows changed. Ownership of manager
 * and notification rows is stamped from Binder.getCallingUid and checked again in their update
 * selections. Watch version data is stored as a serialized Packet blob, and the watch getters
 * deserialize it again on each call.
 */
package com.meta.mm.core;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Entity;
import android.content.EntityIterator;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.support.annotation.Nullable;

import com.meta.mm.managers.Manager;
import com.meta.mm.model.finance.Stock;
import com.meta.mm.model.location.Location;
import com.meta.mm.model.reporting.EventLog;
import com.meta.mm.model.sport.SportTeam;
import com.meta.mm.model.watchface.WatchFace;
import com.meta.mm.model.watchface.WatchFaceList;
import com.meta.mm.model.watchface.WatchFacePage;
import com.meta.mm.model.worldtime.Worldtime;
import com.meta.mm.notification.Notification;
import com.meta.mm.protocol.Packet;
import com.meta.mm.utils.CursorEntityIterator;
import com.meta.mm.utils.DatabaseUtils;
import com.meta.mm.utils.LogUtils;
import com.meta.mm.utils.Serializer;
import com.meta.mm.utils.TextUtils;
import com.meta.mm.utils.WatchUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the structure of the SQLite database and provides access to
 * content URIs as well.
 * The contract comprises classes that represents table schemas as well as
 * supported CRUD operations.
 */
public final class MetaContract {

    /**
     * Authority segment shared by every URI built here; resolver calls reach the provider only
     * when it is registered under this same authority.
     */
    public static final String CONTENT_AUTHORITY = "com.meta.mm";

    private static final String TAG = LogUtils.makeLogTag(MetaContract.class);

    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * MIME prefixes joined with a vendor subtype, e.g. Watches.CONTENT_TYPE becomes
     * vnd.android.cursor.dir/vnd.meta.watch for a set of rows, while the item prefix marks a
     * single row.
     */
    private static final String sCursorDir = "vnd.android.cursor.dir";

    private static final String sCursorItem = "vnd.android.cursor.item";

    private static final String sMimeTypeWatch = "vnd.meta.watch";

    /**
     * Paths without a slash are added with appendPath and become exactly one segment after the
     * authority.
     */
    private static final String sPathBatteryStatus = "battery_status";

    /**
     * Settings paths contain a slash, so their classes use appendEncodedPath, which keeps settings
     * and calendar as two segments; appendPath would percent-encode the slash into one segment and
     * the getId methods reading index 2 would then fail.
     */
    private static final String sPathCalendarSettings = "settings/calendar";

    private static final String sPathLocationSettings = "settings/location";

    private static final String sPathWeatherSettings = "settings/weather";

    private static final String sPathSportSettings = "settings/sport";

    private static final String sPathStockSettings = "settings/stock";

    private static final String sPathWorldtimeSettings = "settings/worldtime";

    private static final String sPathWatches = "watches";

    private static final String sPathManagers = "managers";

    private static final String sPathNotifications = "notifications";

    private static final String sPathArrivedNotifications = "arrived_notifications";

    private static final String sPathWatchFaces = "watch_faces";

    private static final String sPathWatchFacePages = "watch_face_pages";

    private static final String sPathEventLogs = "event_logs";

    private static final String sMimeTypeManager = "vnd.meta.manager";

    /**
     * Column names of the battery status table, filled by BatteryStatus.insert.
     */
    protected interface BatteryStatusColumns {

        String WATCH_ADDRESS = "watch_address";

        String TIMESTAMP = "timestamp";

        String WATCH_BATTERY_STATUS = "watch_battery_status";

        String CHARGE_PERCENTAGE = "charge_percentage";

        String VOLTAGE = "voltage";
    }

    /**
     * Append-only log of battery readings per watch; the class offers an insert helper and the
     * URI, nothing to read or delete.
     */
    public static final class BatteryStatus implements BatteryStatusColumns, BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(sPathBatteryStatus).build();

        private BatteryStatus() {
        }

        /**
         * Writes one reading keyed by watch address and timestamp and returns the URI the resolver
         * reports for the new row. VOLTAGE is declared in the columns but is not put into these
         * values, and no change notification is sent.
         */
        public static Uri insert(ContentResolver contentResolver, String watchAddr, long timestamp,
                                 int watchBatteryStatus, int chargePercent) {

            ContentValues values = new ContentValues();
            values.put(WATCH_ADDRESS, watchAddr);
            values.put(TIMESTAMP, timestamp);
            values.put(WATCH_BATTERY_STATUS, watchBatteryStatus);
            values.put(CHARGE_PERCENTAGE, chargePercent);
            return contentResolver.insert(CONTENT_URI, values);
        }
    }

    /**
     * Location columns, reused by weather settings through WeatherSettingsColumns, which adds
     * WOEID.
     */
    protected interface LocationSettingsColumns {

        String ID = "location_id";

        String LAT = "lat";

        String LNG = "lng";

        String NAME = "name";

        String STATE = "state";

        String COUNTRY = "country";
    }

    /**
     * Key and value column pair for settings tables that keep one string value per key.
     */
    protected interface Preference {

        String KEY = "key";

        String VALUE = "value";
    }

    /**
     * Calendar blacklist stored as key/value rows, one row per blacklisted calendar.
     */
    public static final class CalendarSettings implements BaseColumns, MetaContract.Preference {

        /**
         * Prefix for blacklist keys: insert(resolver, calendarId) stores the key as prefix plus
         * id, e.g. calendar id 7 gives key pref_key_watchfaces_calendar_blacklist7 with value 7.
         */
        public static final String CALENDAR_KEY = "pref_key_watchfaces_calendar_blacklist";

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendEncodedPath(sPathCalendarSettings).build();

        private CalendarSettings() {
        }

        /**
         * True only for a key equal to the bare prefix; a prefixed per-calendar key such as the
         * one built by insert(resolver, calendarId) does not match.
         */
        public static boolean isCalendarSettings(String key) {

            return CALENDAR_KEY.equals(key);
        }

        public static String getId(Uri uri) {

            return uri.getPathSegments().get(2);
        }

        /**
         * appendPath encodes the id as a single segment, so an id containing a slash still stays
         * one segment.
         */
        public static Uri buildUri(String id) {

            return CalendarSettings.CONTENT_URI.buildUpon().appendPath(id).build();
        }

        /**
         * Generic key/value insert; returns the resolver's new-row URI and sends no change
         * notification.
         */
        public static final Uri insert(ContentResolver contentResolver, String key, String value) {

            final ContentValues values = new ContentValues();
            values.put(KEY, key);
            values.put(VALUE, value);

            return contentResolver.insert(CONTENT_URI, values);
        }

        /**
         * The key carries the prefix so each calendar gets its own row, and the value keeps the
         * bare id so delete can match it again.
         */
        public static final Uri insert(ContentResolver contentResolver, String calendarId) {

            return insert(contentResolver, CALENDAR_KEY + calendarId, calendarId);
        }

        /**
         * Addresses the row by putting the key in the URI and also rewrites the KEY and VALUE
         * columns; returns the matched row count, which is 0 when no row has that key.
         */
        public static final int update(ContentResolver contentResolver, String key, String value) {

            final ContentValues values = new ContentValues();
            values.put(KEY, key);
            values.put(VALUE, value);

            return contentResolver.update(buildUri(key), values, null, null);
        }

        public static Cursor query(ContentResolver contentResolver) {

            return contentResolver.query(CONTENT_URI, null, null, null, null);
        }

        /**
         * Single-key query through the key URI; a null projection asks for all columns.
         */
        public static Cursor query(ContentResolver contentResolver, String key, String[] projection) {

            return contentResolver.query(buildUri(key), projection, null, null, null);
        }

        /**
         * Rebuilds the same prefixed key insert(resolver, calendarId) used for the URI and also
         * requires VALUE to equal the bare id, the pair that insert wrote; returns the number of
         * rows deleted.
         */
        public static int delete(ContentResolver contentResolver, String id) {

            LogUtils.LOGD(TAG, "Deleting from blacklist id: " + id);
            return contentResolver.delete(buildUri(CALENDAR_KEY + id), VALUE + "=?", new String[]{id});
        }

        /**
         * No selection, so every row under the calendar path is removed; the deleted count is
         * discarded.
         */
        public static void deleteAll(ContentResolver contentResolver) {

            LogUtils.LOGD(TAG, "Deleting all calendar blacklist data");
            contentResolver.delete(CONTENT_URI, null, null);
        }

    }

    /**
     * Location settings stored as key/value rows, with an upsert helper on top of update and
     * insert.
     */
    public static final class LocationSettings implements BaseColumns, MetaContract.Preference {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendEncodedPath(sPathLocationSettings).build();

        private LocationSettings() {
        }

        /**
         * Same segment rule as CalendarSettings.getId: index 2 is the segment after settings and
         * location.
         */
        public static String getId(Uri uri) {

            return uri.getPathSegments().get(2);
        }

        public static Uri buildUri(String key) {

            return LocationSettings.CONTENT_URI.buildUpon().appendPath(key).build();
        }

        public static final Uri insert(ContentResolver contentResolver, String key, String value) {

            final ContentValues values = new ContentValues();
            values.put(KEY, key);
            values.put(VALUE, value);

            return contentResolver.insert(CONTENT_URI, values);
        }

        public static final int update(ContentResolver contentResolver, String key, String value) {

            final ContentValues values = new ContentValues();
            values.put(KEY, key);
            values.put(VALUE, value);

            return contentResolver.update(buildUri(key), values, null, null);
        }

        /**
         * Upsert: update runs first and insert only when it matched no row, so an existing key is
         * not duplicated by this call. The two steps are separate resolver calls, not one
         * transaction.
         */
        public static final void insertOrUpdate(ContentResolver contentResolver, String key, String value) {

            if (update(contentResolver, key, value) == 0) {
                insert(contentResolver, key, value);
            }
        }

        /**
         * Removes the row addressed by the key in the URI; the deleted count is discarded.
         */
        public static final void delete(ContentResolver contentResolver, String key) {

            contentResolver.delete(buildUri(key), null, null);
        }

        public static Cursor query(ContentResolver contentResolver) {

            return contentResolver.query(CONTENT_URI, null, null, null, null);
        }

        public static Cursor query(ContentResolver contentResolver, String key, String[] projection) {

            return contentResolver.query(buildUri(key), projection, null, null, null);
        }
    }

    /**
     * Saved weather locations; through WeatherSettingsColumns, ID here is location_id and WOEID is
     * added to the location columns.
     */
    public static final class WeatherSettings implements BaseColumns, WeatherSettingsColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendEncodedPath(sPathWeatherSettings).build();

        /**
         * Returns the table URI unchanged; there is no per-row URI, so delete selects its row by
         * column instead.
         */
        public static Uri buildUri() {

            return WeatherSettings.CONTENT_URI;
        }

        public static String getId(Uri uri) {

            return uri.getPathSegments().get(2);
        }

        /**
         * Null or empty input returns before any resolver call, so no notification is sent;
         * otherwise each Location becomes one ContentValues row, all rows go to the resolver in
         * one bulkInsert, and observers of the table URI are notified once.
         */
        public static void bulkInsert(ContentResolver resolver, List<Location> locationList) {
            if ((locationList == null) || (locationList.isEmpty())) {
                // empty list. do not bulk insert anything
                return;
            }

            List<ContentValues> listContentValues = new ArrayList<>(locationList.size());
            for (Location location : locationList) {
                ContentValues contentValues = new ContentValues();
                contentValues.put(ID, location.getId());
                // Coordinates are optional: without them LAT and LNG are left out of the row
                // instead of being written as null.
                if (null != location.getCoordinates()) {
                    contentValues.put(LAT, location.getCoordinates().latitude);
                    contentValues.put(LNG, location.getCoordinates().longitude);
                }
                contentValues.put(NAME, location.getName());
                contentValues.put(MetaContract.WeatherSettings.STATE, location.getState());
                contentValues.put(COUNTRY, location.getCountry());
                contentValues.put(WOEID, location.getWoeid());
                listContentValues.add(contentValues);
            }
            // The presized array lets toArray fill it in place rather than allocate a second
            // array.
            ContentValues[] valuesArray = new ContentValues[listContentValues.size()];
            resolver.bulkInsert(CONTENT_URI, listContentValues.toArray(valuesArray));
            resolver.notifyChange(CONTENT_URI, null);
        }

        /**
         * Same column mapping as bulkInsert for a single location, followed by a notify on the
         * table URI regardless of what the insert returned.
         */
        public static final Uri insert(ContentResolver contentResolver, Location location) {

            final ContentValues values = new ContentValues();
            values.put(ID, location.getId());
            if (null != location.getCoordinates()) {
                values.put(LAT, location.getCoordinates().latitude);
                values.put(LNG, location.getCoordinates().longitude);
            }
            values.put(NAME, location.getName());
            values.put(MetaContract.WeatherSettings.STATE, location.getState());
            values.put(COUNTRY, location.getCountry());
            values.put(WOEID, location.getWoeid());

            Uri returnUri = contentResolver.insert(CONTENT_URI, values);
            contentResolver.notifyChange(CONTENT_URI, null);
            return returnUri;
        }

        /**
         * Deletes every row. With notify false nothing is announced, which suits a following
         * bulkInsert that notifies on its own; with notify true a notification goes out only when
         * at least one row was removed.
         */
        public static final int clear(ContentResolver contentResolver, boolean notify) {

            int rowsDeleted = contentResolver.delete(CONTENT_URI, null, null);
            if (notify && (rowsDeleted > 0)) {
                contentResolver.notifyChange(CONTENT_URI, null);
            }

            LogUtils.LOGD(TAG, "Deleted Rows: " + rowsDeleted);
            return rowsDeleted;
        }

        /**
         * Matches by location_id with the id bound as text, e.g. id 42 gives selection
         * location_id=? with argument 42.
         */
        public static final int delete(ContentResolver contentResolver, Location location) {

            return contentResolver.delete(buildUri(), ID + "=?", new String[]{String.valueOf(location.getId())});
        }

        /**
         * All saved locations in ascending _id order.
         */
        public static Cursor query(ContentResolver contentResolver) {

            return contentResolver.query(CONTENT_URI, null, null, null, BaseColumns._ID + " ASC");
        }

    }

    /**
     * Extends the location columns with WOEID, so WeatherSettings sees both sets of names under
     * one interface.
     */
    protected interface WeatherSettingsColumns extends LocationSettingsColumns {

        String WOEID = "woeid";
    }

    /**
     * Columns of followed sport teams; TEAM_ID is the column delete matches on.
     */
    protected interface SportSettingsColumns {

        String TEAM_ID = "team_id";

        String TEAM_LEAGUE = "team_league";

        String TEAM_NAME = "team_name";

        String TEAM_SPORT_TYPE = "team_sport_type";

        String TEAM_ABBR = "team_abbr";
    }

    public static final class SportSettings implements BaseColumns, SportSettingsColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendEncodedPath(sPathSportSettings).build();

        public static Uri buildUri() {

            return SportSettings.CONTENT_URI;
        }

        public static String getId(Uri uri) {

            return uri.getPathSegments().get(2);
        }

        /**
         * Same flow as WeatherSettings.bulkInsert: skip on null or empty, one ContentValues per
         * team with all five team columns, one bulkInsert, one notify.
         */
        public static void bulkInsert(ContentResolver resolver, List<SportTeam> sportList) {
            if ((sportList == null) || (sportList.isEmpty())) {
                // empty list. do not bulk insert anything
                return;
            }

            List<ContentValues> listContentValues = new ArrayList<>(sportList.size());
            for (SportTeam value : sportList) {
                ContentValues contentValues = new ContentValues();
                contentValues.put(TEAM_ID, value.getTeamId());
                contentValues.put(TEAM_NAME, value.getName());
                contentValues.put(MetaContract.SportSettings.TEAM_LEAGUE, value.getTeamLeague());
                contentValues.put(TEAM_SPORT_TYPE, value.getTeamSportType());
                contentValues.put(TEAM_ABBR, value.getTeamAbbr());

                listContentValues.add(contentValues);
            }
            ContentValues[] valuesArray = new ContentValues[listContentValues.size()];
            resolver.bulkInsert(CONTENT_URI, listContentValues.toArray(valuesArray));
            resolver.notifyChange(CONTENT_URI, null);
        }

        /**
         * Uses the bulkInsert column mapping for one team; unlike WeatherSettings.insert it sends
         * no notification.
         */
        public static final Uri insert(ContentResolver contentResolver, SportTeam sport) {

            final ContentValues values = new ContentValues();
            values.put(TEAM_ID, sport.getTeamId());
            values.put(TEAM_NAME, sport.getName());
            values.put(MetaContract.SportSettings.TEAM_LEAGUE, sport.getTeamLeague());
            values.put(TEAM_SPORT_TYPE, sport.getTeamSportType());
            values.put(TEAM_ABBR, sport.getTeamAbbr());

            return contentResolver.insert(CONTENT_URI, values);
        }

        /**
         * Deletes all team rows, notifying only when asked and only when at least one row was
         * removed; returns the count.
         */
        public static final int clear(ContentResolver contentResolver, boolean notify) {

            int rowsDeleted = contentResolver.delete(CONTENT_URI, null, null);
            if (notify && (rowsDeleted > 0)) {
                contentResolver.notifyChange(CONTENT_URI, null);
            }

            return rowsDeleted;
        }

        /**
         * Deletes by team_id, with the id turned into its text form by String.valueOf.
         */
        public static final int delete(ContentResolver contentResolver, SportTeam sport) {

            return contentResolver.delete(buildUri(), TEAM_ID + "=?", new String[]{String.valueOf(sport.getTeamId())});
        }

        public static Cursor query(ContentResolver contentResolver) {

            return contentResolver.query(CONTENT_URI, null, null, null, BaseColumns._ID + " ASC");
        }
    }

    /**
     * Columns of followed stocks; the helpers below identify a stock by SYMBOL.
     */
    protected interface StockSettingsColumns {

        String ID = "stock_id";

        String SYMBOL = "symbol";

        String NAME = "name";

        String EXCHANGE = "exchange";

        String EXCHANGE_NAME = "exchange_name";

        String TYPE = "type";

        String TYPE_NAME = "type_name";
    }

    public static final class StockSettings implements BaseColumns, StockSettingsColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendEncodedPath(sPathStockSettings).build();

        public static Uri buildUri() {

            return StockSettings.CONTENT_URI;
        }

        public static String getId(Uri uri) {

            return uri.getPathSegments().get(2);
        }

        /**
         * Maps each Stock to symbol, name, exchange and type columns and sends them in one
         * bulkInsert followed by one notify; null or empty lists do nothing.
         */
        public static void bulkInsert(ContentResolver resolver, List<Stock> stockList) {
            if ((stockList == null) || (stockList.isEmpty())) {
                // empty list. do not bulk insert anything
                return;
            }

            List<ContentValues> listContentValues = new ArrayList<>(stockList.size());
            for (Stock stock : stockList) {
                ContentValues contentValues = new ContentValues();
                contentValues.put(SYMBOL, stock.getSymbol());
                contentValues.put(NAME, stock.getName());
                contentValues.put(EXCHANGE, stock.getStockExchange());
                contentValues.put(EXCHANGE_NAME, stock.getStockExchangeName());
                contentValues.put(TYPE, stock.getType());
                contentValues.put(TYPE_NAME, stock.getTypeName());

                listContentValues.add(contentValues);
            }
            ContentValues[] valuesArray = new ContentValues[listContentValues.size()];
            resolver.bulkInsert(CONTENT_URI, listContentValues.toArray(valuesArray));
            resolver.notifyChange(CONTENT_URI, null);
        }

        /**
         * Single-stock insert with the bulkInsert mapping; no notification is sent.
         */
        public static final Uri insert(ContentResolver contentResolver, Stock stock) {

            final ContentValues values = new ContentValues();

            values.put(SYMBOL, stock.getSymbol());
            values.put(NAME, stock.getName());
            values.put(EXCHANGE, stock.getStockExchange());
            values.put(EXCHANGE_NAME, stock.getStockExchangeName());
            values.put(TYPE, stock.getType());
            values.put(TYPE_NAME, stock.getTypeName());

            return contentResolver.insert(CONTENT_URI, values);
        }

        /**
         * Same clear rule as the other settings tables: notify only when asked and rows were
         * removed.
         */
        public static final int clear(ContentResolver contentResolver, boolean notify) {

            int rowsDeleted = contentResolver.delete(CONTENT_URI, null, null);
            if (notify && (rowsDeleted > 0)) {
                contentResolver.notifyChange(CONTENT_URI, null);
            }

            return rowsDeleted;
        }

        /**
         * Deletes by symbol; String.valueOf turns a null symbol into the text null before it is
         * bound.
         */
        public static final int delete(ContentResolver contentResolver, Stock stock) {

            return contentResolver.delete(buildUri(), SYMBOL + "=?", new String[]{String.valueOf(stock.getSymbol())});
        }

        public static Cursor query(ContentResolver contentResolver) {

            return contentResolver.query(CONTENT_URI, null, null, null, BaseColumns._ID + " ASC");
        }
    }

    /**
     * Columns of chosen world-clock cities; here COUNTRY maps to country_name, not to the country
     * column used by location settings.
     */
    protected interface WorldtimeSettingsColumns {

        String NAME = "name";

        String COUNTRY_CODE = "country_code";

        String STATE = "state";

        String TIMEZONE_ID = "timezone_id";

        String GEONAME_ID = "geoname_id";

        String GMT_OFFSET = "gmt_offset";

        String COUNTRY = "country_name";

        String LAT = "lat";

        String LNG = "lng";
    }

    public static final class WorldtimeSettings implements BaseColumns, WorldtimeSettingsColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendEncodedPath(sPathWorldtimeSettings).build();

        public static Uri buildUri() {

            return WorldtimeSettings.CONTENT_URI;
        }

        public static String getId(Uri uri) {

            return uri.getPathSegments().get(2);
        }

        /**
         * Builds one row per Worldtime with all nine columns, including both coordinates, then
         * does one bulkInsert and one notify; null or empty lists return early.
         */
        public static void bulkInsert(ContentResolver resolver, List<Worldtime> timezones) {
            if ((timezones == null) || (timezones.isEmpty())) {
                // empty list. do not bulk insert anything
                return;
            }

            List<ContentValues> listContentValues = new ArrayList<>(timezones.size());
            for (Worldtime timezone : timezones) {
                ContentValues contentValues = new ContentValues();

                contentValues.put(NAME, timezone.getName());
                contentValues.put(COUNTRY_CODE, timezone.getCountryCode());
                contentValues.put(STATE, timezone.getState());
                contentValues.put(TIMEZONE_ID, timezone.getTimezoneId());
                contentValues.put(GEONAME_ID, timezone.getGeonameId());
                contentValues.put(GMT_OFFSET, timezone.getGmtOffset());
                contentValues.put(COUNTRY, timezone.getCountryName());
                contentValues.put(LAT, timezone.getCoordinates().latitude);
                contentValues.put(LNG, timezone.getCoordinates().longitude);

                listContentValues.add(contentValues);
            }
            ContentValues[] valuesArray = new ContentValues[listContentValues.size()];
            resolver.bulkInsert(CONTENT_URI, listContentValues.toArray(valuesArray));
            resolver.notifyChange(CONTENT_URI, null);
        }

        /**
         * Single-city insert with the same nine columns as bulkInsert; no notification is sent.
         */
        public static final Uri insert(ContentResolver contentResolver, Worldtime timezone) {

            final ContentValues values = new ContentValues();

            values.put(NAME, timezone.getName());
            values.put(COUNTRY_CODE, timezone.getCountryCode());
            values.put(STATE, timezone.getState());
            values.put(TIMEZONE_ID, timezone.getTimezoneId());
            values.put(GEONAME_ID, timezone.getGeonameId());
            values.put(GMT_OFFSET, timezone.getGmtOffset());
            values.put(COUNTRY, timezone.getCountryName());
            values.put(LAT, timezone.getCoordinates().latitude);
            values.put(LNG, timezone.getCoordinates().longitude);

            return contentResolver.insert(CONTENT_URI, values);
        }

        public static final int clear(ContentResolver contentResolver, boolean notify) {

            int rowsDeleted = contentResolver.delete(CONTENT_URI, null, null);
            if (notify && (rowsDeleted > 0)) {
                contentResolver.notifyChange(CONTENT_URI, null);
            }

            return rowsDeleted;
        }

        /**
         * Rows are matched on geoname_id, the identifier that insert and bulkInsert write.
         */
        public static final int delete(ContentResolver contentResolver, Worldtime timezone) {

            return contentResolver.delete(buildUri(), GEONAME_ID + "=?", new String[]{String.valueOf(timezone.getGeonameId())});
        }

        public static Cursor query(ContentResolver contentResolver) {

            return contentResolver.query(CONTENT_URI, null, null, null, BaseColumns._ID + " ASC");
        }
    }

    /**
     * Known watches keyed by address, with version info kept as a serialized Packet blob and
     * decoded by the getters below.
     */
    public static final class Watches implements BaseColumns, WatchColumns, DatabaseUtils.TimestampsColumns {

        /**
         * Whole-table MIME type vnd.android.cursor.dir/vnd.meta.watch; CONTENT_ITEM_TYPE is the
         * single-row form.
         */
        public static final String CONTENT_TYPE = sCursorDir + "/" + sMimeTypeWatch;

        public static final String CONTENT_ITEM_TYPE = sCursorItem + "/" + sMimeTypeWatch;

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(sPathWatches).build();

        private Watches() {
        }

        public static Uri buildWatchUri(String watchAddr) {

            return MetaContract.Watches.CONTENT_URI.buildUpon().appendPath(watchAddr).build();
        }

        /**
         * Index 1 is the segment after watches; getPathSegments decodes it, so the address comes
         * back as it was passed to buildWatchUri.
         */
        public static String getWatchAddress(Uri watchUri) {

            return watchUri.getPathSegments().get(1);
        }

        /**
         * Perform a query.
         *
         * @return cursor
         */
        public static final Cursor query(ContentResolver contentResolver, String[] projection, String selection,
                                         String[] whereArgs) {
            return contentResolver.query(CONTENT_URI, projection, selection, whereArgs, null);
        }

        /**
         * Returns a {@link Cursor} for a watch with the specified address.
         *
         * @param contentResolver {@link ContentResolver}
         * @param address         watch address
         * @return {@link Cursor} for a watch with the specified address
         */
        public static final Cursor query(ContentResolver contentResolver, String address) {
            // The literal address column in this selection is the same name as ADDRESS.
            return query(contentResolver, null, "address = ?", new String[]{address});
        }

        // a possible place to optimize this method since this
        // always gets the watch from DB to perform existence check
        public static boolean watchExists(ContentResolver contentResolver, String address) {

            // Any matching row means the watch exists, and a null cursor counts as absent; the
            // cursor is closed on both the true and the false path.
            Cursor cursor = query(contentResolver, null, "address = ?", new String[]{address});
            if ((cursor != null) && (cursor.getCount() > 0)) {
                cursor.close();
                return true;
            }
            if (cursor != null) {
                cursor.close();
            }
            return false;
        }

        /**
         * Inserts a {@link Watch}.
         *
         * @param contentResolver {@link ContentResolver}
         * @param watch           {@link Watch}
         * @return {@link Uri}
         */
        public static final Uri insert(ContentResolver contentResolver, Watch watch) {

            // Writes the seven descriptive fields; VERSION_INFO is filled later by
            // updateVersionInfo, and no notification is sent.
            final ContentValues values = new ContentValues();
            values.put(ADDRESS, watch.getAddress());
            values.put(MetaContract.Watches.NAME, watch.getName());
            values.put(BLUETOOTH_TYPE, watch.getBluetoothType());
            values.put(DEVICE_TYPE, watch.getDeviceType());
            values.put(CONNECTION_STATE, watch.getConnectionState());
            values.put(MetaContract.Watches.BOND_STATE, watch.getBondState());
            values.put(MODE, watch.getMode());

            return contentResolver.insert(CONTENT_URI, values);
        }

        /**
         * Updates a {@link Watch}.
         *
         * @param contentResolver {@link ContentResolver}
         * @param watch           {@link Watch}
         * @return Number of rows that match the supplied WHERE clause and cursor URI
         */
        public static final int update(ContentResolver contentResolver, Watch watch) {
            // Addresses the row by the watch's own address and rewrites all seven fields, address
            // included; returns 0 when no row has that address.
            final ContentValues values = new ContentValues();

            values.put(ADDRESS, watch.getAddress());
            values.put(MetaContract.Watches.NAME, watch.getName());
            values.put(BLUETOOTH_TYPE, watch.getBluetoothType());
            values.put(DEVICE_TYPE, watch.getDeviceType());
            values.put(CONNECTION_STATE, watch.getConnectionState());
            values.put(MetaContract.Watches.BOND_STATE, watch.getBondState());
            values.put(MODE, watch.getMode());

            return contentResolver.update(buildWatchUri(watch.getAddress()), values, null, null);
        }

        /**
         * Updates all {@link Watch} entries. Provide selection arguments to do a
         * bulk update.
         *
         * @param contentResolver {@link ContentResolver}
         * @param values          {@link ContentValues}
         * @return Number of rows that match the supplied WHERE clause and cursor
         * URI
         */
        protected static final int update(ContentResolver contentResolver, ContentValues values) {
            // With no selection the same values go to every watch row, e.g. values holding only
            // CONNECTION_STATE change that column on all watches at once.
            return contentResolver.update(CONTENT_URI, values, null, null);
        }

        /**
         * Stores the whole Packet serialized as a blob under VERSION_INFO; each getter below
         * deserializes it again and reads the payload.
         */
        public static int updateVersionInfo(ContentResolver contentResolver, String address, Packet versionInfoPacket) {

            final ContentValues values = new ContentValues();

            values.put(MetaContract.Watches.VERSION_INFO, Serializer.serialize(versionInfoPacket));

            return contentResolver.update(buildWatchUri(address), values, null, null);
        }

        @Nullable
        public static byte[] getWatchVersionInfo(ContentResolver contentResolver, String address) {
            // Reads only VERSION_INFO for the watch, deserializes the first row into a Packet and
            // returns its payload. No row, a null packet or any exception yields null; exceptions
            // are logged rather than thrown.
            byte[] result = null;
            Cursor cursor = null;
            try {
                cursor = contentResolver.query(MetaContract.Watches.buildWatchUri(address),
                        new String[]{MetaContract.Watches.VERSION_INFO}, null, null, null);
                if ((cursor != null) && (cursor.moveToNext())) {
                    Packet packet = (Packet) Serializer.deserialize(cursor.getBlob(0));
                    cursor.close();

                    if (null != packet) {
                        result = packet.getPayload();
                    }

                }
            } catch (Exception e) {
                LogUtils.LOGE(TAG, "getWatchVersionInfo() error: " + e.getStackTrace());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return result;
        }

        @Nullable
        public static String getFirmwareVersion(ContentResolver contentResolver, String address) {
            String result = null;
            Cursor cursor = null;
            try {
                cursor = contentResolver.query(MetaContract.Watches.buildWatchUri(address),
                        new String[]{MetaContract.Watches.VERSION_INFO}, null, null, null);
                if ((cursor != null) && (cursor.moveToNext())) {
                    Packet packet = (Packet) Serializer.deserialize(cursor.getBlob(0));
                    cursor.close();

                    if (null != packet) {
                        byte[] payload = packet.getPayload();
                        // Formats payload bytes 9, 10 and 11 as a dotted triple, e.g. bytes 2, 1
                        // and 0 give 2.1.0. A payload shorter than 12 bytes throws
                        // ArrayIndexOutOfBoundsException, which the catch turns into a logged
                        // null.
                        result = String.format("%d.%d.%d", payload[9], payload[10], payload[11]);
                    }

                }
            } catch (Exception e) {
                LogUtils.LOGE(TAG, "getFirmwareVersion() error: " + e.getStackTrace());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return result;
        }

        @Nullable
        public static String getBuildNumber(ContentResolver contentResolver, String address) {
            String result = null;
            Cursor cursor = null;
            try {
                cursor = contentResolver.query(MetaContract.Watches.buildWatchUri(address),
                        new String[]{MetaContract.Watches.VERSION_INFO}, null, null, null);
                if ((cursor != null) && (cursor.moveToNext())) {
                    Packet packet = (Packet) Serializer.deserialize(cursor.getBlob(0));
                    cursor.close();

                    if (null != packet) {
                        // Payload parsing is left to WatchUtils; this method only fetches and
                        // decodes the stored packet.
                        result = WatchUtils.parseWatchBuildNumber(packet.getPayload());
                    }

                }
            } catch (Exception e) {
                LogUtils.LOGE(TAG, "getBuildNumber() error: " + e.getStackTrace());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // An empty parse result is turned into null so callers only need a null check.
            if (TextUtils.isEmpty(result)) {
                result = null;
            }

            return result;
        }

        @Nullable
        public static String getBootloaderVersion(ContentResolver contentResolver, String address) {
            String result = null;
            Cursor cursor = null;
            try {
                cursor = contentResolver.query(MetaContract.Watches.buildWatchUri(address),
                        new String[]{MetaContract.Watches.VERSION_INFO}, null, null, null);
                if ((cursor != null) && (cursor.moveToNext())) {
                    Packet packet = (Packet) Serializer.deserialize(cursor.getBlob(0));
                    cursor.close();

                    if (null != packet) {
                        byte[] payload = packet.getPayload();
                        // Same shape as getFirmwareVersion but reads bytes 12, 13 and 14, e.g. 1,
                        // 0 and 3 give 1.0.3; a payload of fewer than 15 bytes ends in the catch
                        // and returns null.
                        result = String.format("%d.%d.%d", payload[12], payload[13], payload[14]);
                    }

                }
            } catch (Exception e) {
                LogUtils.LOGE(TAG, "getBootloaderVersion() error: " + e.getStackTrace());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return result;
        }

        @Nullable
        public static String getWatchSerialNumber(ContentResolver contentResolver, String address) {
            String result = null;
            Cursor cursor = null;
            try {
                cursor = contentResolver.query(MetaContract.Watches.buildWatchUri(address),
                        new String[]{MetaContract.Watches.VERSION_INFO}, null, null, null);
                if ((cursor != null) && (cursor.moveToNext())) {
                    Packet packet = (Packet) Serializer.deserialize(cursor.getBlob(0));
                    cursor.close();

                    if (null != packet) {
                        // Serial parsing is delegated to WatchUtils; a null packet, a missing row
                        // or any exception leaves the result null.
                        result = WatchUtils.parseWatchSerialNumber(packet.getPayload());
                    }

                }
            } catch (Exception e) {
                LogUtils.LOGE(TAG, "getWatchSerialNumber() error: " + e.getStackTrace());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return result;
        }


        @Nullable
        public static String getWatchType(ContentResolver contentResolver, String address) {
            String result = null;
            Cursor cursor = null;
            try {
                cursor = contentResolver.query(MetaContract.Watches.buildWatchUri(address),
                        new String[]{MetaContract.Watches.VERSION_INFO}, null, null, null);
                if ((cursor != null) && (cursor.moveToNext())) {
                    Packet packet = (Packet) Serializer.deserialize(cursor.getBlob(0));
                    cursor.close();

                    if (null != packet) {
                        // Type parsing is delegated to WatchUtils, with the same null results as
                        // the other version getters.
                        result = WatchUtils.parseWatchType(packet.getPayload());
                    }

                }
            } catch (Exception e) {
                LogUtils.LOGE(TAG, "getWatchType() error: " + e.getStackTrace());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return result;
        }

        /**
         * Build and return an {@link EntityIterator} with the entities in a
         * {@link Cursor}.
         *
         * @param cursor The resource {@link Cursor}.
         * @return The {@link EntityIterator}.
         */
        public static EntityIterator newEntityIterator(Cursor cursor) {
            // Wraps the cursor so each step of the iterator yields one Entity built from one watch
            // row.
            return new EntityIteratorImpl(cursor);
        }

        /**
         * {@link EntityIterator} implementation that returns one
         * {@link Entity} for each {@link Cursor} element.
         */
        private static class EntityIteratorImpl extends CursorEntityIterator {

            /**
             * Constructor.
             *
             * @param cursor {@link CursorEntityIterator#getCursor()}
             */
            public EntityIteratorImpl(Cursor cursor) {
                super(cursor);
            }

            @Override
            public Entity getEntityAndIncrementCursor(Cursor cursor) throws RemoteException {
                // Copies each watch column through the DatabaseUtils IfPresent helpers, so a
                // cursor with a narrower projection gives an Entity holding fewer keys;
                // VERSION_INFO is copied as a blob, the others as strings or ints.
                final ContentValues values = new ContentValues();

                DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, MetaContract.Watches.ADDRESS);
                DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, MetaContract.Watches.NAME);

                DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, MetaContract.Watches.BLUETOOTH_TYPE);
                DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, MetaContract.Watches.DEVICE_TYPE);
                DatabaseUtils.cursorBlobToContentValuesIfPresent(cursor, values, MetaContract.Watches.VERSION_INFO);
                DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, MetaContract.Watches.CONNECTION_STATE);
                DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, MetaContract.Watches.BOND_STATE);
                DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, MetaContract.Watches.MODE);

                DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, Watches.UPDATED_AT);
                DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, Watches.CREATED_AT);

                // Moves past the row just read, as the method's get-and-increment contract
                // requires, before returning the Entity.
                cursor.moveToNext();
                return new Entity(values);
            }

        }

    }

    /**
     * {@link Watches} columns.
     */

    protected interface WatchColumns {

        /**
         * Watch bluetooth hardware address.
         */
        String ADDRESS = "address";

        /**
         * Watch name.
         */
        String NAME = "name";

        /**
         * Integer bluetooth device type: Classic - BR/EDR modes, BLE mode or
         * Dual mode.
         */
        String BLUETOOTH_TYPE = "bluetooth_type";

        /**
         * Integer that represents type of device, such as phone, computer or
         * watch.
         */
        String DEVICE_TYPE = "device_type";

        /**
         * Byte array containing {@link com.meta.mm.protocol.Packet} with watch
         * version information.
         */
        String VERSION_INFO = "version_info";

        /**
         * Integer that represents connection state such as connected,
         * connecting, disconnecting or disconnected.
         */
        String CONNECTION_STATE = "connection_state";

        /**
         * Integer that represents device bond state such as bonding or bonded.
         */
        String BOND_STATE = "bond_state";

        /**
         * Integer that represents watch mode such as 'OTA mode' or 'normal mode'.
         */
        String MODE = "mode";

    }

    /**
     * Registry of managers, where each row records the uid of the process that inserted it.
     */
    public static final class Managers implements BaseColumns, ManagerColumns, DatabaseUtils.TimestampsColumns {
        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of
         * managers
         */
        public static final String CONTENT_TYPE = sCursorDir + "/" + sMimeTypeManager;

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single
         * manager
         */
        public static final String CONTENT_ITEM_TYPE = sCursorItem + "/" + sMimeTypeManager;

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(sPathManagers).build();

        private Managers() {

        }

        public static Uri buildManagerUri(String managerId) {

            return Managers.CONTENT_URI.buildUpon().appendPath(managerId).build();
        }

        /**
         * Index 1 is the id segment after managers.
         */
        public static String getManagerId(Uri managerUri) {

            return managerUri.getPathSegments().get(1);
        }

        /**
         * Query all managers.
         */
        public static final Cursor query(ContentResolver cr, String[] projection, String selection, String[] whereArgs) {
            return cr.query(Managers.CONTENT_URI, projection, selection, whereArgs, null);
        }

        /**
         * Query the instantiated managers with the given projection.
         *
         * @param cr         {@link  ContentResolver}.
         * @param managerId manager id.
         * @return The cursor on the results.
         */
        public static Cursor queryInstantiated(ContentResolver cr, Long managerId, String[] projection) {
            // String.valueOf on the Long gives e.g. 5 for 5L and the text null for a null id; the
            // resulting URI is managers/5/instantiated.
            final String managerIdStr = String.valueOf(managerId);
            Uri instantiatedManagerUri = Managers.buildManagerUri(managerIdStr).buildUpon()
                    .appendPath("instantiated").build();
            return cr.query(instantiatedManagerUri, projection, null, null, null);
        }

        /**
         * Query the instantiated managers, with no particular projection.
         *
         * @param cr      {@link  ContentResolver}.
         * @param managerId manager id.
         * @return The cursor on the results.
         */
        public static Cursor queryInstantiated(ContentResolver cr, Long managerId) {
            return queryInstantiated(cr, managerId, null);
        }

        public static final Uri insert(ContentResolver cr, Manager manager) {
            // Ownership comes from Binder.getCallingUid, which during an incoming IPC call is the
            // caller's uid and otherwise this process's own uid.
            final ContentValues values = new ContentValues();

            values.put(Managers.ID, manager.getId());
            values.put(Managers.NAME, manager.getName());
            values.put(Managers.DATASOURCE_NAME, manager.getDatasourceName());
            values.put(Managers.DESCRIPTION, manager.getDescription());
            values.put(Managers.OWNER_UID, Binder.getCallingUid());
            // One clock reading feeds both timestamps, so a new row starts with equal created and
            // updated times.
            final long now = System.currentTimeMillis();
            values.put(Managers.CREATED_AT, now);
            values.put(Managers.UPDATED_AT, now);
            values.put(Managers.IS_SUPPORTED, manager.isSupported());

            values.put(Managers.DEFAULT_UPDATE_INTERVAL, manager.defaultUpdateInterval());
            // Default settings are serialized to a blob only when present; otherwise the column is
            // left out of the row.
            if (manager.defaultSettings() != null) {
                values.put(Managers.DEFAULT_SETTINGS, Serializer.serialize(manager.defaultSettings()));
            }

            return cr.insert(Managers.CONTENT_URI, values);
        }

        public static final int update(ContentResolver cr, Manager manager) {
            // Writes the descriptive fields and timestamps but not the supported flag, update
            // interval or default settings, which keep their stored values.
            final ContentValues values = new ContentValues();

            values.put(Managers.ID, manager.getId());
            values.put(Managers.NAME, manager.getName());
            values.put(Managers.DATASOURCE_NAME, manager.getDatasourceName());
            values.put(Managers.DESCRIPTION, manager.getDescription());
            final int uid = Binder.getCallingUid();
            values.put(Managers.OWNER_UID, uid);
            final long now = System.currentTimeMillis();
            values.put(Managers.CREATED_AT, now);
            values.put(Managers.UPDATED_AT, now);

            // The row must match both the id in the URI and manager_id plus owner_uid in the
            // selection, so a uid other than the owner matches 0 rows; e.g. id 5 from uid 10050
            // binds arguments 5 and 10050.
            return cr.update(buildManagerUri(Long.toString(manager.getId())), values, "manager_id=? AND owner_uid=?",
                    new String[]{Long.toString(manager.getId()), String.valueOf(uid)});
        }



        public static int deleteByUid(ContentResolver cr, int uid) {
            // Removes every manager row whose owner_uid equals the given uid and returns how many
            // went.
            return cr.delete(CONTENT_URI, OWNER_UID + "=?", new String[]{Integer.toString(uid)});
        }

        /**
         * Build and return an {@link EntityIterator} with the entities in a
         * {@link Cursor}.
         *
         * @param cursor The resource {@link Cursor}.
         * @return The {@link EntityIterator}.
         */
        public static EntityIterator newEntityIterator(Cursor cursor) {
            return new EntityIteratorImpl(cursor);
        }

        /**
         * Extracts a byte array from a particular column name in a cursor, and adds that field to
         * ContentValues.
         */
        public static void cursorBlobToContentValuesIfPresent(Cursor cursor, ContentValues values, String field) {
            // getColumnIndex returns -1 for a column not in the cursor; together with the null
            // check this keeps absent and null values out of the ContentValues instead of storing
            // null.
            int colIndex = cursor.getColumnIndex(field);
            if ((colIndex != -1) && (!cursor.isNull(colIndex))) {
                values.put(field, cursor.getBlob(colIndex));
            }
        }

        /**
         * {@link EntityIterator} implementation that returns one
         * {@link Entity} for each {@link Cursor} element.
         */
        private static class EntityIteratorImpl extends CursorEntityIterator {

            /**
             * Constructor.
             *
             * @param cursor {@link CursorEntityIterator#getCursor()}
             */
            public EntityIteratorImpl(Cursor cursor) {
                super(cursor);
            }

            @Override
            public Entity getEntityAndIncrementCursor(Cursor cursor) throws RemoteException {
                // DEFAULT_SETTINGS goes through the local blob helper and the rest through typed
                // DatabaseUtils helpers; DESCRIPTION and the timestamps are not copied into the
                // Entity.
                final ContentValues values = new ContentValues();

                DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values,
                        Managers.ID);
                DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, Managers.OWNER_UID);
                DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, Managers.NAME);
                DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values,
                        Managers.DATASOURCE_NAME);

                DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values,
                        Managers.DEFAULT_UPDATE_INTERVAL);
                Managers.cursorBlobToContentValuesIfPresent(cursor, values, Managers.DEFAULT_SETTINGS);
                DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, Managers.IS_SUPPORTED);

                // Advances to the next row so the following call reads a new manager.
                cursor.moveToNext();
                return new Entity(values);
            }

        }

    }

    /**
     * {@link Managers} columns.
     */

    protected interface ManagerColumns {

        /**
         * manager_id, the same name the update selection spells out literally.
         */
        String ID = "manager_id";

        String NAME = "name";

        String DESCRIPTION = "description";

        /**
         * Uid stamped by insert and update, checked in the update selection and matched by
         * deleteByUid.
         */
        String OWNER_UID = "owner_uid";

        String DATASOURCE_NAME = "datasource_name";

        String DEFAULT_UPDATE_INTERVAL = "default_update_interval";

        String DEFAULT_SETTINGS = "default_settings";

        String IS_SUPPORTED = "is_supported";

    }

    /**
     * Registered notification types, owned per uid like managers, plus the call that posts an
     * arrived payload.
     */
    public static final class Notifications implements BaseColumns, NotificationColumns, DatabaseUtils.TimestampsColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(sPathNotifications).build();

        private Notifications() {}

        /**
         * Index 1 is the id segment after notifications.
         */
        public static String getId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        public static Uri buildUri(String id) {
            return Notifications.CONTENT_URI.buildUpon().appendPath(id).build();
        }

        public static final Uri insert(ContentResolver contentResolver, Notification notification) {
            // Same ownership stamping as Managers.insert: owner_uid is the Binder calling uid and
            // both timestamps share one clock reading.
            final ContentValues values = new ContentValues();

            values.put(Notifications.ID, notification.getId());
            values.put(Notifications.NAME, notification.getName());
            values.put(Notifications.DESCRIPTION, notification.getDescription());
            values.put(Notifications.OWNER_UID, Binder.getCallingUid());
            final long now = System.currentTimeMillis();
            values.put(Notifications.CREATED_AT, now);
            values.put(Notifications.UPDATED_AT, now);
            values.put(Notifications.IS_SUPPORTED, notification.isSupported());

            return contentResolver.insert(Notifications.CONTENT_URI, values);
        }

        public static final int update(ContentResolver contentResolver, Notification notification) {
            // Only the calling uid's own row can match, by the id in the URI plus notification_id
            // and owner_uid in the selection; returns 0 otherwise.
            final ContentValues values = new ContentValues();

            values.put(Notifications.ID, notification.getId());
            values.put(Notifications.NAME, notification.getName());
            values.put(Notifications.DESCRIPTION, notification.getDescription());
            final int uid = Binder.getCallingUid();
            values.put(Notifications.OWNER_UID, uid);
            final long now = System.currentTimeMillis();
            values.put(Notifications.IS_SUPPORTED, notification.isSupported());
            values.put(Notifications.CREATED_AT, now);
            values.put(Notifications.UPDATED_AT, now);

            return contentResolver.update(buildUri(Long.toString(notification.getId())), values,
                    "notification_id=? AND owner_uid=?",
                    new String[] { Long.toString(notification.getId()), String.valueOf(uid) });
        }

        /**
         * Posts a payload to notifications/<id>/arrived/payload with only the PAYLOAD column,
         * whose name comes from ArrivedNotifications; the URI the resolver returns is handed back.
         */
        public static final Uri insertPayload(ContentResolver contentResolver, String notificationId, byte[] payload) {
            final ContentValues values = new ContentValues();

            values.put(ArrivedNotifications.PAYLOAD, payload);

            Uri payloadUri = Notifications.buildUri(notificationId).buildUpon().appendPath("arrived").appendPath("payload").build();

            return contentResolver.insert(payloadUri, values);
        }
    }

    /**
     * ID is notification_id; ArrivedNotificationColumns declares its own ID that hides this one.
     */
    protected interface NotificationColumns {

        String ID = "notification_id";

        String NAME = "name";

        String DESCRIPTION = "description";

        String OWNER_UID = "owner_uid";

        String IS_SUPPORTED = "is_supported";

        String SETTINGS = "settings";
    }

    /**
     * Payloads that have arrived for notifications, keyed by arrived_notification_id and linked
     * back through notification_id.
     */
    public static final class ArrivedNotifications implements BaseColumns, ArrivedNotificationColumns, DatabaseUtils.TimestampsColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(sPathArrivedNotifications).build();

        private ArrivedNotifications() {}

        public static String getId(Uri uri) {
            // Index 1 is the id segment after arrived_notifications.
            return uri.getPathSegments().get(1);
        }

        public static Uri buildUri(String id) {
            return ArrivedNotifications.CONTENT_URI.buildUpon().appendPath(id).build();
        }

        public static final Cursor query(ContentResolver resolver, String[] projection, String selection, String[] selectionArgs) {

            return resolver.query(CONTENT_URI, projection, selection, selectionArgs, null);
        }

        /**
         * Builds arrived_notifications/<id>/payload.
         */
        public static Uri buildPayloadUri(String notificationId) {

            return buildUri(notificationId).buildUpon().appendPath("payload").build();
        }

        public static byte[] loadPayload(ContentResolver resolver, String notificationId) {

            // Reads the PAYLOAD blob of the first row at arrived_notifications/<id> and returns
            // null when the cursor is null or empty; exceptions are not caught, but the finally
            // block still closes the cursor.
            Cursor cursor = null;
            byte[] payload = null;
            try {
                cursor = resolver.query(buildUri(notificationId), new String[]{MetaContract.ArrivedNotifications.PAYLOAD}, null, null, null);
                if ((cursor != null) && (cursor.moveToNext())) {
                    payload = cursor.getBlob(0);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            return payload;
        }
    }

    /**
     * Because ID is redeclared here, ArrivedNotifications.ID resolves to arrived_notification_id,
     * while NOTIFICATION_ID carries notification_id, the value the parent's ID had.
     */
    protected interface ArrivedNotificationColumns extends NotificationColumns {

        String ID = "arrived_notification_id";

        String NOTIFICATION_ID = "notification_id";

        String OWNER_UID = "owner_uid";

        String PAYLOAD = "payload";
    }

    /**
     * Watch faces with their display order, selection state and enabled flag, addressed by their
     * own ids.
     */
    public static final class WatchFaces implements BaseColumns, WatchFacesColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(sPathWatchFaces).build();

        private WatchFaces() {}

        public static String getId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        public static Uri buildUri(String id) {

            return CONTENT_URI.buildUpon().appendPath(id).build();
        }

        public static final Cursor query(ContentResolver resolver, boolean sortAlphabetically) {

            // true gives name ASC, false gives position ASC.
            String sortOrder = sortAlphabetically ? MetaContract.WatchFaces.NAME : MetaContract.WatchFaces.ORDER_POSITION;
            sortOrder += " ASC";

            return resolver.query(CONTENT_URI, null, null, null, sortOrder);
        }

        public static void bulkInsert(ContentResolver resolver, WatchFaceList watchFaceList) {

            // Returns early when the list object is null or holds no faces; getWatchfaces itself
            // is expected to return a list, not null.
            if ((watchFaceList == null) || (watchFaceList.getWatchfaces().isEmpty())) {
                // empty list. do not bulk insert anything
                return;
            }

            List<WatchFace> watchFaces = watchFaceList.getWatchfaces();
            List<ContentValues> listContentValues = new ArrayList<>(watchFaces.size());
            for (WatchFace watchFace : watchFaces) {
                ContentValues contentValues = new ContentValues();

                // The face's own id is written into _id, so rows keep the caller's ids and
                // buildUri(id) can address them later.
                contentValues.put(BaseColumns._ID, watchFace.getId());
                contentValues.put(MetaContract.WatchFaces.LOGO_RESOURCE, watchFace.getLogoResourceId());
                contentValues.put(MetaContract.WatchFaces.NAME, watchFace.getName());
                contentValues.put(MetaContract.WatchFaces.PREVIEW_RESOURCE, watchFace.getPreviewResourceId());
                contentValues.put(MetaContract.WatchFaces.SHORT_NAME, watchFace.getShortName());
                contentValues.put(MetaContract.WatchFaces.HAS_SETTINGS, watchFace.hasSettings());
                contentValues.put(MetaContract.WatchFaces.IS_CLOCK, watchFace.isClock());
                contentValues.put(MetaContract.WatchFaces.ORDER_POSITION, watchFace.getPosition());
                contentValues.put(MetaContract.WatchFaces.IS_SELECTED, watchFace.isCurrentlySelected());
                contentValues.put(MetaContract.WatchFaces.IS_ENABLED, watchFace.isEnabled());

                listContentValues.add(contentValues);
            }
            ContentValues[] valuesArray = new ContentValues[listContentValues.size()];
            resolver.bulkInsert(CONTENT_URI, listContentValues.toArray(valuesArray));
            resolver.notifyChange(CONTENT_URI, null);
        }

        public static final Uri insert(ContentResolver resolver, WatchFace watchFace) {

            // A null face returns null with no resolver call.
            if (watchFace == null) {
                return null;
            }

            final ContentValues values = new ContentValues();
            values.put(BaseColumns._ID, watchFace.getId());
            values.put(MetaContract.WatchFaces.LOGO_RESOURCE, watchFace.getLogoResourceId());
            values.put(MetaContract.WatchFaces.NAME, watchFace.getName());
            values.put(MetaContract.WatchFaces.PREVIEW_RESOURCE, watchFace.getPreviewResourceId());
            values.put(MetaContract.WatchFaces.SHORT_NAME, watchFace.getShortName());
            values.put(MetaContract.WatchFaces.HAS_SETTINGS, watchFace.hasSettings());
            values.put(MetaContract.WatchFaces.IS_CLOCK, watchFace.isClock());
            values.put(MetaContract.WatchFaces.ORDER_POSITION, watchFace.getPosition());
            values.put(MetaContract.WatchFaces.IS_SELECTED, watchFace.isCurrentlySelected());
            values.put(MetaContract.WatchFaces.IS_ENABLED, watchFace.isEnabled());

            return resolver.insert(CONTENT_URI, values);
        }

        public static final int update(ContentResolver resolver, WatchFace watchFace, boolean notify) {

            int rowsUpdated = 0;
            // A null face returns 0 and nothing is written.
            if (watchFace == null) {
                return rowsUpdated;
            }

            final ContentValues values = new ContentValues();
            values.put(BaseColumns._ID, watchFace.getId());
            values.put(MetaContract.WatchFaces.LOGO_RESOURCE, watchFace.getLogoResourceId());
            values.put(MetaContract.WatchFaces.NAME, watchFace.getName());
            values.put(MetaContract.WatchFaces.PREVIEW_RESOURCE, watchFace.getPreviewResourceId());
            values.put(MetaContract.WatchFaces.SHORT_NAME, watchFace.getShortName());
            values.put(MetaContract.WatchFaces.HAS_SETTINGS, watchFace.hasSettings());
            values.put(MetaContract.WatchFaces.IS_CLOCK, watchFace.isClock());
            values.put(MetaContract.WatchFaces.ORDER_POSITION, watchFace.getPosition());
            values.put(MetaContract.WatchFaces.IS_SELECTED, watchFace.isCurrentlySelected());
            values.put(MetaContract.WatchFaces.IS_ENABLED, watchFace.isEnabled());

            // Addresses the row by the face id in the URI; a notification follows only when rows
            // matched and notify is true.
            rowsUpdated = resolver.update(buildUri(Long.toString(watchFace.getId())), values, null, null);
            if ((rowsUpdated > 0) && notify) {
                resolver.notifyChange(CONTENT_URI, null);
            }

            return rowsUpdated;
        }

        public static int delete(ContentResolver resolver, WatchFace watchFace) {

            // Deletes the row whose id is in the URI; no notification is sent.
            return resolver.delete(buildUri(Long.toString(watchFace.getId())), null, null);
        }
    }

    protected interface WatchFacesColumns {

        String LOGO_RESOURCE = "logo_resource";

        String NAME = "name";

        String PREVIEW_RESOURCE = "preview_resource";

        String SHORT_NAME = "short_name";

        String HAS_SETTINGS = "has_settings";

        String IS_CLOCK = "is_clock";

        /**
         * position column, the default sort of query when sortAlphabetically is false.
         */
        String ORDER_POSITION = "position";

        String IS_SELECTED = "is_selected";

        String IS_ENABLED = "is_enabled";

    }

    /**
     * Pages belonging to watch faces, each identified by the pair of face id and page id.
     */
    public static final class WatchFacePages implements BaseColumns, WatchFacePagesColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(sPathWatchFacePages).build();

        private WatchFacePages() {}

        public static String getId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        public static Uri buildUri(String id) {

            return WatchFacePages.CONTENT_URI.buildUpon().appendPath(id).build();
        }

        public static final Cursor query(ContentResolver resolver) {

            // Pages come back in ascending position order.
            String sortOrder = MetaContract.WatchFacePages.ORDER_POSITION + " ASC";

            return resolver.query(CONTENT_URI, null, null, null, sortOrder);
        }

        public static void bulkInsert(ContentResolver resolver, List<WatchFacePage> watchFacePageList) {

            // Null or empty lists skip the call; otherwise each page gives one row with its face
            // id, page id, position and enabled flag, followed by one bulkInsert and one notify.
            if ((watchFacePageList == null) || (watchFacePageList.isEmpty())) {
                // empty list. do not bulk insert anything
                return;
            }

            List<ContentValues> listContentValues = new ArrayList<>(watchFacePageList.size());
            for (WatchFacePage watchFacePage : watchFacePageList) {
                ContentValues contentValues = new ContentValues();

                contentValues.put(MetaContract.WatchFacePages.WATCHFACE_ID, watchFacePage.getWatchFaceId());
                contentValues.put(MetaContract.WatchFacePages.WATCHFACE_PAGE_ID, watchFacePage.getId());
                contentValues.put(MetaContract.WatchFacePages.ORDER_POSITION, watchFacePage.getPosition());
                contentValues.put(MetaContract.WatchFacePages.IS_ENABLED, watchFacePage.isEnabled());

                listContentValues.add(contentValues);
            }
            ContentValues[] valuesArray = new ContentValues[listContentValues.size()];
            resolver.bulkInsert(CONTENT_URI, listContentValues.toArray(valuesArray));
            resolver.notifyChange(CONTENT_URI, null);
        }

        public static final Uri insert(ContentResolver resolver, WatchFacePage watchFacePage) {

            if (watchFacePage == null) {
                return null;
            }

            final ContentValues values = new ContentValues();

            values.put(MetaContract.WatchFacePages.WATCHFACE_ID, watchFacePage.getWatchFaceId());
            values.put(MetaContract.WatchFacePages.WATCHFACE_PAGE_ID, watchFacePage.getId());
            values.put(MetaContract.WatchFacePages.ORDER_POSITION, watchFacePage.getPosition());
            values.put(MetaContract.WatchFacePages.IS_ENABLED, watchFacePage.isEnabled());

            return resolver.insert(CONTENT_URI, values);
        }

        public static final int update(ContentResolver resolver, WatchFacePage watchFacePage, boolean notify) {

            int rowsUpdated = 0;
            if (watchFacePage == null) {
                return rowsUpdated;
            }

            final ContentValues values = new ContentValues();
            values.put(MetaContract.WatchFacePages.WATCHFACE_ID, watchFacePage.getWatchFaceId());
            values.put(MetaContract.WatchFacePages.WATCHFACE_PAGE_ID, watchFacePage.getId());
            values.put(MetaContract.WatchFacePages.ORDER_POSITION, watchFacePage.getPosition());
            values.put(MetaContract.WatchFacePages.IS_ENABLED, watchFacePage.isEnabled());

            // Rows are found by the face id and page id pair, so the same page id under two faces
            // is two rows; e.g. face 3 page 1 binds arguments 3 and 1.
            String whereSelection = MetaContract.WatchFacePages.WATCHFACE_ID + " =? AND " + MetaContract.WatchFacePages.WATCHFACE_PAGE_ID + " =?";
            rowsUpdated = resolver.update(CONTENT_URI, values, whereSelection, new String[] {
                    String.valueOf(watchFacePage.getWatchFaceId()), String.valueOf(watchFacePage.getId())
            });
            if ((rowsUpdated > 0) && notify) {
                resolver.notifyChange(CONTENT_URI, null);
            }

            return rowsUpdated;
        }

        public static int delete(ContentResolver resolver, WatchFacePage watchFacePage) {

            // Deletes through the URI built from the page id; no notification is sent.
            return resolver.delete(buildUri(Long.toString(watchFacePage.getId())), null, null);
        }

    }

    protected interface WatchFacePagesColumns {

        /**
         * Face id of the page; with WATCHFACE_PAGE_ID it forms the pair that update selects on.
         */
        String WATCHFACE_ID = "watchface_id";

        String WATCHFACE_PAGE_ID = "watchface_page_id";

        String ORDER_POSITION = "position";

        String IS_ENABLED = "is_enabled";
    }

    /**
     * Event log rows with a state column that drives paging, state changes and pruning.
     */
    public static final class EventLogs implements EventLogsColumns, BaseColumns {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(sPathEventLogs).build();

        private static Uri buildUri() {

            return EventLogs.CONTENT_URI;
        }

        private static Uri buildUriWithAppendedId(long id) {

            return ContentUris.withAppendedId(EventLogs.CONTENT_URI, id);
        }

        public static String getId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        public static Cursor query(ContentResolver resolver, String state, int limit) {

            // A negative limit means no limit. Otherwise the limit rides in the sort order string:
            // limit 20 gives _id ASC LIMIT 20, the 20 lowest ids in that state, and limit 0 gives
            // LIMIT 0.
            if (limit < 0) {
                return resolver.query(buildUri(), null, MetaContract.EventLogs.EVENT_STATE + " =?", new String[] {
                        state
                }, BaseColumns._ID + " ASC");
            } else {
                return resolver.query(buildUri(), null, MetaContract.EventLogs.EVENT_STATE + " =?", new String[] {
                        state
                }, BaseColumns._ID + " ASC LIMIT " + limit);
            }
        }

        public static Uri insert(ContentResolver resolver, EventLog eventLog) {

            ContentValues contentValues = new ContentValues();

            // EVENT_DATA holds the event's map as CSV text from getMapCSV.
            contentValues.put(EVENT_NAME, eventLog.getName());
            contentValues.put(EVENT_TIMESTAMP, eventLog.getTimestamp());
            contentValues.put(EVENT_TIMEZONE, eventLog.getTimezone());
            contentValues.put(EVENT_STATE, eventLog.getState());
            contentValues.put(EVENT_DATA, eventLog.getMapCSV());

            return resolver.insert(CONTENT_URI, contentValues);

        }

        public static final int updateState(ContentResolver resolver, List<EventLog> eventLogs, String state) {

            int updatedRows = 0;
            // Null or empty input returns 0 without any resolver call.
            if ((eventLogs == null) || (eventLogs.isEmpty())) {
                // empty list. do not bulk update anything
                return updatedRows;
            }

            // One ContentValues holding only the new state is reused for every row.
            ContentValues contentValues = new ContentValues();
            contentValues.put(EVENT_STATE, state);

            for (EventLog eventLog : eventLogs) {
                // One update per event addressed by event_logs/<id>, with counts summed, e.g.
                // three events of which two still exist return 2.
                updatedRows += resolver.update(buildUriWithAppendedId(eventLog.getId()), contentValues, null, null);
            }

            // A single notification on the table URI after all updates, and none when nothing
            // changed.
            if (updatedRows > 0) {
                resolver.notifyChange(CONTENT_URI, null);
            }

            return updatedRows;
        }

        public static final int delete(ContentResolver resolver, EventLog eventLog) {

            // Deletes the one row addressed by the event's id; no notification is sent.
            return resolver.delete(buildUriWithAppendedId(eventLog.getId()), null, null);
        }

        /**
         * Deletes the events whose state differs from the given one.
         */
        public static final int deleteNonMatchingStateEvents(ContentResolver resolver, String state) {

            // Keeps only events whose state equals the argument; under SQL comparison rules rows
            // whose state is NULL fail the != test and are kept as well.
            return resolver.delete(buildUri(), EVENT_STATE + " !=?", new String[] {
                    state
            });
        }
    }

    /**
     * Columns of the event log table; EVENT_STATE is the column that query, updateState and
     * deleteNonMatchingStateEvents act on.
     */
    protected interface EventLogsColumns {
        String EVENT_NAME = "event_name";
        String EVENT_TIMESTAMP = "event_timestamp";
        String EVENT_TIMEZONE = "event_timezone";
        String EVENT_STATE = "event_state";
        String EVENT_DATA = "event_data";
    }

    /**
     * Private constructor, since the contract holds only constants, nested types and static
     * helpers.
     */
    private MetaContract() {}
}
