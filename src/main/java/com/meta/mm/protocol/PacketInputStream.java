package com.meta.mm.protocol;

import android.bluetooth.BluetoothSocket;

import com.meta.mm.utils.LogUtils;
import com.meta.mm.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamCorruptedException;

import static com.meta.mm.utils.LogUtils.LOGD;
import static com.meta.mm.utils.LogUtils.LOGV;

/**
 * This class accumulates data from underlying InputStream (target platform), parses it and converts to an instances
 * of Packet class. The packet is a portion of the data with as specific structure. Format of the packet object must
 * be the same for the Java platform and the target platform
 */
public class PacketInputStream extends InputStream {
    private static final String TAG = LogUtils.makeLogTag(PacketInputStream.class);
    /**
     * Each refill reads at most 256 bytes, so one packet may span several refills.
     */
    private static final int BUFFER_SIZE = 256;
    /**
     * This is only the starting capacity. ByteArrayOutputStream grows for longer payloads.
     */
    private static final int PACKET_BUFFER_SIZE = 1024;
    private BluetoothSocket mBluetoothSocket;
    private ByteArrayOutputStream mPayloadBuffer;
    private State mState;
    private InputStream mInputStream;
    private ReadBuffer mReadBuffer;
    /**
     * A char keeps the decoded length unsigned, from 0 to 65535, the full range of two bytes.
     */
    private char mPayloadLength = 0;
    // Fields, not locals: a frame split over two reads keeps its CHI and length bytes.
    private final byte chiBytes[] = new byte[2];
    private final byte payloadLengthBytes[] = new byte[2];

    /**
     * Creates an InputStream that parses data read into packets. The user must call read methods to read new packets.
     *
     * @param inputStream byte stream, like InputStream
     */
    public PacketInputStream(InputStream inputStream) {
        mInputStream = inputStream;
        mReadBuffer = new ReadBuffer();
        mState = State.WAITING_FOR_PACKET;
        mPayloadBuffer = new ByteArrayOutputStream(PACKET_BUFFER_SIZE);
    }

    public PacketInputStream(BluetoothSocket bluetoothSocket) throws IOException {
        this(bluetoothSocket.getInputStream());
        mBluetoothSocket = bluetoothSocket;
    }

    @Override
    public void close() throws IOException {
        try {
            mInputStream.close();
        } finally {
            if (mBluetoothSocket != null) {
                mBluetoothSocket.close();
            }
        }
    }

    @Override
    public int read() throws IOException {
        // This bypasses the read buffer. Bytes taken here never reach readPacket's parser, so
        // mixing it with readPacket loses packet bytes.
        return mInputStream.read();
    }

    @Override
    public int read(byte[] buf) throws IOException {
        LOGV(TAG, "read(buf)");
        int length = mInputStream.read(buf);

        //Create string builder with all bytes in the result array to simplify logging
        StringBuilder sb = new StringBuilder();
        // Length is -1 at end of stream, so nothing is dumped then. The buf.length bound keeps the
        // index inside the array.
        for (int i = 0; i < length && i < buf.length; i++) {
            sb.append(String.format("0x%02x ", buf[i]));
        }
        LOGV(TAG, "Dump read bytes: " + sb.toString() + "bytes length:" + length);

        return length;
    }

    @Override
    public int read(byte[] buf, int offset, int count) throws IOException {
        LOGV(TAG, "read(buf, " + offset + ", " + count + ")");
        return mInputStream.read(buf, offset, count);
    }

