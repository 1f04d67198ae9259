package com.meta.mm.protocol;

import android.os.Parcel;
import android.os.Parcelable;

import com.meta.mm.utils.LogUtils;
import com.meta.mm.utils.Utils;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Packet
 *
 * Wrapper class to establish packet format for communication
 * between central and Peripheral
 */
public class Packet implements Parcelable, Serializable {

    /**
     * Every general packet starts with a 4-byte frame: a 2-byte CHI, then a 2-byte payload length,
     * then the payload.
     */
    protected static final int SIZE_OF_PACKET_CHI = 2;
    protected static final int SIZE_OF_PAYLOAD_LENGTH = 2;
    protected static final int SIZE_OF_CHI_EMPTY_PAYLOAD = 4;
    private static final int SIZE_OF_CHI_EMPTY_RAW_PAYLOAD = 0;
    protected static final int SIZE_OF_FIRMWARE_PACKET_FRAME = 6;
    protected static final int SIZE_OF_FIRMWARE_END_FRAME = 4;

    public static final int SIZE_OF_CHI_PACKET_FRAME = 4;
    /**
     * The maximums chain together: 135 bytes in all, minus the 4-byte frame leaves 131 for a
     * general payload, and minus a further 2-byte segment counter leaves 129 for firmware.
     */
    public static final int SIZE_OF_MAXIMUM_RAW_PAYLOAD_LENGTH = 135;
    public static final int SIZE_OF_MAXIMUM_CHI_PAYLOAD_LENGTH = 131;
    public static final int SIZE_OF_MAXIMUM_FIRMWARE_PAYLOAD_LENGTH = 129;

    /**
     * Type of this packet: 0 general, 1 raw, 2 firmware.
     */
    public int mPacketType = 0;

    private static final String TAG = LogUtils.makeLogTag(Packet.class);
    private static final int BUFFER_OFFSET_PAYLOAD = SIZE_OF_PACKET_CHI + SIZE_OF_PAYLOAD_LENGTH;
    private static final int BUFFER_OFFSET_PAYLOAD_LENGTH = SIZE_OF_PACKET_CHI;
    /**
     * This evaluates to 0, so raw payload is read from the first byte of the buffer.
     */
    private static final int BUFFER_OFFSET_RAW_PAYLOAD = SIZE_OF_CHI_EMPTY_PAYLOAD - 4;
    private static final int BUFFER_OFFSET_FIRMWARE_SEGMENT_COUNTER = SIZE_OF_CHI_EMPTY_PAYLOAD;
    private static final int BUFFER_OFFSET_FIRMWARE_PAYLOAD = SIZE_OF_FIRMWARE_PACKET_FRAME;
    private static final int BUFFER_OFFSET_FIRMWARE_END_PAYLOAD = SIZE_OF_FIRMWARE_END_FRAME;
    private static final int BUFFER_OFFSET_CHARACT = 0;
    private static final int BUFFER_OFFSET_FIRMWARE_LENGTH = SIZE_OF_PACKET_CHI;

    public static final byte[] FIRMWARE_END_PACKET_PAYLOAD = new byte[]{(byte)0, (byte) 0xFF};

    private byte[] mBuffer;
    private int mSizeOfPayload;
    private int mCHI;

    /**
     * Gives the ability for this class to implement parcelable, so a packet can be
     * passed inside a Parcel.
     */
    public static final Parcelable.Creator<Packet> CREATOR = new Parcelable.Creator<Packet>() {
        @Override
        public Packet createFromParcel(Parcel source) {
            byte[] buffer = source.createByteArray();
            // Everything after the 4-byte frame is taken as payload. A parcelled array shorter
            // than 4 bytes makes this size negative, and the allocation throws.
            byte[] payload = new byte[buffer.length - BUFFER_OFFSET_PAYLOAD];

            System.arraycopy(buffer, BUFFER_OFFSET_PAYLOAD, payload, 0,  payload.length);

            byte[] chiByte = new byte[SIZE_OF_PACKET_CHI];
            System.arraycopy(buffer, BUFFER_OFFSET_CHARACT, chiByte,0, SIZE_OF_PACKET_CHI);
            int chi = Utils.uint16BytesToInt(chiByte);
            // The packet is rebuilt with the general constructor. The length field is recomputed
            // from the bytes read, and the type comes back as 0 whatever it was when written.
            return new Packet(chi, payload);
        }

        @Override
        public Packet[] newArray(int size) {
            return new Packet[size];
        }
    };

