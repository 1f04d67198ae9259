package com.meta.mm.protocol;

import android.content.Context;
import android.text.format.DateFormat;

import com.meta.mm.MetaConstants;
import com.meta.mm.core.FeatureRegistry;
import com.meta.mm.model.watchface.WatchFace;
import com.meta.mm.model.watchface.WatchFaceList;
import com.meta.mm.model.watchface.WatchFacePage;
import com.meta.mm.utils.LogUtils;
import com.meta.mm.utils.Utils;
import com.meta.mm.utils.WorldtimeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * PacketBuilder
 *
 * Assembles byte[] payloads and breaks up one giant payload into multiple
 * packets for sending to the watch characteristics.
 */
public class PacketBuilder implements ServiceDescriptor.CHIDictionary, ServiceDescriptor.GeneralCharacterisicticCommand {

    private static final String TAG = LogUtils.makeLogTag(PacketBuilder.class);
    /**
     * This is the size of the leading command byte that some payloads carry before their data.
     */
    private final static int SIZE_OF_COMMAND_CODE = 1;

    /**
     * Builds the phone battery info packets
     *
     * @param batteryLevel an int that represents the battery level
     * @param chargeStateInt an int that represents the charge state
     * @return list of packets
     */
    public static ArrayList<Packet> buildPhoneBatteryInfo(int batteryLevel, int chargeStateInt) {

        // PHONE_BATTERY_INFO is followed by charge state and level, and the casts keep only the low
        // 8 bits of each int. The 3-byte payload always fits in one packet.
        byte[] payload = new byte[] {ServiceDescriptor.GeneralCharacteristicCommandList.PHONE_BATTERY_INFO, (byte)chargeStateInt, (byte)batteryLevel};
        return PacketBuilder.buildPackets(CharacteristicHandleIdentifier.META_WATCH_GENERAL_INFO_CHARACTERISTICS.getCode(), payload);

    }

    /**
     * Builds the network state info packets
     *
     * @param networkState
     * @return list of packets
     */
    public static ArrayList<Packet> buildNetworkStateInfo(int networkState) {

        // NETWORK_STATE_INFO is followed by the state, truncated to 8 bits.
        byte[] payload = new byte[] {ServiceDescriptor.GeneralCharacteristicCommandList.NETWORK_STATE_INFO, (byte)networkState};
        return PacketBuilder.buildPackets(CharacteristicHandleIdentifier.META_WATCH_GENERAL_INFO_CHARACTERISTICS.getCode(), payload);

    }

    /**
     * Raw method for sending full notification details out to MM
     *
     * @param data full byte array with all required data
     * @return list of packets to be sent
     */
    public static ArrayList<Packet> buildNotification(byte[] data) {

        int chi = CharacteristicHandleIdentifier.META_WATCH_GENERAL_INFO_CHARACTERISTICS.getCode();
        ArrayList<Packet> packets = new ArrayList<>();
        // data must not be null. An empty array still produces one packet carrying only the
        // command byte.
        int remainingBytes = data.length;
        int dataOffset;

        // each packet carries the command code followed by up to 130 bytes of data
        if(remainingBytes > Packet.SIZE_OF_MAXIMUM_CHI_PAYLOAD_LENGTH - SIZE_OF_COMMAND_CODE) {
            LogUtils.LOGD(TAG, "Building long payload packets...");
            dataOffset = 0;    // index position

            // Each chunk repeats ANDROID_NOTIFICATION in front of at most 130 data bytes, so every
            // payload stays within 131. For example, 300 bytes become payloads of 131, 131 and 41.
            while(remainingBytes != 0) {
                byte[] tempBuffer;

                if(remainingBytes > Packet.SIZE_OF_MAXIMUM_CHI_PAYLOAD_LENGTH - SIZE_OF_COMMAND_CODE) {
                    tempBuffer = new byte[Packet.SIZE_OF_MAXIMUM_CHI_PAYLOAD_LENGTH];
                    tempBuffer[0] = ServiceDescriptor.GeneralCharacteristicCommandList.ANDROID_NOTIFICATION;
                    System.arraycopy(data, dataOffset,tempBuffer, SIZE_OF_COMMAND_CODE, Packet.SIZE_OF_MAXIMUM_CHI_PAYLOAD_LENGTH - SIZE_OF_COMMAND_CODE);
                    dataOffset += Packet.SIZE_OF_MAXIMUM_CHI_PAYLOAD_LENGTH - SIZE_OF_COMMAND_CODE;
                    remainingBytes -= Packet.SIZE_OF_MAXIMUM_CHI_PAYLOAD_LENGTH - SIZE_OF_COMMAND_CODE;
                    packets.add(new Packet(chi, tempBuffer));
                } else {
                    // The last chunk takes exactly the remainder, which brings the count to 0 and
                    // ends the loop; it never goes negative.
                    tempBuffer = new byte[remainingBytes + SIZE_OF_COMMAND_CODE];
                    tempBuffer[0] = ServiceDescriptor.GeneralCharacteristicCommandList.ANDROID_NOTIFICATION;
                    System.arraycopy(data, dataOffset,tempBuffer, SIZE_OF_COMMAND_CODE, remainingBytes);
                    dataOffset += remainingBytes;
                    remainingBytes -= remainingBytes;
                    packets.add(new Packet(chi, tempBuffer));
                }
                LogUtils.LOGV(TAG, Arrays.toString(tempBuffer));
            }
        } else{
            // Data of up to 130 bytes, including exactly 130, fits with the command byte in one
            // 131-byte payload.
            LogUtils.LOGD(TAG, "Building short payload packet...");

            byte[] tempBuffer = new byte[data.length + SIZE_OF_COMMAND_CODE];

            tempBuffer[0] = ServiceDescriptor.GeneralCharacteristicCommandList.ANDROID_NOTIFICATION;
            System.arraycopy(data, 0, tempBuffer, SIZE_OF_COMMAND_CODE, data.length);
            packets.add(new Packet(chi, tempBuffer));
        }

        LogUtils.LOGD(TAG, "Packet building ready");

        return packets;
    }

