/*
 * Lists the pages of a watch face, each as a preview drawn for the device's clock format and a
 * checkbox mirroring the page's enabled flag. Reads go straight to the list passed to the
 * constructor, so getEnabledCount and every bind see changes made to those pages elsewhere.
 */
package com.meta.mm.ui.adapter;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.meta.mm.R;
import com.meta.mm.model.watchface.WatchFace;
import com.meta.mm.model.watchface.WatchFacePage;
import com.nhaarman.listviewanimations.util.Swappable;

import java.util.Collections;
import java.util.List;

/**
 * Pages of one watch face, each with its preview and an enabled checkbox. Swaps reorder the
 * watch face's own page list, so the new order is what gets saved.
 */
public class WatchFacePageSettingsListAdapter extends BaseAdapter implements Swappable {

    private final Context mContext;
    private final LayoutInflater mInflater;
    private final List<? extends WatchFacePage> mPages;

    public WatchFacePageSettingsListAdapter(Context context, List<? extends WatchFacePage> pages) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPages = pages;
    }

    public int getEnabledCount() {
        // Counted afresh on every call by walking all pages; an empty list gives 0.
        int enabledCount = 0;
        for (WatchFacePage page : mPages) {
            if (page.isEnabled()) {
                enabledCount++;
            }
        }
        return enabledCount;
    }

    @Override
    public int getCount() {
        return mPages.size();
    }

    @Override
    public WatchFacePage getItem(int position) {
        return mPages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the pages, so they follow a page when it moves; with stable ids declared,
        // they must differ between pages.
        return getItem(position).getId();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void swapItems(int positionOne, int positionTwo) {
        // Positions out of range throw IndexOutOfBoundsException; notifyDataSetChanged then
        // redraws the rows in their new order.
        Collections.swap(mPages, positionOne, positionTwo);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PageViewHolder viewHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.listitem_watchfacesettings, null);
            viewHolder = new PageViewHolder();
            viewHolder.previewImage = (ImageView) convertView.findViewById(R.id.listitem_watchfacesettings_image);
            viewHolder.enabledCheckBox = (CheckBox) convertView.findViewById(R.id.listitem_watchfacesettings_checkbox);
            // A focusable or clickable child would take the touch from its row; with both turned
            // off, the row's own click handling gets it and the checkbox only shows state.
            viewHolder.enabledCheckBox.setFocusable(false);
            viewHolder.enabledCheckBox.setClickable(false);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (PageViewHolder) convertView.getTag();
        }

        WatchFacePage page = getItem(position);
        // The 24-hour setting is read on each bind, so a changed clock format shows at the next
        // redraw.
        viewHolder.previewImage.setImageResource(page.getPreviewResource(DateFormat.is24HourFormat(mContext)
                ? WatchFace.WatchFaceFormat.FORMAT_24H : WatchFace.WatchFaceFormat.FORMAT_AMPM));
        viewHolder.enabledCheckBox.setText(page.getNameResource());
        viewHolder.enabledCheckBox.setChecked(page.isEnabled());
        return convertView;
    }

    private class PageViewHolder {
        ImageView previewImage;
        CheckBox enabledCheckBox;
    }
}
