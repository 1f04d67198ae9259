/*
 * Builds a location from one place object of the JSON, taking admin1 as the state; coordinates
 * stay null.
 */
package com.meta.mm.model.location.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class YahooLocation extends AbstractLocation {

    public YahooLocation(
            @JsonProperty("name") String name,
            @JsonProperty("woeid") long woeid,
            @JsonProperty("country") String country,
            @JsonProperty("admin1") String state) {
        mName = name;
        mWoeid = String.valueOf(woeid);
        mCountry = country;
        mState = state;
    }

    @Override
    public long getId() {
        // Parses the stored woeid back, so the id equals the numeric woeid, for example 2459115
        // becomes "2459115" and then 2459115 again; a woeid of 0 would count as the current
        // location.
        return Long.parseLong(mWoeid);
    }
}
