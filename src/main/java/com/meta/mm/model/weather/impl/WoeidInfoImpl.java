/*
 * Reads a woeid and a location name from the first entry of a place list held in public fields.
 * Both getters return an empty string when the place list is null or empty.
 */
package com.meta.mm.model.weather.impl;

import com.meta.mm.model.weather.WoeidInfo;
import com.meta.mm.utils.TextUtils;

import java.util.List;

public class WoeidInfoImpl implements WoeidInfo {

    public Places places;

    @Override
    public String getWoeid() {
        // Unlike getLocationName, this can still return null when the first place has no woeid.
        return places != null && places.place != null && !places.place.isEmpty() ? places.place.get(0).woeid : "";
    }

    @Override
    public String getLocationName() {
        // Falls back from the most specific name to the broadest: locality2, locality1, admin3,
        // admin2, admin1, then country. It takes the first value that TextUtils.isEmpty does not
        // flag, and returns "" when all of them are empty.
        if (places != null && places.place != null && !places.place.isEmpty()) {
            if (!TextUtils.isEmpty(places.place.get(0).locality2)) {
                return places.place.get(0).locality2;
            } else if (!TextUtils.isEmpty(places.place.get(0).locality1)) {
                return places.place.get(0).locality1;
            } else if (!TextUtils.isEmpty(places.place.get(0).admin3)) {
                return places.place.get(0).admin3;
            } else if (!TextUtils.isEmpty(places.place.get(0).admin2)) {
                return places.place.get(0).admin2;
            } else if (!TextUtils.isEmpty(places.place.get(0).admin1)) {
                return places.place.get(0).admin1;
            } else if (!TextUtils.isEmpty(places.place.get(0).country)) {
                return places.place.get(0).country;
            }
        }
        return "";
    }

    public static class Places {
        public List<Place> place;

        public static class Place {
            public String woeid;
            public String locality1;
            public String locality2;
            public String admin1;
            public String admin2;
            public String admin3;
            public String country;
        }
    }
}
