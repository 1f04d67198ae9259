/*
 * Moves Packets over a Bluetooth socket from an SppConnection using two background threads.
 * Callers enqueue packets with sendPacket or sendPackets; the write thread takes them from a
 * blocking queue in order, pausing 25 ms before each take, then writes and flushes each one. The
 * read thread blocks on readPacket and hands each packet to processEvent, which posts received
 * packets to the Handler as messages. initialize must run before packets can flow, since it
 * creates the streams both threads use, and shutdown interrupts both threads.
 */
package com.meta.mm.core;

import android.os.Handler;
import android.os.Message;

import com.meta.mm.protocol.Packet;
import com.meta.mm.protocol.PacketInputStream;
import com.meta.mm.protocol.PacketOutputStream;
import com.meta.mm.utils.LogUtils;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

public class SppCommunication implements WatchCommunication {
    private static final String TAG = LogUtils.makeLogTag(SppCommunication.class);

    private SppConnection mConnection;
    private PacketInputStream mPacketInput;
    private PacketOutputStream mPacketOutput;
    private Thread mReadThread;
    private Thread mWriteThread;
    private Handler mHandler;
    /**
     * Unbounded, so add never blocks or fails for lack of capacity, and packets leave in FIFO
     * order because the write thread uses take.
     */
    private BlockingQueue<Packet> mWriteQueue = new LinkedBlockingDeque<Packet>();

    /**
     * Received packets are posted to this Handler, so they are processed on the thread its looper
     * runs on.
     */
    SppCommunication(SppConnection sppConnection, Handler handler) {
        mConnection = sppConnection;
        mHandler = handler;
    }

    @Override
    public void initialize() throws IOException {
        LogUtils.LOGD(TAG, "Initializing communication...");
        setState(STATE_INITIALIZING);

        // Both streams wrap the same socket; an IOException here propagates before either thread
        // is started.
        mPacketInput = new PacketInputStream(mConnection.getBluetoothSocket());
        mPacketOutput = new PacketOutputStream(mConnection.getBluetoothSocket());

        mReadThread = new Thread(mReadRunnable);
        mWriteThread = new Thread(mWriteRunnable);

        mReadThread.start();
        mWriteThread.start();

        mWriteQueue.clear();
    }

    @Override
    public void shutdown() {
        // Interrupting ends the write thread when it is sleeping or waiting in take, through its
        // InterruptedException branch; nulling the fields makes a second shutdown do nothing.
        if (mWriteThread != null) {
            mWriteThread.interrupt();
            mWriteThread = null;
        }
        if (mReadThread != null) {
            mReadThread.interrupt();
            mReadThread = null;
        }
    }

    @Override
    public void setState(int i) {
    }

    @Override
    public int getState() {
        return 0;
    }

    @Override
    public synchronized void sendPacket(Packet packet) {
        // add returns at once; the packet is written when the write thread reaches it.
        mWriteQueue.add(packet);
    }

    @Override
    public synchronized void sendPackets(List<Packet> packets) {
        // Enqueues in list order with a 25 ms pause after each, so a list of 4 packets takes about
        // 100 ms to queue; the object's lock is held throughout, so a concurrent sendPacket waits
        // until the whole list is queued.
        for (Packet sendPacket : packets) {
            mWriteQueue.add(sendPacket);
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setEvent(int event) {

    }

    @Override
    public int getEvent() {
        return 0;
    }

    @Override
    public void processEvent(int event, Packet packet) {
        // Only received packets (EVENT_PACKET_RECEIVED) are forwarded to the handler
        Message msg;
        switch (event) {
            case EVENT_PACKET_RECEIVED:
                // Message.obtain takes a message from the shared pool; what carries the event code
                // and obj the packet for the Handler.
                msg = Message.obtain();
                assert msg != null;
                msg.obj = packet;
                msg.what = EVENT_PACKET_RECEIVED;
                mHandler.sendMessage(msg);
        }
    }

    @Override
    public String getStateName(int state) {
        return null;
    }

    @Override
    public String getEventName(int event) {
        return null;
    }

    private Runnable mReadRunnable = new Runnable() {

        @Override
        public void run() {
            LogUtils.LOGI(TAG, "Starting read thread...");
            boolean isRunning = true;
            while (isRunning) {
                try {
                    // readPacket blocks until a whole packet arrives; any IOException, such as
                    // from a closed socket, ends the loop and with it the thread.
                    Packet receivedPacket = mPacketInput.readPacket();
                    processEvent(EVENT_PACKET_RECEIVED, receivedPacket);
                } catch (IOException e) {
                    LogUtils.LOGE(TAG, "Failed to read: " + e);
                    isRunning = false;
                }
            }
        }
    };

    private Runnable mWriteRunnable = new Runnable() {

        @Override
        public void run() {
            LogUtils.LOGI(TAG, "Starting write thread...");
            boolean isRunning = true;
            while (isRunning) {
                try {
                    // The 25 ms sleep before each take spaces out consecutive writes; an interrupt
                    // during the sleep or the take stops the thread.
                    Thread.sleep(25);
                    Packet sendPacket = mWriteQueue.take();
                    try {
                        mPacketOutput.writePacket(sendPacket);
                        processEvent(EVENT_PACKET_SENT, sendPacket);
                        mPacketOutput.flush();
                        LogUtils.LOGD(TAG, "Packet sent: " + sendPacket);
                    } catch (IOException e) {
                        LogUtils.LOGE(TAG, "Failed to send packet: " + e);
                        // Once a write fails this thread stops, so packets still queued are not
                        // written by it.
                        isRunning = false;
                        processEvent(EVENT_PACKET_SEND_FAILED, sendPacket);
                    }
                } catch (InterruptedException e) {
                    LogUtils.LOGE(TAG, "Failed to send packet: " + e);
                    isRunning = false;
                }
            }
        }
    };

}
