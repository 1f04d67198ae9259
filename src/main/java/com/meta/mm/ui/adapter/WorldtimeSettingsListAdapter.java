/*
 * Builds one settings list row per Worldtime item, showing its city name, formatted area and
 * formatted timezone, plus a delete control. Rows are recycled with a view-holder, and a delete
 * click passes the row and its item to the inherited removal animation.
 */
package com.meta.mm.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meta.mm.R;
import com.meta.mm.model.worldtime.Worldtime;
import com.meta.mm.utils.WorldtimeUtils;

public class WorldtimeSettingsListAdapter extends AbstractSearchableSettingsListAdapter<Worldtime> {

    /**
     * Holds the row's four child views so a recycled row needs no repeated findViewById lookups.
     */
    private class WorldtimeViewHolder {
        TextView cityName;
        TextView countryName;
        TextView timezoneInfo;
        View deleteButton;
    }

    private LayoutInflater mInflater;

    public WorldtimeSettingsListAdapter(Activity context) {
        super(context);
        // The inflater is fetched once from the activity and reused for every new row.
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WorldtimeViewHolder viewHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.listitem_worldtimesettings, null);
            // Creates a ViewHolder and stores references to the child views
            viewHolder = new WorldtimeViewHolder();
            viewHolder.cityName = (TextView) convertView.findViewById(R.id.listitem_worldtime_settings_city_name);
            viewHolder.countryName = (TextView) convertView.findViewById(R.id.listitem_worldtime_settings_country_name);
            viewHolder.timezoneInfo = (TextView) convertView.findViewById(R.id.listitem_worldtime_settings_timezone_info);
            viewHolder.deleteButton = convertView.findViewById(R.id.listitem_worldtime_settings_delete_button);
            
            // The holder is stored as the tag; the else branch below relies on every recycled row
            // having been tagged here.
            convertView.setTag(viewHolder);
            // Only freshly inflated rows get the initializing animation; recycled rows skip it.
            animateInitializingView(convertView, position);
        } else {
            viewHolder = (WorldtimeViewHolder) convertView.getTag();
        }

        // Binding runs for new and recycled rows alike, because a recycled row still shows the
        // text of its previous item.
        final Worldtime timeInfo = getItem(position);
        viewHolder.cityName.setText(timeInfo.getName());
        viewHolder.countryName.setText(WorldtimeUtils.getFormattedArea(timeInfo.getState(), timeInfo.getCountryName()));
        viewHolder.timezoneInfo.setText(WorldtimeUtils.getFormattedTimezone(timeInfo.getTimezoneId()));
        
        // A final copy is needed for the anonymous listener to capture, since convertView is
        // reassigned above.
        final View finalConvertView = convertView;
        // The listener is replaced on every bind, so a recycled row removes the item it shows now,
        // not the one it was created for.
        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                animateRemovingView(finalConvertView, timeInfo);
            }
        });
        // Runs on every bind, after the new listener is set.
        initRemovedView(convertView);
        return convertView;
    }
}
