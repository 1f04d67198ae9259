/*
 * Unwraps a JSON response nested as places then place. Jackson builds a YahooPlacesWrapper from
 * the places object, and the constructor keeps that wrapper's inner list of YahooLocation items as
 * the search results.
 */
package com.meta.mm.model.location.impl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.meta.mm.model.search.Searchable;
import com.meta.mm.model.search.SearchableCollection;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class YahooLocationCollection implements SearchableCollection {

    private List<YahooLocation> mResults;

    public YahooLocationCollection(@JsonProperty("places") YahooPlacesWrapper results) {
        // A missing places object gives a null wrapper and throws NullPointerException here, while
        // a missing place array leaves the results null.
        mResults = results.places;
    }

    @Override
    public List<? extends Searchable> getSearchedItems() {
        return mResults;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
    static class YahooPlacesWrapper {
        public List<YahooLocation> places;

        public YahooPlacesWrapper(
                @JsonProperty("place") List<YahooLocation> results) {
            places = results;
        }
    }
}
