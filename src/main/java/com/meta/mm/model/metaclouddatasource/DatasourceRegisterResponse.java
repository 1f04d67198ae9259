/*
 * Reply to a datasource registration, held in plain public fields: an overall code and a list of
 * results, each tagged with a service id and holding a list of entries. An entry can carry its own
 * code and error as well as place and time fields such as coordinates, offsets, sunrise and
 * sunset. The boxed number types let an absent value stay null rather than zero.
 */
package com.meta.mm.model.metaclouddatasource;

import java.util.List;

public class DatasourceRegisterResponse {

    public int code;
    public List<Results> results;

    public static class Results {
        public List<ServiceResponseData> data;
        public int sid;

        public static class ServiceResponseData {
            public Integer code;
            public String error;
            public Integer co;
            public Integer ou;
            public Integer hs;
            public Integer as;
            public Integer qt;
            public Integer type;
            public String aa;
            public String ha;
            public String tx;
            public String st;

            public String id;
            public String name;
            public String country_code;
            public String timezone_id;
            public String geoname_id;
            public Double latitude;
            public Double longitude;
            public Double gmt_offset;
            public Double dst_offset;
            public Double raw_offset;
            public Long sunrise;
            public Long sunset;
            public Long tm;
            public String country_name;
            public String Sate;

            public String league;
        }
    }
}
