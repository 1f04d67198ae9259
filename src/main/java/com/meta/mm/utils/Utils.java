/*
 * Mixed static helpers, most of which build or read small byte payloads. Little-endian signed and
 * unsigned integer encoders clamp out-of-range input and log a warning, and matching decoders read
 * the values back. UTF-8 string encoders never split a character's bytes, and there are date, time
 * and duration payloads with string renderers for some of them. Other helpers look up a contact
 * name through CursorHandler, toggle a component's enabled state, hash and hex-format bytes, and
 * query connectivity, screen and locale. Encoders and renderers share one field order, so
 * longToDateTimeBytes feeds dateTimeBytesToString and longToTimeBytes feeds timeBytesToString.
 */
package com.meta.mm.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.widget.Toast;

import com.meta.mm.R;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import static com.meta.mm.utils.LogUtils.LOGE;
import static com.meta.mm.utils.LogUtils.LOGW;

/**
 * Class for some utility functions
 */
public class Utils {
    /**
     * Tag passed to LogUtils for the warnings the clamping encoders and the decoders emit.
     */
    private static final String TAG = LogUtils.makeLogTag(Utils.class);

    public static String convertMD5HashToString(byte[] md5Bytes) {
        String returnVal = "";

        for (int i = 0; i < md5Bytes.length; i++)
            //noinspection StringConcatenationInLoop
            returnVal += Integer.toString((md5Bytes[i] & 0xff) + 0x100, 16).substring(1);
        return returnVal;
    }

    public static String getContactNameFromNumber( Context context, String number ) {
        CursorHandler ch = new CursorHandler();
        try {
            String name;
            // Null or empty input returns the private-number string resource without running a
            // query.
            if( number == null || number.equals( "" ) ) {
                return context.getString( R.string.contact_name_private_number );
            }

            // define the columns I want the query to return
            String[] projection = new String[] {
                    ContactsContract.PhoneLookup.DISPLAY_NAME,
                    ContactsContract.PhoneLookup.NUMBER };

            // encode the phone number and build the filter URI
            Uri contactUri =
                    Uri.withAppendedPath( ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode( number ) );

            // query time
            Cursor c = ch.add( context.getContentResolver()
                                      .query( contactUri, projection, null, null, null ) );
            // if the cursor returned is valid
            if( c != null ) {

                // Get the contact's name
                if( c.moveToFirst() ) {
                    // The first matching row's display name replaces the number only when it is
                    // non-empty; with no row the input number is returned unchanged.
                    name = c.getString( c.getColumnIndex( ContactsContract.PhoneLookup.DISPLAY_NAME ) );
                    if( name.length() > 0 ) {
                        number = name;
                    }
                }
            }

        } catch( IllegalStateException e ) {
            // fall back to the number itself
        } finally {
            // Runs on every exit path, including the early return, and closes the cursor
            // registered with ch.
            ch.closeAll();
        }
        // The name is assigned as the last step, so after an IllegalStateException the input
        // number is returned as given.
        return number;
    }

    public static void turnComponent( Context context, Class componentClass, boolean enable ) {
        ComponentName comp = new ComponentName( context, componentClass );
        PackageManager pm = context.getPackageManager();

        assert pm != null;
        int componentstatus = pm.getComponentEnabledSetting( comp );
        // DEFAULT counts as enabled, so a component left at its manifest default is treated as on.
        boolean isEnabled =
                (componentstatus == PackageManager.COMPONENT_ENABLED_STATE_ENABLED ||
                 componentstatus == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);

        // Enable the component if it should be on and currently isn't
        if( enable && !isEnabled ) {
            // A setting is written only when the wanted state and the current state differ;
            // DONT_KILL_APP keeps the app's process running after the change.
            pm.setComponentEnabledSetting( comp, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP );
        }
        // Disable the component if it should be off and is currently on
        if( !enable && isEnabled ) {
            pm.setComponentEnabledSetting( comp, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP );
        }


    }

    ///// Methods for working with Integers

