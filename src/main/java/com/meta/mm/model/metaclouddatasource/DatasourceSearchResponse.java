/*
 * Search reply for datasource services that also serves as a search-result collection. Each entry
 * in results.data implements both SportTeam and Worldtime, so one class covers team searches and
 * world-time searches. Team getters read teamid, status, league, type and abbr, while the time
 * getters read the place, offset and sun fields. Fields that a given search does not fill keep
 * their defaults.
 */
package com.meta.mm.model.metaclouddatasource;

import com.google.android.gms.maps.model.LatLng;
import com.meta.mm.model.search.Searchable;
import com.meta.mm.model.search.SearchableCollection;
import com.meta.mm.model.sport.SportTeam;
import com.meta.mm.model.sport.impl.AbstractSportTeam;
import com.meta.mm.model.worldtime.Worldtime;

import java.util.List;
import java.util.Random;

public class DatasourceSearchResponse implements SearchableCollection {

    public int code;
    public Result results;
    public String error;

    @Override
    public List<? extends Searchable> getSearchedItems() {
        // Returns null, not an empty list, when results is absent.
        return results != null ? results.data : null;
    }

    public static class Result {
        public int count;
        public List<DatasourceSearchResponseData> data;

        public static class DatasourceSearchResponseData implements SportTeam, Worldtime {
            public String teamid;
            public String name;
            public Integer status;
            public String league;
            public int type;
            public String abbr;
            private String mStringId;
            /**
             * 0 means not yet generated; getId fills it on the first call.
             */
            private long mId = 0;

            public String country_code;
            public String state;
            public String timezone_id;
            public String geoname_id;

            public double latitude;
            public double longitude;

            public double gmt_offset;
            public double dst_offset;
            public double raw_offset;
            public String country_name;
            public long sunrise;
            public long sunset;


            @Override
            public int getTeamStatus() {
                // Unboxes status, so a null status throws NullPointerException; isSelectable
                // checks for null before calling this.
                return status;
            }

            @Override
            public String getTeamId() {
                return teamid;
            }

            @Override
            public long getId() {
                // Generates the id once from the name's hash, the current time and a random long,
                // then caches it. The id is stable for one instance but differs between two
                // objects decoded from the same data. name must be non-null on the first call.
                if(mId==0){
                    mId = name.hashCode()+System.currentTimeMillis()+new Random().nextLong();
                }
                return mId;
            }

            @Override
            public String getStringId() {
                // Prefers teamid and falls back to geoname_id, so team entries are keyed by team
                // and place entries by place.
                return teamid != null ? teamid : (geoname_id != null ? geoname_id : null);
            }

            @Override
            public String getName() {
                return name;
            }

            @Override
            public boolean isSelectable() {
                // An entry without a status is selectable; otherwise any status other than 0 is
                // selectable.
                return status == null || getTeamStatus() != 0;
            }

            @Override
            public String getTeamLeague() {
                return league;
            }

            @Override
            public int getTeamSportType() {
                return type;
            }

            @Override
            public String getTeamAbbr() {
                return abbr;
            }

            @Override
            public String getCountryCode() {
                return country_code;
            }

            @Override
            public String getState() {
                return state;
            }

            @Override
            public String getTimezoneId() {
                return timezone_id;
            }

            @Override
            public String getGeonameId() {
                return geoname_id;
            }

            @Override
            public LatLng getCoordinates() {
                // Builds a new LatLng on each call from the stored latitude and longitude.
                return new LatLng(latitude, longitude);
            }

            @Override
            public double getGmtOffset() {
                return gmt_offset;
            }

            @Override
            public double getDstOffset() {
                return dst_offset;
            }

            @Override
            public double getRawOffset() {
                return raw_offset;
            }

            @Override
            public String getCountryName() {
                return country_name;
            }

            @Override
            public long getSunrise() {
                return sunrise;
            }

            @Override
            public long getSunset() {
                return sunset;
            }

            @Override
            public int getIconResource() {
                // Delegates to the static helper in AbstractSportTeam, passing this entry as the
                // team.
                return AbstractSportTeam.getIconResource(this);
            }
        }
    }

}
