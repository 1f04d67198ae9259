package com.meta.mm.model.sport;

import com.meta.mm.model.search.SearchableCollection;

import java.util.List;

/**
 * A searchable collection whose items are sport teams; getTeams returns the team list.
 */
public interface SportTeamCollection extends SearchableCollection {

    /**
     * Get team list.
     * 
     * @return the list of sport teams
     */
    List<? extends SportTeam> getTeams();
}