    public static byte[] intToInt8Bytes( int value ) {
        // Clamping to -128..127 before the cast makes large values saturate instead of wrapping,
        // so 300 becomes 127 and gives {0x7f}.
        if( value < Byte.MIN_VALUE ) {
            LOGW( TAG, "Trying to convert negative number to unsigned bytes: " + value + ". Using " + Byte.MIN_VALUE );
            value = Byte.MIN_VALUE;
        } else if( value > Byte.MAX_VALUE ) {
            LOGW( TAG, "Trying to convert too big number to unsigned bytes: " + value + ". Using " + Byte.MAX_VALUE );
            value = Byte.MAX_VALUE;
        }

        // Byte.SIZE / Byte.SIZE is 1, so the result is a one-byte array and byte order has no
        // effect.
        return ByteBuffer.allocate( Byte.SIZE / Byte.SIZE ).order(
                ByteOrder.LITTLE_ENDIAN ).put( (byte) value ).array();
    }

    public static byte[] intToInt16Bytes( int value ) {
        // No clamping: the cast keeps the low 16 bits, so 0x1234 gives {0x34, 0x12} and 70000
        // (0x11170) gives {0x70, 0x11}.
        return ByteBuffer.allocate( Short.SIZE / Byte.SIZE )
                         .order( ByteOrder.LITTLE_ENDIAN )
                         .putShort( (short) value )
                         .array();
    }

    public static byte[] intToInt32Bytes( int value ) {
        // Four bytes, least significant first, so 1 gives {1, 0, 0, 0}.
        return ByteBuffer.allocate( Integer.SIZE / Byte.SIZE )
                         .order( ByteOrder.LITTLE_ENDIAN )
                         .putInt( value )
                         .array();
    }

    public static byte[] intToUint8Bytes( int value ) {
        if( value < 0 ) {
            LOGW( TAG, "Trying to convert negative number to unsigned bytes: " + value + ". Using 0" );
            value = 0;
        } else if( value > 255 ) {
            LOGW( TAG, "Trying to convert too big number to unsigned bytes: " + value + ". Using 255" );
            value = 255;
        }

        // After clamping to 0..255, values above 127 are stored as negative Java bytes with the
        // same bit pattern; 200 becomes 0xC8.
        return ByteBuffer.allocate( Byte.SIZE / Byte.SIZE ).order(
                ByteOrder.LITTLE_ENDIAN ).put( (byte) value ).array();
    }

    public static byte[] intToUint16Bytes( int value ) {
        if( value < 0 ) {
            LOGW( TAG, "Trying to convert negative number to unsigned bytes: " + value + ". Using 0" );
            value = 0;
        } else if( value > (int) Character.MAX_VALUE ) {
            LOGW( TAG, "Trying to convert too big number to unsigned bytes: " + value + ". Using " +
                       (int) Character.MAX_VALUE );
            // Character.MAX_VALUE is 65535, the largest unsigned 16-bit value.
            value = Character.MAX_VALUE;
        }

        // putChar writes the two bytes least significant first, so 258 gives {0x02, 0x01}.
        return ByteBuffer.allocate( Character.SIZE / Byte.SIZE )
                         .order( ByteOrder.LITTLE_ENDIAN )
                         .putChar( (char) value )
                         .array();
    }

    public static byte[] longToUint32Bytes( long value ) {
        if( value < 0 ) {
            LOGW( TAG, "Trying to convert negative number to unsigned bytes: " + value + ". Using 0" );
            value = 0;
        } else if( value > (long) Integer.MAX_VALUE * 2 + 1 ) {
            LOGW( TAG, "Trying to convert too big number to unsigned bytes: " + value + ". Using " +
                       (int) Character.MAX_VALUE );
            // The bound is 2 * 2147483647 + 1 = 4294967295, the largest unsigned 32-bit value.
            value = (long) Integer.MAX_VALUE * 2 + 1;
        }

        byte[] ret = new byte[4];
        // Bytes are taken by shifting and masking, least significant first, so 0x01020304 gives
        // {0x04, 0x03, 0x02, 0x01}.
        ret[0] = (byte) (value & 0xFF);
        ret[1] = (byte) ((value >> 8) & 0xFF);
        ret[2] = (byte) ((value >> 16) & 0xFF);
        ret[3] = (byte) ((value >> 24) & 0xFF);
        return ret;
    }

    public static int int16BytesToInt( byte[] bytes ) {
        ByteBuffer buffer;
        // The buffer is sized to the input, but getShort reads only the first two bytes,
        // little-endian and sign-extended, so {0xff, 0xff} gives -1. Fewer than two bytes makes
        // getShort throw BufferUnderflowException.
        buffer = ByteBuffer.allocate( bytes.length );
        buffer.order( ByteOrder.LITTLE_ENDIAN ).put( bytes );
        buffer.flip();
        return buffer.getShort();
    }

