package com.meta.mm.core;

import com.meta.mm.protocol.Packet;

import java.io.IOException;
import java.util.List;

/**
 * Generalized interface for FSM of state of communication with watch.
 */
public interface WatchCommunication extends Fsm<Packet> {
    /*
     * Communication states
     */
    /** Communication is not initialized */
    int STATE_NOT_INITIALIZED = 0x01;
    /** Communication initialization in progress */
    int STATE_INITIALIZING = 0x02;
    /** Communication is initialized */
    int STATE_INITIALIZED = 0x03;
    /** Communication initialization was failed */
    int STATE_INITIALIZATION_FAILED = 0x04;
    /** Watch is connected so communication is established */
    int STATE_COMMUNICATION_ESTABLISHED = 0x05;
    /** Shutdown started */
    int STATE_SHUTDOWN_STARTED = 0x07;
    /** Shutdown done */
    int STATE_SHUTDOWN_DONE = 0x08;
    /** Shutdown was failed */
    int STATE_SHUTDOWN_FAILED = 0x09;
    /** Communication is terminated */
    int STATE_COMMUNICATION_TERMINATED = 0x10;

    /*
     * Communication events
     */
    /** Received packet */
    int EVENT_PACKET_RECEIVED = 0x90;
    /** Packet was sent */
    int EVENT_PACKET_SENT = 0x91;
    /** Packet send was failed */
    int EVENT_PACKET_SEND_FAILED = 0x92;
    /** Communication operation was failed */
    int EVENT_COMMUNICATION_FAILED = 0x99;

    /**
     * Initialize communication
     */
    void initialize() throws IOException;

    /**
     * Shutdown communication with watch.<br>
     */
    void shutdown();

    /**
     * Sends a packet to watch.
     * 
     * @param packet
     *            Packet to send.
     */
    void sendPacket(Packet packet);

    /**
     * Batch form of sendPacket(Packet); the whole list is passed in one call.
     */
    void sendPackets(List<Packet> packets);
}
