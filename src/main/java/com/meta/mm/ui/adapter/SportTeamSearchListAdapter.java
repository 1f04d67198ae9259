/*
 * Shows results of a sports team search, each with the team name, its league and an optional type
 * icon. Items, counts and ids come from the searchable list base class, so this class only binds
 * rows. Teams marked as not selectable are dimmed, and others are shown fully opaque.
 */
package com.meta.mm.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.meta.mm.R;
import com.meta.mm.model.sport.SportTeam;

public class SportTeamSearchListAdapter extends AbstractSearchableListAdapter<SportTeam> {

    private LayoutInflater mInflater;

    public SportTeamSearchListAdapter(Activity context) {
        super(context);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        SportTeamSearchViewHolder viewHolder;
        if (convertView == null) {

            convertView = mInflater.inflate(R.layout.listitem_searchsportteam, null);

            viewHolder = new SportTeamSearchViewHolder();
            viewHolder.teamName = (TextView) convertView.findViewById(R.id.listitem_searchsportteam_name);
            viewHolder.teamTypeIcon = (ImageView) convertView.findViewById(R.id.listitem_searchsportteam_icon);
            viewHolder.leagueName = (TextView) convertView.findViewById(R.id.listitem_searchsportteam_leaguename);
            convertView.setTag(viewHolder);

        }
        else {
            viewHolder = (SportTeamSearchViewHolder) convertView.getTag();
        }

        // Uses the base class's getItem, which reads the list set through setListItems.
        SportTeam sportTeam = getItem(position);

        viewHolder.teamName.setText(sportTeam.getName());
        // An icon resource of 0 means the team has no icon. INVISIBLE keeps the icon's space so
        // names stay lined up.
        if (sportTeam.getIconResource() != 0) {
            viewHolder.teamTypeIcon.setVisibility(View.VISIBLE);
            viewHolder.teamTypeIcon.setImageResource(sportTeam.getIconResource());
        }
        else {
            viewHolder.teamTypeIcon.setVisibility(View.INVISIBLE);
        }
        // Set on every bind, so a recycled row never shows the previous team's league.
        viewHolder.leagueName.setText(sportTeam.getTeamLeague());

        // Dim teams with status TEAM_IS_NOT_SELECTABLE
        if (sportTeam.getTeamStatus() == SportTeam.SportTeamStatus.TEAM_IS_NOT_SELECTABLE) {
            // Name, league and icon all get alpha 0.31 together, so the whole row looks dimmed.
            viewHolder.teamName.setAlpha(0.31f);
            viewHolder.leagueName.setAlpha(0.31f);
            viewHolder.teamTypeIcon.setAlpha(0.31f);
        }
        else {
            // Both branches set alpha, so a recycled row that was dimmed becomes fully opaque
            // again for a selectable team.
            viewHolder.teamName.setAlpha(1.0f);
            viewHolder.leagueName.setAlpha(1.0f);
            viewHolder.teamTypeIcon.setAlpha(1.0f);
        }

        return convertView;
    }

    private class SportTeamSearchViewHolder {
        ImageView teamTypeIcon;

        TextView teamName;

        TextView leagueName;
    }

}