    /**
     * This method goes through the internal buffer. Generates and returns packet object once detects valid
     * packet sequence, if not returns null.
     * The buffer must be filled with actual data before the method call.
     * The method may return null and still have not processed data in the buffer,
     * so method must be called again with same buffer (without refilling it with new data).
     *
     * @return either fully constructed packet or null if has not detected a valid packet so far
     */
    private Packet processBuffer() throws IOException {
        LOGV(TAG, "processBuffer() " + mReadBuffer.length + " " + mReadBuffer.offset);

        int i = mReadBuffer.offset;
        int chi;
        // Offset advances together with i. A return in the middle of the buffer therefore leaves
        // the remaining bytes for the next call.
        for (; i < mReadBuffer.length; i++) {
            byte b = mReadBuffer.buffer[mReadBuffer.offset++];
            switch (mState) {
                case WAITING_FOR_PACKET:
                    chiBytes[0] = b;
                    mState = State.READING_PACKET_CHI;
                    break;
                case READING_PACKET_CHI:
                    chiBytes[1] = b;
                    // The first two bytes form the CHI. An unknown value drops both bytes, and the
                    // search restarts with the next byte as a new first byte.
                    chi = Utils.uint16BytesToInt(chiBytes);
                    boolean correct = Packet.validateCHI(chi);
                    if (!correct) {
                        mState = State.WAITING_FOR_PACKET;

                        chiBytes[1] = 0;
                        chiBytes[0] = 0;
                    } else {
                        mState = State.RECEIVED_PACKET_CHI;
                    }
                    break;
                case RECEIVED_PACKET_CHI:
                    payloadLengthBytes[0] = b;
                    mState = State.RECEIVED_PACKET_LENGTH;
                    break;
                case RECEIVED_PACKET_LENGTH:
                    payloadLengthBytes[1] = b;
                    // The decoded value is the number of payload bytes still to come. Clearing
                    // payloadLengthBytes keeps it out of the next header.
                    mPayloadLength = (char) Utils.uint16BytesToInt(payloadLengthBytes);

                    payloadLengthBytes[1] = 0;
                    payloadLengthBytes[0] = 0;

                    mState = State.READING_PACKET_PAYLOAD;
                    if (mPayloadLength == 1) {
                        mState = State.RECEIVED_PACKET_PAYLOAD;
                    } else if (mPayloadLength == 0) {
                        // An empty frame carries nothing: it is passed over.
                        mState = State.WAITING_FOR_PACKET;
                    }
                    break;
                case READING_PACKET_PAYLOAD:
                    mPayloadBuffer.write(b);
                    // The state switches one byte early, so the last payload byte is taken by
                    // RECEIVED_PACKET_PAYLOAD, which builds the packet. With a length of 3, bytes
                    // 1 and 2 are stored here and byte 3 there.
                    if (mPayloadBuffer.size() == (mPayloadLength - 1)) {
                        mState = State.RECEIVED_PACKET_PAYLOAD;
                    }
                    break;
                case RECEIVED_PACKET_PAYLOAD:
                    mPayloadBuffer.write(b);
                    // State is reset before construction, so the next byte starts a new header
                    // even if construction throws.
                    mState = State.WAITING_FOR_PACKET;
                    try {
                        Packet packet = new Packet(Utils.uint16BytesToInt(chiBytes), mPayloadBuffer.toByteArray());
                        // now reset resources for use
                        chiBytes[1] = 0;
                        chiBytes[0] = 0;
                        mPayloadBuffer.reset();
                        mPayloadLength = 0;
                        return packet;
                    } catch (java.lang.IllegalArgumentException e) {
                        mPayloadBuffer.reset();
                        mPayloadLength = 0;
                        // A payload rejected by Packet surfaces as an IOException that callers of
                        // readPacket already handle.
                        throw new StreamCorruptedException(e.getMessage());
                    }
                case PACKET_CONSTRUCTION_FAILURE:
                    throw new IOException("Incorrect input: failed to construct packet");
                default:
                    break;
            }
        }
        // All buffered bytes were consumed without completing a packet. The caller must refill and
        // call again, and mState keeps the parse position.
        return null;
    }

    boolean isBufferEmpty() {
        return mReadBuffer.length == 0;
    }

    private int refreshBuffer() throws IOException {
        LOGV(TAG, "refreshBuffer " + mReadBuffer.length + " " + mReadBuffer.offset);
        int n = 0;
        // Refill only once every buffered byte is consumed. Otherwise 0 is returned and parsing
        // resumes at the saved offset, since overwriting would drop bytes of queued packets.
        if (mReadBuffer.length == 0 || mReadBuffer.offset >= mReadBuffer.length) {
            LOGV(TAG, "refreshBuffer(): reading new portion from watch...");
            n = read(mReadBuffer.buffer);
            mReadBuffer.length = n;
            mReadBuffer.offset = 0;
        } else {
            LOGV(TAG, "refreshBuffer(): skip, buffer is not processed yet");
        }
        LOGD(TAG, "Number of bytes read from watch: " + n);
        return n;
    }

    /**
     * Reads packet from input represented by this object and returns it. The method reads into buffer
     * that is stored internally, so it is possible the method returns packet while buffer is not empty,
     * so you may call the method without refilling it with new data.
     *
     * @return packet if it was constructed, null in other way
     * @throws IOException
     */
    public final Packet readPacket() throws IOException {
        LOGV(TAG, "readPacket(): " + mReadBuffer.length + " " + mReadBuffer.offset);
        Packet packet = null;
        int n;
        // Loop until a packet is built or the stream ends. A refresh returning 0 only means
        // leftover bytes are parsed first.
        do {
            n = refreshBuffer();
            if (n < 0) {
                break;
            }
            packet = processBuffer();
        } while (packet == null);

        // At end of stream, nothing pending is a clean end, while leftover bytes mean a packet was
        // cut off.
        if (packet == null) {
            if (n == -1 && mState == State.WAITING_FOR_PACKET) {
                throw new EOFException("No more data to read");
            } else if (n == -1 && mState != State.WAITING_FOR_PACKET) {
                throw new StreamCorruptedException("Failed to get the rest of the packet");
            }
        }
        return packet;
    }

    /**
     * Parser states follow wire order: two CHI bytes, two length bytes, then the payload.
     */
    private enum State {
        WAITING_FOR_PACKET,
        READING_PACKET_CHI,
        RECEIVED_PACKET_CHI,
        RECEIVED_PACKET_LENGTH,
        READING_PACKET_PAYLOAD,
        RECEIVED_PACKET_PAYLOAD,
        PACKET_CONSTRUCTION_FAILURE
    }

    /**
     * Offset is the next unread byte and length is the count filled by the last read. Offset at or
     * past length means everything is consumed.
     */
    private class ReadBuffer {
        byte buffer[] = new byte[BUFFER_SIZE];
        int offset = 0;
        int length = 0;

        boolean isEmpty() {
            return length == 0;
        }
    }
}
