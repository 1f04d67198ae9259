/*
 * Renders each Location held by the searchable base adapter as a single text row showing its
 * formatted address. The row's TextView is stored directly as the view's tag, so recycled rows
 * skip the lookup.
 */
package com.meta.mm.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meta.mm.R;
import com.meta.mm.model.location.Location;

/**
 * Weather location search results showing the formatted address of each location.
 */
public class WeatherLocationSearchListAdapter extends AbstractSearchableListAdapter<Location> {

    private LayoutInflater mInflater;

    public WeatherLocationSearchListAdapter(Activity context) {
        super(context);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView locationName;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.listitem_searchlocation, null);
            locationName = (TextView) convertView.findViewById(R.id.listitem_searchlocation_name);
            convertView.setTag(locationName);
        } else {
            locationName = (TextView) convertView.getTag();
        }
        // Set on every bind, because a recycled row still shows the address it was last bound to.
        locationName.setText(getItem(position).getFormattedAddress());
        return convertView;
    }
}
