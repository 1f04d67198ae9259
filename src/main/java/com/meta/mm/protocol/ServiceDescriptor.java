/*
 * Describes a set of characteristics keyed by UUID strings and packs a caller's field values into
 * one byte array for a chosen characteristic. Each UUID maps to a CharacteristicProtocol record,
 * which holds a label, an ordered list of field keys, a permission code and a cache flag, and
 * separately to an integer handle code. Each field key carries its wire type in the text before
 * its first underscore. convertDataIntoBinaryFormat looks up the record, walks the keys in order,
 * and encodes each value with the width its type prefix selects, writing fixed marker bytes where
 * a value is missing or blank. The maps and list are public, static and mutable, so any code that
 * changes them changes every later lookup and encoding.
 */
package com.meta.mm.protocol;

import com.meta.mm.utils.LogUtils;
import com.meta.mm.utils.Utils;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Every member is static, so the class works as a namespace: the lookup tables, the type and
 * marker constants, and the single encoder method all live here and need no instance.
 */
public class ServiceDescriptor {

    /**
     * Log tag for the message convertDataIntoBinaryFormat writes when a key's type prefix matches
     * none of the known formats.
     */
    private static final String TAG = LogUtils.makeLogTag(ServiceDescriptor.class);

    /**
     * Passed as the fourth CharacteristicProtocol argument; the 24 write-only entries in
     * ServiceDescriptorDictionary use this value.
     */
    public static final boolean CACHEABLE = true;
    /**
     * The six entries that use this value are exactly the six with
     * PROTOCOL_PERMISSION_WRITE_AND_READ.
     */
    public static final boolean NOT_CACHEABLE = false;

    /**
     * Integer sentinel of -1. The encoder does not use this int; it marks a missing date-time with
     * the 8-byte INVALID_DATE_TIME_VALUE array instead.
     */
    public static final int INVALID_DATETIME = -1;
    /**
     * Integer sentinel of -1. A missing formatTime field is written as the 3-byte
     * INVALID_TIME_VALUE array, not as this int.
     */
    public static final int INVALID_TIME = -1;

    /**
     * Permission codes stored in CharacteristicProtocol.mPermission. The values are chosen so that
     * 3 equals 1 | 2, which means write-and-read carries both the write bit and the read bit if
     * the codes are tested as bits.
     */
    public static final int PROTOCOL_PERMISSION_NONE = 0;
    /**
     * Every location, calendar, stocks, world time, sport and weather entry in
     * ServiceDescriptorDictionary uses this code.
     */
    public static final int PROTOCOL_PERMISSION_WRITE_ONLY = 1;
    public static final int PROTOCOL_PERMISSION_READ_ONLY = 2;
    /**
     * The music, phone motion, general info, logging, OTA and watch face layout entries use this
     * code.
     */
    public static final int PROTOCOL_PERMISSION_WRITE_AND_READ = 3;

    /**
     * Fixed width of every formatString field. The encoder adds exactly 16 to the running length
     * for such a field, whatever the text's length. The two 16-byte marker arrays in
     * ServicesDataTypeList match this width.
     */
    public static final int MAXIMUM_SIZE_OF_NORMAL_STRING = 16;
    /**
     * Named bound for mutable strings. The formatMString branch of the encoder does not read it;
     * it sizes each field from the encoded byte count plus the 2-byte length prefix.
     */
    public static final int MAXIMUM_SIZE_OF_MUTABLE_STRING = 40;

    /**
     * String sentinel. A missing string field is not written as this text; the encoder copies the
     * 16-byte INVALID_STRING_VALUE instead.
     */
    public static final String INVALID_STRING = "N/A";

    /**
     * 0x7FFF is 32767, the largest signed 16-bit value. It is the same number that
     * ServicesDataTypeList.INVALID_INT16_VALUE is built from.
     */
    public static final int INVALID_INTEGER = 0x7FFF;
    /**
     * 0xFFFF is 65535, the largest unsigned 16-bit value. It is the same number that
     * ServicesDataTypeList.INVALID_UINT16_VALUE is built from.
     */
    public static final int INVALID_UINTEGER = 0xFFFF;

    /**
     * Mutable record describing one characteristic. Of its fields, only mFormat is read by
     * convertDataIntoBinaryFormat; the name, permission and cache flag are carried for other
     * readers of ServiceDescriptorDictionary.
     */
    public static class CharacteristicProtocol {
        /**
         * Display label taken from CharacteristicProtocolName. It is not unique, because the
         * current location and current weather entries carry the same text.
         */
        public String mName;
        /**
         * Ordered list of field keys that fixes the byte layout. Field N starts where field N-1
         * ends, so reordering, adding or removing a key shifts every later field's offset.
         */
        public String[] mFormat;
        /**
         * One of the PROTOCOL_PERMISSION_* codes, 0 to 3.
         */
        public int mPermission;
        /**
         * CACHEABLE or NOT_CACHEABLE, as passed at construction.
         */
        public boolean isCacheable;

        /**
         * Stores the given array reference, not a copy. The entry therefore shares its format
         * array with the *CharacteristicFormat interface it came from, and editing that array's
         * elements changes this entry's layout too.
         */
        public CharacteristicProtocol(String name, String[] format, int permission, boolean cacheable) {
            mName = name;
            mFormat = format;
            mPermission = permission;
            isCacheable = cacheable;
        }
    }

    /**
     * Lists 30 UUID strings, grouped as locations, calendar events, weather, motion, music,
     * layout, logging, OTA, general info, stocks, sports and world time. Each one is also a key in
     * both UUID_CHI_MAPPING_DICTIONARY and ServiceDescriptorDictionary. Wrapping Arrays.asList in
     * a new ArrayList gives a list that can grow or shrink, unlike the fixed-size view
     * Arrays.asList returns.
     */
    public static ArrayList<String> ServiceUUIDArrayList = new ArrayList<>(Arrays.asList(
            ServiceUUIDList.UUID_CURRENT_LOCATION,
            ServiceUUIDList.UUID_FAVORITE_LOCATION1,
            ServiceUUIDList.UUID_FAVORITE_LOCATION2,
            ServiceUUIDList.UUID_FAVORITE_LOCATION3,
            ServiceUUIDList.UUID_FAVORITE_LOCATION4,
            ServiceUUIDList.UUID_CALENDAR_EVENT0,
            ServiceUUIDList.UUID_CALENDAR_EVENT1,
            ServiceUUIDList.UUID_CALENDAR_EVENT2,
            ServiceUUIDList.UUID_CALENDAR_EVENT3,
            ServiceUUIDList.UUID_CALENDAR_EVENT4,
            ServiceUUIDList.UUID_CALENDAR_EVENT5,
            ServiceUUIDList.UUID_CALENDAR_EVENT6,
            ServiceUUIDList.UUID_CALENDAR_EVENT7,
            ServiceUUIDList.UUID_CURRENT_WEATHER,
            ServiceUUIDList.UUID_FAVORITE_WEATHER1,
            ServiceUUIDList.UUID_FAVORITE_WEATHER2,
            ServiceUUIDList.UUID_FAVORITE_WEATHER3,
            ServiceUUIDList.UUID_FAVORITE_WEATHER4,
            ServiceUUIDList.UUID_PHONE_MOTION,
            ServiceUUIDList.UUID_MUSIC,
            ServiceUUIDList.UUID_WATCHFACE_LAYOUT,
            ServiceUUIDList.UUID_LOGGING,
            ServiceUUIDList.UUID_OTA,
            ServiceUUIDList.UUID_GENERAL_INFO,
            ServiceUUIDList.UUID_FAVORITE_STOCKS,
            ServiceUUIDList.UUID_SPORT1,
            ServiceUUIDList.UUID_SPORT2,
            ServiceUUIDList.UUID_SPORT3,
            ServiceUUIDList.UUID_SPORT4,
            ServiceUUIDList.UUID_WORLD_TIME
    ));

    /**
     * Maps each UUID string to the int code of a CharacteristicHandleIdentifier. The double-brace
     * initializer builds an anonymous HashMap subclass and fills it once at class load. Stocks is
     * put twice with the same code, so the map ends with 30 keys, one per UUID in
     * ServiceUUIDArrayList. Lookups are by exact String equality.
     */
    public static Map<String, Integer> UUID_CHI_MAPPING_DICTIONARY = new HashMap<String, Integer>() {{
        // The five location UUIDs map to codes 0 through 4, in the same order as the
        // favorite-location numbering.
        put(ServiceUUIDList.UUID_CURRENT_LOCATION, CHIDictionary.CharacteristicHandleIdentifier.META_LOCATION_CURRENT_LOCATION_CHARACTERISTICS.getCode());
        put(ServiceUUIDList.UUID_FAVORITE_LOCATION1, CHIDictionary.CharacteristicHandleIdentifier.META_LOCATION_LOCATION1_CHARACTERISTICS.getCode());
        put(ServiceUUIDList.UUID_FAVORITE_LOCATION2, CHIDictionary.CharacteristicHandleIdentifier.META_LOCATION_LOCATION2_CHARACTERISTICS.getCode());
        put(ServiceUUIDList.UUID_FAVORITE_LOCATION3, CHIDictionary.CharacteristicHandleIdentifier.META_LOCATION_LOCATION3_CHARACTERISTICS.getCode());
        put(ServiceUUIDList.UUID_FAVORITE_LOCATION4, CHIDictionary.CharacteristicHandleIdentifier.META_LOCATION_LOCATION4_CHARACTERISTICS.getCode());
        // The eight calendar UUIDs map to the consecutive codes 10 through 17, so event N gets
        // code 10 + N.
        put(ServiceUUIDList.UUID_CALENDAR_EVENT0, CHIDictionary.CharacteristicHandleIdentifier.META_CALENDAR_EVENT0_CHARACTERISTICS.getCode());
        put(ServiceUUIDList.UUID_CALENDAR_EVENT1, CHIDictionary.CharacteristicHandleIdentifier.META_CALENDAR_EVENT1_CHARACTERISTICS.getCode());
        put(ServiceUUIDList.UUID_CALENDAR_EVENT2, CHIDictionary.CharacteristicHandleIdentifier.META_CALENDAR_EVENT2_CHARACTERISTICS.getCode());
        put(ServiceUUIDList.UUID_CALENDAR_EVENT3, CHIDictionary.CharacteristicHandleIdentifier.META_CALENDAR_EVENT3_CHARACTERISTICS.getCode());
        put(ServiceUUIDList.UUID_CALENDAR_EVENT4, CHIDictionary.CharacteristicHandleIdentifier.META_CALENDAR_EVENT4_CHARACTERISTICS.getCode());
        put(ServiceUUIDList.UUID_CALENDAR_EVENT5, CHIDictionary.CharacteristicHandleIdentifier.META_CALENDAR_EVENT5_CHARACTERISTICS.getCode());
        put(ServiceUUIDList.UUID_CALENDAR_EVENT6, CHIDictionary.CharacteristicHandleIdentifier.META_CALENDAR_EVENT6_CHARACTERISTICS.getCode());
        put(ServiceUUIDList.UUID_CALENDAR_EVENT7, CHIDictionary.CharacteristicHandleIdentifier.META_CALENDAR_EVENT7_CHARACTERISTICS.getCode());
        // Stocks uses the 16-bit code 0x7F44 rather than a small consecutive number.
        put(ServiceUUIDList.UUID_FAVORITE_STOCKS, CHIDictionary.CharacteristicHandleIdentifier.META_STOCKS_CHARACTERISTICS.getCode());
        // The five weather UUIDs map to codes 5 through 9, so favorite weather N gets code 5 + N.
        put(ServiceUUIDList.UUID_CURRENT_WEATHER, CHIDictionary.CharacteristicHandleIdentifier.META_WEATHER_CURRENT_LOCATION_CHARACTERISTICS.getCode());
        put(ServiceUUIDList.UUID_FAVORITE_WEATHER1, CHIDictionary.CharacteristicHandleIdentifier.META_WEATHER_LOCATION1_CHARACTERISTICS.getCode());
        put(ServiceUUIDList.UUID_FAVORITE_WEATHER2, CHIDictionary.CharacteristicHandleIdentifier.META_WEATHER_LOCATION2_CHARACTERISTICS.getCode());
        put(ServiceUUIDList.UUID_FAVORITE_WEATHER3, CHIDictionary.CharacteristicHandleIdentifier.META_WEATHER_LOCATION3_CHARACTERISTICS.getCode());
        put(ServiceUUIDList.UUID_FAVORITE_WEATHER4, CHIDictionary.CharacteristicHandleIdentifier.META_WEATHER_LOCATION4_CHARACTERISTICS.getCode());
        // Phone motion takes code 18, the first code after the calendar block.
        put(ServiceUUIDList.UUID_PHONE_MOTION, CHIDictionary.CharacteristicHandleIdentifier.META_MOTION_CHARACTERISTICS.getCode());
        put(ServiceUUIDList.UUID_FAVORITE_STOCKS, CHIDictionary.CharacteristicHandleIdentifier.META_STOCKS_CHARACTERISTICS.getCode());
        // The four sport UUIDs and world time use 16-bit codes from the same block as stocks, not
        // codes from the 0 to 23 range.
        put(ServiceUUIDList.UUID_SPORT1, CHIDictionary.CharacteristicHandleIdentifier.META_SPORT1_CHARACTERISTICS.getCode());
        put(ServiceUUIDList.UUID_SPORT2, CHIDictionary.CharacteristicHandleIdentifier.META_SPORT2_CHARACTERISTICS.getCode());
        put(ServiceUUIDList.UUID_SPORT3, CHIDictionary.CharacteristicHandleIdentifier.META_SPORT3_CHARACTERISTICS.getCode());
        put(ServiceUUIDList.UUID_SPORT4, CHIDictionary.CharacteristicHandleIdentifier.META_SPORT4_CHARACTERISTICS.getCode());
        put(ServiceUUIDList.UUID_WORLD_TIME, CHIDictionary.CharacteristicHandleIdentifier.META_WORLD_TIME_CHARACTERISTICS.getCode());
        // Music, watch face layout, logging, OTA and general info take the consecutive codes 19
        // through 23.
        put(ServiceUUIDList.UUID_MUSIC, CHIDictionary.CharacteristicHandleIdentifier.META_MUSIC_CHARACTERISTICS.getCode());
        put(ServiceUUIDList.UUID_WATCHFACE_LAYOUT, CHIDictionary.CharacteristicHandleIdentifier.META_WATCH_FACE_LAYOUT_CHARACTERISTICS.getCode());
        put(ServiceUUIDList.UUID_LOGGING, CHIDictionary.CharacteristicHandleIdentifier.META_WATCH_LOGGING_INFO_CHARACTERISTICS.getCode());
        put(ServiceUUIDList.UUID_OTA, CHIDictionary.CharacteristicHandleIdentifier.META_OTA_CHARACTERISTICS.getCode());
        put(ServiceUUIDList.UUID_GENERAL_INFO, CHIDictionary.CharacteristicHandleIdentifier.META_WATCH_GENERAL_INFO_CHARACTERISTICS.getCode());
    }};

