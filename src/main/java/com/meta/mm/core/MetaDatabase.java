/*
 * Defines the app's SQLite schema and opens it through the platform's open helper, under a fixed
 * file name and schema version. When no database file exists, onCreate builds every table and
 * seeds the stock, sport and world-time settings with default rows through the private create
 * helpers. When the stored version is older, onUpgrade runs the version 3 migration, which reuses
 * those same helpers. The Tables names are visible to the rest of the package, so they can be used
 * when querying these tables. The static deleteDatabase removes the file, and the next open
 * recreates it through onCreate.
 */
package com.meta.mm.core;

import static com.meta.mm.utils.LogUtils.LOGD;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.meta.mm.utils.LogUtils;

/**
 * A helper instance opens nothing itself; the file is created or migrated when a readable or
 * writable database is first requested.
 */
public class MetaDatabase extends SQLiteOpenHelper {

    /**
     * The file name is shared by the constructor and deleteDatabase, so both always act on the
     * same file.
     */
    private static final String sDatabaseName = "meta_manager.db";
    /**
     * Raising this number makes the helper call onUpgrade for any existing file stored with a
     * lower version.
     */
    private static final int sDatabaseVersion = 3;

    private static final String TAG = LogUtils.makeLogTag(MetaDatabase.class);

    /**
     * No cursor factory is passed, so queries use the platform's default cursor.
     */
    public MetaDatabase(final Context context) {
        super(context, sDatabaseName, null, sDatabaseVersion);
    }

