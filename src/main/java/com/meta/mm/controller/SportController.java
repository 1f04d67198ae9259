/*
 * Team search delivers a SearchableCollection through OnSearchLoadedCallback. Saved teams can be
 * added or deleted one at a time, replaced as a whole with overrideSportTeams, and read either as
 * a list or through a Loader. A separate getter gives the maximum count.
 */
package com.meta.mm.controller;

import android.content.Loader;

import com.meta.mm.model.search.SearchableCollection;
import com.meta.mm.model.sport.SportTeam;

import java.util.List;

/**
 * Search and saved list of the sport teams shown on the watch.
 */
public interface SportController extends BaseController {

    void loadTeamsForSport(String queryString, OnSearchLoadedCallback<SearchableCollection> callback);

    void addNewSportTeam(SportTeam teamToAdd);

    void deleteSportTeam(SportTeam teamToDelete);

    int getMaxAmountOfSupportedSportTeams();

    List<SportTeam> getSavedSportTeams();

    void overrideSportTeams(List<SportTeam> newSportTeamsList);

    Loader<SearchableCollection> getSavedSportTeamsLoader();
}