    /**
     * The only table convertDataIntoBinaryFormat reads. It has 30 entries, one per UUID in
     * ServiceUUIDArrayList. Every key array comes from one of the *CharacteristicFormat interfaces
     * below. Those are non-constant static fields, so reading them here first initializes the
     * interface that holds them.
     */
    public static Map<String, CharacteristicProtocol> ServiceDescriptorDictionary = new HashMap<String, CharacteristicProtocol>() {{
        // Encodes to 34 bytes: name at offset 0 to 16, transport distance 16 to 18, created time
        // 18 to 26, sunrise 26 to 30, sunset 30 to 34.
        put(ServiceUUIDList.UUID_CURRENT_LOCATION, new CharacteristicProtocol(
                CharacteristicProtocolName.CurrentLocationCharacteristic,
                LocationCharacteristicFormat.CurrentLocationKeyArray,
                PROTOCOL_PERMISSION_WRITE_ONLY,
                CACHEABLE
        ));
        // Trace of the encoder for this entry: the name string moves length to 16, the distance
        // uint16 to 18 and the drive time to 21, so the result is always 21 bytes. The other three
        // favorite-location entries have the same layout.
        put(ServiceUUIDList.UUID_FAVORITE_LOCATION1, new CharacteristicProtocol(
                CharacteristicProtocolName.FavoriteLocation1Characteristic,
                LocationCharacteristicFormat.FavoriteLocation1KeyArray,
                PROTOCOL_PERMISSION_WRITE_ONLY,
                CACHEABLE
        ));
        put(ServiceUUIDList.UUID_FAVORITE_LOCATION2, new CharacteristicProtocol(
                CharacteristicProtocolName.FavoriteLocation2Characteristic,
                LocationCharacteristicFormat.FavoriteLocation2KeyArray,
                PROTOCOL_PERMISSION_WRITE_ONLY,
                CACHEABLE
        ));
        put(ServiceUUIDList.UUID_FAVORITE_LOCATION3, new CharacteristicProtocol(
                CharacteristicProtocolName.FavoriteLocation3Characteristic,
                LocationCharacteristicFormat.FavoriteLocation3KeyArray,
                PROTOCOL_PERMISSION_WRITE_ONLY,
                CACHEABLE
        ));
        put(ServiceUUIDList.UUID_FAVORITE_LOCATION4, new CharacteristicProtocol(
                CharacteristicProtocolName.FavoriteLocation4Characteristic,
                LocationCharacteristicFormat.FavoriteLocation4KeyArray,
                PROTOCOL_PERMISSION_WRITE_ONLY,
                CACHEABLE
        ));
        // Each calendar entry encodes to 56 bytes: title 0 to 16, start 16 to 24, end 24 to 32,
        // alert 32 to 40, location 40 to 56. The numbered events differ only in their key labels.
        put(ServiceUUIDList.UUID_CALENDAR_EVENT0, new CharacteristicProtocol(
                CharacteristicProtocolName.CalendarEvent0Characteristic,
                CalendarCharacteristicFormat.CalendarEvent0KeyArray,
                PROTOCOL_PERMISSION_WRITE_ONLY,
                CACHEABLE
        ));
        put(ServiceUUIDList.UUID_CALENDAR_EVENT1, new CharacteristicProtocol(
                CharacteristicProtocolName.CalendarEvent1Characteristic,
                CalendarCharacteristicFormat.CalendarEvent1KeyArray,
                PROTOCOL_PERMISSION_WRITE_ONLY,
                CACHEABLE
        ));
        put(ServiceUUIDList.UUID_CALENDAR_EVENT2, new CharacteristicProtocol(
                CharacteristicProtocolName.CalendarEvent2Characteristic,
                CalendarCharacteristicFormat.CalendarEvent2KeyArray,
                PROTOCOL_PERMISSION_WRITE_ONLY,
                CACHEABLE
        ));
        put(ServiceUUIDList.UUID_CALENDAR_EVENT3, new CharacteristicProtocol(
                CharacteristicProtocolName.CalendarEvent3Characteristic,
                CalendarCharacteristicFormat.CalendarEvent3KeyArray,
                PROTOCOL_PERMISSION_WRITE_ONLY,
                CACHEABLE
        ));
        put(ServiceUUIDList.UUID_CALENDAR_EVENT4, new CharacteristicProtocol(
                CharacteristicProtocolName.CalendarEvent4Characteristic,
                CalendarCharacteristicFormat.CalendarEvent4KeyArray,
                PROTOCOL_PERMISSION_WRITE_ONLY,
                CACHEABLE
        ));
        put(ServiceUUIDList.UUID_CALENDAR_EVENT5, new CharacteristicProtocol(
                CharacteristicProtocolName.CalendarEvent5Characteristic,
                CalendarCharacteristicFormat.CalendarEvent5KeyArray,
                PROTOCOL_PERMISSION_WRITE_ONLY,
                CACHEABLE
        ));
        put(ServiceUUIDList.UUID_CALENDAR_EVENT6, new CharacteristicProtocol(
                CharacteristicProtocolName.CalendarEvent6Characteristic,
                CalendarCharacteristicFormat.CalendarEvent6KeyArray,
                PROTOCOL_PERMISSION_WRITE_ONLY,
                CACHEABLE
        ));
        put(ServiceUUIDList.UUID_CALENDAR_EVENT7, new CharacteristicProtocol(
                CharacteristicProtocolName.CalendarEvent7Characteristic,
                CalendarCharacteristicFormat.CalendarEvent7KeyArray,
                PROTOCOL_PERMISSION_WRITE_ONLY,
                CACHEABLE
        ));
        // The only write-only entry whose size varies, because its code and market fields are
        // formatMString. With every value missing, each stock takes 2 + 10 + 2 = 14 bytes, 56 in
        // all. With every code and market set to "", each takes 1 + 10 + 1 = 12 bytes, 48 in all.
        put(ServiceUUIDList.UUID_FAVORITE_STOCKS, new CharacteristicProtocol(
                CharacteristicProtocolName.StocksCharacteristic,
                StockCharacteristicFormat.StocksKeyArray,
                PROTOCOL_PERMISSION_WRITE_ONLY,
                CACHEABLE
        ));
        // Four cities of 26 bytes each (name 16, hour offset 1, minute offset 1, sunrise 4, sunset
        // 4). City 1 starts at offset 26, city 2 at 52, city 3 at 78, and the total is 104 bytes.
        put(ServiceUUIDList.UUID_WORLD_TIME, new CharacteristicProtocol(
                CharacteristicProtocolName.WorldTimeCharacteristic,
                WorldTimeCharacteristicFormat.WorldTimeKeyArray,
                PROTOCOL_PERMISSION_WRITE_ONLY,
                CACHEABLE
        ));
        // Each sport entry encodes to 85 bytes. League is at 2 to 18, time at 22 to 30, the team
        // abbreviations at 30 to 46 and 46 to 62, the one-byte outs field at 68 and the short
        // description at 69 to 85.
        put(ServiceUUIDList.UUID_SPORT1, new CharacteristicProtocol(
                CharacteristicProtocolName.Sport1Characteristic,
                SportCharacteristicFormat.Sport1KeyArray,
                PROTOCOL_PERMISSION_WRITE_ONLY,
                CACHEABLE
        ));
        put(ServiceUUIDList.UUID_SPORT2, new CharacteristicProtocol(
                CharacteristicProtocolName.Sport2Characteristic,
                SportCharacteristicFormat.Sport2KeyArray,
                PROTOCOL_PERMISSION_WRITE_ONLY,
                CACHEABLE
        ));
        put(ServiceUUIDList.UUID_SPORT3, new CharacteristicProtocol(
                CharacteristicProtocolName.Sport3Characteristic,
                SportCharacteristicFormat.Sport3KeyArray,
                PROTOCOL_PERMISSION_WRITE_ONLY,
                CACHEABLE
        ));
        put(ServiceUUIDList.UUID_SPORT4, new CharacteristicProtocol(
                CharacteristicProtocolName.Sport4Characteristic,
                SportCharacteristicFormat.Sport4KeyArray,
                PROTOCOL_PERMISSION_WRITE_ONLY,
                CACHEABLE
        ));
        // Each weather entry encodes to 68 bytes. The seven 2-byte current readings fill 0 to 14,
        // the date 14 to 22 and the city 22 to 38. Then come five 6-byte high/low/code groups at
        // 38, 44, 50, 56 and 62.
        put(ServiceUUIDList.UUID_CURRENT_WEATHER, new CharacteristicProtocol(
                CharacteristicProtocolName.CurrentLocationWeatherCharacteristic,
                WeatherCharacteristicFormat.CurrentLocationWeatherKeyArray,
                PROTOCOL_PERMISSION_WRITE_ONLY,
                CACHEABLE
        ));
        put(ServiceUUIDList.UUID_FAVORITE_WEATHER1, new CharacteristicProtocol(
                CharacteristicProtocolName.FavoriteLocation1WeatherCharacteristic,
                WeatherCharacteristicFormat.FavoriteLocation1WeatherKeyArray,
                PROTOCOL_PERMISSION_WRITE_ONLY,
                CACHEABLE
        ));
        put(ServiceUUIDList.UUID_FAVORITE_WEATHER2, new CharacteristicProtocol(
                CharacteristicProtocolName.FavoriteLocation2WeatherCharacteristic,
                WeatherCharacteristicFormat.FavoriteLocation2WeatherKeyArray,
                PROTOCOL_PERMISSION_WRITE_ONLY,
                CACHEABLE
        ));
        put(ServiceUUIDList.UUID_FAVORITE_WEATHER3, new CharacteristicProtocol(
                CharacteristicProtocolName.FavoriteLocation3WeatherCharacteristic,
                WeatherCharacteristicFormat.FavoriteLocation3WeatherKeyArray,
                PROTOCOL_PERMISSION_WRITE_ONLY,
                CACHEABLE
        ));
        put(ServiceUUIDList.UUID_FAVORITE_WEATHER4, new CharacteristicProtocol(
                CharacteristicProtocolName.FavoriteLocation4WeatherCharacteristic,
                WeatherCharacteristicFormat.FavoriteLocation4WeatherKeyArray,
                PROTOCOL_PERMISSION_WRITE_ONLY,
                CACHEABLE
        ));
        // Of the six read-write entries, this is the only one with a non-empty key array, so it is
        // the only one that encodes to a non-empty result. The size is 2 bytes of state plus three
        // mutable strings; with all three missing that is 2 + 2 + 2 + 2 = 8 bytes.
        put(ServiceUUIDList.UUID_MUSIC, new CharacteristicProtocol(   // Note that Music Service should be non cacheable.
                CharacteristicProtocolName.MusicCharacteristic,
                MusicCharacteristicFormat.MusicKeyArray,
                PROTOCOL_PERMISSION_WRITE_AND_READ,
                NOT_CACHEABLE
        ));
        // PhoneMotionKeyArray is empty, so convertDataIntoBinaryFormat returns a zero-length array
        // for this UUID. The STEPS_TODAY, HEARTBEAT and PHONE_MOTION_STATUS keys are never encoded
        // through this entry.
        put(ServiceUUIDList.UUID_PHONE_MOTION, new CharacteristicProtocol(
                CharacteristicProtocolName.PhoneMotionCharacteristic,
                PhoneMotionCharacteristicFormat.PhoneMotionKeyArray,
                PROTOCOL_PERMISSION_WRITE_AND_READ,
                NOT_CACHEABLE
        ));
        // GeneralKeyArray is empty, so this UUID encodes to zero bytes even when the data map
        // holds FIRMWARE_BUILD_NUMBER.
        put(ServiceUUIDList.UUID_GENERAL_INFO, new CharacteristicProtocol(  // All Characteristics in General Info Service should be non cacheable.
                CharacteristicProtocolName.WatchGeneralCharacteristic,
                GeneralCharacteristicFormat.GeneralKeyArray,
                PROTOCOL_PERMISSION_WRITE_AND_READ,
                NOT_CACHEABLE
        ));
        // WatchLoggingKeyArray is empty, so the INTERVAL key is not encoded through this entry;
        // the result is a zero-length array.
        put(ServiceUUIDList.UUID_LOGGING, new CharacteristicProtocol( // Note that Logging Service should be non cacheable.
                CharacteristicProtocolName.LoggingCharacteristic,
                WatchLoggingCharacteristicFormat.WatchLoggingKeyArray,
                PROTOCOL_PERMISSION_WRITE_AND_READ,
                NOT_CACHEABLE
        ));
        // OTAKeyArray is empty, so the encoder returns a zero-length array for this UUID.
        put(ServiceUUIDList.UUID_OTA, new CharacteristicProtocol(
                CharacteristicProtocolName.OTACharacteristic,
                OTACharacteristicFormat.OTAKeyArray,
                PROTOCOL_PERMISSION_WRITE_AND_READ,
                NOT_CACHEABLE
        ));
        // WatchfaceLayoutKeyArray is empty, so encoding this UUID yields zero bytes.
        put(ServiceUUIDList.UUID_WATCHFACE_LAYOUT, new CharacteristicProtocol( // Note that WatchFace Layout Service should be non cacheable.
                CharacteristicProtocolName.WatchfaceLayoutCharacteristic,
                WatchfaceLayoutCharacteristicFormat.WatchfaceLayoutKeyArray,
                PROTOCOL_PERMISSION_WRITE_AND_READ,
                NOT_CACHEABLE
        ));
    }};