    /**
     * The helper calls this only for a brand new file, inside a transaction, so if any statement
     * throws, none of the tables are kept.
     */
    @Override
    public void onCreate(final SQLiteDatabase db) {
        LOGD(TAG, "Creating database tables...");
        // Rows are keyed by address: inserting a second row with the same address deletes the old
        // row and inserts the new one, which then gets a fresh AUTOINCREMENT _id. For example, a
        // row at _id 1 replaced this way reappears as _id 2.
        db.execSQL("CREATE TABLE " + Tables.WATCHES + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "address TEXT NOT NULL,"
                + "name TEXT, "
                + "bluetooth_type INTEGER,"
                + "device_type BLOB, "
                + "version_info BLOB, "
                + "connection_state INTEGER, "
                + "bond_state INTEGER,"
                + "mode INTEGER,"
                + "updated_at INTEGER, "
                + "created_at INTEGER, "
                + "UNIQUE (address) ON CONFLICT REPLACE)");

        // Here _id has no AUTOINCREMENT, so callers can supply their own ids, and an insert with
        // an existing _id replaces that row. The position column is required and has no default,
        // so every insert must set it.
        db.execSQL("CREATE TABLE " + Tables.WATCH_FACES + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY,"
                + "name TEXT NOT NULL, "
                + "logo_resource INTEGER,"
                + "preview_resource INTEGER,"
                + "short_name TEXT NOT NULL, "
                + "has_settings INTEGER DEFAULT 0, "
                + "is_clock INTEGER DEFAULT 0, "
                + "position INTEGER NOT NULL, "
                + "is_selected INTEGER DEFAULT 0, "
                + "is_enabled INTEGER DEFAULT 0, "
                + "UNIQUE (" + BaseColumns._ID + ") ON CONFLICT REPLACE)");


        // The unique pair lets one manager_id exist once per owner. For example, ("x", 1000) and
        // ("x", 1001) are kept as two rows, while a second ("x", 1000) replaces the first.
        db.execSQL("CREATE TABLE " + Tables.MANAGERS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "manager_id TEXT NOT NULL,"
                + "owner_uid INTEGER NOT NULL,"
                + "name TEXT NOT NULL,"
                + "datasource_name TEXT NOT NULL,"
                + "description TEXT,"
                + "is_supported INTEGER NOT NULL,"
                + "default_update_interval INTEGER,"
                + "default_settings BLOB,"
                + "updated_at INTEGER,"
                + "created_at INTEGER,"
                + "UNIQUE (manager_id , "
                + "owner_uid) ON CONFLICT REPLACE)");

        // Same per-owner uniqueness as managers: notification_id is unique only together with
        // owner_uid.
        db.execSQL("CREATE TABLE " + Tables.NOTIFICATIONS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "notification_id TEXT NOT NULL,"
                + "owner_uid INTEGER NOT NULL,"
                + "name TEXT NOT NULL,"
                + "description TEXT,"
                + "is_supported INTEGER NOT NULL,"
                + "updated_at INTEGER,"
                + "created_at INTEGER,"
                + "UNIQUE (notification_id, "
                + "owner_uid) ON CONFLICT REPLACE)");

        // The REFERENCES clauses are appended right after each column type, producing for example
        // "notification_id TEXT NOT NULL REFERENCES notifications(notification_id)". SQLite checks
        // such clauses only while foreign key support is on for the connection, and this class
        // does not turn it on.
        db.execSQL("CREATE TABLE " + Tables.ARRIVED_NOTIFICATIONS + " ("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "arrived_notification_id TEXT NOT NULL,"
                + "notification_id TEXT NOT NULL "
                + References.NOTIFICATION_ID + ","
                + "owner_uid INTEGER NOT NULL "
                + References.NOTIFICATION_OWNER_UID + ","
                + "payload BLOB,"
                + "UNIQUE (arrived_notification_id) ON CONFLICT REPLACE)");

        // A key/value store: writing an existing key replaces its row, so each key holds at most
        // one value.
        db.execSQL("CREATE TABLE " + Tables.CALENDAR_SETTINGS + "("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "key TEXT NOT NULL,"
                + "value TEXT,"
                + "UNIQUE ("
                + "key)"
                + " ON CONFLICT REPLACE)");

        // Same key/value layout and replace-on-duplicate-key rule as the calendar settings.
        db.execSQL("CREATE TABLE " + Tables.LOCATION_SETTINGS + "("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "key TEXT NOT NULL,"
                + "value TEXT,"
                + "UNIQUE ("
                + "key)"
                + " ON CONFLICT REPLACE)");

        // Uniqueness is only on _id, so the same location_id may appear in any number of rows.
        // When lat and lng are omitted, they default to 0.0.
        db.execSQL("CREATE TABLE " + Tables.WEATHER_SETTINGS + "("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "location_id INTEGER NOT NULL,"
                + "lat REAL DEFAULT 0.0,"
                + "lng REAL DEFAULT 0.0,"
                + "name TEXT NOT NULL,"
                + "state TEXT NOT NULL,"
                + "country TEXT NOT NULL,"
                + "woeid TEXT NOT NULL,"
                + "UNIQUE ("
                + BaseColumns._ID + ")"
                + " ON CONFLICT REPLACE)");

        // Each reading gets a new _id, so rows accumulate per watch_address over time and no
        // reading replaces an earlier one.
        db.execSQL("CREATE TABLE " + Tables.BATTERY_STATUS + "("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "watch_address TEXT NOT NULL,"
                + "timestamp INTEGER NOT NULL,"
                + "watch_battery_status INTEGER NOT NULL,"
                + "charge_percentage INTEGER NOT NULL,"
                + "voltage INTEGER,"
                + "UNIQUE ("
                + BaseColumns._ID + ")"
                + " ON CONFLICT REPLACE)");

        // These helpers both create and seed their tables, so the default rows exist from the
        // first open.
        createStockSettingsTable(db);
        createSportSettingsTable(db);
        createWorldtimeSettingsTable(db);
        createEventLoggingTable(db);
        createWatchFacePagesTable(db);
    }

