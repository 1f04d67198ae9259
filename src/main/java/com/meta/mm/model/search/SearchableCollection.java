package com.meta.mm.model.search;

import java.util.List;

/**
 * An object that can be searched. The results will be a list of "searchable" objects, each of which can be searched based on name.
 */
public interface SearchableCollection {

    /**
     * Returns the list of all searched items.
     * 
     * @return All searched items
     */
    List<? extends Searchable> getSearchedItems();
}
