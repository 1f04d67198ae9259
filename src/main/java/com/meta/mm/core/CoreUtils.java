package com.meta.mm.core;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.meta.mm.protocol.Packet;

import java.util.ArrayList;

public class CoreUtils {
    /**
     * Sends a list of packets using a LocalBroadcast message.
     *
     * @param context a context whose application context is used
     * @param packets the list of packets to send
     */
    public static void broadcastPackets(final Context context, ArrayList<Packet> packets) {
        Intent intent = new Intent(Intents.LOCAL_ACTION_SEND_PACKETS);
        intent.putParcelableArrayListExtra(Intents.EXTRA_PACKETS, packets);
        // The application context keeps the singleton manager from holding the caller's context.
        // Delivery reaches only receivers in this process.
        LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
    }
}
