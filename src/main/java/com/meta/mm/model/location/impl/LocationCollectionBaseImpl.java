/*
 * Holds a list of locations given at construction. Both getters return that same list, so changes
 * made through one are seen through the other, and a null list comes back as null.
 */
package com.meta.mm.model.location.impl;

import com.meta.mm.model.location.Location;
import com.meta.mm.model.location.LocationCollection;
import com.meta.mm.model.search.Searchable;

import java.util.List;

public class LocationCollectionBaseImpl implements LocationCollection {
    private List<Location> mLocationList;

    public LocationCollectionBaseImpl(List<Location> locationList) {
        mLocationList = locationList;
    }

    @Override
    public List<Location> getLocations() {
        return mLocationList;
    }

    @Override
    public List<? extends Searchable> getSearchedItems() {
        return mLocationList;
    }
}
