/*
 * Calls ServiceDescriptor.convertDataIntoBinaryFormat with a UUID and a map of attribute values
 * and checks the bytes it returns. The first test encodes empty maps to check each
 * characteristic's fixed size and the marker written for each missing field type. The second sets
 * chosen values to check little-endian order, clamping of out-of-range numbers, transliteration
 * and cutting of strings, and length-prefixed strings whose size depends on their text. Offsets in
 * the asserts are byte positions inside the returned array.
 */
package com.meta.mm.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.meta.mm.protocol.ServiceDescriptor.CharacteristicsAttrKeys;
import com.meta.mm.protocol.ServiceDescriptor.ServiceUUIDList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** The field encodings and sizes of ServiceDescriptor.convertDataIntoBinaryFormat. */
@RunWith(RobolectricTestRunner.class)
public class CharacteristicEncodingTest {

    /**
     * Keys and values must alternate. An odd count throws ArrayIndexOutOfBoundsException on the
     * absent value, and a repeated key keeps only its last value.
     */
    private static byte[] encode(String uuid, Object... keysAndValues) {
        final HashMap<String, Object> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return ServiceDescriptor.convertDataIntoBinaryFormat(uuid, data);
    }

    /**
     * Keeps only the low 8 bits of each int, so 0xFF and -1 give the same byte.
     */
    private static byte[] bytes(int... values) {
        final byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    private static byte[] filled(int length, int value) {
        final byte[] b = new byte[length];
        Arrays.fill(b, (byte) value);
        return b;
    }

    @Test
    public void eachCharacteristicHasItsSizeAndMissingValuesTheirMarkers() {
        final Map<String, Integer> sizes = new HashMap<>();
        sizes.put(ServiceUUIDList.UUID_CURRENT_LOCATION, 34);
        sizes.put(ServiceUUIDList.UUID_FAVORITE_LOCATION1, 21);
        sizes.put(ServiceUUIDList.UUID_CALENDAR_EVENT0, 56);
        sizes.put(ServiceUUIDList.UUID_CALENDAR_EVENT7, 56);
        sizes.put(ServiceUUIDList.UUID_CURRENT_WEATHER, 68);
        sizes.put(ServiceUUIDList.UUID_FAVORITE_WEATHER4, 68);
        sizes.put(ServiceUUIDList.UUID_SPORT1, 85);
        sizes.put(ServiceUUIDList.UUID_SPORT4, 85);
        sizes.put(ServiceUUIDList.UUID_WORLD_TIME, 104);
        sizes.put(ServiceUUIDList.UUID_FAVORITE_STOCKS, 4 * 14);
        sizes.put(ServiceUUIDList.UUID_MUSIC, 8);
        // The watchface layout encodes to an empty array when no data is given.
        sizes.put(ServiceUUIDList.UUID_WATCHFACE_LAYOUT, 0);
        for (Map.Entry<String, Integer> e : sizes.entrySet()) {
            assertEquals(e.getKey(), (int) e.getValue(), encode(e.getKey()).length);
        }

        // Missing: string 16 x FF, Int16 7FFF, UInt16 FFFF, date-time 8 x FF, in key order.
        final byte[] weather = encode(ServiceUUIDList.UUID_CURRENT_WEATHER);
        // Bytes 0 and 1 are FF 7F, the Int16 marker in little-endian order, then FF FF for the
        // UInt16; the second test writes temperature and code at these same offsets.
        assertArrayEquals(bytes(0xFF, 0x7F, 0xFF, 0xFF), Arrays.copyOfRange(weather, 0, 4));
        // Bytes 14 to 37 hold the 8-byte date and the 16-byte city, both all FF when missing.
        assertArrayEquals(filled(24, 0xFF), Arrays.copyOfRange(weather, 14, 38));
        assertArrayEquals(bytes(0xFF, 0x7F, 0xFF, 0x7F, 0xFF, 0xFF), Arrays.copyOfRange(weather, 38, 44));
        // Int8 7F, short time 4 x FF; UInt8 FF; Int32 7FFFFFFF and mutable string FF FF.
        assertArrayEquals(bytes(0x7F, 0x7F), Arrays.copyOfRange(encode(ServiceUUIDList.UUID_WORLD_TIME), 16, 18));
        // Byte 68 of a sport record is the UInt8 field that the second test clamps.
        assertEquals((byte) 0xFF, encode(ServiceUUIDList.UUID_SPORT1)[68]);
        // Stocks start with FF FF, then the Int32 marker as FF FF FF 7F at bytes 2 to 5, then the
        // Int16 marker FF 7F at bytes 6 and 7.
        assertArrayEquals(bytes(0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x7F, 0xFF, 0x7F),
                Arrays.copyOfRange(encode(ServiceUUIDList.UUID_FAVORITE_STOCKS), 0, 8));
    }

    @Test
    public void valuesAreLittleEndianClampedAndCutToTheirWidth() {
        final byte[] weather = encode(ServiceUUIDList.UUID_CURRENT_WEATHER,
                CharacteristicsAttrKeys.CURRENT_WEATHER_CURRENT_TEMP, -5,
                CharacteristicsAttrKeys.CURRENT_WEATHER_CODE, 300,
                CharacteristicsAttrKeys.CURRENT_WEATHER_VISIBILITY, -1,
                CharacteristicsAttrKeys.CURRENT_WEATHER_DATE, bytes(7, 0xEA, 12, 17, 4, 9, 30, 0),
                CharacteristicsAttrKeys.CURRENT_WEATHER_CITY, "Zürich Flughafen Kloten");
        // -5 becomes FB FF and 300 = 0x012C becomes 2C 01. A visibility of -1 becomes FF FF, the
        // same bytes as its missing marker.
        assertArrayEquals(bytes(0xFB, 0xFF, 0x2C, 0x01, 0xFF, 0xFF), Arrays.copyOfRange(weather, 0, 6));
        assertArrayEquals(bytes(7, 0xEA, 12, 17, 4, 9, 30, 0), Arrays.copyOfRange(weather, 14, 22));
        // The ü is written as u and the city is cut to 16 bytes, leaving "Zurich Flughafen".
        assertEquals("Zurich Flughafen", new String(weather, 22, 16, StandardCharsets.US_ASCII));

        final byte[] location = encode(ServiceUUIDList.UUID_CURRENT_LOCATION,
                CharacteristicsAttrKeys.CURRENT_LOCATION_ATTR_NAME, "",
                CharacteristicsAttrKeys.CURRENT_LOCATION_TRANSPORT_DISTANCE, 70000);
        // An empty string gives 16 zero bytes, not the FF marker of a missing one.
        assertArrayEquals(filled(16, 0), Arrays.copyOfRange(location, 0, 16));
        assertArrayEquals(bytes(0xFF, 0xFF), Arrays.copyOfRange(location, 16, 18)); // clamped to 65535

        final byte[] world = encode(ServiceUUIDList.UUID_WORLD_TIME,
                CharacteristicsAttrKeys.WORLD_TIME0_CITY_NAME, "Kathmandu",
                CharacteristicsAttrKeys.WORLD_TIME0_UTC_OFFSET_HOURS, -6,
                CharacteristicsAttrKeys.WORLD_TIME0_UTC_OFFSET_MINUTES, 45);
        // Short names are padded with zero bytes up to 16.
        assertArrayEquals(Arrays.copyOf("Kathmandu".getBytes(StandardCharsets.US_ASCII), 16), Arrays.copyOfRange(world, 0, 16));
        // -6 hours is written as the signed byte FA and 45 minutes as 0x2D.
        assertArrayEquals(bytes(0xFA, 45), Arrays.copyOfRange(world, 16, 18));

        final String song = "A Song Title Longer Than Forty Characters, Really";
        final byte[] music = encode(ServiceUUIDList.UUID_MUSIC,
                CharacteristicsAttrKeys.MUSIC_STATE, 1,
                CharacteristicsAttrKeys.MUSIC_SONG_NAME, song,
                CharacteristicsAttrKeys.MUSIC_ARTIST, "Ana");
        // The song is cut to 40 bytes and preceded by its length as two little-endian bytes (40,
        // 0) at offsets 2 and 3.
        assertArrayEquals(bytes(1, 0, 40, 0), Arrays.copyOfRange(music, 0, 4));
        assertEquals(song.substring(0, 40), new String(music, 4, 40, StandardCharsets.US_ASCII));
        // The field between song and artist is missing and takes only FF FF, and the artist
        // carries its length 3 before its bytes. The array is therefore 4 + 40 + 2 + 2 + 3 = 51
        // bytes rather than a fixed size.
        assertArrayEquals(bytes(0xFF, 0xFF, 3, 0, 'A', 'n', 'a'), Arrays.copyOfRange(music, 44, music.length));

        final byte[] stocks = encode(ServiceUUIDList.UUID_FAVORITE_STOCKS,
                CharacteristicsAttrKeys.FAVORITE_STOCK0_PRICE, 47590,
                CharacteristicsAttrKeys.FAVORITE_STOCK0_CHANGE_IN_PERCENTAGE, -58,
                CharacteristicsAttrKeys.FAVORITE_STOCK0_PRICE_CHANGE, -280);
        // After the FF FF at bytes 0 and 1, 47590 = 0xB9E6 is written as E6 B9 00 00, -58 as the
        // Int16 C6 FF, and -280 as the Int32 E8 FE FF FF.
        assertArrayEquals(bytes(0xFF, 0xFF, 0xE6, 0xB9, 0, 0, 0xC6, 0xFF, 0xE8, 0xFE, 0xFF, 0xFF),
                Arrays.copyOfRange(stocks, 0, 12));

        final byte[] sport = encode(ServiceUUIDList.UUID_SPORT1,
                CharacteristicsAttrKeys.SPORT1_OUTS, 300,
                CharacteristicsAttrKeys.SPORT1_HOME_TEAM_SCORE, -2);
        assertEquals((byte) 0xFF, sport[68]);                       // UInt8 clamped to 255
        assertArrayEquals(bytes(0xFF, 0xFF), Arrays.copyOfRange(sport, 62, 64)); // negative UInt16: missing
    }
}