    /**
     * Sets the RTC of the device to a specific time
     *
     * @param date is the date that you want the RTC to be on the watch
     * @return a Packet
     */
    public static Packet buildSetRtc(Date date) {
        // Calendar.getInstance() uses the default time zone, so the fields below are local time,
        // matching the offset taken from TimeZone.getDefault().
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // One command byte plus ten time fields.
        final int RTC_PAYLOAD_SIZE = 11;

        final int YEAR_1 = cal.get(Calendar.YEAR);
        // The year is sent high byte first, so a year of 300 gives 1 then 44.
        final int YEAR_BYTE_1 = YEAR_1 / 256;
        final int YEAR_BYTE_2 = YEAR_1 % 256;
        // Calendar.MONTH is 0-based, so January becomes 1.
        final int MONTH = cal.get(Calendar.MONTH) + 1;  // has to be +1 increment
        final int DAY = cal.get(Calendar.DAY_OF_MONTH);
        // Calendar.DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so the watch gets 0 to 6.
        final int DAY_OF_WEEK = cal.get(Calendar.DAY_OF_WEEK) - 1; // need to decrement by 1 for conversion to our RTC timing
        final int HOURS = cal.get(Calendar.HOUR_OF_DAY);
        final int MINS = cal.get(Calendar.MINUTE);
        final int SECS = cal.get(Calendar.SECOND);
        final int OFFSET_HOUR = WorldtimeUtils.getTimezoneHours(TimeZone.getDefault().getID());
        final int OFFSET_MIN  = WorldtimeUtils.getTimezoneMinutes(TimeZone.getDefault().getID());

        byte[] payload = new byte[RTC_PAYLOAD_SIZE];

        payload[0] = ServiceDescriptor.GeneralCharacteristicCommandList.REAL_TIME_CLOCK;     // command
        payload[1] = (byte) YEAR_BYTE_1;
        payload[2] = (byte) YEAR_BYTE_2;
        payload[3] = (byte) MONTH;
        payload[4] = (byte) DAY;
        payload[5] = (byte) DAY_OF_WEEK;
        payload[6] = (byte) HOURS;
        payload[7] = (byte) MINS;
        payload[8] = (byte) SECS;
        // The byte casts keep only the low 8 bits of each offset.
        payload[9] = (byte) OFFSET_HOUR;
        payload[10] = (byte) OFFSET_MIN;

        return new Packet(CharacteristicHandleIdentifier.META_WATCH_GENERAL_INFO_CHARACTERISTICS.getCode(), payload);
    }