    public static int uint16BytesToInt( byte[] bytes ) {
        ByteBuffer buffer;
        // Longer input is logged but still read, and only its first two bytes are used.
        if( bytes.length > 2 ) {
            LOGE( TAG, "uint16BytesToLong() Trying to convert more than two bytes as uint16." );
        }
        buffer = ByteBuffer.allocate( bytes.length );
        buffer.order( ByteOrder.LITTLE_ENDIAN ).put( bytes );
        buffer.flip();
        // getChar reads the value as unsigned, so {0xff, 0xff} gives 65535 rather than -1.
        return buffer.getChar();
    }

    ///// Methods for working with Strings

    public static byte[] stringToBytes( String str ) {

        String nulls = new String( new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } );

        // The output is always exactly 16 bytes.
        int lengthToReturn = 16;
        int byteArrayOffset = 0;
        byte[] buffer = new byte[lengthToReturn];
        // Each char is encoded to UTF-8 on its own and copied only if all its bytes fit, so a
        // multibyte character is never cut; encoding stops at the first character that does not
        // fit.
        for( int i = 0; i < str.length(); i++ ) {
            String tempString = str.substring( i, i + 1 );
            int length = tempString.getBytes( Charset.forName( "UTF-8" ) ).length;
            if( (length + byteArrayOffset) <= lengthToReturn ) {
                System.arraycopy( tempString.getBytes( Charset.forName( "UTF-8" ) ), 0, buffer, byteArrayOffset, length );
                byteArrayOffset += length;
            } else {
                break;
            }
        }

        // The tail after the last whole character is zero bytes; "héllo" uses 6 bytes (é takes
        // two) followed by 10 zeros.
        if( byteArrayOffset < lengthToReturn ) {
            // Pad the rest of the buffer with nulls
            System.arraycopy( nulls.getBytes(), 0, buffer, byteArrayOffset, lengthToReturn - byteArrayOffset );
        }