    /**
     * Like onCreate, this runs inside the helper's transaction, so if any migration statement
     * throws, the whole upgrade rolls back.
     */
    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        LOGD(TAG, "Upgrading database from v." + oldVersion + " to v." +
                newVersion + " ...");
        // The switch is on the target version, and case 2 falls through into case 3. Either target
        // runs the same version 3 migration, and any other target runs nothing.
        switch (newVersion) {
            case 2:
            case 3:
                performUpdatesForVersion3(db);
        }
        LOGD(TAG, "Upgrade completed");
    }

    /**
     * Package-visible table names, so other classes can name these tables without repeating the
     * strings. Several of the settings tables are created by the private helpers rather than
     * directly in onCreate.
     */
    interface Tables {
        String WATCHES = "watches";
        String WATCH_FACES = "watch_faces";
        String MANAGERS = "managers";
        String NOTIFICATIONS = "notifications";
        String ARRIVED_NOTIFICATIONS = "arrived_notifications";
        /**
         * A left join: arrived rows with no matching notification still appear, with null
         * notification columns. The match uses notification_id and owner_uid, so one arrived row
         * pairs only with the notifications row registered by its own owner.
         */
        String ARRIVED_NOTIFICATIONS_JOIN_NOTIFICATIONS =
                "arrived_notifications LEFT OUTER JOIN notifications USING ("
                        + "notification_id, owner_uid)";
        String CALENDAR_SETTINGS = "calendar_settings";
        String LOCATION_SETTINGS = "location_settings";
        String WEATHER_SETTINGS = "weather_settings";
        String STOCK_SETTINGS = "stock_settings";
        String SPORT_SETTINGS = "sport_settings";
        String WORLDTIME_SETTINGS = "worldtime_settings";
        String BATTERY_STATUS = "battery_status";
        String EVENT_LOGS = "event_logs";
        String WATCH_FACE_PAGES = "watch_face_pages";
    }

    /**
     * Clause fragments that are appended to column definitions. Only the two notification entries
     * are used by the shown statements.
     */
    private interface References {
        String MANAGER_ID = "REFERENCES " + Tables.MANAGERS + "(" +
                "manager_id)";
        String MANAGER_OWNER_UID = "REFERENCES " + Tables.MANAGERS + "(" +
                "owner_uid)";
        String NOTIFICATION_ID = "REFERENCES " + Tables.NOTIFICATIONS + "(" +
                "notification_id)";
        String NOTIFICATION_OWNER_UID = "REFERENCES " + Tables.NOTIFICATIONS + "(" +
                "owner_uid)";
    }

    /**
     * Creates the stock settings table and inserts four default rows. On a fresh table these rows
     * get _id 1 to 4 in insert order.
     */
    private void createStockSettingsTable(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + Tables.STOCK_SETTINGS + "("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "symbol TEXT NOT NULL,"
                + "name TEXT NOT NULL,"
                + "exchange TEXT NOT NULL,"
                + "exchange_name TEXT NOT NULL,"
                + "type TEXT NOT NULL,"
                + "type_name TEXT NOT NULL,"
                + "UNIQUE ("
                + BaseColumns._ID + ")"
                + " ON CONFLICT REPLACE)");


        // The values are wrapped in double quotes. SQLite reads a double-quoted token that names
        // no column as a string literal, so each value is stored as text.
        db.execSQL("INSERT INTO " + Tables.STOCK_SETTINGS + " "
                + "(symbol, "
                + "name, "
                + "exchange, "
                + "exchange_name, "
                + "type, "
                + "type_name"
                + ") VALUES ("
                + " \"" + "AAPL" + "\", "
                + "\"" + "Apple Inc" + "\", "
                + "\"" + "NMS" + "\", "
                + "\"" + "NASDAQ" + "\", "
                + "\"" + "S" + "\", "
                + "\"" + "Equity" + "\""
                + ")");

        db.execSQL("INSERT INTO " + Tables.STOCK_SETTINGS + " "
                + "(symbol, "
                + "name, "
                + "exchange, "
                + "exchange_name, "
                + "type, "
                + "type_name"
                + ") VALUES ("
                + " \"" + "GOOG" + "\", "
                + "\"" + "Google Inc." + "\", "
                + "\"" + "NMS" + "\", "
                + "\"" + "NASDAQ" + "\", "
                + "\"" + "S" + "\", "
                + "\"" + "Equity" + "\""
                + ")");


        db.execSQL("INSERT INTO " + Tables.STOCK_SETTINGS + " "
                + "(symbol, "
                + "name, "
                + "exchange, "
                + "exchange_name, "
                + "type, "
                + "type_name"
                + ") VALUES ("
                + " \"" + "FOSL" + "\", "
                + "\"" + "Fossil Group, Inc." + "\", "
                + "\"" + "NMS" + "\", "
                + "\"" + "NASDAQ" + "\", "
                + "\"" + "S" + "\", "
                + "\"" + "Equity" + "\""
                + ")");

        db.execSQL("INSERT INTO " + Tables.STOCK_SETTINGS + " "
                + "(symbol, "
                + "name, "
                + "exchange, "
                + "exchange_name, "
                + "type, "
                + "type_name"
                + ") VALUES ("
                + " \"" + "SWGAY" + "\", "
                + "\"" + "The Swatch Group AG" + "\", "
                + "\"" + "PNK" + "\", "
                + "\"" + "OTC Markets" + "\", "
                + "\"" + "S" + "\", "
                + "\"" + "Equity" + "\""
                + ")");

    }

    /**
     * Creates the sport settings table and seeds three default teams with ids 1 to 3.
     */
    private void createSportSettingsTable(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + Tables.SPORT_SETTINGS + "("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "team_id TEXT NOT NULL,"
                + "team_name TEXT NOT NULL,"
                + "team_league TEXT NOT NULL,"
                + "team_sport_type INTEGER NOT NULL,"
                + "team_abbr TEXT NOT NULL,"
                + "UNIQUE ("
                + BaseColumns._ID + ")"
                + " ON CONFLICT REPLACE)");

        // team_sport_type is an INTEGER column, so the quoted text "0" is converted by column
        // affinity and stored as the integer 0. The rows that follow store 1 and 2 the same way.
        db.execSQL("INSERT INTO " + Tables.SPORT_SETTINGS + " "
                + "(team_id, "
                + "team_name, "
                + "team_league, "
                + "team_sport_type, "
                + "team_abbr"
                + ") VALUES ("
                + " \"" + "66" + "\", "
                + "\"" + "Cowboys" + "\", "
                + "\"" + "NFL" + "\", "
                + "\"" + "0" + "\", "
                + "\"" + "DAL" + "\""
                + ")");

        db.execSQL("INSERT INTO " + Tables.SPORT_SETTINGS + " "
                + "(team_id, "
                + "team_name, "
                + "team_league, "
                + "team_sport_type, "
                + "team_abbr"
                + ") VALUES ("
                + " \"" + "39" + "\", "
                + "\"" + "Texas Rangers" + "\", "
                + "\"" + "MLB" + "\", "
                + "\"" + "1" + "\", "
                + "\"" + "TEX" + "\""
                + ")");

        db.execSQL("INSERT INTO " + Tables.SPORT_SETTINGS + " "
                + "(team_id, "
                + "team_name, "
                + "team_league, "
                + "team_sport_type, "
                + "team_abbr"
                + ") VALUES ("
                + " \"" + "95" + "\", "
                + "\"" + "MAVERICKS" + "\", "
                + "\"" + "NBA" + "\", "
                + "\"" + "2" + "\", "
                + "\"" + "DAL" + "\""
                + ")");

    }

    /**
     * Creates the world-time settings table and seeds two default cities. Every column is NOT
     * NULL, so every insert must supply all nine values.
     */
    private void createWorldtimeSettingsTable(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + Tables.WORLDTIME_SETTINGS + "("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "name TEXT NOT NULL,"
                + "country_code TEXT NOT NULL,"
                + "state TEXT NOT NULL,"
                + "timezone_id TEXT NOT NULL,"
                + "geoname_id TEXT NOT NULL,"
                + "gmt_offset REAL NOT NULL,"
                + "lat REAL NOT NULL,"
                + "lng REAL NOT NULL,"
                + "country_name TEXT NOT NULL,"
                + "UNIQUE ("
                + BaseColumns._ID + ")"
                + " ON CONFLICT REPLACE)");


        // gmt_offset has REAL affinity, so the quoted "-6" is stored as the number -6.0.
        db.execSQL("INSERT INTO " + Tables.WORLDTIME_SETTINGS + " "
                + "(name, "
                + "country_code, "
                + "state, "
                + "timezone_id, "
                + "geoname_id, "
                + "gmt_offset, "
                + "lat, "
                + "lng, "
                + "country_name"
                + ") VALUES ("
                + " \"" + "Dallas" + "\", "
                + "\"" + "US" + "\", "
                + "\"" + "TX" + "\", "
                + "\"" + "America/Chicago" + "\", "
                + "\"" + "4684888" + "\", "
                + "\"" + "-6" + "\", "
                + "\"" + "32.7831," + "\", "
                + "\"" + "-96.8067," + "\", "
                + "\"" + "United States" + "\""
                + ")");

        db.execSQL("INSERT INTO " + Tables.WORLDTIME_SETTINGS + " "
                + "(name, "
                + "country_code, "
                + "state, "
                + "timezone_id, "
                + "geoname_id, "
                + "gmt_offset, "
                + "lat, "
                + "lng, "
                + "country_name"
                + ") VALUES ("
                + " \"" + "Espoo" + "\", "
                + "\"" + "FI" + "\", "
                + "\"" + "" + "\", "
                + "\"" + "Europe/Helsinki" + "\", "
                + "\"" + "660158" + "\", "
                + "\"" + "2" + "\", "
                + "\"" + "60.2052," + "\", "
                + "\"" + "24.6522," + "\", "
                + "\"" + "Finland" + "\""
                + ")");
    }

    /**
     * Every column is required and no rows are seeded, so the table starts empty and each logged
     * event must supply all five values.
     */
    private void createEventLoggingTable(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + Tables.EVENT_LOGS + "("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "event_name TEXT NOT NULL,"
                + "event_timestamp INTEGER NOT NULL,"
                + "event_timezone TEXT NOT NULL,"
                + "event_state TEXT NOT NULL,"
                + "event_data TEXT NOT NULL,"
                + "UNIQUE ("
                + BaseColumns._ID + ")"
                + " ON CONFLICT REPLACE)");
    }

    /**
     * position defaults to 0 and is_enabled to 1, so a page inserted with only its two ids starts
     * enabled at position 0.
     */
    private void createWatchFacePagesTable(final SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + Tables.WATCH_FACE_PAGES + "("
                + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "watchface_id INTEGER NOT NULL,"
                + "watchface_page_id INTEGER NOT NULL,"
                + "position INTEGER NOT NULL DEFAULT 0,"
                + "is_enabled INTEGER DEFAULT 1,"
                + "UNIQUE ("
                + BaseColumns._ID + ")"
                + " ON CONFLICT REPLACE)");
    }

    /**
     * Needs only a Context, not an open helper. Because the same name is used, the next open of a
     * helper finds no file and runs onCreate again.
     */
    public static void deleteDatabase(final Context context) {
        LOGD(TAG, "Deleting database...");
        context.deleteDatabase(sDatabaseName);
    }

    /**
     * Expects a version 2 schema: CREATE TABLE without IF NOT EXISTS throws if any of the five
     * tables already exists, and ADD COLUMN throws if is_enabled is already present.
     */
    private void performUpdatesForVersion3(final SQLiteDatabase db) {
        // Existing rows get is_enabled = 0 from the column default.
        db.execSQL("ALTER TABLE " + Tables.WATCH_FACES + " ADD COLUMN is_enabled INTEGER DEFAULT 0");
        // All watch face rows are removed, so the table is empty after the upgrade, while its new
        // column stays in place.
        db.execSQL("DELETE FROM " + Tables.WATCH_FACES);

        // Same helpers as onCreate, so an upgraded database ends up with the same tables and
        // default rows as a newly created one.
        createStockSettingsTable(db);
        createSportSettingsTable(db);
        createWorldtimeSettingsTable(db);
        createEventLoggingTable(db);
        createWatchFacePagesTable(db);
    }
}
