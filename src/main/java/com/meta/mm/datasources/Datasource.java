/*
 * Defines what every datasource offers: an id, a support check, update triggers, a preference
 * limit, registration data, result delivery through a listener and a text search answered
 * asynchronously through a callback.
 */
package com.meta.mm.datasources;

import com.meta.mm.controller.BaseController;
import com.meta.mm.managers.Manager;
import com.meta.mm.model.metaclouddatasource.DatasourceRegisterRequest;
import com.meta.mm.model.metaclouddatasource.DatasourceRegisterResponse;
import com.meta.mm.model.search.SearchableCollection;

import java.util.HashMap;
import java.util.List;

public interface Datasource {

    public static final int SUCCESS_CODE = 1;

    public static interface OnDataAvailableForMetaServiceListener {
        public void sendDataToMetaService(HashMap<String, ?> sendingData);
    }

    public int getId();

    public boolean isSupported();

    public void update(Manager.UpdateFlag flag, List<String> list);

    public void updateAll(Manager.UpdateFlag flag);

    /**
     * The upper bound on saved preferences; SportsDatasource uses it as the number of data slots
     * it sends, padding unused ones.
     */
    public int getMaximumPreferenceNum();

    public void sendResultToMetaService(DatasourceRegisterResponse.Results responseData, Manager.UpdateFlag flag);

    public DatasourceRegisterRequest.ServiceRegisterData getDatasourcePreference();

    public void setOnDataAvailableForMetaServiceCallBack(
            Manager.OnDataAvailableForMetaServiceListener callBack);

    /**
     * Results arrive through the callback rather than a return value; AbstractDatasource reports
     * success with the response and failure with the search text only.
     */
    public void loadSearchRequest(String searchText,
            BaseController.OnSearchLoadedCallback<SearchableCollection> callback);

    public interface DatasourceAttrKey {
        public static final String DATA = "data";
        public static final String CLIENT_ID_KEY = "client_id";
        public static final String VERSION = "version";
    }
}
