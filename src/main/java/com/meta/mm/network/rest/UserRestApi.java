package com.meta.mm.network.rest;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.databind.JsonNode;
import com.meta.mm.network.rest.request.JsonRequest;
import com.meta.mm.network.rest.util.URLBuilderHelper;

import java.util.Map;

/**
 * MetaCloud device registration: sends the device's data and gets its meta id back.
 */
public class UserRestApi {

    private final Context mContext;

    public UserRestApi(Context context) {
        mContext = context;
    }

    /** Posts the device data and waits: the listener has been called when this returns. */
    public void registerDeviceInCloud(Map<String, String> deviceData,
                                      JsonRequest.RequestResponseListener<Long> listener) {
        JsonNode answer;
        try {
            answer = JsonRequest.execute(Request.Method.POST,
                    URLBuilderHelper.getUrl(mContext, "devices/register"), deviceData, JsonNode.class);
        } catch (VolleyError e) {
            listener.onErrorResponse(e);
            return;
        }
        if (answer.path("code").asInt() == 1 && answer.path("id").canConvertToLong()) {
            listener.onResponse(answer.path("id").asLong());
        } else {
            listener.onErrorResponse(new ServerError());
        }
    }
}
