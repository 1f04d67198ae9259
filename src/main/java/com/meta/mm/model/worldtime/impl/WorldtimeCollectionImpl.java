package com.meta.mm.model.worldtime.impl;

import com.meta.mm.model.search.SearchableCollection;
import com.meta.mm.model.worldtime.Worldtime;

import java.util.List;

/**
 * Stores the caller's list as given, without a copy, so changes to that list show through.
 */
public class WorldtimeCollectionImpl implements SearchableCollection {

    private List<Worldtime> mWorldtimes;

    public WorldtimeCollectionImpl(List<Worldtime> worldtimes) {
        mWorldtimes = worldtimes;
    }

    @Override
    public List<Worldtime> getSearchedItems() {
        return mWorldtimes;
    }
}
