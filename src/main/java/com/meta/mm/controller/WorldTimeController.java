/*
 * World time search and storage follow the same pattern as stocks and sport teams, using Worldtime
 * items. The saved list is replaced as a whole by overrideWorldTimeItems.
 */
package com.meta.mm.controller;

import android.content.Loader;

import com.meta.mm.model.search.SearchableCollection;
import com.meta.mm.model.worldtime.Worldtime;

import java.util.List;

/**
 * Search and saved list of the world time places shown on the watch.
 */
public interface WorldTimeController extends BaseController {

    void loadSearchForWorldTime(String queryString, OnSearchLoadedCallback<SearchableCollection> callback);

    void addNewWorldTime(Worldtime worldTimeToAdd);

    void deleteWorldTime(Worldtime worldTimeToDelete);

    int getMaxAmountOfSupportedWorldTimesItems();

    List<Worldtime> getSavedWorldTimes();

    Loader<SearchableCollection> getSavedWorldTimesLoader();

    void overrideWorldTimeItems(List<Worldtime> newWorldtimeList);
}
