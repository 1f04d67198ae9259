package com.meta.mm.model.sport.impl;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.meta.mm.R;
import com.meta.mm.model.sport.SportTeam;
import com.meta.mm.utils.TextUtils;

/**
 * Shared state and behaviour for sport teams. Two teams are equal when their team ids match
 * ignoring case. Subclasses supply getId. The team status stays 0 unless a subclass sets it.
 */
public abstract class AbstractSportTeam implements SportTeam {
    protected String mTeamId;
    protected String mName;
    protected String mTeamLeague;
    protected int mTeamSportType;
    protected String mTeamAbbr;
    protected int mTeamStatus;

    /**
     * Getter of team ID.
     * 
     * @return ID of team
     */
    @Override
    public String getTeamId() {
        return mTeamId;
    }

    /**
     * Getter of name.
     * 
     * @return name
     */
    @Override
    public String getName() {
        return mName;
    }

    /**
     * Getter of team ID.
     * 
     * @return ID of team
     */
    @JsonIgnore
    @Override
    public String getStringId() {
        // The string id is the team id, so search results identify teams by it. Jackson leaves it
        // out because getTeamId already carries the same value.
        return getTeamId();
    }

    /**
     * Getter of team league.
     * 
     * @return Team League name
     */
    @Override
    public String getTeamLeague() {
        return mTeamLeague;
    }

    /**
     * Getter of sport team id (number).
     * 
     * @see SportTeam.SportTeamType
     * @return Number-based sport team type id
     */
    @Override
    public int getTeamSportType() {
        return mTeamSportType;
    }

    /**
     * Getter of team abbreviation.
     * 
     * @return team abbreviation
     */
    @Override
    public String getTeamAbbr() {
        return mTeamAbbr;
    }

    /**
     * Getter of icon's resource.
     * 
     * @return Icon's resource
     */
    @JsonIgnore
    @Override
    public int getIconResource() {
        // Worked out from the sport type on every call rather than stored, so it is also left out
        // of JSON.
        return getIconResource(this);
    }

    /**
     * {@inheritDoc}
     * 
     * @return true
     */
    @Override
    public boolean isSelectable() {
        // all sport teams should be selectable
        return true;
    }

    /**
     * Helper to get the icon resource of a sport team.
     * 
     * @param sportTeam
     *            Sport team
     * @return icon resource, or 0 if there is none for the team's sport type
     */
    public static int getIconResource(SportTeam sportTeam) {
        // Stays 0, meaning no icon, for SOCCER and for any sport type outside SportTeamType.
        int icon = 0;
        switch (sportTeam.getTeamSportType()) {
            case SportTeamType.AMERICAN_FOOTBALL:
                icon = R.drawable.icon_americanfootball;
                break;
            case SportTeamType.BASEBALL:
                icon = R.drawable.icon_baseball;
                break;
            case SportTeamType.BASKETBALL:
                icon = R.drawable.icon_basketball;
                break;
            case SportTeamType.ICE_HOCKEY:
                icon = R.drawable.icon_icehockey;
                break;
            case SportTeamType.SOCCER:
                // no soccer icon
                break;
        }
        return icon;
    }

    /**
     * Helper to check another SportTeamObject whether is the same object or not.
     * 
     * @param anotherSportTeamObject
     *            Another sport team
     * @return true if same otherwise false
     */
    @Override
    public boolean equals(Object anotherSportTeamObject) {
        // Any SportTeam implementation can compare equal, not only subclasses of this class.
        if (anotherSportTeamObject == null || !(anotherSportTeamObject instanceof SportTeam)) {
            return false;
        }
        if (this == anotherSportTeamObject) {
            return true;
        }
        SportTeam anotherTeam = (SportTeam) anotherSportTeamObject;
        // Ids compare ignoring case, so "sea" equals "SEA". If the other team's id is null, this
        // line throws NullPointerException.
        return anotherTeam.getTeamId().equalsIgnoreCase(this.getTeamId());
    }

    /**
     * Hash code consistent with equals: built from the team id ignoring case.
     * 
     * @return hash code
     */
    @Override
    public int hashCode() {
        return TextUtils.hashCodeIgnoreCase(getTeamId());
    }

    /**
     * Getter of the selection status of team.
     * 
     * @return team status
     */
    @Override
    public int getTeamStatus() {
        return mTeamStatus;
    }
}
