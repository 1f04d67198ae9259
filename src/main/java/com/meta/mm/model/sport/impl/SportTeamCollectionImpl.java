package com.meta.mm.model.sport.impl;

import com.meta.mm.model.sport.SportTeam;
import com.meta.mm.model.sport.SportTeamCollection;

import java.util.List;

/**
 * Stores the caller's list as given, without a copy. Later changes the caller makes to that list
 * show through both getters.
 */
public class SportTeamCollectionImpl implements SportTeamCollection {

    private List<SportTeam> mTeamList;

    /**
     * Constructor for SportTeamCollectionImpl.
     * 
     * @param teamList
     *            Team list to register into the collection
     */
    public SportTeamCollectionImpl(List<SportTeam> teamList) {
        mTeamList = teamList;
    }

    /**
     * Getter of team list.
     * 
     * @return Team list
     */
    @Override
    public List<SportTeam> getTeams() {
        return mTeamList;
    }

    /**
     * Getter of searched item (by name). However, here it will return all the team list
     * 
     * @return Team list
     */
    @Override
    public List<? extends SportTeam> getSearchedItems() {
        // Nothing is filtered here; every team is returned as a search candidate.
        return mTeamList;
    }
}
