package com.meta.mm.network.rest;

import android.content.Context;

import com.android.volley.Request;
import com.meta.mm.model.metaclouddatasource.DatasourceSearchRequest;
import com.meta.mm.model.metaclouddatasource.DatasourceSearchResponse;
import com.meta.mm.network.rest.request.JsonRequest;
import com.meta.mm.network.rest.util.URLBuilderHelper;

/**
 * MetaCloud data-source search: sport teams (sid 1) or world-time cities (sid 2) matching a text.
 */
public class ServiceSearchRestApi {

    private final Context mContext;

    public ServiceSearchRestApi(Context context) {
        mContext = context;
    }

    /** Posts the search; answers on the main thread. */
    public void loadServiceSearchResults(DatasourceSearchRequest request,
                                         JsonRequest.RequestResponseListener<DatasourceSearchResponse> listener) {
        JsonRequest.send(new JsonRequest<DatasourceSearchResponse>(Request.Method.POST,
                URLBuilderHelper.getUrl(mContext, "datasources/search"), request,
                DatasourceSearchResponse.class, listener));
    }
}
