/*
 * Wraps the results array of the JSON response as a list of GoogleLocation objects and returns it
 * unchanged as the search items. Unknown keys are ignored, and null fields are left out when
 * serialized.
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
public class GoogleLocationCollection implements SearchableCollection {

    private List<GoogleLocation> mResults;

    public GoogleLocationCollection(@JsonProperty("results") List<GoogleLocation> results) {
        mResults = results;
    }

    @Override
    public List<? extends Searchable> getSearchedItems() {
        return mResults;
    }

}
