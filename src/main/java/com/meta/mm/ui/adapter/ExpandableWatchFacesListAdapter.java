/*
 * Shows each watch face as a group with exactly one child, which holds its description. The group
 * row has a checkbox. A click is passed to the listener, and if the listener returns false the box
 * is set back. onGroupExpanded collapses the last group it expanded, so normally only one
 * description is open. The watch face controller decides which faces get the new marker.
 */
package com.meta.mm.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.meta.mm.R;
import com.meta.mm.controller.WatchFaceController;
import com.meta.mm.controller.impl.WatchFaceControllerImpl;
import com.meta.mm.model.watchface.WatchFace;
import com.meta.mm.utils.LogUtils;

import java.util.List;

public class ExpandableWatchFacesListAdapter extends BaseExpandableListAdapter {

    private final String TAG = LogUtils.makeLogTag(this.getClass());

    private List<WatchFace> mWatchFaces;

    private LayoutInflater mInflater;

    private WatchFaceController mWatchFaceController;

    private OnWatchFaceCheckedListener mOnWatchFaceCheckedListener;

    private ExpandableListView mExpandableListView;
    /**
     * Starts at Integer.MIN_VALUE to mean no group has been expanded through onGroupExpanded yet.
     */
    private int mLastExpandedGroupPosition;

    public ExpandableWatchFacesListAdapter(Context ctx, OnWatchFaceCheckedListener onWatchFaceCheckedListener, ExpandableListView expandableListView) {
        mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mWatchFaceController = WatchFaceControllerImpl.getInstance(ctx.getApplicationContext());
        mOnWatchFaceCheckedListener = onWatchFaceCheckedListener;
        mExpandableListView = expandableListView;
        mLastExpandedGroupPosition = Integer.MIN_VALUE;
    }

    /**
     * Does not call notifyDataSetChanged, so the caller must refresh the list itself before a new
     * list is shown.
     */
    public void setWatchFaces(List<WatchFace> newWatchFaceSetup) {
        mWatchFaces = newWatchFaceSetup;
    }

    @Override
    public int getGroupCount() {
        return mWatchFaces != null ? mWatchFaces.size() : 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each watch face has exactly one child, its description row.
        return 1;
    }

    @Override
    public WatchFace getGroup(int groupPosition) {
        return mWatchFaces.get(groupPosition);
    }

    @Override
    public WatchFace getChild(int groupPosition, int childPosition) {
        // The child is the same watch face as its group. childPosition is ignored.
        return mWatchFaces.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return mWatchFaces.get(groupPosition).getId();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child id is the group's id, since each group has only the one child.
        return mWatchFaces.get(groupPosition).getId();
    }

    @Override
    public boolean hasStableIds() {
        // Stable because the ids come from each watch face's getId and not from positions.
        return true;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup viewGroup) {
        WatchFaceViewHolder viewHolder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.listitem_addwatchfaces, null);

            viewHolder = new WatchFaceViewHolder();
            viewHolder.watchFaceName = (TextView) convertView.findViewById(R.id.listitem_addwatchfaces_name);
            viewHolder.watchFaceIcon = (ImageView) convertView.findViewById(R.id.listitem_addwatchfaces_icon);
            viewHolder.checkbox = (CheckBox) convertView.findViewById(R.id.listitem_addwatchfaces_checkbox);
            viewHolder.newTextView = convertView.findViewById(R.id.listitem_addwatchfaces_newindicator);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (WatchFaceViewHolder) convertView.getTag();
        }

        final WatchFace watchFace = mWatchFaces.get(groupPosition);

        viewHolder.watchFaceName.setText(watchFace.getName());
        viewHolder.watchFaceIcon.setImageResource(watchFace.getLogoOutlineResource());
        viewHolder.checkbox.setChecked(watchFace.isEnabled());

        // GONE removes the marker's space, so rows that are not new do not leave a gap.
        if (mWatchFaceController.isNewWatchFace(watchFace)) {
            viewHolder.newTextView.setVisibility(View.VISIBLE);
        }
        else {
            viewHolder.newTextView.setVisibility(View.GONE);
        }
        
        final CheckBox checkBox = viewHolder.checkbox;
        // A new listener is attached on each bind, so a recycled row reports the watch face it
        // shows now, not the one it showed before.
        viewHolder.checkbox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
               // When this runs, the CheckBox has already toggled itself. For example, an
               // unchecked box becomes checked, the listener returns false, and the line below
               // unchecks it again.
               boolean allowToProceed =  mOnWatchFaceCheckedListener.onWatchFaceChecked(watchFace);
               
               // Revert the checkbox when the listener rejects the change
               if(!allowToProceed){
                   checkBox.setChecked(!checkBox.isChecked());
               }
            }
            
        });

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup viewGroup) {
        WatchFaceSubViewHolder viewHolder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.listitem_addwatchfaces_expandedview, null);

            viewHolder = new WatchFaceSubViewHolder();
            viewHolder.watchFaceDescription = (TextView) convertView.findViewById(R.id.listitem_addwatchfaces_description);
            convertView.setTag(viewHolder);
        }

        else {
            viewHolder = (WatchFaceSubViewHolder) convertView.getTag();
        }
        WatchFace watchFace = mWatchFaces.get(groupPosition);

        // The description is a string resource id, not literal text.
        viewHolder.watchFaceDescription.setText(watchFace.getDescriptionResource());

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        // The previous group is collapsed only when a different group opens. Expanding the same
        // group again leaves it as it is.
        if (groupPosition != mLastExpandedGroupPosition) {
            mExpandableListView.collapseGroup(mLastExpandedGroupPosition);
        }
        super.onGroupExpanded(groupPosition);
        // Recorded after the base call, so the next expansion knows which group to collapse.
        mLastExpandedGroupPosition = groupPosition;
    }

    private class WatchFaceViewHolder {

        ImageView watchFaceIcon;
        TextView watchFaceName;
        CheckBox checkbox;
        View newTextView;
    }

    private class WatchFaceSubViewHolder {

        TextView watchFaceDescription;

    }

     /**
      * Return true to keep the new checkbox state, or false to have the adapter set it back.
      */
     public interface OnWatchFaceCheckedListener {
         boolean onWatchFaceChecked(WatchFace watchFace);
     }
}
