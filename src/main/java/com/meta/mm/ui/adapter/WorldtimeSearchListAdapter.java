/*
 * Binds each Worldtime result of the searchable base adapter into a three-line row, with its views
 * cached in a WorldtimeSearchViewHolder kept as the row's tag. The city comes straight from the
 * item. The area line and the timezone line are built by WorldtimeUtils from the state, the
 * country name and the timezone id.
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

/**
 * World-time search results showing city, area and timezone, laid out like the settings rows.
 */
public class WorldtimeSearchListAdapter extends AbstractSearchableListAdapter<Worldtime> {

    private LayoutInflater mInflater;

    public WorldtimeSearchListAdapter(Activity context) {
        super(context);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WorldtimeSearchViewHolder viewHolder;
        // Views are looked up only for a new row; a recycled row brings its holder in its tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.listitem_searchworldtime, null);
            viewHolder = new WorldtimeSearchViewHolder();
            viewHolder.cityName = (TextView) convertView.findViewById(R.id.listitem_search_worldtime_city_name);
            viewHolder.countryName = (TextView) convertView.findViewById(R.id.listitem_search_worldtime_country_name);
            viewHolder.timezoneInfo = (TextView) convertView.findViewById(R.id.listitem_search_worldtime_timezone_info);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (WorldtimeSearchViewHolder) convertView.getTag();
        }

        Worldtime timeInfo = getItem(position);
        viewHolder.cityName.setText(timeInfo.getName());
        // The area line merges state and country into one string, formatted by
        // WorldtimeUtils.getFormattedArea.
        viewHolder.countryName.setText(WorldtimeUtils.getFormattedArea(timeInfo.getState(), timeInfo.getCountryName()));
        viewHolder.timezoneInfo.setText(WorldtimeUtils.getFormattedTimezone(timeInfo.getTimezoneId()));
        return convertView;
    }

    /**
     * Holds the three text views of one row; countryName shows the combined area, not only the
     * country.
     */
    private class WorldtimeSearchViewHolder {
        TextView cityName;
        TextView countryName;
        TextView timezoneInfo;
    }
}
