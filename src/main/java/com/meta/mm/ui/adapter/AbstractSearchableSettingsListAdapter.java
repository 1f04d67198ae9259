/*
 * Adds drag reordering and row animations to the searchable list adapter. swapItems exchanges two
 * entries in the shared list and refreshes the list. animateInitializingView fades rows in with a
 * delay that grows with position, unless that is turned off. animateRemovingView slides a row off
 * the screen and only reports the item to the remove listener once the slide ends, so the listener
 * must be set before a removal animation starts. initRemovedView undoes the slide on views that
 * are shown again.
 */
package com.meta.mm.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.animation.AnticipateInterpolator;

import com.meta.mm.model.search.Searchable;
import com.meta.mm.utils.UIUtils;
import com.nhaarman.listviewanimations.util.Swappable;

import java.util.Collections;

public abstract class AbstractSearchableSettingsListAdapter<T extends Searchable> extends AbstractSearchableListAdapter<T> implements Swappable {

    protected OnSettingsItemRemoveClickListener mOnSettingsItemRemoveClickListener;

    /**
     * On by default. setCanAnimateInitializedViews(false) turns off the fade-in for later rows.
     */
    private boolean mCanAnimate = true;

    protected AbstractSearchableSettingsListAdapter(Context context) {
        super(context);
    }

    public void setOnSettingsItemRemoveClickListener(OnSettingsItemRemoveClickListener onSettingsItemRemoveClickListener) {
        mOnSettingsItemRemoveClickListener = onSettingsItemRemoveClickListener;
    }

    public void setCanAnimateInitializedViews(boolean canAnimate) {
        mCanAnimate = canAnimate;
    }

    @Override
    public void swapItems(int fromPosition, int toPosition) {
        // Needs a list that was set earlier and two positions inside it. Collections.swap throws
        // for an index out of range.
        Collections.swap(mSearchItemList, fromPosition, toPosition);
        notifyDataSetChanged();
    }

    // Prepares a view to be re-displayed after it was animated away.
    protected void initRemovedView(View viewToRestart) {
        // A removed row was moved by a full screen width, so a reused view must be moved back or
        // it stays off screen.
        viewToRestart.setTranslationX(0.0f);
    }

    // Animate the initialization of a view.
    protected void animateInitializingView(View viewToAnimate, int position) {
        if (mCanAnimate) {
            viewToAnimate.setAlpha(0.0f);
            // The start delay is position times 100 ms, so row 3 starts 300 ms after row 0 and
            // later rows wait longer.
            viewToAnimate.animate()
                .setDuration(mContext.getResources().getInteger(android.R.integer.config_longAnimTime)).alpha(1f).setStartDelay(position * 100).start();
        }

    }

    protected void animateRemovingView(View viewToAnimate, final Searchable toBeDeletedItemAfterAnimation) {
        // Moving by the screen width pushes the row fully past the right edge.
        // AnticipateInterpolator pulls it back slightly before it moves.
        viewToAnimate.animate().setDuration(mContext.getResources().getInteger(android.R.integer.config_mediumAnimTime))
            .setInterpolator(new AnticipateInterpolator()).translationX(UIUtils.getScreenWidth(mContext)).withEndAction(new Runnable() {
                @Override
                public void run() {
                    // Called only when the animation ends, so the item is reported after it has
                    // left the screen. Needs a listener set through
                    // setOnSettingsItemRemoveClickListener.
                    mOnSettingsItemRemoveClickListener.onSettingsItemRemoveClicked(toBeDeletedItemAfterAnimation);

                }
            }).start();
    }

    /**
     * Callback to notify the caller about a click event on the remove button of
     * a setting item.
     */
    public interface OnSettingsItemRemoveClickListener {
        /**
         * Receives the item that was passed to animateRemovingView.
         */
        void onSettingsItemRemoveClicked(Searchable item);
    }
}
