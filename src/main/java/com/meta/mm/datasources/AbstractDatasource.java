/*
 * Supplies shared state and default behaviour for datasources: each one holds a context, a
 * ServiceSearchRestApi built on the application context, an id, a preference limit and an optional
 * listener. The update, send and preference methods are empty defaults for subclasses to override.
 * Search is implemented here by sending the datasource's id and the search text to the REST API
 * and relaying the answer to a callback.
 */
package com.meta.mm.datasources;

import android.content.Context;

import com.android.volley.VolleyError;
import com.meta.mm.R;
import com.meta.mm.controller.BaseController;
import com.meta.mm.managers.Manager;
import com.meta.mm.model.metaclouddatasource.DatasourceRegisterRequest;
import com.meta.mm.model.metaclouddatasource.DatasourceRegisterResponse;
import com.meta.mm.model.metaclouddatasource.DatasourceSearchRequest;
import com.meta.mm.model.metaclouddatasource.DatasourceSearchResponse;
import com.meta.mm.model.search.SearchableCollection;
import com.meta.mm.network.rest.ServiceSearchRestApi;
import com.meta.mm.network.rest.request.JsonRequest;
import com.meta.mm.utils.ClientIDGenerator;

import java.util.List;

public abstract class AbstractDatasource implements Datasource {

    public Integer mId;

    public Context mContext;

    public ServiceSearchRestApi mServiceSearchRestApi;

    public Integer mMaxPrefNum;

    public Manager.OnDataAvailableForMetaServiceListener mOnDataAvailableForMetaServiceListener;

    /**
     * Leaves mId and mMaxPrefNum null, so the subclass constructor sets them, as SportsDatasource
     * does.
     */
    protected AbstractDatasource(Context context) {
        mContext = context;
        mServiceSearchRestApi = new ServiceSearchRestApi(mContext.getApplicationContext());
    }

    public AbstractDatasource(Datasource datasource) {
        this.mId = datasource.getId();
        this.mMaxPrefNum = datasource.getMaximumPreferenceNum();
        // The context is taken from the source by casting, so the argument must be an
        // AbstractDatasource or a ClassCastException is thrown.
        mContext = ((AbstractDatasource) datasource).mContext;
        mServiceSearchRestApi = new ServiceSearchRestApi(mContext.getApplicationContext());
    }

    @Override
    public void update(Manager.UpdateFlag flag, List<String> list) {
    }

    @Override
    public void updateAll(Manager.UpdateFlag flag) {
    }

    @Override
    public void sendResultToMetaService(DatasourceRegisterResponse.Results responseData, Manager.UpdateFlag flag) {
    }

    @Override
    public DatasourceRegisterRequest.ServiceRegisterData getDatasourcePreference() {
        // Returning null means no registration data; SportsDatasource overrides this with its
        // saved team ids.
        return null;
    }

    @Override
    public void setOnDataAvailableForMetaServiceCallBack(
            Manager.OnDataAvailableForMetaServiceListener callBack) {
        this.mOnDataAvailableForMetaServiceListener = callBack;
    }

    @Override
    public void loadSearchRequest(final String searchText,
            final BaseController.OnSearchLoadedCallback<SearchableCollection> callback) {
        // The request carries the device id, the API version from string resources, this
        // datasource's id and the raw search text.
        DatasourceSearchRequest requestParam = new DatasourceSearchRequest(
                ClientIDGenerator.getDeviceId(mContext),
                mContext.getString(R.string.metacloud_service_register_api_version), getId(),
                searchText);
        mServiceSearchRestApi.loadServiceSearchResults(requestParam,
                new JsonRequest.RequestResponseListener<DatasourceSearchResponse>() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure only the original search text is passed back; the Volley
                        // error is not forwarded.
                        callback.onSearchFailed(searchText);
                    }

                    @Override
                    public void onResponse(DatasourceSearchResponse response) {
                        callback.onSearchLoaded(searchText, response);
                    }
                });
    }

}
