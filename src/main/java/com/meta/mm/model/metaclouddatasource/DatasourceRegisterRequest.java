/*
 * Request body for registering a client with datasource services: client id, app version and one
 * entry per service id, each carrying the selected teams as its parameters.
 */
package com.meta.mm.model.metaclouddatasource;

import java.util.List;

public class DatasourceRegisterRequest {

    public String client_id;
    public String version;
    public List<ServiceRegisterData> data;

    public DatasourceRegisterRequest(String clientId, String appVersion, List<ServiceRegisterData> sids) {
        client_id = clientId;
        version = appVersion;
        data = sids;
    }

    public static class ServiceRegisterData {
        public int sid;
        public Parameters param;

        public ServiceRegisterData(int id, List<String> teams) {
            sid = id;
            param = new Parameters(teams);
        }

        /**
         * Inner rather than static, so each instance is tied to its ServiceRegisterData; stocks is
         * not set by the constructor and stays null unless assigned.
         */
        public class Parameters {
            public List<String> teams;
            public List<String> stocks;

            public Parameters(List<String> selectedTeams) {
                this.teams = selectedTeams;
            }

        }
    }
}