    /**
     * Constructs a packet where the payload length is taken from the length of the payload in Bytes
     *
     * @param chi The characteristic that this packet is being sent to
     * @param payload What you are actually sending
     */
    public Packet(int chi, byte[] payload) {
        // A null payload is treated like an empty one and gives a 4-byte buffer with length 0. A
        // 3-byte payload gives a 7-byte buffer.
        mSizeOfPayload = (payload != null) ? payload.length : 0;

        // automatically calculate the entire buffer length
        mBuffer = new byte[SIZE_OF_PACKET_CHI + SIZE_OF_PAYLOAD_LENGTH + mSizeOfPayload];

        // The type has to be set before validate(), which switches on it.
        mPacketType = 0;
        mCHI = chi;

        // CHI
        System.arraycopy(Utils.intToUint16Bytes(chi), 0, mBuffer, 0, SIZE_OF_PACKET_CHI);
        // payload length as unsigned int
        System.arraycopy(Utils.intToUint16Bytes(mSizeOfPayload), 0, mBuffer, SIZE_OF_PACKET_CHI, SIZE_OF_PAYLOAD_LENGTH);
        if (mSizeOfPayload > 0) {
            // payload
            System.arraycopy(payload, 0, mBuffer, BUFFER_OFFSET_PAYLOAD, payload.length);
        }

        validate();
    }

    /**
     * Allows you to specify a payload length that is different than the byte length of the payload.
     * Useful for special cases in sending messages.
     *
     * @param chi The characteristic that this packet is being sent to
     * @param payload What you are actually sending
     * @param customPayloadLength For special cases where our payload length may not match the length of what is sent.
     */
    public Packet(int chi, byte[] payload, int customPayloadLength) {
        // The buffer is sized from the real payload, not from customPayloadLength. Only the header
        // field differs, so validate() still passes and getPayload() returns the real bytes.
        mSizeOfPayload = (payload != null) ? payload.length : 0;

        // automatically calculate the entire buffer length
        mBuffer = new byte[SIZE_OF_PACKET_CHI + SIZE_OF_PAYLOAD_LENGTH + mSizeOfPayload];

        mPacketType = 0;
        mCHI = chi;

        // CHI
        System.arraycopy(Utils.intToUint16Bytes(chi), 0, mBuffer, 0, SIZE_OF_PACKET_CHI);
        // payload length as unsigned int
        System.arraycopy(Utils.intToUint16Bytes(customPayloadLength), 0, mBuffer, SIZE_OF_PACKET_CHI, SIZE_OF_PAYLOAD_LENGTH);
        if (mSizeOfPayload > 0) {
            // payload
            System.arraycopy(payload, 0, mBuffer, BUFFER_OFFSET_PAYLOAD, payload.length);
        }

        validate();
    }

    /**
     * Constructs a firmware packet
     *
     * @param payload the payload being sent -- the firmware that will take up the big portion of the packet. Max size is 129
     * @param packetCounter the packet counter value
     * @param finalPayload if this is the end of the firmware, send a final packet
     */
    public Packet(byte[] payload, int packetCounter, boolean finalPayload) {
        // payload is dereferenced here, so it must not be null for firmware packets.
        int payloadLength = payload.length;
        mSizeOfPayload = (payload != null) ? payloadLength : 0;
        mPacketType = 2;
        mCHI = Type.META_OTA_CHARACTERISTICS.getCode();

        // Regular segments use a 6-byte frame of CHI, length and a 2-byte segment counter. The
        // length field counts the counter too, so 129 bytes of firmware give a length of 131 and a
        // 135-byte buffer.
        if (!finalPayload) {
            // in this case, we have 2 Bytes for CHI, 2 Bytes for the length
            // and an additional 2 Bytes for packet counter
            mBuffer = new byte[SIZE_OF_FIRMWARE_PACKET_FRAME + mSizeOfPayload];

            // CHI
            System.arraycopy(Utils.intToUint16Bytes(mCHI), 0, mBuffer, BUFFER_OFFSET_CHARACT, SIZE_OF_PACKET_CHI);
            // payload length as unsigned int
            System.arraycopy(Utils.intToUint16Bytes(mSizeOfPayload + 2), 0, mBuffer, BUFFER_OFFSET_FIRMWARE_LENGTH, SIZE_OF_PAYLOAD_LENGTH);
            // packet counter
            System.arraycopy(Utils.intToUint16Bytes(packetCounter), 0, mBuffer, BUFFER_OFFSET_FIRMWARE_SEGMENT_COUNTER, SIZE_OF_PACKET_CHI);
            // payload
            System.arraycopy(payload, 0, mBuffer, BUFFER_OFFSET_FIRMWARE_PAYLOAD, payloadLength);

            // Only regular segments are validated; the final frame is built without a check.
            validate();
        } else {
            // The final frame has the 4-byte header with no counter, and its length field equals
            // the payload length. With FIRMWARE_END_PACKET_PAYLOAD that is 2, for a 6-byte buffer.
            mBuffer = new byte[SIZE_OF_FIRMWARE_END_FRAME + mSizeOfPayload];
            // CHI
            System.arraycopy(Utils.intToUint16Bytes(ServiceDescriptor.CHIDictionary.CharacteristicHandleIdentifier.META_OTA_CHARACTERISTICS.getCode()), 0, mBuffer, BUFFER_OFFSET_CHARACT, SIZE_OF_PACKET_CHI);
            // payload length as unsigned int
            System.arraycopy(Utils.intToUint16Bytes(payloadLength), 0, mBuffer, BUFFER_OFFSET_FIRMWARE_LENGTH, SIZE_OF_PAYLOAD_LENGTH);
            // payload
            System.arraycopy(payload, 0, mBuffer, BUFFER_OFFSET_FIRMWARE_END_PAYLOAD, payloadLength);
        }
    }