    /**
     * Packs data into bytes following the key order of uuid's format array. length marks the end
     * of the field being written and offset its start, so each copy moves exactly length - offset
     * bytes. After each field, offset catches up to length. The result is the first length bytes
     * of the scratch buffer. A missing key and a key mapped to null both read as null from
     * HashMap.get and get the type's invalid marker. An unknown type prefix returns null instead
     * of a partial array. The data map is only read, never changed.
     */
    public static byte[] convertDataIntoBinaryFormat(String uuid, HashMap<String, Object> data) {
        // A uuid that is not a key of ServiceDescriptorDictionary gives null here, and the next
        // line then throws NullPointerException. Callers must pass one of the 30 registered
        // strings in the exact same letter case.
        CharacteristicProtocol mCharacteristicProtocol = ServiceDescriptorDictionary.get(uuid);
        String[] mBinaryConversionFormat = mCharacteristicProtocol.mFormat;
        // length and offset start at 0. For an empty format array they stay 0, and the method
        // returns a new zero-length array.
        int length = 0;
        int offset = 0;
        // Scratch space for the whole characteristic; the result is trimmed to length at the end.
        // A layout whose total passes this 131-byte buffer makes System.arraycopy throw
        // IndexOutOfBoundsException. The fixed-width layouts are favorite location 21 bytes,
        // current location 34, calendar event 56, weather 68, sport 85 and world time 104. Stocks
        // and music vary with their text. Stocks have four fixed blocks of 10 bytes, leaving 91
        // bytes for eight mutable strings including their prefixes. Music has a 2-byte state,
        // leaving 129 bytes for three mutable strings.
        byte[] buffer = new byte[Packet.SIZE_OF_MAXIMUM_CHI_PAYLOAD_LENGTH];
        // Keys are processed strictly in array order, which is the wire order. The same key string
        // is used both to choose the type and to fetch the value from data.
        for( String str : mBinaryConversionFormat ){
            // Only element 0 is used. For "formatMString_Favorite_Stock0_Code" the split gives
            // ["formatMString", "Favorite", "Stock0", "Code"], so underscores inside a label do
            // not affect the type. A key with no underscore, such as PHONE_MOTION_STATUS, yields
            // its whole text as element 0.
            String[] keyAttrs = str.split("_");
            // The whole first token is compared with equals, so "formatString" and "formatMString"
            // never match each other even though one is contained in the other.
            if (keyAttrs[0].equals(ServicesDataTypeList.FORMAT_STRING)){
                // The width is fixed at MAXIMUM_SIZE_OF_NORMAL_STRING before the value is
                // inspected, so all three string cases below copy exactly 16 bytes.
                length = length + MAXIMUM_SIZE_OF_NORMAL_STRING;
                if(data.get(str) == null) {
                    // INVALID_STRING_VALUE holds exactly 16 bytes, matching the 16-byte copy.
                    System.arraycopy(ServicesDataTypeList.INVALID_STRING_VALUE, 0, buffer, offset, length - offset);
                } else {
                    // A blank value gets the 16 zero bytes of DEFAULT_STRING_VALUE instead of the
                    // invalid marker. A non-String value fails this test and then throws
                    // ClassCastException at the cast below.
                    if (data.get(str).equals("")) {
                        System.arraycopy(ServicesDataTypeList.DEFAULT_STRING_VALUE, 0, buffer, offset, length - offset);
                    } else {

                        // NFD splits accented letters into a base letter plus combining marks, and
                        // the regex then drops every non-ASCII char. So "Café" becomes "Cafe". A
                        // value made only of non-ASCII characters becomes "" here, but it still
                        // takes this path rather than the default-bytes path above.
                        String temp = Normalizer.normalize((String)data.get(str), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
                        byte[] attributes = Utils.stringToBytes(temp);
                        // The copy always reads 16 bytes from the Utils.stringToBytes result. That
                        // array must hold at least 16 bytes, or System.arraycopy throws
                        // IndexOutOfBoundsException. Any bytes past 16 are ignored.
                        System.arraycopy(attributes, 0, buffer, offset, length - offset);
                    }
                }
            } else if (keyAttrs[0].equals(ServicesDataTypeList.FORMAT_MSTRING)){
                // Mutable strings have no fixed width. Each of the three cases below grows length
                // by the size of the bytes it actually writes.
                if(data.get(str) == null) {
                    byte[] attributes = ServicesDataTypeList.INVALID_MSTRING_VALUE;
                    // A missing value takes 2 bytes, the length of INVALID_MSTRING_VALUE.
                    length = length + attributes.length;
                    System.arraycopy(attributes, 0, buffer, offset, length - offset);
                } else {
                    // A blank value takes 1 byte, the length of DEFAULT_MSTRING_VALUE, which is
                    // shorter than the 2-byte missing marker.
                    if (data.get(str).equals("")) {
                        byte[] attributes = ServicesDataTypeList.DEFAULT_MSTRING_VALUE;
                        length = length + attributes.length;
                        System.arraycopy(attributes, 0, buffer, offset, length - offset);
                    } else {
                        // Same accent stripping as the fixed-width string branch, so "Beyoncé" is
                        // encoded as "Beyonce".
                        String temp = Normalizer.normalize((String)data.get(str), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
                        byte[] string_long = Utils.mutableStringToBytes(temp);
                        int string_long_size = string_long.length;
                        // The prefix records the encoded byte count, not the character count. The
                        // count must fit in an unsigned 16-bit value for the prefix to hold it.
                        byte[] string_long_size_byte = Utils.intToUint16Bytes(string_long_size);

                        // For example, if mutableStringToBytes returns 5 bytes and offset is 10,
                        // length becomes 17 and the field occupies offsets 10 to 17: two prefix
                        // bytes, then the 5 bytes.
                        length = length + string_long_size + 2;
                        // The prefix and body are assembled in a temporary array first, so a
                        // single copy of length - offset bytes places the whole field.
                        byte[] attributes = new byte[string_long_size + 2];

                        // The copy takes exactly 2 bytes from the intToUint16Bytes result, so the
                        // prefix is 2 bytes regardless of the string's size.
                        System.arraycopy(string_long_size_byte, 0, attributes, 0, 2);
                        System.arraycopy(string_long, 0, attributes, 2, string_long_size);
                        System.arraycopy(attributes, 0, buffer, offset, length - offset);
                    }
                }
            } else if (keyAttrs[0].equals(ServicesDataTypeList.FORMAT_DATE_TIME)){
                // Date-time fields are always 8 bytes wide.
                length = length + 8;
                byte[] attributes;
                // A missing value gets INVALID_DATE_TIME_VALUE, which is exactly 8 bytes.
                if(data.get(str) == null) {
                    attributes = ServicesDataTypeList.INVALID_DATE_TIME_VALUE;
                } else {
                    // Callers pass pre-encoded bytes, not a number or text. There is no blank
                    // check here, so "" reaches the cast and throws ClassCastException. An array
                    // shorter than 8 bytes makes the copy throw; any bytes past 8 are ignored.
                    attributes = (byte[]) data.get(str);
                }
                System.arraycopy(attributes, 0, buffer, offset, length - offset);
            } else if (keyAttrs[0].equals(ServicesDataTypeList.FORMAT_INT8)){
                // One byte for a signed 8-bit value.
                length = length + 1;
                byte[] attributes;
                if(data.get(str) == null) {
                    attributes = ServicesDataTypeList.INVALID_INT8_VALUE;
                } else {
                    // For integer types, a blank string is treated the same as a missing value and
                    // gets the invalid marker.
                    if(data.get(str).equals("")){
                        attributes = ServicesDataTypeList.INVALID_INT8_VALUE;
                    } else {
                        // Parsing the toString text accepts an Integer, a Long or a numeric String
                        // such as "-3". A Double prints as "5.0", and a non-numeric string also
                        // fails, so both throw NumberFormatException.
                        int object_int = Integer.valueOf(data.get(str).toString());
                        attributes = Utils.intToInt8Bytes(object_int);
                    }
                }
                System.arraycopy(attributes, 0, buffer, offset, length - offset);
            } else if (keyAttrs[0].equals(ServicesDataTypeList.FORMAT_UINT8)){
                // One byte for an unsigned 8-bit value.
                length = length + 1;
                byte[] attributes;
                if(data.get(str) == null) {
                    attributes = ServicesDataTypeList.INVALID_UINT8_VALUE;
                } else {
                    if(data.get(str).equals("")){
                        attributes = ServicesDataTypeList.INVALID_UINT8_VALUE;
                    } else {
                        int object_int = Integer.valueOf(data.get(str).toString());
                        // Negative inputs become the invalid marker rather than a wrapped byte.
                        // For example, -1 is written as INVALID_UINT8_VALUE.
                        if (object_int < 0) {
                            attributes = ServicesDataTypeList.INVALID_UINT8_VALUE;
                        } else {
                            attributes = Utils.intToUint8Bytes(object_int);
                        }
                    }
                }
                System.arraycopy(attributes, 0, buffer, offset, length - offset);
            } else if (keyAttrs[0].equals(ServicesDataTypeList.FORMAT_INT16)){
                // Two bytes for a signed 16-bit value, used for temperatures, weather chill and
                // stock percentage changes.
                length = length + 2;
                byte[] attributes;
                if(data.get(str) == null) {
                    attributes = ServicesDataTypeList.INVALID_INT16_VALUE;
                } else {
                    if(data.get(str).equals("")){
                        attributes = ServicesDataTypeList.INVALID_INT16_VALUE;
                    } else {
                        // Same parsing rules as the Int8 branch. The range handling for values
                        // outside 16 bits lies inside Utils.intToInt16Bytes.
                        int object_int = Integer.valueOf(data.get(str).toString());
                        attributes = Utils.intToInt16Bytes(object_int);
                    }
                }

                System.arraycopy(attributes, 0, buffer, offset, length - offset);
            } else if (keyAttrs[0].equals(ServicesDataTypeList.FORMAT_UINT16)){
                // Two bytes for an unsigned 16-bit value. This is the most common type, used for
                // distances, weather codes, sport scores and music state.
                length = length + 2;
                byte[] attributes;
                if(data.get(str) == null) {
                    attributes = ServicesDataTypeList.INVALID_UINT16_VALUE;
                } else {
                    if(data.get(str).equals("")){
                        attributes = ServicesDataTypeList.INVALID_UINT16_VALUE;
                    } else {
                        int object_int = Integer.valueOf(data.get(str).toString());
                        // Negative inputs become INVALID_UINT16_VALUE. For example, a distance of
                        // -20 is sent as the invalid marker, not as 65516.
                        if (object_int < 0) {
                            attributes = ServicesDataTypeList.INVALID_UINT16_VALUE;
                        } else {
                            attributes = Utils.intToUint16Bytes(object_int);
                        }
                    }
                }
                System.arraycopy(attributes, 0, buffer, offset, length - offset);
            } else if (keyAttrs[0].equals(ServicesDataTypeList.FORMAT_TIME)){
                // Time fields are 3 bytes and, like date-time, are taken as pre-encoded byte
                // arrays with no blank check.
                length = length + 3;
                byte[] attributes;
                if(data.get(str) == null) {
                    attributes = ServicesDataTypeList.INVALID_TIME_VALUE;
                } else {
                    // The array must hold at least 3 bytes; only the first 3 are copied.
                    attributes = (byte[]) data.get(str);
                }
                System.arraycopy(attributes, 0, buffer, offset, length - offset);
            } else if (keyAttrs[0].equals(ServicesDataTypeList.FORMAT_SHORT_TIME)){
                // Short-time fields are 4 bytes, pre-encoded by the caller.
                length = length + 4;
                byte[] attributes;
                if(data.get(str) == null) {
                    attributes = ServicesDataTypeList.INVALID_SHORT_TIME_VALUE;
                } else {
                    // The array must hold at least 4 bytes; only the first 4 are copied.
                    attributes = (byte[]) data.get(str);
                }
                System.arraycopy(attributes, 0, buffer, offset, length - offset);
            } else if (keyAttrs[0].equals(ServicesDataTypeList.FORMAT_INT32)){
                // Four bytes for a signed 32-bit value, used for stock prices and price changes.
                length = length + 4;
                byte[] attributes;
                if(data.get(str) == null) {
                    attributes = ServicesDataTypeList.INVALID_INT32_VALUE;
                } else {
                    if(data.get(str).equals("")){
                        attributes = ServicesDataTypeList.INVALID_INT32_VALUE;
                    } else {
                        // Values outside the int range, such as "3000000000", throw
                        // NumberFormatException here rather than producing the invalid marker.
                        int object_int = Integer.valueOf(data.get(str).toString());
                        attributes = Utils.intToInt32Bytes(object_int);
                    }
                }
                System.arraycopy(attributes, 0, buffer, offset, length - offset);
            } else {
                // An unrecognized prefix, for example a key with no type prefix, ends here. The
                // bytes already packed are discarded, so callers must check for null.
                LogUtils.LOGI(TAG, "Invalid data type...");
                return null;
            }
            // Advances the start of the next field to the end of this one. Without it, every later
            // copy would use a wrong width and overlap earlier fields.
            offset = length;
        }
        // Trims the scratch buffer to the bytes actually written. For favorite location 1 this
        // yields 21 bytes, not the whole buffer.
        byte[] attributes = new byte[length];
        System.arraycopy(buffer, 0, attributes, 0, length);
        return attributes;
    }


    // UUID is handled as a String, NOT UUID type in this Java application.
    public interface CharacteristicsAttrKeys {
        // Location Attributes
        String CURRENT_LOCATION_ATTR_NAME = "formatString_CurrentLocationAttrName";
        /**
         * Each key is a type token, an underscore, then a label. The token picks the encoding; the
         * label only makes the full string unique, because the caller's data map is keyed by the
         * whole string.
         */
        String CURRENT_LOCATION_TRANSPORT_DISTANCE = "formatUInt16_CurrentLocationTransportDistance";
        /**
         * A date-time key, so the encoder expects an 8-byte array as its value, not a number.
         */
        String CURRENT_LOCATION_CREATE_TIME = "formatDateTime_CurrentLocationCreatedTime";
        /**
         * formatShortTime: a pre-encoded 4-byte value. Sunrise and sunset use this width here and
         * in the world time keys.
         */
        String CURRENT_LOCATION_SUN_RISE = "formatShortTime_CurrentLocationSunRise";
        String CURRENT_LOCATION_SUN_SET = "formatShortTime_CurrentLocationSunSet";

        /**
         * Each favorite location has three keys, giving the 16 + 2 + 3 = 21-byte layout.
         */
        String LOCATION1_ATTR_NAME = "formatString_Location1AttrName";
        String LOCATION1_DISTANCE = "formatUInt16_Location1Distance";
        /**
         * formatTime: a pre-encoded 3-byte value, unlike the 4-byte short-time sunrise keys.
         */
        String LOCATION1_DRIVE_TIME = "formatTime_Location1DriveTime";

        String LOCATION2_ATTR_NAME = "formatString_Location2AttrName";
        String LOCATION2_DISTANCE = "formatUInt16_Location2Distance";
        String LOCATION2_DRIVE_TIME = "formatTime_Location2DriveTime";

        String LOCATION3_ATTR_NAME = "formatString_Location3AttrName";
        String LOCATION3_DISTANCE = "formatUInt16_Location3Distance";
        String LOCATION3_DRIVE_TIME = "formatTime_Location3DriveTime";

        String LOCATION4_ATTR_NAME = "formatString_Location4AttrName";
        String LOCATION4_DISTANCE = "formatUInt16_Location4Distance";
        String LOCATION4_DRIVE_TIME = "formatTime_Location4DriveTime";

        // Calendar Attributes
        String CALENDAR_EVENT0_TITLE = "formatString_CalendarEvent0Title";
        /**
         * The three date-time keys of each event take 24 of its 56 bytes. Their values must be
         * 8-byte arrays.
         */
        String CALENDAR_EVENT0_START_TIME = "formatDateTime_CalendarEvent0StartTime";
        String CALENDAR_EVENT0_END_TIME = "formatDateTime_CalendarEvent0EndTime";
        String CALENDAR_EVENT0_ALERT_TIME = "formatDateTime_CalendarEvent0AlertTime";
        String CALENDAR_EVENT0_LOCATION = "formatString_CalendarEvent0Location";

        String CALENDAR_EVENT1_TITLE = "formatString_CalendarEvent1Title";
        String CALENDAR_EVENT1_START_TIME = "formatDateTime_CalendarEvent1StartTime";
        String CALENDAR_EVENT1_END_TIME = "formatDateTime_CalendarEvent1EndTime";
        String CALENDAR_EVENT1_ALERT_TIME = "formatDateTime_CalendarEvent1AlertTime";
        String CALENDAR_EVENT1_LOCATION = "formatString_CalendarEvent1Location";

        String CALENDAR_EVENT2_TITLE = "formatString_CalendarEvent2Title";
        String CALENDAR_EVENT2_START_TIME = "formatDateTime_CalendarEvent2StartTime";
        String CALENDAR_EVENT2_END_TIME = "formatDateTime_CalendarEvent2EndTime";
        String CALENDAR_EVENT2_ALERT_TIME = "formatDateTime_CalendarEvent2AlertTime";
        String CALENDAR_EVENT2_LOCATION = "formatString_CalendarEvent2Location";

        String CALENDAR_EVENT3_TITLE = "formatString_CalendarEvent3Title";
        String CALENDAR_EVENT3_START_TIME = "formatDateTime_CalendarEvent3StartTime";
        String CALENDAR_EVENT3_END_TIME = "formatDateTime_CalendarEvent3EndTime";
        String CALENDAR_EVENT3_ALERT_TIME = "formatDateTime_CalendarEvent3AlertTime";
        String CALENDAR_EVENT3_LOCATION = "formatString_CalendarEvent3Location";

        String CALENDAR_EVENT4_TITLE = "formatString_CalendarEvent4Title";
        String CALENDAR_EVENT4_START_TIME = "formatDateTime_CalendarEvent4StartTime";
        String CALENDAR_EVENT4_END_TIME = "formatDateTime_CalendarEvent4EndTime";
        String CALENDAR_EVENT4_ALERT_TIME = "formatDateTime_CalendarEvent4AlertTime";
        String CALENDAR_EVENT4_LOCATION = "formatString_CalendarEvent4Location";

        String CALENDAR_EVENT5_TITLE = "formatString_CalendarEvent5Title";
        String CALENDAR_EVENT5_START_TIME = "formatDateTime_CalendarEvent5StartTime";
        String CALENDAR_EVENT5_END_TIME = "formatDateTime_CalendarEvent5EndTime";
        String CALENDAR_EVENT5_ALERT_TIME = "formatDateTime_CalendarEvent5AlertTime";
        String CALENDAR_EVENT5_LOCATION = "formatString_CalendarEvent5Location";

        String CALENDAR_EVENT6_TITLE = "formatString_CalendarEvent6Title";
        String CALENDAR_EVENT6_START_TIME = "formatDateTime_CalendarEvent6StartTime";
        String CALENDAR_EVENT6_END_TIME = "formatDateTime_CalendarEvent6EndTime";
        String CALENDAR_EVENT6_ALERT_TIME = "formatDateTime_CalendarEvent6AlertTime";
        String CALENDAR_EVENT6_LOCATION = "formatString_CalendarEvent6Location";

        String CALENDAR_EVENT7_TITLE = "formatString_CalendarEvent7Title";
        String CALENDAR_EVENT7_START_TIME = "formatDateTime_CalendarEvent7StartTime";
        String CALENDAR_EVENT7_END_TIME = "formatDateTime_CalendarEvent7EndTime";
        String CALENDAR_EVENT7_ALERT_TIME = "formatDateTime_CalendarEvent7AlertTime";
        String CALENDAR_EVENT7_LOCATION = "formatString_CalendarEvent7Location";

        // Stock Attributes
        String FAVORITE_STOCK0_CODE = "formatMString_Favorite_Stock0_Code";
        /**
         * Price is Int32 but change in percentage is Int16, so the two numbers of a stock do not
         * share a width.
         */
        String FAVORITE_STOCK0_PRICE = "formatInt32_Favorite_Stock0_Price";
        String FAVORITE_STOCK0_CHANGE_IN_PERCENTAGE = "formatInt16_Favorite_Stock0_Change_Percentage";
        String FAVORITE_STOCK0_PRICE_CHANGE = "formatInt32_Favorite_Stock0_Price_Change";
        String FAVORITE_STOCK0_MARKET = "formatMString_Favorite_Stock0_Market";

        String FAVORITE_STOCK1_CODE = "formatMString_Favorite_Stock1_Code";
        String FAVORITE_STOCK1_PRICE = "formatInt32_Favorite_Stock1_Price";
        String FAVORITE_STOCK1_CHANGE_IN_PERCENTAGE = "formatInt16_Favorite_Stock1_Change_Percentage";
        String FAVORITE_STOCK1_PRICE_CHANGE = "formatInt32_Favorite_Stock1_Price_Change";
        String FAVORITE_STOCK1_MARKET = "formatMString_Favorite_Stock1_Market";

        String FAVORITE_STOCK2_CODE = "formatMString_Favorite_Stock2_Code";
        String FAVORITE_STOCK2_PRICE = "formatInt32_Favorite_Stock2_Price";
        String FAVORITE_STOCK2_CHANGE_IN_PERCENTAGE = "formatInt16_Favorite_Stock2_Change_Percentage";
        String FAVORITE_STOCK2_PRICE_CHANGE = "formatInt32_Favorite_Stock2_Price_Change";
        String FAVORITE_STOCK2_MARKET = "formatMString_Favorite_Stock2_Market";

        String FAVORITE_STOCK3_CODE = "formatMString_Favorite_Stock3_Code";
        String FAVORITE_STOCK3_PRICE = "formatInt32_Favorite_Stock3_Price";
        String FAVORITE_STOCK3_CHANGE_IN_PERCENTAGE = "formatInt16_Favorite_Stock3_Change_Percentage";
        String FAVORITE_STOCK3_PRICE_CHANGE = "formatInt32_Favorite_Stock3_Price_Change";
        String FAVORITE_STOCK3_MARKET = "formatMString_Favorite_Stock3_Market";

        // World Time Attributes
        String WORLD_TIME0_CITY_NAME = "formatString_World_Time0_City_Name";
        /**
         * The hour and minute offsets are signed one-byte values, so a negative offset such as -5
         * is accepted. Blank or missing values get INVALID_INT8_VALUE.
         */
        String WORLD_TIME0_UTC_OFFSET_HOURS = "formatInt8_World_Time0_UTC_Offset_Hours";
        String WORLD_TIME0_UTC_OFFSET_MINUTES = "formatInt8_World_Time0_UTC_Offset_Minutes";
        String WORLD_TIME0_SUNRISE = "formatShortTime_World_Time0_Sunrise";
        String WORLD_TIME0_SUNSET = "formatShortTime_World_Time0_Sunset";

        String WORLD_TIME1_CITY_NAME = "formatString_World_Time1_City_Name";
        String WORLD_TIME1_UTC_OFFSET_HOURS = "formatInt8_World_Time1_UTC_Offset_Hours";
        String WORLD_TIME1_UTC_OFFSET_MINUTES = "formatInt8_World_Time1_UTC_Offset_Minutes";
        String WORLD_TIME1_SUNRISE = "formatShortTime_World_Time1_Sunrise";
        String WORLD_TIME1_SUNSET = "formatShortTime_World_Time1_Sunset";

        String WORLD_TIME2_CITY_NAME = "formatString_World_Time2_City_Name";
        String WORLD_TIME2_UTC_OFFSET_HOURS = "formatInt8_World_Time2_UTC_Offset_Hours";
        String WORLD_TIME2_UTC_OFFSET_MINUTES = "formatInt8_World_Time2_UTC_Offset_Minutes";
        String WORLD_TIME2_SUNRISE = "formatShortTime_World_Time2_Sunrise";
        String WORLD_TIME2_SUNSET = "formatShortTime_World_Time2_Sunset";

        String WORLD_TIME3_CITY_NAME = "formatString_World_Time3_City_Name";
        String WORLD_TIME3_UTC_OFFSET_HOURS = "formatInt8_World_Time3_UTC_Offset_Hours";
        String WORLD_TIME3_UTC_OFFSET_MINUTES = "formatInt8_World_Time3_UTC_Offset_Minutes";
        String WORLD_TIME3_SUNRISE = "formatShortTime_World_Time3_Sunrise";
        String WORLD_TIME3_SUNSET = "formatShortTime_World_Time3_Sunset";

        // Sport Attributes
        String SPORT1_SPORT_TYPE = "formatUInt16_Sport1_Sport_Type";
        /**
         * League, team abbreviations and short description are fixed 16-byte strings; everything
         * else in a sport entry is numeric or date-time.
         */
        String SPORT1_LEAGUE = "formatString_Sport1_League";
        String SPORT1_MATCH_STATUS = "formatUInt16_Sport1_Match_Status";
        String SPORT1_QUARTER = "formatUInt16_Sport1_Quarter";
        String SPORT1_TIME = "formatDateTime_Sport1_Time";
        String SPORT1_HOME_TEAM_ABBR = "formatString_Sport1_Home_Team_Abbr";
        String SPORT1_AWAY_TEAM_ABBR = "formatString_Sport1_Away_Team_Abbr";
        String SPORT1_HOME_TEAM_SCORE = "formatUInt16_Sport1_Home_Team_Score";
        String SPORT1_AWAY_TEAM_SCORE = "formatUInt16_Sport1_Away_Team_Score";
        String SPORT1_CONTROL_TEAM = "formatUInt16_Sport1_Control_Team";
        /**
         * The only UInt8 key in the file; it takes 1 byte, which is why sport layouts end at an
         * odd total of 85.
         */
        String SPORT1_OUTS = "formatUInt8_Sport1_Outs";
        String SPORT1_SHORT_DESC = "formatString_Sport1_Short_Desc";


        /**
         * Same twelve fields as sport 1; only the labels differ.
         */
        String SPORT2_SPORT_TYPE = "formatUInt16_Sport2_Sport_Type";
        String SPORT2_LEAGUE = "formatString_Sport2_League";
        String SPORT2_MATCH_STATUS = "formatUInt16_Sport2_Match_Status";
        String SPORT2_QUARTER = "formatUInt16_Sport2_Quarter";
        String SPORT2_TIME = "formatDateTime_Sport2_Time";
        String SPORT2_HOME_TEAM_ABBR = "formatString_Sport2_Home_Team_Abbr";
        String SPORT2_AWAY_TEAM_ABBR = "formatString_Sport2_Away_Team_Abbr";
        String SPORT2_HOME_TEAM_SCORE = "formatUInt16_Sport2_Home_Team_Score";
        String SPORT2_AWAY_TEAM_SCORE = "formatUInt16_Sport2_Away_Team_Score";
        String SPORT2_CONTROL_TEAM = "formatUInt16_Sport2_Control_Team";
        String SPORT2_OUTS = "formatUInt8_Sport2_Outs";
        String SPORT2_SHORT_DESC = "formatString_Sport2_Short_Desc";

        String SPORT3_SPORT_TYPE = "formatUInt16_Sport3_Sport_Type";
        String SPORT3_LEAGUE = "formatString_Sport3_League";
        String SPORT3_MATCH_STATUS = "formatUInt16_Sport3_Match_Status";
        String SPORT3_QUARTER = "formatUInt16_Sport3_Quarter";
        String SPORT3_TIME = "formatDateTime_Sport3_Time";
        String SPORT3_HOME_TEAM_ABBR = "formatString_Sport3_Home_Team_Abbr";
        String SPORT3_AWAY_TEAM_ABBR = "formatString_Sport3_Away_Team_Abbr";
        String SPORT3_HOME_TEAM_SCORE = "formatUInt16_Sport3_Home_Team_Score";
        String SPORT3_AWAY_TEAM_SCORE = "formatUInt16_Sport3_Away_Team_Score";
        String SPORT3_CONTROL_TEAM = "formatUInt16_Sport3_Control_Team";
        String SPORT3_OUTS = "formatUInt8_Sport3_Outs";
        String SPORT3_SHORT_DESC = "formatString_Sport3_Short_Desc";

        String SPORT4_SPORT_TYPE = "formatUInt16_Sport4_Sport_Type";
        String SPORT4_LEAGUE = "formatString_Sport4_League";
        String SPORT4_MATCH_STATUS = "formatUInt16_Sport4_Match_Status";
        String SPORT4_QUARTER = "formatUInt16_Sport4_Quarter";
        String SPORT4_TIME = "formatDateTime_Sport4_Time";
        String SPORT4_HOME_TEAM_ABBR = "formatString_Sport4_Home_Team_Abbr";
        String SPORT4_AWAY_TEAM_ABBR = "formatString_Sport4_Away_Team_Abbr";
        String SPORT4_HOME_TEAM_SCORE = "formatUInt16_Sport4_Home_Team_Score";
        String SPORT4_AWAY_TEAM_SCORE = "formatUInt16_Sport4_Away_Team_Score";
        String SPORT4_CONTROL_TEAM = "formatUInt16_Sport4_Control_Team";
        String SPORT4_OUTS = "formatUInt8_Sport4_Outs";
        String SPORT4_SHORT_DESC = "formatString_Sport4_Short_Desc";

        // Weather
        String CURRENT_WEATHER_CURRENT_TEMP = "formatInt16_Weather0CurrentTemp";
        /**
         * The weather code, visibility, humidity, wind speed and wind direction are unsigned, so
         * negative inputs for them become INVALID_UINT16_VALUE. Temperatures and chill are signed.
         */
        String CURRENT_WEATHER_CODE = "formatUInt16_Weather0Code";
        String CURRENT_WEATHER_VISIBILITY = "formatUInt16_Weather0Visibility";
        String CURRENT_WEATHER_HUMIDITY = "formatUInt16_Weather0Humidity";
        String CURRENT_WEATHER_WIND_SPEED = "formatUInt16_Weather0WindSpeed";
        String CURRENT_WEATHER_WIND_DIRECTION = "formatUInt16_Weather0WindDirection";
        String CURRENT_WEATHER_CHILL = "formatInt16_Weather0Chill";
        String CURRENT_WEATHER_DATE = "formatDateTime_Weather0Date";
        /**
         * The only text field in a weather entry: a fixed 16-byte string at offsets 22 to 38.
         */
        String CURRENT_WEATHER_CITY = "formatString_Weather0City";

        /**
         * Each day group is high, low and code: 6 bytes. The TODAY and TODAY_PLUS1 to TODAY_PLUS4
         * groups repeat this pattern five times.
         */
        String CURRENT_WEATHER_TODAY_HIGH_TEMP = "formatInt16_Weather0TodayHighTemp";
        String CURRENT_WEATHER_TODAY_LOW_TEMP = "formatInt16_Weather0TodayLowTemp";
        String CURRENT_WEATHER_TODAY_CODE = "formatUInt16_Weather0TodayCode";

        String CURRENT_WEATHER_TODAY_PLUS1_HIGH_TEMP = "formatInt16_Weather0TodayPlus1HighTemp";
        String CURRENT_WEATHER_TODAY_PLUS1_LOW_TEMP = "formatInt16_Weather0TodayPlus1LowTemp";
        String CURRENT_WEATHER_TODAY_PLUS1_CODE = "formatUInt16_Weather0TodayPlus1Code";

        String CURRENT_WEATHER_TODAY_PLUS2_HIGH_TEMP = "formatInt16_Weather0TodayPlus2HighTemp";
        String CURRENT_WEATHER_TODAY_PLUS2_LOW_TEMP = "formatInt16_Weather0TodayPlus2LowTemp";
        String CURRENT_WEATHER_TODAY_PLUS2_CODE = "formatUInt16_Weather0TodayPlus2Code";

        String CURRENT_WEATHER_TODAY_PLUS3_HIGH_TEMP = "formatInt16_Weather0TodayPlus3HighTemp";
        String CURRENT_WEATHER_TODAY_PLUS3_LOW_TEMP = "formatInt16_Weather0TodayPlus3LowTemp";
        String CURRENT_WEATHER_TODAY_PLUS3_CODE = "formatUInt16_Weather0TodayPlus3Code";

        String CURRENT_WEATHER_TODAY_PLUS4_HIGH_TEMP = "formatInt16_Weather0TodayPlus4HighTemp";
        String CURRENT_WEATHER_TODAY_PLUS4_LOW_TEMP = "formatInt16_Weather0TodayPlus4LowTemp";
        String CURRENT_WEATHER_TODAY_PLUS4_CODE = "formatUInt16_Weather0TodayPlus4Code";

        // Weather 1
        String WEATHER1_CURRENT_TEMP = "formatInt16_Weather1CurrentTemp";
        /**
         * Favorite-location weather keys mirror the current-weather set; the labels use Weather1
         * to Weather4 where current weather uses Weather0.
         */
        String WEATHER1_CODE = "formatUInt16_Weather1Code";
        String WEATHER1_VISIBILITY = "formatUInt16_Weather1Visibility";
        String WEATHER1_HUMIDITY = "formatUInt16_Weather1Humidity";
        String WEATHER1_WIND_SPEED = "formatUInt16_Weather1WindSpeed";
        String WEATHER1_WIND_DIRECTION = "formatUInt16_Weather1WindDirection";
        String WEATHER1_CHILL = "formatInt16_Weather1Chill";
        String WEATHER1_DATE = "formatDateTime_Weather1Date";
        String WEATHER1_CITY = "formatString_Weather1City";

        String WEATHER1_TODAY_HIGH_TEMP = "formatInt16_Weather1TodayHighTemp";
        String WEATHER1_TODAY_LOW_TEMP = "formatInt16_Weather1TodayLowTemp";
        String WEATHER1_TODAY_CODE = "formatUInt16_Weather1TodayCode";

        String WEATHER1_TODAY_PLUS1_HIGH_TEMP = "formatInt16_Weather1TodayPlus1HighTemp";
        String WEATHER1_TODAY_PLUS1_LOW_TEMP = "formatInt16_Weather1TodayPlus1LowTemp";
        String WEATHER1_TODAY_PLUS1_CODE = "formatUInt16_Weather1TodayPlus1Code";

        String WEATHER1_TODAY_PLUS2_HIGH_TEMP = "formatInt16_Weather1TodayPlus2HighTemp";
        String WEATHER1_TODAY_PLUS2_LOW_TEMP = "formatInt16_Weather1TodayPlus2LowTemp";
        String WEATHER1_TODAY_PLUS2_CODE = "formatUInt16_Weather1TodayPlus2Code";

        String WEATHER1_TODAY_PLUS3_HIGH_TEMP = "formatInt16_Weather1TodayPlus3HighTemp";
        String WEATHER1_TODAY_PLUS3_LOW_TEMP = "formatInt16_Weather1TodayPlus3LowTemp";
        String WEATHER1_TODAY_PLUS3_CODE = "formatUInt16_Weather1TodayPlus3Code";

        String WEATHER1_TODAY_PLUS4_HIGH_TEMP = "formatInt16_Weather1TodayPlus4HighTemp";
        String WEATHER1_TODAY_PLUS4_LOW_TEMP = "formatInt16_Weather1TodayPlus4LowTemp";
        String WEATHER1_TODAY_PLUS4_CODE = "formatUInt16_Weather1TodayPlus4Code";

        // Weather 2
        String WEATHER2_CURRENT_TEMP = "formatInt16_Weather2CurrentTemp";
        String WEATHER2_CODE = "formatUInt16_Weather2Code";
        String WEATHER2_VISIBILITY = "formatUInt16_Weather2Visibility";
        String WEATHER2_HUMIDITY = "formatUInt16_Weather2Humidity";
        String WEATHER2_WIND_SPEED = "formatUInt16_Weather2WindSpeed";
        String WEATHER2_WIND_DIRECTION = "formatUInt16_Weather2WindDirection";
        String WEATHER2_CHILL = "formatInt16_Weather2Chill";
        String WEATHER2_DATE = "formatDateTime_Weather2Date";
        String WEATHER2_CITY = "formatString_Weather2City";

        String WEATHER2_TODAY_HIGH_TEMP = "formatInt16_Weather2TodayHighTemp";
        String WEATHER2_TODAY_LOW_TEMP = "formatInt16_Weather2TodayLowTemp";
        String WEATHER2_TODAY_CODE = "formatUInt16_Weather2TodayCode";

        String WEATHER2_TODAY_PLUS1_HIGH_TEMP = "formatInt16_Weather2TodayPlus1HighTemp";
        String WEATHER2_TODAY_PLUS1_LOW_TEMP = "formatInt16_Weather2TodayPlus1LowTemp";
        String WEATHER2_TODAY_PLUS1_CODE = "formatUInt16_Weather2TodayPlus1Code";

        String WEATHER2_TODAY_PLUS2_HIGH_TEMP = "formatInt16_Weather2TodayPlus2HighTemp";
        String WEATHER2_TODAY_PLUS2_LOW_TEMP = "formatInt16_Weather2TodayPlus2LowTemp";
        String WEATHER2_TODAY_PLUS2_CODE = "formatUInt16_Weather2TodayPlus2Code";

        String WEATHER2_TODAY_PLUS3_HIGH_TEMP = "formatInt16_Weather2TodayPlus3HighTemp";
        String WEATHER2_TODAY_PLUS3_LOW_TEMP = "formatInt16_Weather2TodayPlus3LowTemp";
        String WEATHER2_TODAY_PLUS3_CODE = "formatUInt16_Weather2TodayPlus3Code";

        String WEATHER2_TODAY_PLUS4_HIGH_TEMP = "formatInt16_Weather2TodayPlus4HighTemp";
        String WEATHER2_TODAY_PLUS4_LOW_TEMP = "formatInt16_Weather2TodayPlus4LowTemp";
        String WEATHER2_TODAY_PLUS4_CODE = "formatUInt16_Weather2TodayPlus4Code";

        // Weather 3
        String WEATHER3_CURRENT_TEMP = "formatInt16_Weather3CurrentTemp";
        String WEATHER3_CODE = "formatUInt16_Weather3Code";
        String WEATHER3_VISIBILITY = "formatUInt16_Weather3Visibility";
        String WEATHER3_HUMIDITY = "formatUInt16_Weather3Humidity";
        String WEATHER3_WIND_SPEED = "formatUInt16_Weather3WindSpeed";
        String WEATHER3_WIND_DIRECTION = "formatUInt16_Weather3WindDirection";
        String WEATHER3_CHILL = "formatInt16_Weather3Chill";
        String WEATHER3_DATE = "formatDateTime_Weather3Date";
        String WEATHER3_CITY = "formatString_Weather3City";

        String WEATHER3_TODAY_HIGH_TEMP = "formatInt16_Weather3TodayHighTemp";
        String WEATHER3_TODAY_LOW_TEMP = "formatInt16_Weather3TodayLowTemp";
        String WEATHER3_TODAY_CODE = "formatUInt16_Weather3TodayCode";

        String WEATHER3_TODAY_PLUS1_HIGH_TEMP = "formatInt16_Weather3TodayPlus1HighTemp";
        String WEATHER3_TODAY_PLUS1_LOW_TEMP = "formatInt16_Weather3TodayPlus1LowTemp";
        String WEATHER3_TODAY_PLUS1_CODE = "formatUInt16_Weather3TodayPlus1Code";

        String WEATHER3_TODAY_PLUS2_HIGH_TEMP = "formatInt16_Weather3TodayPlus2HighTemp";
        String WEATHER3_TODAY_PLUS2_LOW_TEMP = "formatInt16_Weather3TodayPlus2LowTemp";
        String WEATHER3_TODAY_PLUS2_CODE = "formatUInt16_Weather3TodayPlus2Code";

        String WEATHER3_TODAY_PLUS3_HIGH_TEMP = "formatInt16_Weather3TodayPlus3HighTemp";
        String WEATHER3_TODAY_PLUS3_LOW_TEMP = "formatInt16_Weather3TodayPlus3LowTemp";
        String WEATHER3_TODAY_PLUS3_CODE = "formatUInt16_Weather3TodayPlus3Code";

        String WEATHER3_TODAY_PLUS4_HIGH_TEMP = "formatInt16_Weather3TodayPlus4HighTemp";
        String WEATHER3_TODAY_PLUS4_LOW_TEMP = "formatInt16_Weather3TodayPlus4LowTemp";
        String WEATHER3_TODAY_PLUS4_CODE = "formatUInt16_Weather3TodayPlus4Code";

        // Weather 4
        String WEATHER4_CURRENT_TEMP = "formatInt16_Weather4CurrentTemp";
        String WEATHER4_CODE = "formatUInt16_Weather4Code";
        String WEATHER4_VISIBILITY = "formatUInt16_Weather4Visibility";
        String WEATHER4_HUMIDITY = "formatUInt16_Weather4Humidity";
        String WEATHER4_WIND_SPEED = "formatUInt16_Weather4WindSpeed";
        String WEATHER4_WIND_DIRECTION = "formatUInt16_Weather4WindDirection";
        String WEATHER4_CHILL = "formatInt16_Weather4Chill";
        String WEATHER4_DATE = "formatDateTime_Weather4Date";
        String WEATHER4_CITY = "formatString_Weather4City";

        String WEATHER4_TODAY_HIGH_TEMP = "formatInt16_Weather4TodayHighTemp";
        String WEATHER4_TODAY_LOW_TEMP = "formatInt16_Weather4TodayLowTemp";
        String WEATHER4_TODAY_CODE = "formatUInt16_Weather4TodayCode";

        String WEATHER4_TODAY_PLUS1_HIGH_TEMP = "formatInt16_Weather4TodayPlus1HighTemp";
        String WEATHER4_TODAY_PLUS1_LOW_TEMP = "formatInt16_Weather4TodayPlus1LowTemp";
        String WEATHER4_TODAY_PLUS1_CODE = "formatUInt16_Weather4TodayPlus1Code";

        String WEATHER4_TODAY_PLUS2_HIGH_TEMP = "formatInt16_Weather4TodayPlus2HighTemp";
        String WEATHER4_TODAY_PLUS2_LOW_TEMP = "formatInt16_Weather4TodayPlus2LowTemp";
        String WEATHER4_TODAY_PLUS2_CODE = "formatUInt16_Weather4TodayPlus2Code";

        String WEATHER4_TODAY_PLUS3_HIGH_TEMP = "formatInt16_Weather4TodayPlus3HighTemp";
        String WEATHER4_TODAY_PLUS3_LOW_TEMP = "formatInt16_Weather4TodayPlus3LowTemp";
        String WEATHER4_TODAY_PLUS3_CODE = "formatUInt16_Weather4TodayPlus3Code";

        String WEATHER4_TODAY_PLUS4_HIGH_TEMP = "formatInt16_Weather4TodayPlus4HighTemp";
        String WEATHER4_TODAY_PLUS4_LOW_TEMP = "formatInt16_Weather4TodayPlus4LowTemp";
        String WEATHER4_TODAY_PLUS4_CODE = "formatUInt16_Weather4TodayPlus4Code";

        // Motion
        String STEPS_TODAY = "formatUInt16_StepsToday";
        /**
         * Both motion keys are UInt16, but PhoneMotionKeyArray is empty, so the encoder never
         * reads them.
         */
        String HEARTBEAT = "formatUInt16_Heartbeat";
        /**
         * Has no type token. Its split yields the whole string, which matches no format, so
         * listing it in a key array would make the encoder log and return null.
         */
        String PHONE_MOTION_STATUS = "CurrentPhoneMotionStatus";

        // Logging
        String INTERVAL = "formatUInt16_Interval";

        // General
        String FIRMWARE_BUILD_NUMBER = "formatString_FirmwareBuildNumber";

        // Music
        String MUSIC_STATE = "formatUInt16_MusicState";
        /**
         * The three song fields are the mutable-length strings of the music layout. Each is
         * written as a 2-byte prefix plus its bytes, a 1-byte blank marker or a 2-byte missing
         * marker.
         */
        String MUSIC_SONG_NAME = "formatMString_MusicSongName";
        String MUSIC_ALBUM_NAME = "formatMString_MusicAlbumName";
        String MUSIC_ARTIST = "formatMString_MusicArtist";
    }


    /**
     * Empty on purpose in effect: any characteristic using it encodes to zero bytes.
     */
    public interface WatchfaceLayoutCharacteristicFormat {
        public static final String[] WatchfaceLayoutKeyArray = {
        };
    }

    /**
     * Empty key list; encoding the OTA UUID returns a zero-length array.
     */
    public interface OTACharacteristicFormat {
        public static final String[] OTAKeyArray = {
        };
    }

    /**
     * Empty key list. INTERVAL is declared among the keys but is not placed here.
     */
    public interface WatchLoggingCharacteristicFormat {
        public static final String[] WatchLoggingKeyArray = {
        };
    }

    /**
     * Empty key list. FIRMWARE_BUILD_NUMBER is declared among the keys but is not placed here.
     */
    public interface GeneralCharacteristicFormat {
        public static final String[] GeneralKeyArray = {
        };
    }

    /**
     * Empty key list, so none of the three motion keys is encoded.
     */
    public interface PhoneMotionCharacteristicFormat {
        public static final String[] PhoneMotionKeyArray = {
        };
    }

    public interface MusicCharacteristicFormat {
        /**
         * The state comes first as a fixed 2 bytes, so the three strings always start at offset 2.
         * Each later string's offset depends on the sizes of the strings before it.
         */
        public static final String[] MusicKeyArray = {       // Data is written to BLE in the order listed here.
                CharacteristicsAttrKeys.MUSIC_STATE,
                CharacteristicsAttrKeys.MUSIC_SONG_NAME,
                CharacteristicsAttrKeys.MUSIC_ALBUM_NAME,
                CharacteristicsAttrKeys.MUSIC_ARTIST
        };
    }

    public interface WorldTimeCharacteristicFormat {
        /**
         * Five keys per city, four cities, for a total of 20 keys and 104 bytes. The arrays are
         * public static final, but final fixes only the reference, so elements can still be
         * overwritten.
         */
        public static final String[] WorldTimeKeyArray = {       // Data is written to BLE in the order listed here.
                CharacteristicsAttrKeys.WORLD_TIME0_CITY_NAME,
                CharacteristicsAttrKeys.WORLD_TIME0_UTC_OFFSET_HOURS,
                CharacteristicsAttrKeys.WORLD_TIME0_UTC_OFFSET_MINUTES,
                CharacteristicsAttrKeys.WORLD_TIME0_SUNRISE,
                CharacteristicsAttrKeys.WORLD_TIME0_SUNSET,

                CharacteristicsAttrKeys.WORLD_TIME1_CITY_NAME,
                CharacteristicsAttrKeys.WORLD_TIME1_UTC_OFFSET_HOURS,
                CharacteristicsAttrKeys.WORLD_TIME1_UTC_OFFSET_MINUTES,
                CharacteristicsAttrKeys.WORLD_TIME1_SUNRISE,
                CharacteristicsAttrKeys.WORLD_TIME1_SUNSET,

                CharacteristicsAttrKeys.WORLD_TIME2_CITY_NAME,
                CharacteristicsAttrKeys.WORLD_TIME2_UTC_OFFSET_HOURS,
                CharacteristicsAttrKeys.WORLD_TIME2_UTC_OFFSET_MINUTES,
                CharacteristicsAttrKeys.WORLD_TIME2_SUNRISE,
                CharacteristicsAttrKeys.WORLD_TIME2_SUNSET,

                CharacteristicsAttrKeys.WORLD_TIME3_CITY_NAME,
                CharacteristicsAttrKeys.WORLD_TIME3_UTC_OFFSET_HOURS,
                CharacteristicsAttrKeys.WORLD_TIME3_UTC_OFFSET_MINUTES,
                CharacteristicsAttrKeys.WORLD_TIME3_SUNRISE,
                CharacteristicsAttrKeys.WORLD_TIME3_SUNSET
        };
    }

    public interface SportCharacteristicFormat {
        /**
         * Twelve keys encoding to 85 bytes. The blank line at the top of the initializer has no
         * effect on the array.
         */
        public static final String[] Sport1KeyArray = {

                CharacteristicsAttrKeys.SPORT1_SPORT_TYPE,
                CharacteristicsAttrKeys.SPORT1_LEAGUE,
                CharacteristicsAttrKeys.SPORT1_MATCH_STATUS,
                CharacteristicsAttrKeys.SPORT1_QUARTER,
                CharacteristicsAttrKeys.SPORT1_TIME,
                CharacteristicsAttrKeys.SPORT1_HOME_TEAM_ABBR,
                CharacteristicsAttrKeys.SPORT1_AWAY_TEAM_ABBR,
                CharacteristicsAttrKeys.SPORT1_HOME_TEAM_SCORE,
                CharacteristicsAttrKeys.SPORT1_AWAY_TEAM_SCORE,
                CharacteristicsAttrKeys.SPORT1_CONTROL_TEAM,
                CharacteristicsAttrKeys.SPORT1_OUTS,
                CharacteristicsAttrKeys.SPORT1_SHORT_DESC
        };
        /**
         * Same type sequence as Sport1KeyArray, so all four sport layouts share their offsets.
         */
        public static final String[] Sport2KeyArray = {
                CharacteristicsAttrKeys.SPORT2_SPORT_TYPE,
                CharacteristicsAttrKeys.SPORT2_LEAGUE,
                CharacteristicsAttrKeys.SPORT2_MATCH_STATUS,
                CharacteristicsAttrKeys.SPORT2_QUARTER,
                CharacteristicsAttrKeys.SPORT2_TIME,
                CharacteristicsAttrKeys.SPORT2_HOME_TEAM_ABBR,
                CharacteristicsAttrKeys.SPORT2_AWAY_TEAM_ABBR,
                CharacteristicsAttrKeys.SPORT2_HOME_TEAM_SCORE,
                CharacteristicsAttrKeys.SPORT2_AWAY_TEAM_SCORE,
                CharacteristicsAttrKeys.SPORT2_CONTROL_TEAM,
                CharacteristicsAttrKeys.SPORT2_OUTS,
                CharacteristicsAttrKeys.SPORT2_SHORT_DESC
        };
        /**
         * Same twelve-field order as the other sport arrays.
         */
        public static final String[] Sport3KeyArray = {
                CharacteristicsAttrKeys.SPORT3_SPORT_TYPE,
                CharacteristicsAttrKeys.SPORT3_LEAGUE,
                CharacteristicsAttrKeys.SPORT3_MATCH_STATUS,
                CharacteristicsAttrKeys.SPORT3_QUARTER,
                CharacteristicsAttrKeys.SPORT3_TIME,
                CharacteristicsAttrKeys.SPORT3_HOME_TEAM_ABBR,
                CharacteristicsAttrKeys.SPORT3_AWAY_TEAM_ABBR,
                CharacteristicsAttrKeys.SPORT3_HOME_TEAM_SCORE,
                CharacteristicsAttrKeys.SPORT3_AWAY_TEAM_SCORE,
                CharacteristicsAttrKeys.SPORT3_CONTROL_TEAM,
                CharacteristicsAttrKeys.SPORT3_OUTS,
                CharacteristicsAttrKeys.SPORT3_SHORT_DESC
        };
        /**
         * Same twelve-field order as the other sport arrays.
         */
        public static final String[] Sport4KeyArray = {
                CharacteristicsAttrKeys.SPORT4_SPORT_TYPE,
                CharacteristicsAttrKeys.SPORT4_LEAGUE,
                CharacteristicsAttrKeys.SPORT4_MATCH_STATUS,
                CharacteristicsAttrKeys.SPORT4_QUARTER,
                CharacteristicsAttrKeys.SPORT4_TIME,
                CharacteristicsAttrKeys.SPORT4_HOME_TEAM_ABBR,
                CharacteristicsAttrKeys.SPORT4_AWAY_TEAM_ABBR,
                CharacteristicsAttrKeys.SPORT4_HOME_TEAM_SCORE,
                CharacteristicsAttrKeys.SPORT4_AWAY_TEAM_SCORE,
                CharacteristicsAttrKeys.SPORT4_CONTROL_TEAM,
                CharacteristicsAttrKeys.SPORT4_OUTS,
                CharacteristicsAttrKeys.SPORT4_SHORT_DESC
        };
    }

    /**
     * One array for all four stocks, so the whole watch list travels in a single characteristic.
     */
    public interface StockCharacteristicFormat {

        /**
         * Twenty keys, five per stock. Stock N's price block starts right after stock N's code
         * string, so its offset depends on that code's encoded length.
         */
        public static final String[] StocksKeyArray = {       // Data is written to BLE in the order listed here.
                CharacteristicsAttrKeys.FAVORITE_STOCK0_CODE,
                CharacteristicsAttrKeys.FAVORITE_STOCK0_PRICE,
                CharacteristicsAttrKeys.FAVORITE_STOCK0_CHANGE_IN_PERCENTAGE,
                CharacteristicsAttrKeys.FAVORITE_STOCK0_PRICE_CHANGE,
                CharacteristicsAttrKeys.FAVORITE_STOCK0_MARKET,
                CharacteristicsAttrKeys.FAVORITE_STOCK1_CODE,
                CharacteristicsAttrKeys.FAVORITE_STOCK1_PRICE,
                CharacteristicsAttrKeys.FAVORITE_STOCK1_CHANGE_IN_PERCENTAGE,
                CharacteristicsAttrKeys.FAVORITE_STOCK1_PRICE_CHANGE,
                CharacteristicsAttrKeys.FAVORITE_STOCK1_MARKET,
                CharacteristicsAttrKeys.FAVORITE_STOCK2_CODE,
                CharacteristicsAttrKeys.FAVORITE_STOCK2_PRICE,
                CharacteristicsAttrKeys.FAVORITE_STOCK2_CHANGE_IN_PERCENTAGE,
                CharacteristicsAttrKeys.FAVORITE_STOCK2_PRICE_CHANGE,
                CharacteristicsAttrKeys.FAVORITE_STOCK2_MARKET,
                CharacteristicsAttrKeys.FAVORITE_STOCK3_CODE,
                CharacteristicsAttrKeys.FAVORITE_STOCK3_PRICE,
                CharacteristicsAttrKeys.FAVORITE_STOCK3_CHANGE_IN_PERCENTAGE,
                CharacteristicsAttrKeys.FAVORITE_STOCK3_PRICE_CHANGE,
                CharacteristicsAttrKeys.FAVORITE_STOCK3_MARKET
        };
    }

    public interface CalendarCharacteristicFormat {
        /**
         * Five keys per event: string, three date-times, string. That gives 16 + 24 + 16 = 56
         * bytes.
         */
        public static final String[] CalendarEvent0KeyArray = {       // Data is written to BLE in the order listed here.
                CharacteristicsAttrKeys.CALENDAR_EVENT0_TITLE,       // Status: WO (WRITE ONLY)
                CharacteristicsAttrKeys.CALENDAR_EVENT0_START_TIME,  // Status: WO
                CharacteristicsAttrKeys.CALENDAR_EVENT0_END_TIME,    // Status: WO
                CharacteristicsAttrKeys.CALENDAR_EVENT0_ALERT_TIME,  // Status: WO
                CharacteristicsAttrKeys.CALENDAR_EVENT0_LOCATION     // Status: WO
        };

        /**
         * Same order and widths as event 0.
         */
        public static final String[] CalendarEvent1KeyArray = {
                CharacteristicsAttrKeys.CALENDAR_EVENT1_TITLE,
                CharacteristicsAttrKeys.CALENDAR_EVENT1_START_TIME,
                CharacteristicsAttrKeys.CALENDAR_EVENT1_END_TIME,
                CharacteristicsAttrKeys.CALENDAR_EVENT1_ALERT_TIME,
                CharacteristicsAttrKeys.CALENDAR_EVENT1_LOCATION
        };

        /**
         * Same order and widths as event 0.
         */
        public static final String[] CalendarEvent2KeyArray = {
                CharacteristicsAttrKeys.CALENDAR_EVENT2_TITLE,
                CharacteristicsAttrKeys.CALENDAR_EVENT2_START_TIME,
                CharacteristicsAttrKeys.CALENDAR_EVENT2_END_TIME,
                CharacteristicsAttrKeys.CALENDAR_EVENT2_ALERT_TIME,
                CharacteristicsAttrKeys.CALENDAR_EVENT2_LOCATION
        };

        /**
         * Same order and widths as event 0.
         */
        public static final String[] CalendarEvent3KeyArray = {
                CharacteristicsAttrKeys.CALENDAR_EVENT3_TITLE,
                CharacteristicsAttrKeys.CALENDAR_EVENT3_START_TIME,
                CharacteristicsAttrKeys.CALENDAR_EVENT3_END_TIME,
                CharacteristicsAttrKeys.CALENDAR_EVENT3_ALERT_TIME,
                CharacteristicsAttrKeys.CALENDAR_EVENT3_LOCATION
        };

        /**
         * Same order and widths as event 0.
         */
        public static final String[] CalendarEvent4KeyArray = {
                CharacteristicsAttrKeys.CALENDAR_EVENT4_TITLE,
                CharacteristicsAttrKeys.CALENDAR_EVENT4_START_TIME,
                CharacteristicsAttrKeys.CALENDAR_EVENT4_END_TIME,
                CharacteristicsAttrKeys.CALENDAR_EVENT4_ALERT_TIME,
                CharacteristicsAttrKeys.CALENDAR_EVENT4_LOCATION
        };

        /**
         * Same order and widths as event 0.
         */
        public static final String[] CalendarEvent5KeyArray = {
                CharacteristicsAttrKeys.CALENDAR_EVENT5_TITLE,
                CharacteristicsAttrKeys.CALENDAR_EVENT5_START_TIME,
                CharacteristicsAttrKeys.CALENDAR_EVENT5_END_TIME,
                CharacteristicsAttrKeys.CALENDAR_EVENT5_ALERT_TIME,
                CharacteristicsAttrKeys.CALENDAR_EVENT5_LOCATION
        };

        /**
         * Same order and widths as event 0.
         */
        public static final String[] CalendarEvent6KeyArray = {
                CharacteristicsAttrKeys.CALENDAR_EVENT6_TITLE,
                CharacteristicsAttrKeys.CALENDAR_EVENT6_START_TIME,
                CharacteristicsAttrKeys.CALENDAR_EVENT6_END_TIME,
                CharacteristicsAttrKeys.CALENDAR_EVENT6_ALERT_TIME,
                CharacteristicsAttrKeys.CALENDAR_EVENT6_LOCATION
        };

        /**
         * Same order and widths as event 0.
         */
        public static final String[] CalendarEvent7KeyArray = {
                CharacteristicsAttrKeys.CALENDAR_EVENT7_TITLE,
                CharacteristicsAttrKeys.CALENDAR_EVENT7_START_TIME,
                CharacteristicsAttrKeys.CALENDAR_EVENT7_END_TIME,
                CharacteristicsAttrKeys.CALENDAR_EVENT7_ALERT_TIME,
                CharacteristicsAttrKeys.CALENDAR_EVENT7_LOCATION
        };
    }

    public interface WeatherCharacteristicFormat {
        /**
         * Twenty-four keys encoding to 68 bytes. The inline type notes match the keys' own
         * prefixes; if they ever disagree, the prefix in the key string is what the encoder
         * follows.
         */
        public static final String[] CurrentLocationWeatherKeyArray = {       // Data is written to BLE in the order listed here.
                CharacteristicsAttrKeys.CURRENT_WEATHER_CURRENT_TEMP,  //Format: Int16
                CharacteristicsAttrKeys.CURRENT_WEATHER_CODE,          //UInt16
                CharacteristicsAttrKeys.CURRENT_WEATHER_VISIBILITY,    //UInt16
                CharacteristicsAttrKeys.CURRENT_WEATHER_HUMIDITY,      //UInt16
                CharacteristicsAttrKeys.CURRENT_WEATHER_WIND_SPEED,    //UInt16
                CharacteristicsAttrKeys.CURRENT_WEATHER_WIND_DIRECTION,//UInt16
                CharacteristicsAttrKeys.CURRENT_WEATHER_CHILL,         //Int16
                CharacteristicsAttrKeys.CURRENT_WEATHER_DATE,          //DateTime
                CharacteristicsAttrKeys.CURRENT_WEATHER_CITY,          //String

                CharacteristicsAttrKeys.CURRENT_WEATHER_TODAY_HIGH_TEMP,//Format: Int16
                CharacteristicsAttrKeys.CURRENT_WEATHER_TODAY_LOW_TEMP, //Int16
                CharacteristicsAttrKeys.CURRENT_WEATHER_TODAY_CODE,    //UInt16

                CharacteristicsAttrKeys.CURRENT_WEATHER_TODAY_PLUS1_HIGH_TEMP,//Format: Int16
                CharacteristicsAttrKeys.CURRENT_WEATHER_TODAY_PLUS1_LOW_TEMP, //Int16
                CharacteristicsAttrKeys.CURRENT_WEATHER_TODAY_PLUS1_CODE,     //UInt16

                CharacteristicsAttrKeys.CURRENT_WEATHER_TODAY_PLUS2_HIGH_TEMP,//Format: Int16
                CharacteristicsAttrKeys.CURRENT_WEATHER_TODAY_PLUS2_LOW_TEMP, //Int16
                CharacteristicsAttrKeys.CURRENT_WEATHER_TODAY_PLUS2_CODE,     //UInt16

                CharacteristicsAttrKeys.CURRENT_WEATHER_TODAY_PLUS3_HIGH_TEMP,//Format: Int16
                CharacteristicsAttrKeys.CURRENT_WEATHER_TODAY_PLUS3_LOW_TEMP, //Int16
                CharacteristicsAttrKeys.CURRENT_WEATHER_TODAY_PLUS3_CODE,     //UInt16

                CharacteristicsAttrKeys.CURRENT_WEATHER_TODAY_PLUS4_HIGH_TEMP,//Format: Int16
                CharacteristicsAttrKeys.CURRENT_WEATHER_TODAY_PLUS4_LOW_TEMP, //Int16
                CharacteristicsAttrKeys.CURRENT_WEATHER_TODAY_PLUS4_CODE      //UInt16
        };

        /**
         * Identical widths and order to the current-weather array, so all five weather layouts
         * share offsets.
         */
        public static final String[] FavoriteLocation1WeatherKeyArray = {
                CharacteristicsAttrKeys.WEATHER1_CURRENT_TEMP,  //Format: Int16
                CharacteristicsAttrKeys.WEATHER1_CODE,          //UInt16
                CharacteristicsAttrKeys.WEATHER1_VISIBILITY,    //UInt16
                CharacteristicsAttrKeys.WEATHER1_HUMIDITY,      //UInt16
                CharacteristicsAttrKeys.WEATHER1_WIND_SPEED,    //UInt16
                CharacteristicsAttrKeys.WEATHER1_WIND_DIRECTION,//UInt16
                CharacteristicsAttrKeys.WEATHER1_CHILL,         //Int16
                CharacteristicsAttrKeys.WEATHER1_DATE,          //DateTime
                CharacteristicsAttrKeys.WEATHER1_CITY,          //String

                CharacteristicsAttrKeys.WEATHER1_TODAY_HIGH_TEMP,//Format: Int16
                CharacteristicsAttrKeys.WEATHER1_TODAY_LOW_TEMP, //Int16
                CharacteristicsAttrKeys.WEATHER1_TODAY_CODE,    //UInt16

                CharacteristicsAttrKeys.WEATHER1_TODAY_PLUS1_HIGH_TEMP,//Format: Int16
                CharacteristicsAttrKeys.WEATHER1_TODAY_PLUS1_LOW_TEMP, //Int16
                CharacteristicsAttrKeys.WEATHER1_TODAY_PLUS1_CODE,     //UInt16

                CharacteristicsAttrKeys.WEATHER1_TODAY_PLUS2_HIGH_TEMP,//Format: Int16
                CharacteristicsAttrKeys.WEATHER1_TODAY_PLUS2_LOW_TEMP, //Int16
                CharacteristicsAttrKeys.WEATHER1_TODAY_PLUS2_CODE,     //UInt16

                CharacteristicsAttrKeys.WEATHER1_TODAY_PLUS3_HIGH_TEMP,//Format: Int16
                CharacteristicsAttrKeys.WEATHER1_TODAY_PLUS3_LOW_TEMP, //Int16
                CharacteristicsAttrKeys.WEATHER1_TODAY_PLUS3_CODE,     //UInt16

                CharacteristicsAttrKeys.WEATHER1_TODAY_PLUS4_HIGH_TEMP,//Format: Int16
                CharacteristicsAttrKeys.WEATHER1_TODAY_PLUS4_LOW_TEMP, //Int16
                CharacteristicsAttrKeys.WEATHER1_TODAY_PLUS4_CODE      //UInt16
        };

        /**
         * Identical widths and order to the current-weather array.
         */
        public static final String[] FavoriteLocation2WeatherKeyArray = {
                CharacteristicsAttrKeys.WEATHER2_CURRENT_TEMP,  //Format: Int16
                CharacteristicsAttrKeys.WEATHER2_CODE,          //UInt16
                CharacteristicsAttrKeys.WEATHER2_VISIBILITY,    //UInt16
                CharacteristicsAttrKeys.WEATHER2_HUMIDITY,      //UInt16
                CharacteristicsAttrKeys.WEATHER2_WIND_SPEED,    //UInt16
                CharacteristicsAttrKeys.WEATHER2_WIND_DIRECTION,//UInt16
                CharacteristicsAttrKeys.WEATHER2_CHILL,         //Int16
                CharacteristicsAttrKeys.WEATHER2_DATE,          //DateTime
                CharacteristicsAttrKeys.WEATHER2_CITY,          //String

                CharacteristicsAttrKeys.WEATHER2_TODAY_HIGH_TEMP,//Format: Int16
                CharacteristicsAttrKeys.WEATHER2_TODAY_LOW_TEMP, //Int16
                CharacteristicsAttrKeys.WEATHER2_TODAY_CODE,    //UInt16

                CharacteristicsAttrKeys.WEATHER2_TODAY_PLUS1_HIGH_TEMP,//Format: Int16
                CharacteristicsAttrKeys.WEATHER2_TODAY_PLUS1_LOW_TEMP, //Int16
                CharacteristicsAttrKeys.WEATHER2_TODAY_PLUS1_CODE,     //UInt16

                CharacteristicsAttrKeys.WEATHER2_TODAY_PLUS2_HIGH_TEMP,//Format: Int16
                CharacteristicsAttrKeys.WEATHER2_TODAY_PLUS2_LOW_TEMP, //Int16
                CharacteristicsAttrKeys.WEATHER2_TODAY_PLUS2_CODE,     //UInt16

                CharacteristicsAttrKeys.WEATHER2_TODAY_PLUS3_HIGH_TEMP,//Format: Int16
                CharacteristicsAttrKeys.WEATHER2_TODAY_PLUS3_LOW_TEMP, //Int16
                CharacteristicsAttrKeys.WEATHER2_TODAY_PLUS3_CODE,     //UInt16

                CharacteristicsAttrKeys.WEATHER2_TODAY_PLUS4_HIGH_TEMP,//Format: Int16
                CharacteristicsAttrKeys.WEATHER2_TODAY_PLUS4_LOW_TEMP, //Int16
                CharacteristicsAttrKeys.WEATHER2_TODAY_PLUS4_CODE      //UInt16
        };

        /**
         * Identical widths and order to the current-weather array.
         */
        public static final String[] FavoriteLocation3WeatherKeyArray = {
                CharacteristicsAttrKeys.WEATHER3_CURRENT_TEMP,  //Format: Int16
                CharacteristicsAttrKeys.WEATHER3_CODE,          //UInt16
                CharacteristicsAttrKeys.WEATHER3_VISIBILITY,    //UInt16
                CharacteristicsAttrKeys.WEATHER3_HUMIDITY,      //UInt16
                CharacteristicsAttrKeys.WEATHER3_WIND_SPEED,    //UInt16
                CharacteristicsAttrKeys.WEATHER3_WIND_DIRECTION,//UInt16
                CharacteristicsAttrKeys.WEATHER3_CHILL,         //Int16
                CharacteristicsAttrKeys.WEATHER3_DATE,          //DateTime
                CharacteristicsAttrKeys.WEATHER3_CITY,          //String

                CharacteristicsAttrKeys.WEATHER3_TODAY_HIGH_TEMP,//Format: Int16
                CharacteristicsAttrKeys.WEATHER3_TODAY_LOW_TEMP, //Int16
                CharacteristicsAttrKeys.WEATHER3_TODAY_CODE,    //UInt16

                CharacteristicsAttrKeys.WEATHER3_TODAY_PLUS1_HIGH_TEMP,//Format: Int16
                CharacteristicsAttrKeys.WEATHER3_TODAY_PLUS1_LOW_TEMP, //Int16
                CharacteristicsAttrKeys.WEATHER3_TODAY_PLUS1_CODE,     //UInt16

                CharacteristicsAttrKeys.WEATHER3_TODAY_PLUS2_HIGH_TEMP,//Format: Int16
                CharacteristicsAttrKeys.WEATHER3_TODAY_PLUS2_LOW_TEMP, //Int16
                CharacteristicsAttrKeys.WEATHER3_TODAY_PLUS2_CODE,     //UInt16

                CharacteristicsAttrKeys.WEATHER3_TODAY_PLUS3_HIGH_TEMP,//Format: Int16
                CharacteristicsAttrKeys.WEATHER3_TODAY_PLUS3_LOW_TEMP, //Int16
                CharacteristicsAttrKeys.WEATHER3_TODAY_PLUS3_CODE,     //UInt16

                CharacteristicsAttrKeys.WEATHER3_TODAY_PLUS4_HIGH_TEMP,//Format: Int16
                CharacteristicsAttrKeys.WEATHER3_TODAY_PLUS4_LOW_TEMP, //Int16
                CharacteristicsAttrKeys.WEATHER3_TODAY_PLUS4_CODE      //UInt16
        };

        /**
         * Identical widths and order to the current-weather array.
         */
        public static final String[] FavoriteLocation4WeatherKeyArray = {
                CharacteristicsAttrKeys.WEATHER4_CURRENT_TEMP,  //Format: Int16
                CharacteristicsAttrKeys.WEATHER4_CODE,          //UInt16
                CharacteristicsAttrKeys.WEATHER4_VISIBILITY,    //UInt16
                CharacteristicsAttrKeys.WEATHER4_HUMIDITY,      //UInt16
                CharacteristicsAttrKeys.WEATHER4_WIND_SPEED,    //UInt16
                CharacteristicsAttrKeys.WEATHER4_WIND_DIRECTION,//UInt16
                CharacteristicsAttrKeys.WEATHER4_CHILL,         //Int16
                CharacteristicsAttrKeys.WEATHER4_DATE,          //DateTime
                CharacteristicsAttrKeys.WEATHER4_CITY,          //String

                CharacteristicsAttrKeys.WEATHER4_TODAY_HIGH_TEMP,//Format: Int16
                CharacteristicsAttrKeys.WEATHER4_TODAY_LOW_TEMP, //Int16
                CharacteristicsAttrKeys.WEATHER4_TODAY_CODE,    //UInt16

                CharacteristicsAttrKeys.WEATHER4_TODAY_PLUS1_HIGH_TEMP,//Format: Int16
                CharacteristicsAttrKeys.WEATHER4_TODAY_PLUS1_LOW_TEMP, //Int16
                CharacteristicsAttrKeys.WEATHER4_TODAY_PLUS1_CODE,     //UInt16

                CharacteristicsAttrKeys.WEATHER4_TODAY_PLUS2_HIGH_TEMP,//Format: Int16
                CharacteristicsAttrKeys.WEATHER4_TODAY_PLUS2_LOW_TEMP, //Int16
                CharacteristicsAttrKeys.WEATHER4_TODAY_PLUS2_CODE,     //UInt16

                CharacteristicsAttrKeys.WEATHER4_TODAY_PLUS3_HIGH_TEMP,//Format: Int16
                CharacteristicsAttrKeys.WEATHER4_TODAY_PLUS3_LOW_TEMP, //Int16
                CharacteristicsAttrKeys.WEATHER4_TODAY_PLUS3_CODE,     //UInt16

                CharacteristicsAttrKeys.WEATHER4_TODAY_PLUS4_HIGH_TEMP,//Format: Int16
                CharacteristicsAttrKeys.WEATHER4_TODAY_PLUS4_LOW_TEMP, //Int16
                CharacteristicsAttrKeys.WEATHER4_TODAY_PLUS4_CODE      //UInt16
        };
    }

    /**
     * Holds the current-location layout and four favorite-location layouts. The current location
     * is longer because it carries a date-time plus sunrise and sunset instead of a drive time.
     */
    public interface LocationCharacteristicFormat {

        /**
         * String, UInt16, DateTime, ShortTime, ShortTime: 16 + 2 + 8 + 4 + 4 = 34 bytes.
         */
        public static final String[] CurrentLocationKeyArray = {       // Data is written to BLE in the order listed here.
                CharacteristicsAttrKeys.CURRENT_LOCATION_ATTR_NAME,
                CharacteristicsAttrKeys.CURRENT_LOCATION_TRANSPORT_DISTANCE,
                CharacteristicsAttrKeys.CURRENT_LOCATION_CREATE_TIME,
                CharacteristicsAttrKeys.CURRENT_LOCATION_SUN_RISE,
                CharacteristicsAttrKeys.CURRENT_LOCATION_SUN_SET
        };

        /**
         * String, UInt16, Time: 16 + 2 + 3 = 21 bytes.
         */
        public static final String[] FavoriteLocation1KeyArray = {
                CharacteristicsAttrKeys.LOCATION1_ATTR_NAME,
                CharacteristicsAttrKeys.LOCATION1_DISTANCE,
                CharacteristicsAttrKeys.LOCATION1_DRIVE_TIME
        };

        /**
         * Same 21-byte layout as favorite location 1.
         */
        public static final String[] FavoriteLocation2KeyArray = {       // Data is written to BLE in the order listed here.
                CharacteristicsAttrKeys.LOCATION2_ATTR_NAME,
                CharacteristicsAttrKeys.LOCATION2_DISTANCE,
                CharacteristicsAttrKeys.LOCATION2_DRIVE_TIME
        };
        /**
         * Same 21-byte layout as favorite location 1.
         */
        public static final String[] FavoriteLocation3KeyArray = {       // Data is written to BLE in the order listed here.
                CharacteristicsAttrKeys.LOCATION3_ATTR_NAME,
                CharacteristicsAttrKeys.LOCATION3_DISTANCE,
                CharacteristicsAttrKeys.LOCATION3_DRIVE_TIME
        };
        /**
         * Same 21-byte layout as favorite location 1.
         */
        public static final String[] FavoriteLocation4KeyArray = {       // Data is written to BLE in the order listed here.
                CharacteristicsAttrKeys.LOCATION4_ATTR_NAME,
                CharacteristicsAttrKeys.LOCATION4_DISTANCE,
                CharacteristicsAttrKeys.LOCATION4_DRIVE_TIME
        };
    }

    /**
     * Label texts stored in CharacteristicProtocol.mName. The encoder never reads them, so
     * changing a label does not change any bytes produced.
     */
    public interface CharacteristicProtocolName {
        public static final String CurrentLocationCharacteristic  = "Characteristic of Current Location";

        /**
         * Holds the same text as CurrentLocationCharacteristic, so mName alone cannot tell the
         * current-location and current-weather entries apart. The UUID key does.
         */
        public static final String CurrentLocationWeatherCharacteristic = "Characteristic of Current Location";

        public static final String FavoriteLocation1Characteristic  = "Characteristic of Favorite Location 1";

        public static final String FavoriteLocation2Characteristic  = "Characteristic of Favorite Location 2";

        public static final String FavoriteLocation3Characteristic  = "Characteristic of Favorite Location 3";

        public static final String FavoriteLocation4Characteristic  = "Characteristic of Favorite Location 4";

        public static final String CalendarEvent0Characteristic = "Characteristic of Event 0";

        public static final String CalendarEvent1Characteristic = "Characteristic of Event 1";

        public static final String CalendarEvent2Characteristic = "Characteristic of Event 2";

        public static final String CalendarEvent3Characteristic = "Characteristic of Event 3";

        public static final String CalendarEvent4Characteristic = "Characteristic of Event 4";

        public static final String CalendarEvent5Characteristic = "Characteristic of Event 5";

        public static final String CalendarEvent6Characteristic = "Characteristic of Event 6";

        public static final String CalendarEvent7Characteristic = "Characteristic of Event 7";

        public static final String FavoriteLocation1WeatherCharacteristic = "Characteristic of Favorite Location 1 Weather";

        public static final String FavoriteLocation2WeatherCharacteristic = "Characteristic of Favorite Location 2 Weather";

        public static final String FavoriteLocation3WeatherCharacteristic = "Characteristic of Favorite Location 3 Weather";

        public static final String FavoriteLocation4WeatherCharacteristic = "Characteristic of Favorite Location 4 Weather";

        public static final String StocksCharacteristic = "Characteristic of Stocks";

        public static final String WorldTimeCharacteristic = "Characteristic of World clocks";

        public static final String Sport1Characteristic = "Characteristic of Sport1";

        public static final String Sport2Characteristic = "Characteristic of Sport2";

        public static final String Sport3Characteristic = "Characteristic of Sport3";

        public static final String Sport4Characteristic = "Characteristic of Sport4";

        public static final String MusicCharacteristic = "Characteristic of Music Information";

        public static final String WatchfaceLayoutCharacteristic = "Characteristic of WatchFace Layout";

        public static final String LoggingCharacteristic = "Characteristic of Watch Logging Information";

        public static final String OTACharacteristic = "Characteristic of Over The Air Firmware Downloading";

        public static final String WatchGeneralCharacteristic = "Characteristic of Watch Information";

        public static final String PhoneMotionCharacteristic = "Characteristic of Current Phone Motion Information";

    }

    /**
     * Wraps the handle enum so it can be written as CHIDictionary.CharacteristicHandleIdentifier.
     * Only its codes are used, through UUID_CHI_MAPPING_DICTIONARY.
     */
    public interface CHIDictionary {
        /**
         * Each constant carries an int code read through getCode. The codes are what the UUID map
         * stores; ordinal position plays no part.
         */
        public enum CharacteristicHandleIdentifier {
            /**
             * The first 24 constants use consecutive codes 0 to 23. Location takes 0 to 4, weather
             * 5 to 9 and calendar 10 to 17.
             */
            META_LOCATION_CURRENT_LOCATION_CHARACTERISTICS  (0),
            META_LOCATION_LOCATION1_CHARACTERISTICS         (1),
            META_LOCATION_LOCATION2_CHARACTERISTICS         (2),
            META_LOCATION_LOCATION3_CHARACTERISTICS         (3),
            META_LOCATION_LOCATION4_CHARACTERISTICS         (4),

            META_WEATHER_CURRENT_LOCATION_CHARACTERISTICS   (5),
            META_WEATHER_LOCATION1_CHARACTERISTICS          (6),
            META_WEATHER_LOCATION2_CHARACTERISTICS          (7),
            META_WEATHER_LOCATION3_CHARACTERISTICS          (8),
            META_WEATHER_LOCATION4_CHARACTERISTICS          (9),

            META_CALENDAR_EVENT0_CHARACTERISTICS            (10),
            META_CALENDAR_EVENT1_CHARACTERISTICS            (11),
            META_CALENDAR_EVENT2_CHARACTERISTICS            (12),
            META_CALENDAR_EVENT3_CHARACTERISTICS            (13),
            META_CALENDAR_EVENT4_CHARACTERISTICS            (14),
            META_CALENDAR_EVENT5_CHARACTERISTICS            (15),
            META_CALENDAR_EVENT6_CHARACTERISTICS            (16),
            META_CALENDAR_EVENT7_CHARACTERISTICS            (17),

            /**
             * Codes 18 to 23 cover the six read-write services listed in
             * ServiceDescriptorDictionary.
             */
            META_MOTION_CHARACTERISTICS                     (18),
            META_MUSIC_CHARACTERISTICS                      (19),
            META_WATCH_FACE_LAYOUT_CHARACTERISTICS          (20),
            META_WATCH_LOGGING_INFO_CHARACTERISTICS         (21),
            META_OTA_CHARACTERISTICS                        (22),
            META_WATCH_GENERAL_INFO_CHARACTERISTICS         (23),

            /**
             * Each of these six codes equals the last four hex digits of its service's UUID
             * string. For example, 0x7F44 matches UUID_FAVORITE_STOCKS ending in 7F44. All six lie
             * above 23, so they cannot collide with the consecutive codes.
             */
            META_STOCKS_CHARACTERISTICS                     (0x7F44),
            META_SPORT1_CHARACTERISTICS                     (0x0892),
            META_SPORT2_CHARACTERISTICS                     (0x9731),
            META_SPORT3_CHARACTERISTICS                     (0xB913),
            META_SPORT4_CHARACTERISTICS                     (0xBFDE),
            META_WORLD_TIME_CHARACTERISTICS                 (0x87EA);

            /**
             * Set only by the constructor, so each constant's code is fixed for the life of the
             * program.
             */
            private int mCode;

            /**
             * Enum constructors run once per constant, when the enum class is initialized.
             */
            CharacteristicHandleIdentifier(int code) {
                this.mCode = code;
            }

            /**
             * Returns the int exactly as declared. Codes above 0x7FFF, such as 0x9731, stay
             * positive here because they are held in an int.
             */
            public int getCode() {
                return mCode;
            }
        }
    }

    /**
     * Command numbers that fit in one byte. It shares 0x01, 0x02, 0x03 and 0x05 with
     * GeneralCharacteristicCommandList; its 0x81 has no counterpart there.
     */
    public interface GeneralCharacterisicticCommand {
        public static final int FIRMWARE_VERSION = 0x01;
        public static final int REAL_TIME_CLOCK = 0x02;
        public static final int CONFIGURATION = 0x03;
        public static final int ANDROID_NOTIFICATION = 0x05;
        /**
         * The only value here with the high bit set; the other list uses 0x82 and 0x83 instead.
         */
        public static final int MEDIA_CONTROL_BUTTON_EVENT = 0x81;
    }

    /**
     * A second command table with overlapping values. Code comparing against one table and the
     * other can match the same byte, such as 0x02 for REAL_TIME_CLOCK in both.
     */
    public interface GeneralCharacteristicCommandList {
        public static final int FIRMWARE_VERSION_INFO = 0x01;
        public static final int REAL_TIME_CLOCK = 0x02;
        public static final int LOCALE_CONFIGURATION = 0x03;

        public static final int ANDROID_NOTIFICATION = 0x05;
        public static final int PHONE_BATTERY_INFO = 0x06;
        public static final int NETWORK_STATE_INFO = 0x07;

        /**
         * 0x82 and 0x83 have their high bit set, like MEDIA_CONTROL_BUTTON_EVENT's 0x81 in the
         * other table.
         */
        public static final int BUTTON_EVENT = 0x82;
        public static final int WATCH_BATTERY_INFO = 0x83;
    }

    /**
     * Holds the type tokens the encoder compares against element 0 of each split key, plus the
     * marker bytes it writes for missing or blank values.
     */
    public interface ServicesDataTypeList {
        /**
         * Fixed 16-byte string; the text is accent-stripped to ASCII before encoding.
         */
        public static final String FORMAT_STRING = "formatString";
        /**
         * Variable-length string written with a 2-byte length prefix.
         */
        public static final String FORMAT_MSTRING = "formatMString";
        /**
         * An 8-byte value the caller pre-encodes as a byte array.
         */
        public static final String FORMAT_DATE_TIME = "formatDateTime";
        /**
         * Widths by token: Int8 and UInt8 take 1 byte, Int16 and UInt16 take 2, Time takes 3,
         * ShortTime and Int32 take 4.
         */
        public static final String FORMAT_INT8 = "formatInt8";
        public static final String FORMAT_UINT8 = "formatUInt8";
        public static final String FORMAT_INT16 = "formatInt16";
        public static final String FORMAT_UINT16 = "formatUInt16";
        public static final String FORMAT_TIME = "formatTime";
        public static final String FORMAT_SHORT_TIME = "formatShortTime";
        public static final String FORMAT_INT32 = "formatInt32";

        /**
         * Exactly 16 bytes, matching MAXIMUM_SIZE_OF_NORMAL_STRING, so the encoder's 16-byte copy
         * from it fits.
         */
        public static final byte[] INVALID_STRING_VALUE =  new byte[] {(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF};

        /**
         * Exactly 16 bytes, written when a string value is "". It differs from the missing marker,
         * so the receiver can tell the two cases apart.
         */
        public static final byte[] DEFAULT_STRING_VALUE = new byte[] { 0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};

        /**
         * Two bytes, written whole for a missing mutable string. It occupies the same space a
         * length prefix would, with no body after it.
         */
        public static final byte[] INVALID_MSTRING_VALUE = new byte[] {(byte)0xFF, (byte)0xFF};

        /**
         * One byte, written for a blank mutable string. It is one byte shorter than the missing
         * marker.
         */
        public static final byte[] DEFAULT_MSTRING_VALUE = new byte[] {0x00};

        /**
         * Built from 0x7F, the largest signed 8-bit value. The encoder copies 1 byte from it, so
         * Utils.intToInt8Bytes must return at least 1 byte.
         */
        public static final byte[] INVALID_INT8_VALUE = Utils.intToInt8Bytes(0x7F);

        /**
         * Built from 0xFF, the largest unsigned 8-bit value. It is also written for negative UInt8
         * inputs.
         */
        public static final byte[] INVALID_UINT8_VALUE = Utils.intToUint8Bytes(0xFF);

        /**
         * Built from 0x7FFF, the same number as INVALID_INTEGER. The encoder copies 2 bytes from
         * it.
         */
        public static final byte[] INVALID_INT16_VALUE = Utils.intToInt16Bytes(0x7FFF);

        /**
         * Built from 0xFFFF, the same number as INVALID_UINTEGER. It is also written for negative
         * UInt16 inputs.
         */
        public static final byte[] INVALID_UINT16_VALUE = Utils.intToUint16Bytes(0xFFFF);

        /**
         * Built from 0x7FFFFFFF, Integer.MAX_VALUE. The encoder copies 4 bytes from it.
         */
        public static final byte[] INVALID_INT32_VALUE = Utils.intToInt32Bytes(0x7FFFFFFF);

        /**
         * Eight bytes, exactly the date-time width.
         */
        public static final byte[] INVALID_DATE_TIME_VALUE = new byte[] {(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF};

        /**
         * Three bytes, exactly the formatTime width.
         */
        public static final byte[] INVALID_TIME_VALUE = new byte[] {(byte)0xFF,(byte)0xFF,(byte)0xFF};

        /**
         * Four bytes, exactly the formatShortTime width.
         */
        public static final byte[] INVALID_SHORT_TIME_VALUE = new byte[] {(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF};

    }

    /**
     * UUIDs are upper-case hex strings used as HashMap keys. Lookups are case-sensitive, so a
     * lower-case form of the same UUID will not match any entry.
     */
    public interface ServiceUUIDList {

        /**
         * Each constant is a compile-time String literal, so uses elsewhere are inlined and
         * reading one does not initialize this interface.
         */
        public static final String UUID_CURRENT_LOCATION  = "4A22AF18-2FE9-4A8B-93A7-CDE0C40CF1C5";

        public static final String UUID_FAVORITE_LOCATION1 = "84304659-E29F-4AD1-8477-432353EFA0A9";

        public static final String UUID_FAVORITE_LOCATION2 = "C8BCC08B-0C97-4064-B972-99147A76FDA3";

        public static final String UUID_FAVORITE_LOCATION3 = "50AC298F-C27D-4492-8F08-03BB76AD5985";

        public static final String UUID_FAVORITE_LOCATION4 = "7C815D2E-0962-47AE-9976-78E759C35A08";

        public static final String UUID_CALENDAR_EVENT0 = "94F827AC-AEC3-4058-B8FA-C039843090BA";

        public static final String UUID_CALENDAR_EVENT1 = "45B411B8-6F01-4886-94CC-B6C68773C4E3";

        public static final String UUID_CALENDAR_EVENT2 = "73C734C2-2A74-46F2-9331-B82424752610";

        public static final String UUID_CALENDAR_EVENT3 = "6304659E-9898-4B22-9361-8C8E2B615E73";

        public static final String UUID_CALENDAR_EVENT4 = "24215865-67E1-4841-A81F-3F7C15EF5539";

        public static final String UUID_CALENDAR_EVENT5 = "92109584-21F5-4382-916D-F7B8937B5991";

        public static final String UUID_CALENDAR_EVENT6 = "05ED4076-A03A-48CF-B5A0-C7D0BAB3F1B8";

        public static final String UUID_CALENDAR_EVENT7 = "6079BEE6-95EB-4F3C-A064-DE998E40230E";

        public static final String UUID_CURRENT_WEATHER = "3D176D04-49D4-4C73-BE56-F04E3A75B7F7";

        public static final String UUID_FAVORITE_WEATHER1 = "351C83F8-D14B-49A0-BE58-52059FEEA321";

        public static final String UUID_FAVORITE_WEATHER2 = "79FA8AB2-88B7-4D2C-95F1-B5CE405AD9E6";

        public static final String UUID_FAVORITE_WEATHER3 = "0232BE45-2106-4E18-B523-CA739B10DEB2";

        public static final String UUID_FAVORITE_WEATHER4 = "C72024FB-07B0-44D4-ACCE-23AC92D5941C";

        public static final String UUID_FAVORITE_STOCKS = "5F30647C-7BAC-42F4-B1DE-0E2C5AB27F44";

        /**
         * The world time and four sport UUIDs are the ones whose trailing hex digits match their
         * 16-bit handle codes in CharacteristicHandleIdentifier.
         */
        public static final String UUID_WORLD_TIME     = "D78F467F-FEF3-4C18-8033-CD01A7EE87EA";//0x87EA;

        public static final String UUID_SPORT1         = "536369C1-050F-4555-B894-44107C1E0892";//0x0892;

        public static final String UUID_SPORT2         = "6B90F6CB-6A9E-4A01-94DB-B50D770A9731";//0x9731;

        public static final String UUID_SPORT3         = "45631B97-8B68-4968-9EFF-D0C5E51AB913";//0xB913;

        public static final String UUID_SPORT4         = "0E14EC14-ECAD-4847-93E8-94D446A6BFDE";//0xBFDE;

        public static final String UUID_MUSIC          = "EDFF1EF8-3AF0-4961-B4D3-0D08E887EB17";

        public static final String UUID_PHONE_MOTION   = "70BD0741-ECB9-45DE-844A-E60C70D12859";

        public static final String UUID_WATCHFACE_LAYOUT = "ADE8AA8B-E642-4D28-83F8-6EC3D16AD830";

        public static final String UUID_LOGGING        = "74B83694-E330-4C41-A0AE-6934770450C3";

        public static final String UUID_OTA = "B27B0489-1342-48F1-9B9C-872543DB2E2E";

        /**
         * General info is the last of the 30 UUIDs. A new service needs an entry here, in
         * ServiceUUIDArrayList, in UUID_CHI_MAPPING_DICTIONARY and in ServiceDescriptorDictionary
         * to be encodable and mapped to a code.
         */
        public static final String UUID_GENERAL_INFO = "0723B8FC-0357-4493-8485-C131EBF64683";
    }
}