    /**
     * Builds the payload for the locale & time format
     *
     * @return a Packet
     */
    public static Packet buildLocaleConfiguration(Context context) {
        byte[] payload = new byte[2];
        payload[0] = ServiceDescriptor.GeneralCharacteristicCommandList.LOCALE_CONFIGURATION;

        // Bit 0 is the 24-hour flag, and bits 1 and 2 are always opposite. For example, 24-hour
        // with a US locale gives 0b101 = 5, and 12-hour elsewhere gives 0b010 = 2.
        payload[1] = (byte) (((DateFormat.is24HourFormat(context) ? 1 : 0)) |
                            ((Utils.isUSLocale() ? 0 : 1) << 1) |  // 1 when not US locale
                            ((Utils.isUSLocale() ? 1 : 0) << 2));  // 1 when US locale

        LogUtils.LOGD(TAG, "is24HourFormat: " + DateFormat.is24HourFormat(context));
        LogUtils.LOGD(TAG, "isUSLocale: " + Utils.isUSLocale());

        return new Packet(CharacteristicHandleIdentifier.META_WATCH_GENERAL_INFO_CHARACTERISTICS.getCode(), payload);
    }

    /**
     * Builds a packet with a large payload for testing long payloads.
     */
    public static Packet buildLargePayloadPacket() {
        // 131 bytes is the largest general payload, giving a 135-byte buffer.
        byte[] tempBuffer = new byte[Packet.SIZE_OF_MAXIMUM_CHI_PAYLOAD_LENGTH];

        // build a payload to send back to client
        for (int cnt = 0; cnt < tempBuffer.length; cnt++) {
            // The cast wraps values above 127, so the last three bytes are -128 to -126.
            tempBuffer[cnt] = (byte) cnt;
        }

        return new Packet(CharacteristicHandleIdentifier.META_WATCH_GENERAL_INFO_CHARACTERISTICS.getCode(), tempBuffer);
    }

    /**
     * Builds our payload(s) based on if they are long or short
     *
     * @param characteristic the characteristic to send the payload to
     * @param data the data needed to be sent to the characteristic
     * @return an array of packet
     */
    public static ArrayList<Packet> buildPackets(int characteristic, final byte[] data) {
        ArrayList<Packet> packets = new ArrayList<Packet>();
        // data must not be null. An empty array gives one packet with just the 4-byte header and
        // length 0.
        int remainingBytes = data.length;
        int dataOffset;

        // Exactly 131 bytes still takes the single-packet path.
        if(remainingBytes > Packet.SIZE_OF_MAXIMUM_CHI_PAYLOAD_LENGTH) {
            LogUtils.LOGD(TAG, "Building long payload packets...");

            dataOffset = 0;

            byte[] tempBuffer = new byte[Packet.SIZE_OF_MAXIMUM_CHI_PAYLOAD_LENGTH];

            System.arraycopy(data, dataOffset, tempBuffer, 0,Packet.SIZE_OF_MAXIMUM_CHI_PAYLOAD_LENGTH);

            // The first chunk is always the full 131 bytes, and its custom length equals its
            // actual length.
            packets.add(new Packet(characteristic, tempBuffer, tempBuffer.length));

            remainingBytes = remainingBytes - Packet.SIZE_OF_MAXIMUM_CHI_PAYLOAD_LENGTH;
            dataOffset += Packet.SIZE_OF_MAXIMUM_CHI_PAYLOAD_LENGTH;

            // Later chunks take up to 135 bytes each, so 400 bytes split as 131, 135 and 134. Each
            // chunk is still passed to the general constructor, which adds the 4-byte frame.
            while(remainingBytes != 0) {
                if(remainingBytes > Packet.SIZE_OF_MAXIMUM_RAW_PAYLOAD_LENGTH) {
                    tempBuffer = new byte[Packet.SIZE_OF_MAXIMUM_RAW_PAYLOAD_LENGTH];
                    System.arraycopy(data, dataOffset,tempBuffer, 0, Packet.SIZE_OF_MAXIMUM_RAW_PAYLOAD_LENGTH);
                    dataOffset += Packet.SIZE_OF_MAXIMUM_RAW_PAYLOAD_LENGTH;
                    remainingBytes -= Packet.SIZE_OF_MAXIMUM_RAW_PAYLOAD_LENGTH;
                    packets.add(new Packet(characteristic, tempBuffer));
                } else {
                    // The remainder is copied exactly, bringing the count to 0 so the loop ends.
                    tempBuffer = new byte[remainingBytes];
                    System.arraycopy(data, dataOffset,tempBuffer, 0, remainingBytes);
                    dataOffset += remainingBytes;
                    remainingBytes -= remainingBytes;
                    packets.add(new Packet(characteristic, tempBuffer));
                }
                
                LogUtils.LOGI(TAG, Arrays.toString(tempBuffer));
            }
        } else {
            LogUtils.LOGD(TAG, "Building short payload packet...");

            byte[] tempBuffer = new byte[data.length];

            // last packet, copy everything remaining
            System.arraycopy(data, 0, tempBuffer, 0, data.length);

            packets.add(new Packet(characteristic, tempBuffer));
        }

        return packets;
    }

