package com.meta.mm.model.sport;

import com.meta.mm.model.search.Searchable;

/**
 * A searchable sport team. Sport type and status are plain ints drawn from the nested constant
 * sets below, not enums, so nothing limits them to those values.
 */
public interface SportTeam extends Searchable {

    /**
     * Values for getTeamSportType. AbstractSportTeam maps each one to an icon resource, and SOCCER
     * maps to none (0).
     */
    public interface SportTeamType {
        int AMERICAN_FOOTBALL = 0;
        int BASEBALL = 1;
        int BASKETBALL = 2;
        int ICE_HOCKEY = 3;
        int SOCCER = 4;
    }

    /**
     * Values for getTeamStatus. AbstractSportTeam.isSelectable returns true whatever this value
     * is.
     */
    public interface SportTeamStatus {
        int TEAM_IS_NOT_SELECTABLE = 0;
        int TEAM_IS_SELECTABLE = 1;
    }

    /**
     * Getter of Team Id.
     * 
     * @return Team Id
     */
    String getTeamId();

    /**
     * Getter of team name.
     * 
     * @return Team Name
     */
    @Override
    String getName();

    /**
     * Getter of team league.
     * 
     * @return Team league
     */
    String getTeamLeague();

    /**
     * Getter of team type.
     * 
     * @return Team type (value should be one of SportTeamType)
     * @see SportTeamType for the value of Team Type
     */
    int getTeamSportType();

    /**
     * Getter of team abbreviation. For example, Seattle Seahawks's team abbreviation is SEA.
     * 
     * @return Team Abbreviation
     */
    String getTeamAbbr();

    /**
     * Getter of team icon resource (value comes from R class).
     * 
     * @return The recoure of icon
     */
    int getIconResource();

    /**
     * Getter of team status's value (it ranges from SportTeamStatus.TEAM_IS_*)
     * 
     * @return team status
     */
    int getTeamStatus();
}
