package com.meta.mm.utils;

import android.content.Context;

import java.util.UUID;

/**
 * Gives the client id sent to MetaCloud: a random UUID made once per installation and kept in
 * the preferences.
 */
public final class ClientIDGenerator {

    private static final String TAG = LogUtils.makeLogTag(ClientIDGenerator.class);
    private static final String CLIENT_ID = "client_id";
    private static String sClientId;

    private ClientIDGenerator() {
    }

    public static synchronized String getDeviceId(final Context context) {
        if (sClientId == null) {
            final AndroidPersistentHashTable table = new AndroidPersistentHashTable(context, TAG);
            sClientId = table.get(CLIENT_ID, (String) null);
            if (TextUtils.isEmpty(sClientId)) {
                sClientId = UUID.randomUUID().toString();
                table.put(CLIENT_ID, sClientId);
                LogUtils.LOGD(TAG, "New client id: " + sClientId);
            }
        }
        return sClientId;
    }
}
