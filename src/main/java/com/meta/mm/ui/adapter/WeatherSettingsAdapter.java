/*
 * Wraps the saved locations of AbstractSearchableSettingsListAdapter. In spinner mode it puts the
 * selected location first by shifting positions by one in getCount and getItem. getView picks one
 * of two layouts by mode: a plain text item for the spinner, or a settings row whose delete button
 * passes the row and its location to the base class's removal animation.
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
 * Weather locations in two modes. MODE_LIST (0) shows the saved locations as settings rows with a
 * delete button. MODE_SPINNER (1) shows the currently selected location at position 0 followed by
 * the saved locations; it is empty until the current location is known.
 */
public class WeatherSettingsAdapter extends AbstractSearchableSettingsListAdapter<Location> {

    private static final int MODE_LIST = 0;
    private static final int MODE_SPINNER = 1;

    private class WeatherViewHolder {
        TextView locationName;
        View deleteButton;
    }

    private final LayoutInflater mInflater;
    /**
     * Fixed at construction. Only 1 selects spinner behaviour; any other value, including 0, acts
     * as list mode.
     */
    private final int mMode;
    private Location mCurrentlySelectedLocation;

    public WeatherSettingsAdapter(Activity context, int mode) {
        super(context);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMode = mode;
    }

    public Location getCurrentlySelectedLocation() {
        return mCurrentlySelectedLocation;
    }

    public void setCurrentlySelectedLocation(Location currentlySelectedLocation) {
        mCurrentlySelectedLocation = currentlySelectedLocation;
        // Refreshes because in spinner mode both the count and the item at position 0 depend on
        // this value; setting null empties the spinner.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (mMode == MODE_SPINNER) {
            // Example: with 3 saved locations and a selection the count is 4; position 0 is the
            // selection and position 2 maps to saved item 1.
            return mCurrentlySelectedLocation == null ? 0 : super.getCount() + 1;
        }
        return super.getCount();
    }

    @Override
    public Location getItem(int position) {
        if (mMode == MODE_SPINNER) {
            return position == 0 ? mCurrentlySelectedLocation : super.getItem(position - 1);
        }
        return super.getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Location location = getItem(position);
        if (mMode == MODE_SPINNER) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.spinneritem_weathersettings, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.spinneritem_weathersettings_locationname))
                    .setText(location.getFormattedAddress());
            return convertView;
        }

        WeatherViewHolder viewHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.listitem_weathersettings, null);
            viewHolder = new WeatherViewHolder();
            viewHolder.locationName = (TextView) convertView.findViewById(R.id.listitem_weathersettings_name);
            viewHolder.deleteButton = convertView.findViewById(R.id.listitem_weathersettings_deletebutton);
            convertView.setTag(viewHolder);
            // Runs only when a row is first inflated, never for a recycled one.
            animateInitializingView(convertView, position);
        } else {
            viewHolder = (WeatherViewHolder) convertView.getTag();
        }
        viewHolder.locationName.setText(location.getFormattedAddress());

        // An anonymous class may only capture effectively final locals, and convertView is
        // reassigned above, so a final copy is made.
        final View finalConvertView = convertView;
        // The listener is replaced on every bind, so a recycled row deletes the location it shows
        // now, not the one it showed before.
        viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                animateRemovingView(finalConvertView, location);
            }
        });
        // Called for fresh and recycled rows alike, after the text and the listener are set.
        initRemovedView(convertView);
        return convertView;
    }
}
