/*
 * Posts a report as JSON and waits up to 30 seconds on the calling thread; the two public calls
 * differ only in the path. A true result needs a 2xx answer whose JSON carries a code of 1.
 */
package com.meta.mm.network.rest;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.fasterxml.jackson.databind.JsonNode;
import com.meta.mm.model.reporting.AbstractReport;
import com.meta.mm.model.reporting.ConfigurationReport;
import com.meta.mm.model.reporting.EventLogReport;
import com.meta.mm.network.rest.request.JsonRequest;
import com.meta.mm.network.rest.util.URLBuilderHelper;
import com.meta.mm.utils.LogUtils;

/**
 * MetaCloud reports: the app's configuration and the event logs. Both calls wait for the answer and
 * return true only when the cloud accepted the report.
 */
public class ReportingRestApi {

    private static final String TAG = LogUtils.makeLogTag(ReportingRestApi.class);

    private final Context mContext;

    public ReportingRestApi(Context context) {
        mContext = context;
    }

    public boolean sendReportToCloud(ConfigurationReport report) {
        return send("reports/configuration", report);
    }

    public boolean sendEventLogReportToCloud(EventLogReport report) {
        return send("reports/events", report);
    }

    private boolean send(String path, AbstractReport report) {
        try {
            JsonNode answer = JsonRequest.execute(Request.Method.POST,
                    URLBuilderHelper.getUrl(mContext, path), report, JsonNode.class);
            // path() gives a missing node instead of null, and asInt() gives 0 for a missing or
            // non-numeric code, so an answer without a code counts as refused.
            return answer.path("code").asInt() == 1;
        } catch (VolleyError e) {
            LogUtils.LOGW(TAG, "Sending " + path + " failed: " + e);
            return false;
        }
    }
}
