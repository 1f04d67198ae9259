/*
 * Request body for a datasource search: client id, version and a data block holding the service id
 * and search parameter.
 */
package com.meta.mm.model.metaclouddatasource;

public class DatasourceSearchRequest {

    public String client_id;
    public String version;
    /**
     * Created at field initialization, before the constructor body runs, so the constructor can
     * fill it in place.
     */
    public DatasourceSearchData data = new DatasourceSearchData();

    public DatasourceSearchRequest(String clientId, String version, int serviceId, String param) {
        client_id = clientId;
        this.version = version;
        data.sid = serviceId;
        data.param = param;
    }

    public static class DatasourceSearchData {
        public int sid;
        public String param;
    }


}