    /**
     * Create up packets for setting the watch face layout.
     *
     * @param wfList a list of the currently enabled watchfaces
     * @param isOnConnection is this for on connection
     * @return an arraylist of (hopefully) one packet - only formats the general watchface
     */
    public static ArrayList<Packet> BuildWatchFacesLayoutCommandPacket(WatchFaceList wfList, boolean isOnConnection) {

        // All entries are written into a fixed 131-byte array. A layout that needs more throws
        // ArrayIndexOutOfBoundsException, so whatever is returned fits in the single packet that
        // buildPackets makes.
        byte[] tempBuffer = new byte[Packet.SIZE_OF_MAXIMUM_CHI_PAYLOAD_LENGTH];

        // The count is cast to a byte and keeps only its low 8 bits.
        byte NUMBER_OF_WATCHFACES = (byte) wfList.getEnabledWatchfaces().size();
        byte currentWatchFace = 0x00;
        byte watchFaceId;
        int numOfWatchPages;
        // the first 3 bytes are the header, filled in after the loop
        int pagePosition = 3;
        boolean nestedPagesSupported = false;

        // we calculate if the device has sub pages enabled
        if (!MetaConstants.unsupportedFeatures.contains(FeatureRegistry.WATCHFACEPAGES)) {
            nestedPagesSupported = true;
        }

        // this loop builds up the payload for this message.
        // current watchface, 0xFF, n of watchfaces, [wf1-id, num of pages, wf1-page0id, . .. ., wf1-p, n, [...]]
        int enabledWfs = 0;
        for (WatchFace wf : wfList.getEnabledWatchfaces()) {

            // check which wf is the currently selected id and persist it
            if (wf.isCurrentlySelected()) {
                // The value sent is the position among enabled faces, not the face id. If several
                // are selected the last one wins, and if none is it stays 0.
                currentWatchFace = (byte)enabledWfs;
            }
            enabledWfs++;

            numOfWatchPages = 0;

            for (WatchFacePage page : wf.getPages()) {
                numOfWatchPages += page.isEnabled() ? 1 : 0;
            }

            watchFaceId = (byte)wf.getId();

            tempBuffer[pagePosition++] = watchFaceId;
            if (nestedPagesSupported) {
                // Only enabled pages are counted and sent, in their saved order. A face without
                // enabled pages sends 0xFF (-1) instead of a count of 0. For example, a face with
                // two enabled pages writes id, 2, page0, page1, while one without writes id, 0xFF.
                tempBuffer[pagePosition++] = (numOfWatchPages == 0) ? (byte) -1 : (byte) numOfWatchPages;
                for (WatchFacePage page : wf.getPages()) {
                    if (page.isEnabled()) {
                        tempBuffer[pagePosition++] = (byte) page.getId();
                    }
                }
            } else {
                // Without nested pages every face gets 0xFF and no page ids.
                tempBuffer[pagePosition++] = (byte)  0xFF;  // n pages
            }
        }

        // on connection no watchface is marked as selected
        if (isOnConnection) {
            currentWatchFace = (byte)0xFF;
        }

        // insert in position after byte[0] current watchface selected and byte[1] our 0xFF constant and set the number of watchfaces sent
        tempBuffer[0] = currentWatchFace;
        // The header is written last because the selected index is known only after every face has
        // been visited.
        tempBuffer[1] = (byte)0xFF;
        tempBuffer[2] = NUMBER_OF_WATCHFACES;

        // copy only what we need into a new byte buffer that we can use to assemble a list of packets
        byte[] payloadPostBuild = new byte[pagePosition];
        // The payload is trimmed to pagePosition. For the two faces above that is 3 header bytes
        // plus 4 and 2, giving 9 bytes.
        System.arraycopy(tempBuffer, 0, payloadPostBuild, 0, pagePosition);

        return PacketBuilder.buildPackets(CharacteristicHandleIdentifier.META_WATCH_FACE_LAYOUT_CHARACTERISTICS.getCode(), payloadPostBuild);
    }
}
