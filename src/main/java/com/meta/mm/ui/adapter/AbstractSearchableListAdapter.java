/*
 * Backs a list view with a list of Searchable items and provides the count, the items and their
 * ids from that list, while subclasses build the row views. Each call to notifyDataSetChanged,
 * whether it comes from setListItems, clear or a subclass, first notifies the attached views and
 * then calls the optional OnDataSetChangedListener. A list that was never set acts as empty for
 * the count but not for getItem.
 */
package com.meta.mm.ui.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import com.meta.mm.model.search.Searchable;

import java.util.List;

public abstract class AbstractSearchableListAdapter<T extends Searchable> extends BaseAdapter {

    protected Context mContext;
    protected List<T> mSearchItemList;

    protected OnDataSetChangedListener mOnDataSetChangedListener;

    protected AbstractSearchableListAdapter(Context context) {
        mContext = context;
    }

    public void setOnDataSetChangedListener(OnDataSetChangedListener onDataSetChangedListener) {
        mOnDataSetChangedListener = onDataSetChangedListener;
    }

    /**
     * Holds the caller's list by reference, so a later clear also empties the caller's list.
     */
    public void setListItems(List<T> listItems) {
        mSearchItemList = listItems;
        notifyDataSetChanged();
    }

    public List<T> getListItems() {
        return mSearchItemList;
    }

    public void clear() {
        if (mSearchItemList != null) {
            mSearchItemList.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Before any list is set, this reports zero rows instead of failing.
        return mSearchItemList != null ? mSearchItemList.size() : 0;
    }

    @Override
    public T getItem(int position) {
        return mSearchItemList.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // Final, so each subclass keeps the item's own id, and hasStableIds below depends on that
        // id.
        return getItem(position).getId();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Runs after the base notification, so the listener sees the views already told about the
        // change.
        if (mOnDataSetChangedListener != null) {
            mOnDataSetChangedListener.onDataSetChanged();
        }
    }

    /**
     * Callback for changes of the data set.
     */
    public interface OnDataSetChangedListener {
        /**
         * Will be executed when notifyDataSetChanged is being called and after
         * it.
         */
        void onDataSetChanged();
    }
}
