/*
 * Supplies one logo cell per face of a WatchFaceList and lets DragAndDropGridView reorder the
 * cells through the Swappable interface. swapItems exchanges two entries in the list from
 * getWatchfaces() and refreshes; moveItem calls it once per step to move a face several places.
 */
package com.meta.mm.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.meta.mm.R;
import com.meta.mm.model.watchface.WatchFace;
import com.meta.mm.model.watchface.WatchFaceList;
import com.nhaarman.listviewanimations.util.Swappable;

import java.util.Collections;

/**
 * Grid cells with the logo of each enabled watch face. Swaps act on the watch face list shared
 * with the gallery, so a reorder in the grid is seen by both.
 */
public class WatchFacesGridAdapter extends BaseAdapter implements Swappable {

    private final LayoutInflater mInflater;
    private final WatchFaceList mWatchFaces;

    public WatchFacesGridAdapter(Context context, WatchFaceList watchFaces) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mWatchFaces = watchFaces;
    }

    @Override
    public int getCount() {
        return mWatchFaces.size();
    }

    @Override
    public WatchFace getItem(int position) {
        return mWatchFaces.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids follow the face rather than its position, so with stable ids a cell keeps its
        // identity while swaps move it.
        return getItem(position).getId();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void swapItems(int positionOne, int positionTwo) {
        // Both positions must lie within the list, or Collections.swap throws
        // IndexOutOfBoundsException; moveItem range-checks before it calls this.
        Collections.swap(mWatchFaces.getWatchfaces(), positionOne, positionTwo);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.griditem_watchfaces, parent, false);
        }
        ((ImageView) convertView.findViewById(R.id.griditem_watch_image)).setImageResource(getItem(position).getLogoResource());
        return convertView;
    }
}