    /**
     * Further validation of our packet's length based on WHAT TYPE of packet we are being build
     */
    private void validate() {
        // Failure is reported by throwing IllegalArgumentException, so a constructor that calls
        // this never returns a packet with a mismatched size.
        switch (mPacketType) {
            case 0: // general
                // expected size must be at least the size of frame
                if (mBuffer.length < BUFFER_OFFSET_PAYLOAD ||
                        mSizeOfPayload != (mBuffer.length - BUFFER_OFFSET_PAYLOAD)) {
                    throw new IllegalArgumentException("Incorrect packet size");
                }
                break;

            // Raw packets only need at least one byte past offset 0.
            case 1: // raw
                // expected size must be greater than size of frame
                if (mBuffer.length <= BUFFER_OFFSET_RAW_PAYLOAD) {
                    throw new IllegalArgumentException("Incorrect packet size");
                }
                break;

            case 2: // firmware
                // The length field in bytes 2 and 3 must equal the buffer size minus the 4-byte
                // CHI and length frame.
                if (((mBuffer[2] & 0xff) | (mBuffer[3] & 0xff00)) != (mBuffer.length - SIZE_OF_CHI_PACKET_FRAME)) {
                    throw new IllegalArgumentException("Incorrect message length. Packet: " + toString());
                }
                break;

            // mPacketType is a public, writable field, so any value other than 0, 1 or 2 set from
            // outside lands here.
            default:
                throw new IllegalArgumentException("Incorrect packet type. Packet: " + toString());
        }
    }

    /**
     * Message length for validating message size
     * @return message length
     */
    public int getLength() {
        return mBuffer.length;
    }

    /**
     * Gets the payload based on the packet type we are receiving
     *
     * @return the payload that is needed by us.
     */
    public byte[] getPayload() {
        byte[] payload = null;

        // An empty payload yields null rather than an empty array, so callers must check for it.
        if (mSizeOfPayload == 0) return payload;

        switch (mPacketType) {
            case 0: // general
                payload = Arrays.copyOfRange(mBuffer, BUFFER_OFFSET_PAYLOAD, mSizeOfPayload + BUFFER_OFFSET_PAYLOAD);
                break;

            case 1: // raw
                payload = Arrays.copyOfRange(mBuffer, BUFFER_OFFSET_RAW_PAYLOAD, mSizeOfPayload);
                break;

            case 2: // firmware
                // Firmware data fills the end of the buffer, after either the 6-byte segment frame
                // or the 4-byte end frame.
                payload = Arrays.copyOfRange(mBuffer, mBuffer.length - mSizeOfPayload, mBuffer.length);
                break;

            default:
                throw new IllegalArgumentException("Incorrect packet type.");
        }

        return payload;
    }

    /**
     * Returns an int based on the type of a packet
     *
     * @return the packet type, 255 if the CHI is unknown
     */
    public int getType() {
        // 255 lies outside the 0 to 23 range of Type codes, so it cannot be mistaken for a real
        // CHI.
        int type = 255;

        // The CHI check runs before the type switch, so an unknown CHI returns 255 even when the
        // type is also invalid.
        if (!validateCHI(mCHI)) {
            return type;
        }

        switch (mPacketType) {
            case 0:
            case 1:
            case 2:
                type = mCHI;
                break;

            default:
                throw new IllegalArgumentException("Incorrect packet type.");
        }

        return type;
    }

