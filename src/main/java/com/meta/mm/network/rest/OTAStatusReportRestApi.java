package com.meta.mm.network.rest;

import android.content.Context;

import com.android.volley.Request;
import com.meta.mm.network.rest.request.JsonRequest;
import com.meta.mm.network.rest.util.URLBuilderHelper;

import java.util.Map;

/**
 * MetaCloud report of a firmware update's state (downloaded, installed, failed).
 */
public class OTAStatusReportRestApi {

    /** Answer of the cloud: code 1 ok, 100 server upgrade, 500 server error. */
    public static class OTAStatusReportResponse {
        public int code;
    }

    private final Context mContext;

    public OTAStatusReportRestApi(Context context) {
        mContext = context;
    }

    /** Posts the report (client_id, fid, state, data, timestamp); answers on the main thread. */
    public void sendFirmwareUpdateReportToMetaCloud(Map<String, String> report,
                                                    JsonRequest.RequestResponseListener<OTAStatusReportResponse> listener) {
        JsonRequest.send(new JsonRequest<OTAStatusReportResponse>(Request.Method.POST,
                URLBuilderHelper.getUrl(mContext, "firmware/reports"), report, OTAStatusReportResponse.class,
                listener));
    }
}
