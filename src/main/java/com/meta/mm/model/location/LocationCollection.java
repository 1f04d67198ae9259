/*
 * Searchable collection that also exposes its items as locations.
 */
package com.meta.mm.model.location;

import com.meta.mm.model.search.SearchableCollection;

import java.util.List;

public interface LocationCollection extends SearchableCollection {

    List<Location> getLocations();

}
