/*
 * Shows calendars as checkable rows, each with its name. The checked state comes straight from
 * each calendar's enabled flag. Row views are recycled through a view holder, and an optional
 * fade-in runs on every bind.
 */
package com.meta.mm.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.meta.mm.R;
import com.meta.mm.model.calendar.Calendar;

import java.util.List;

public class CalendarListAdapter extends BaseAdapter {

    private Context mContext;

    private LayoutInflater mInflater;

    private List<Calendar> mCalendarList;

    public CalendarListAdapter(Activity context) {
        mContext = context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setCalendarList(List<Calendar> calendarList) {
        mCalendarList = calendarList;
        notifyDataSetChanged();
    }

    public void clear() {
        // Needs a list set earlier through setCalendarList. Because the list is held by reference,
        // this also empties the caller's list.
        mCalendarList.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mCalendarList != null ? mCalendarList.size() : 0;
    }

    @Override
    public Calendar getItem(int position) {
        return mCalendarList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so an id belongs to a slot rather than to a calendar.
        return position;

    }
    
    /**
     * Off by default. When on, each bound row fades in over 50 ms.
     */
    private boolean mCanAnimate;
    
    public void setCanAnimate(boolean canAnimate){
        mCanAnimate=canAnimate;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CalendarViewHolder viewHolder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.listitem_checkbox, null);

            viewHolder = new CalendarViewHolder();
            viewHolder.calendarName = (CheckedTextView) convertView.findViewById(R.id.listitem_checkbox_text);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (CalendarViewHolder) convertView.getTag();
        }

        Calendar calendar = mCalendarList.get(position);
        viewHolder.calendarName.setText(calendar.getName());
        // Set on every bind, so a recycled row shows the enabled state of the current calendar and
        // not the last one.
        viewHolder.calendarName.setChecked(calendar.isEnabled());
        
        if(mCanAnimate){
            convertView.setAlpha(0.0f);
            convertView.animate().alpha(1f).setDuration(50).start();
        }
        return convertView;
    }

    private class CalendarViewHolder {
        CheckedTextView calendarName;
    }
}
