/*
 * Builds a sport team from the cursor's current row, reading each column by name into the team
 * fields inherited from AbstractSportTeam and keeping the row's numeric _id apart from the team_id
 * string.
 */
package com.meta.mm.model.sport.impl;

import android.database.Cursor;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A sport team provided by cursor.
 */
public class CursorSportTeam extends AbstractSportTeam {

    private long mId;

    /**
     * The cursor must already sit on a row; mTeamStatus is never read here, so it keeps its
     * default of 0.
     */
    public CursorSportTeam(Cursor cursor) {
        this.mId = cursor.getInt(cursor.getColumnIndex("_id"));
        this.mTeamId = cursor.getString(cursor.getColumnIndex("team_id"));
        this.mName = cursor.getString(cursor.getColumnIndex("team_name"));
        this.mTeamLeague = cursor.getString(cursor.getColumnIndex("team_league"));
        this.mTeamSportType = cursor.getInt(cursor.getColumnIndex("team_sport_type"));
        this.mTeamAbbr = cursor.getString(cursor.getColumnIndex("team_abbr"));
    }

    /**
     * Getter of ID.
     * 
     * @return ID
     */
    @JsonIgnore
    @Override
    public long getId() {
        return mId;
    }

    /**
     * Getter of string-based ID.
     * 
     * @return string-based ID
     */
    @Override
    public String getStringId() {
        return mTeamId;
    }
}
