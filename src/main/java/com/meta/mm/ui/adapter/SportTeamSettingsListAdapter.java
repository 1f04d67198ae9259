/*
 * Binds sport teams to settings rows through a view holder kept in each row's tag. A row's views
 * are looked up only when it is first inflated, and recycled rows are rebound to the team at their
 * new position. The delete button's listener is replaced on every bind, so it always removes the
 * team currently shown.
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

/**
 * List adapter for sport team settings rows: name, league, type icon and a delete button that
 * starts the removal animation for that team.
 */
public class SportTeamSettingsListAdapter extends AbstractSearchableSettingsListAdapter<SportTeam> {

    private class SportTeamViewHolder {
        TextView teamName;
        TextView leagueName;
        ImageView teamTypeIcon;
        View deleteButton;
    }

    private LayoutInflater mInflater;

    public SportTeamSettingsListAdapter(Activity context) {
        super(context);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SportTeamViewHolder viewHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.listitem_sportteamsettings, null);
            viewHolder = new SportTeamViewHolder();
            viewHolder.teamName = (TextView) convertView.findViewById(R.id.listitem_sportteamsettings_name);
            viewHolder.leagueName = (TextView) convertView.findViewById(R.id.listitem_sportteamsettings_leaguename);
            viewHolder.teamTypeIcon = (ImageView) convertView.findViewById(R.id.listitem_sportteamsettings_icon);
            viewHolder.deleteButton = convertView.findViewById(R.id.listitem_sportteamsettings_deletebutton);
            convertView.setTag(viewHolder);
            // Runs only for a newly inflated row, not when a recycled one is rebound.
            animateInitializingView(convertView, position);
        } else {
            viewHolder = (SportTeamViewHolder) convertView.getTag();
        }

        final SportTeam sportTeam = getItem(position);
        viewHolder.teamName.setText(sportTeam.getName());
        viewHolder.leagueName.setText(sportTeam.getTeamLeague());
        if (sportTeam.getIconResource() != 0) {
            viewHolder.teamTypeIcon.setVisibility(View.VISIBLE);
            viewHolder.teamTypeIcon.setImageResource(sportTeam.getIconResource());
        } else {
            // INVISIBLE rather than GONE keeps the icon's space, so names line up whether or not a
            // team has an icon; a resource of 0 means none.
            viewHolder.teamTypeIcon.setVisibility(View.INVISIBLE);
        }

        // convertView is reassigned above, so the anonymous listener needs this final copy of the
        // row.
        final View finalConvertView = convertView;
        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                animateRemovingView(finalConvertView, sportTeam);
            }
        });
        // Runs on every bind, for new and recycled rows alike, after the data is set.
        initRemovedView(convertView);
        return convertView;
    }
}