        return buffer;
    }

    public static byte[] mutableStringToBytes( String str ) {
        // The byte cap is the char count, at most 40, so multibyte characters shrink what fits:
        // "héllo" has a cap of 5 and yields "héll" (h, é as two bytes, l, l).
        int lengthToReturn = (str.length() > 40) ? 40 : str.length();
        int byteArrayOffset = 0;
        byte[] buffer = new byte[lengthToReturn];
        for( int i = 0; i < str.length(); i++ ) {
            String tempString = str.substring( i, i + 1 );
            int length = tempString.getBytes( Charset.forName( "UTF-8" ) ).length;
            if( (length + byteArrayOffset) <= lengthToReturn ) {
                System.arraycopy( tempString.getBytes( Charset.forName( "UTF-8" ) ), 0, buffer, byteArrayOffset, length );
                byteArrayOffset += length;
            } else {
                break;
            }
        }

        byte[] encodedStringBuffer = new byte[byteArrayOffset];
        // The result is trimmed to the bytes actually written.
        System.arraycopy( buffer, 0, encodedStringBuffer, 0, byteArrayOffset );
        return encodedStringBuffer;
    }

    ///// Methods for working with datetime

    public static byte[] longToDateTimeBytes( long value ) {
        // The calendar uses the default time zone.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis( value );
        // The layout is 8 bytes: the year little-endian in two bytes, then month, day of month,
        // day of week (Calendar's 1 for Sunday through 7 for Saturday), hour 0-23, minute and
        // second.
        byte[] year = intToUint16Bytes( c.get( Calendar.YEAR ) );
        // Calendar.MONTH counts from 0, hence the +1 to get 1-12.
        byte month = intToUint8Byte( c.get( Calendar.MONTH ) + 1 );
        byte day = intToUint8Byte( c.get( Calendar.DAY_OF_MONTH ) );
        byte week_day = intToUint8Byte( c.get( Calendar.DAY_OF_WEEK ) );
        byte hour = intToUint8Byte( c.get( Calendar.HOUR_OF_DAY ) );
        byte minute = intToUint8Byte( c.get( Calendar.MINUTE ) );
        byte second = intToUint8Byte( c.get( Calendar.SECOND ) );

        return new byte[] { year[0], year[1], month, day, week_day, hour, minute, second };
    }

    private static byte intToUint8Byte( int value ) {
        if( value < 0 ) {
            LOGW( TAG, "Trying to convert negative number to unsigned byte: " + value + ". Using 0" );
            value = 0;
        } else if( value > 255 ) {
            LOGW( TAG, "Trying to convert too big number to unsigned byte: " + value + ". Using 255" );
            value = 255;
        }
        // Clamping to 0..255 comes first, so the mask only keeps the low byte of an in-range
        // value.
        return (byte) (value & 0xff);
    }

    public static String dateTimeBytesToString( byte[] value ) {
        String dateTime = "";

        // Indices follow the longToDateTimeBytes layout, and the output reads "day.month.year
        // hour:minute:second day weekday" with no zero padding, so minute 5 prints as "5".
        dateTime += (int) (value[3]);            // Day
        dateTime += ".";
        dateTime += (int) (value[2]);            // Month
        dateTime += ".";
        // The year's two bytes are little-endian and read as unsigned.
        dateTime += Utils.uint16BytesToInt( new byte[] {
                value[0],                    // Year, LSB
                value[1] } );        // Year, MSB
        dateTime += " ";
        dateTime += (int) (value[5]);            // Hour
        dateTime += ":";
        dateTime += (int) (value[6]);            // Minute
        dateTime += ":";
        dateTime += (int) (value[7]);            // Second
        dateTime += " day ";
        dateTime += (int) (value[4]);            // Day Of Week

        return dateTime;
    }

    public static byte[] longToTimeBytes( long value ) {
        // value is treated as a duration, not a moment in time: 3723000 ms gives hours 1, minutes
        // 2 and seconds 3. Hours above 255 clamp to 255.
        byte hour = intToUint8Byte( (int) TimeUnit.MILLISECONDS.toHours( value ) );
        byte minute = intToUint8Byte( (int) (TimeUnit.MILLISECONDS.toMinutes( value ) -
                                             TimeUnit.HOURS.toMinutes( TimeUnit.MILLISECONDS.toHours( value ) )) );
        byte second = intToUint8Byte( (int) (TimeUnit.MILLISECONDS.toSeconds( value ) -
                                             TimeUnit.MINUTES.toSeconds( TimeUnit.MILLISECONDS.toMinutes( value ) )) );

        return new byte[] { hour, minute, second };
    }

    public static String timeBytesToString( byte[] value ) {
        String time = "";

        // No zero padding, so {1, 2, 3} gives "1:2:3".
        time += (int) (value[0]);            // Hour
        time += ":";
        time += (int) (value[1]);            // Minute
        time += ":";
        time += (int) (value[2]);            // Second

        return time;
    }

    public static String MD5_Hash( String s ) throws NoSuchAlgorithmException {
        MessageDigest m = MessageDigest.getInstance( "MD5" );
        // getBytes uses the platform default charset.
        m.update( s.getBytes() );
        // BigInteger with signum 1 reads the digest as positive, and %032x restores the leading
        // zeros it would drop, so the result is always 32 hex digits.
        return String.format( "%032x", new BigInteger( 1, m.digest() ) );
    }

    /**
     * Helper class to help with database cursor lifetime handling
     */
    public static class CursorHandler {
        /**
         * Holds the cursors registered through add; null is never stored.
         */
        private List<Cursor> cursors = new ArrayList<>();

        public CursorHandler() { }

        public Cursor add( Cursor c ) {
            if( c != null ) {
                cursors.add( c );
            }

            // Returns its argument so that a query call can be wrapped inline.
            return c;
        }

        public void closeAll() {
            for( Cursor c : cursors ) {
                // Cursors that are already closed are skipped, and the list is not cleared, so a
                // second call closes nothing new.
                if( !c.isClosed() ) {
                    c.close();
                }
            }
        }
    }


    public static void showToast( Context context, String msg ){
        Toast.makeText( context, msg, Toast.LENGTH_SHORT ).show();
    }

    public static byte[] datetime(Date date) {
        // Delegates with the device's default time zone ID.
        return datetime(date, TimeZone.getDefault().getID());
    }

    public static byte[] datetime(Date date, String timezone) {

        Calendar calendar;
        calendar = Calendar.getInstance();
        // An unknown ID makes TimeZone.getTimeZone fall back to GMT.
        calendar.setTimeZone(TimeZone.getTimeZone(timezone));
        calendar.setTime(date);

        int year = calendar.get(Calendar.YEAR);
        // Unlike longToDateTimeBytes, the year here is high byte first, so 2000 gives 7 and 208 (7
        // * 256 + 208). Day of week is shifted to 0 for Sunday through 6 for Saturday.
        byte payload[] = {
            (byte) (year / 256),
            (byte) (year % 256),
            (byte) ((calendar.get(Calendar.MONTH) + 1)),
            (byte) ((calendar.get(Calendar.DATE))),
            (byte) (calendar.get(Calendar.DAY_OF_WEEK) - 1),
            (byte) ((calendar.get(Calendar.HOUR_OF_DAY))),
            (byte) ((calendar.get(Calendar.MINUTE))),
            (byte) ((calendar.get(Calendar.SECOND))) };

        return payload; 
    }

    public static byte[] getShortTimeInByteArray(Date date, String timezone) {

        byte payload[] = datetime(date, timezone);

        // Takes month, day of month, hour and minute from the datetime payload, dropping year,
        // weekday and second.
        byte timeValue[] = {
            payload[2],
            payload[3],
            payload[5],
            payload[6]
        };

        return timeValue;

    }

    public static byte[] getDurationInByteArray(int durationInSeconds) {
        // 3725 seconds splits into 1 hour with 125 left, then 2 minutes and 5 seconds, giving {1,
        // 2, 5}.
        int hour = durationInSeconds / 3600;
        int remainder = durationInSeconds - hour * 3600;
        int min = remainder / 60;
        remainder = remainder - min * 60;
        int sec = remainder;

        byte payload[] = {
                (byte) (hour & 0xFF),
                (byte) (min & 0xFF),
                (byte) (sec & 0xFF)
        };

        return payload;
    }

    public static boolean isNetworkConnectionAvailable(Context context){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;

        NetworkInfo[] info = cm.getAllNetworkInfo();
        if (info == null) return false;

        // One network in the CONNECTED state is enough; a null manager or a null list gives false.
        for (int i = 0; i < info.length; i++)
            if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }

        return false;
    }

    public static void reorder(ArrayList arrayList, int indexFrom, int indexTo){
        // indexTo counts positions after the removal, so moving index 0 to 2 in [a, b, c, d] gives
        // [b, c, a, d].
        Object obj = arrayList.remove(indexFrom);
        arrayList.add(indexTo, obj);
    }

    public static String byteArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder();
        for(byte b: a)
            sb.append(String.format("0x%02x ", b&0xff));
        return sb.toString();
    }

    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService( Context.POWER_SERVICE );
        return pm.isScreenOn();
    }

    public static byte[] getNotificationDate(){
        Date date = new Date();
        // The current time in the default time zone becomes 15 ASCII characters: the date, a
        // literal T, then the 24-hour time. getBytes uses the default charset.
        SimpleDateFormat converter = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
        String dateString = converter.format( date );
        return dateString.getBytes();

    }
    public static boolean isUSLocale(){
        // Only the country code of the default locale is compared.
        if(Locale.getDefault().getCountry().equals("US") ){
            return true;
        }
        return false;
    }

    public static StringBuffer appendText( StringBuffer result, CharSequence patternItem ) {
        StringBuffer stringbuffer = new StringBuffer();
        // A new buffer is built, so result itself is left unchanged.
        stringbuffer.append( result );
        // NFD splits accented letters into a base letter and a combining mark. The en dash becomes
        // "-" before the non-ASCII strip, which would otherwise drop it, so "café–x" gives
        // "cafe-x".
        stringbuffer.append( Normalizer.normalize( patternItem, Normalizer.Form.NFD ).replaceAll( "\u2013", "-" ).replaceAll( "[^\\p{ASCII}]", "" ) );
        return stringbuffer;
    }

    public static StringBuilder int2Ascii(int number){
        // Returns the decimal text of number, so -42 gives "-42", with the capacity set to its
        // length.
        StringBuilder sb = new StringBuilder(String.valueOf(number).toCharArray().length);
        for (char userOutput : String.valueOf(number).toCharArray()) {
            sb.append(userOutput);
        }
        return sb;
    }
}