    /**
     * Grabs the buffer of a packet.
     *
     * @return The buffer that is in this packet
     */
    public byte[] getBuffer() {
        // This returns the internal array, not a copy. Changes to it alter the packet without
        // going through validate().
        return mBuffer;
    }

    /**
     * Hex output to go along when toString is called.
     *
     * @return a string made up of our hex Bytes
     */
    private String payloadToString() {
        String payloadToString;
        if (mSizeOfPayload > 0) {
            StringBuilder sb = new StringBuilder();

            // For an unknown packet type getPayload() throws, so this throws too.
            byte[] payload = getPayload();

            for (byte b : payload) {
                // With a byte argument %02x prints the unsigned value, so -1 appears as 0xff.
                sb.append(String.format("0x%02x ", b));
            }

            payloadToString = sb.toString();
        } else {
            payloadToString = "null";
        }

        return payloadToString;
    }

    /**
     * Gets our buffer in hex Byte form. Good for debugging!
     *
     * @return this packet as a string
     */
    @Override
    public String toString() {
        // The whole buffer is printed, header included. That is why validate() can use it in error
        // messages once mBuffer is set.
        StringBuilder sb = new StringBuilder();

        for (byte b : mBuffer) {
            sb.append(String.format("0x%02x ", b));
        }

        return sb.toString();
    }

    /**
     * Get size of the buffer
     * @return size
     */
    public int size() {
        return getBuffer().length;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the buffer is written; createFromParcel reconstructs everything else from it.
        dest.writeByteArray(mBuffer);
    }

    /**
     * A enum representing our existing CHIs.
     */
    public static enum Type {
        /**
         * Codes run from 0 to 23 without gaps. validateCHI and getType treat any other value as
         * unknown.
         */
        META_LOCATION_CURRENT_LOCATION_CHARACTERISTICS(0),
        META_LOCATION_LOCATION1_CHARACTERISTICS(1),
        META_LOCATION_LOCATION2_CHARACTERISTICS(2),
        META_LOCATION_LOCATION3_CHARACTERISTICS(3),
        META_LOCATION_LOCATION4_CHARACTERISTICS(4),
        META_WEATHER_CURRENT_LOCATION_CHARACTERISTICS(5),
        META_WEATHER_LOCATION1_CHARACTERISTICS(6),
        META_WEATHER_LOCATION2_CHARACTERISTICS(7),
        META_WEATHER_LOCATION3_CHARACTERISTICS(8),
        META_WEATHER_LOCATION4_CHARACTERISTICS(9),
        META_CALENDAR_EVENT0_CHARACTERISTICS(10),
        META_CALENDAR_EVENT1_CHARACTERISTICS(11),
        META_CALENDAR_EVENT2_CHARACTERISTICS(12),
        META_CALENDAR_EVENT3_CHARACTERISTICS(13),
        META_CALENDAR_EVENT4_CHARACTERISTICS(14),
        META_CALENDAR_EVENT5_CHARACTERISTICS(15),
        META_CALENDAR_EVENT6_CHARACTERISTICS(16),
        META_CALENDAR_EVENT7_CHARACTERISTICS(17),
        META_MOTION_CHARACTERISTICS(18),
        META_MUSIC_CHARACTERISTICS(19),
        META_WATCH_FACE_LAYOUT_CHARACTERISTICS(20),
        META_WATCH_LOGGING_INFO_CHARACTERISTICS(21),
        META_OTA_CHARACTERISTICS(22),
        META_WATCH_GENERAL_INFO_CHARACTERISTICS(23);

        private int mCode;

        private Type(int code) {
            this.mCode = code;
        }

        public int getCode() {
            return mCode;
        }
    }

    /**
     * Validates our packet's CHI against the known CHIs
     *
     * @param requestedCHI The characteristic that this packet is being sent to
     * @return a boolean that decides if our chi is a known CHI
     */
    public static boolean validateCHI(int requestedCHI) {
        boolean isValidCharacteristic = false;

        for (Type validCHI : Type.values()) {
            if (validCHI.getCode() == requestedCHI) {
                isValidCharacteristic = true;
                break;
            }
        }

        return isValidCharacteristic;
    }
}
