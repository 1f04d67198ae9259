package com.meta.mm.ui.adapter;

import android.widget.AbsListView;

/**
 * Scroll listener with empty callbacks, so subclasses override only the ones they need.
 */
public class OnScrollListenerAdapter implements AbsListView.OnScrollListener {

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
