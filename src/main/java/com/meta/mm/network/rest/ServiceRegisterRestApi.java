package com.meta.mm.network.rest;

import android.content.Context;

import com.android.volley.Request;
import com.meta.mm.model.metaclouddatasource.DatasourceRegisterRequest;
import com.meta.mm.model.metaclouddatasource.DatasourceRegisterResponse;
import com.meta.mm.network.rest.request.JsonRequest;
import com.meta.mm.network.rest.util.URLBuilderHelper;

/**
 * MetaCloud data-source register: sends the chosen items of each data source (e.g. sport teams) and gets
 * their current data (e.g. the teams' games) back.
 */
public class ServiceRegisterRestApi {

    private final Context mContext;

    public ServiceRegisterRestApi(Context context) {
        mContext = context;
    }

    /** Posts the registration; answers on the main thread. */
    public void registerServicesToMetacloud(DatasourceRegisterRequest request,
                                            JsonRequest.RequestResponseListener<DatasourceRegisterResponse> listener) {
        JsonRequest.send(new JsonRequest<DatasourceRegisterResponse>(Request.Method.POST,
                URLBuilderHelper.getUrl(mContext, "datasources/register"), request,
                DatasourceRegisterResponse.class, listener));
    }
}
