/*
 * Runs a blocking firmware check against the cloud: it posts the request's parameters and folds
 * the cloud's code and any transport failure into one result code. Cloud codes (1 to 3) and result
 * codes (0 to 5) are separate numberings, and only new firmware has the same value in both.
 * Callers must therefore compare mResultCode with the RESULT constants. The call waits up to 30
 * seconds on the calling thread.
 */
package com.meta.mm.network.rest;

import android.content.Context;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.meta.mm.model.otarequest.OTARequest;
import com.meta.mm.network.rest.request.JsonRequest;
import com.meta.mm.network.rest.util.URLBuilderHelper;
import com.meta.mm.utils.LogUtils;

import java.io.Serializable;

/**
 * MetaCloud firmware check: sends the phone's and watch's versions and learns whether a newer watch
 * firmware exists (with its URL and MD5), whether the app must be updated first, or neither.
 */
public class OTARequestRestApi {

    private static final String TAG = LogUtils.makeLogTag(OTARequestRestApi.class);

    /** Codes of the cloud's answer. */
    public static final int CLOUD_NEW_FIRMWARE = 1;
    public static final int CLOUD_UP_TO_DATE = 2;
    public static final int CLOUD_APP_UPDATE_REQUIRED = 3;

    /** Result codes of {@link #OTARequestToMetaCloud}. */
    public static final int RESULT_APP_UPDATE_REQUIRED = 0;
    public static final int RESULT_NEW_FIRMWARE = 1;
    public static final int RESULT_UP_TO_DATE = 2;
    public static final int RESULT_NETWORK_ERROR = 3;
    public static final int RESULT_SERVER_ERROR = 4;
    public static final int RESULT_BAD_DATA = 5;

    /**
     * Outcome holder; mOTARequestResponse stays null when the request itself failed, so check
     * mResultCode before reading it.
     */
    public static class OTARequestResults {
        public OTARequestResponse mOTARequestResponse;
        public int mResultCode;
    }

    /**
     * Jackson model of the cloud's answer; fields it does not declare are ignored by the shared
     * mapper.
     */
    public static class OTARequestResponse implements Serializable {
        public int code;
        public Results results;

        public static class Results implements Serializable {
            public String url;
            public String md5;
            public long buildno;
            public int mid;
            public int fid;
        }
    }

    private final Context mContext;

    public OTARequestRestApi(Context context) {
        mContext = context;
    }

    /**
     * Asks the cloud and waits for its answer; never returns null.
     */
    public OTARequestResults OTARequestToMetaCloud(OTARequest request) {
        OTARequestResults results = new OTARequestResults();
        try {
            OTARequestResponse response = JsonRequest.execute(Request.Method.POST,
                    URLBuilderHelper.getUrl(mContext, "firmware/check"), request.getParams(),
                    OTARequestResponse.class);
            results.mOTARequestResponse = response;
            // New firmware counts only when url and md5 are both present, e.g. code 1 with no
            // results gives RESULT_BAD_DATA (5).
            if (response.code == CLOUD_NEW_FIRMWARE) {
                boolean complete = response.results != null && response.results.url != null
                        && response.results.md5 != null;
                results.mResultCode = complete ? RESULT_NEW_FIRMWARE : RESULT_BAD_DATA;
            } else if (response.code == CLOUD_UP_TO_DATE) {
                results.mResultCode = RESULT_UP_TO_DATE;
            } else if (response.code == CLOUD_APP_UPDATE_REQUIRED) {
                results.mResultCode = RESULT_APP_UPDATE_REQUIRED;
            } else {
                // Any other cloud code, e.g. 0 or 500, is treated as a server error.
                results.mResultCode = RESULT_SERVER_ERROR;
            }
        } catch (VolleyError e) {
            LogUtils.LOGW(TAG, "Firmware check failed: " + e);
            // A parse failure maps to bad data and a non-2xx status to server error; everything
            // else, including timeout and no connection, maps to network error.
            results.mResultCode = e instanceof ParseError ? RESULT_BAD_DATA
                    : e instanceof ServerError ? RESULT_SERVER_ERROR : RESULT_NETWORK_ERROR;
        }
        LogUtils.LOGD(TAG, "Firmware check result: " + results.mResultCode);
        return results;
    }
}
