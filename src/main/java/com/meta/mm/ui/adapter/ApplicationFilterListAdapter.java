/*
 * Shows installed packages as checkable rows, each with its icon and label. The adapter stores no
 * selection: every bind asks the ApplicationCheckboxEnabledChecker from the constructor whether a
 * row is checked. Icons and labels are fetched from the application controller each time a row is
 * bound. Row ids are just positions.
 */
package com.meta.mm.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.meta.mm.R;
import com.meta.mm.controller.ApplicationController;
import com.meta.mm.controller.impl.ApplicationControllerImpl;
import com.meta.mm.utils.UIUtils;

import java.util.List;

public class ApplicationFilterListAdapter extends BaseAdapter {

    private Context mContext;

    private ApplicationController mApplicationController;

    private LayoutInflater mInflater;

    private List<PackageInfo> mApplicationList;
    private ApplicationCheckboxEnabledChecker mApplicationCheckboxEnabledChecker;
    private int mDrawablePadding;
    private int mIconSize;

    /**
     * Works out the icon padding and the 40dp icon size in pixels once, so getView does not repeat
     * this for each row.
     */
    public ApplicationFilterListAdapter(Activity context, ApplicationCheckboxEnabledChecker applicationCheckboxEnabledChecker) {
        mContext = context;
        mApplicationController = ApplicationControllerImpl.getInstance(context.getApplicationContext());
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDrawablePadding = mContext.getResources().getDimensionPixelSize(R.dimen.double_pad);
        mIconSize = (int) UIUtils.dpToPixel(40, mContext);
        mApplicationCheckboxEnabledChecker = applicationCheckboxEnabledChecker;
    }

    public void setApplicationList(List<PackageInfo> applicationList) {
        mApplicationList = applicationList;
        notifyDataSetChanged();
    }

    public void clear() {
        // Needs a list set earlier through setApplicationList. Because the list is held by
        // reference, this empties the caller's list.
        mApplicationList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mApplicationList != null ? mApplicationList.size() : 0;
    }

    @Override
    public PackageInfo getItem(int position) {
        return mApplicationList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids move when the list changes, and hasStableIds keeps its
        // default.
        return position;

    }

    /**
     * Off by default. When on, every bound row fades in over 50 ms, including recycled rows.
     */
    private boolean mCanAnimate;

    public void setCanAnimate(boolean canAnimate) {
        mCanAnimate = canAnimate;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ApplicationViewHolder viewHolder;
        // Inflates and caches the text view only for new rows. Recycled rows get their holder back
        // from the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.listitem_checkbox, null);

            viewHolder = new ApplicationViewHolder();
            viewHolder.applicationName = (CheckedTextView) convertView.findViewById(R.id.listitem_checkbox_text);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ApplicationViewHolder) convertView.getTag();
        }

        PackageInfo packageInfo = mApplicationList.get(position);

        Drawable appIcon = mApplicationController.getApplicationIconDrawable(packageInfo);
        // setCompoundDrawables draws the drawable using its bounds, so the icon is forced to a
        // square of mIconSize pixels whatever its own size.
        appIcon.setBounds(0, 0, mIconSize, mIconSize);

        viewHolder.applicationName.setCompoundDrawables(appIcon, null, null, null);
        viewHolder.applicationName.setCompoundDrawablePadding(mDrawablePadding);
        viewHolder.applicationName.setText(mApplicationController.getLabelForApplication(packageInfo));
        // The checked state is worked out again on every bind, so a recycled row does not keep the
        // state of the package it showed before.
        viewHolder.applicationName.setChecked(mApplicationCheckboxEnabledChecker.shouldBeChecked(packageInfo));

        if (mCanAnimate) {
            convertView.setAlpha(0.0f);
            convertView.animate().alpha(1f).setDuration(50).start();
        }

        return convertView;
    }

    private class ApplicationViewHolder {
        CheckedTextView applicationName;
    }

    /**
     * Decides the checked state of a package each time its row is bound.
     */
    public interface ApplicationCheckboxEnabledChecker {
        boolean shouldBeChecked(PackageInfo pkg);
    }
}
