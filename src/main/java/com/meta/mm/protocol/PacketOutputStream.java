package com.meta.mm.protocol;

import android.bluetooth.BluetoothSocket;

import com.meta.mm.utils.LogUtils;

import java.io.IOException;
import java.io.OutputStream;

import static com.meta.mm.utils.LogUtils.LOGV;

/**
 * Writes packets to the underlying OutputStream (target platform). A packet buffer already holds the
 * frame: CHI (uint16 LE), payload length (uint16 LE) and payload, as PacketInputStream reads it.
 */
public class PacketOutputStream extends OutputStream {
    private static final String TAG = LogUtils.makeLogTag(PacketOutputStream.class);
    private final OutputStream mOutputStream;

    public PacketOutputStream(OutputStream outputStream) {
        mOutputStream = outputStream;
    }

    public PacketOutputStream(BluetoothSocket bluetoothSocket) throws IOException {
        this(bluetoothSocket.getOutputStream());
    }

    public void writePacket(Packet packet) throws IOException {
        LOGV(TAG, "writePacket(): " + packet);
        mOutputStream.write(packet.getBuffer());
    }

    @Override
    public void write(int b) throws IOException {
        mOutputStream.write(b);
    }

    @Override
    public void write(byte[] buf, int offset, int count) throws IOException {
        mOutputStream.write(buf, offset, count);
    }

    @Override
    public void flush() throws IOException {
        mOutputStream.flush();
    }

    @Override
    public void close() throws IOException {
        mOutputStream.close();
    }
}
