/*
 * Tracks a drag in four fields: the lifted view and its position, set by the long-click listener,
 * and the finger's down point, set on each ACTION_DOWN. While a view is lifted, onTouchEvent
 * handles the events itself. It moves the view with the finger, and on release it restores the
 * view and turns the drop point into a chain of adjacent adapter swaps. Selection is kept as an
 * adapter position and applied again to the visible children after each layout.
 */
package com.meta.mm.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.nhaarman.listviewanimations.util.Swappable;

/**
 * GridView whose cells can be reordered: a long press lifts a cell, which then follows the finger
 * and is moved to the cell it is dropped on. The move is made in the adapter (which must be
 * Swappable), the dropped cell becomes the selected one and OnDropListener gets its position.
 */
public class DragAndDropGridView extends GridView {

    public interface OnDropListener {
        void onActionDrop(int toPosition);
    }

    private OnDropListener mOnDropListener;
    private int mSelectedPosition = INVALID_POSITION;
    private int mDragPosition = INVALID_POSITION;
    /**
     * Non-null exactly while a drag is in progress; onTouchEvent branches on it.
     */
    private View mDragView;
    private float mDownX;
    private float mDownY;

    public DragAndDropGridView(Context context) {
        this(context, null);
    }

    public DragAndDropGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnItemLongClickListener(new OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                startDragging(view, position);
                return true;
            }
        });
    }

    public void setOnDropListener(OnDropListener onDropListener) {
        mOnDropListener = onDropListener;
    }

    /**
     * Marks the cell at position as selected; a position outside the adapter selects nothing.
     */
    public void setSelectedItem(int position) {
        mSelectedPosition = position;
        applySelectedItem();
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        // GridView reuses child views for other positions, so the selected flag is recomputed
        // after every layout.
        applySelectedItem();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The down point is stored even when no drag is active, because a drag only starts later,
        // from the long press that began with this same down.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
            mDownY = event.getY();
        }
        if (mDragView == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // The offset is the finger position minus the down point: down at (100, 200) and a
                // move to (130, 180) shift the view by (30, -20).
                mDragView.setTranslationX(event.getX() - mDownX);
                mDragView.setTranslationY(event.getY() - mDownY);
                break;
            case MotionEvent.ACTION_UP:
                // Saved first, because stopDragging resets mDragPosition to INVALID_POSITION.
                int fromPosition = mDragPosition;
                stopDragging(event);
                moveItem(fromPosition, findDropPosition(event.getX(), event.getY()));
                break;
            case MotionEvent.ACTION_CANCEL:
                stopDragging(event);
                break;
            default:
                break;
        }
        // During a drag every event stops here and never reaches GridView, so the grid neither
        // scrolls nor sees a click.
        return true;
    }

    /**
     * Moves the item at fromPosition to toPosition, as a finished drag does.
     */
    void moveItem(int fromPosition, int toPosition) {
        // Positions out of range, equal positions, or an adapter that is not Swappable make the
        // call a no-op, with no change to the selection and no listener call.
        if (!(getAdapter() instanceof Swappable) || fromPosition == toPosition || fromPosition < 0 || toPosition < 0
                || fromPosition >= getCount() || toPosition >= getCount()) {
            return;
        }
        Swappable adapter = (Swappable) getAdapter();
        int step = toPosition > fromPosition ? 1 : -1;
        // Moves the item one step at a time: from 1 to 4 it swaps (1,2), (2,3) and (3,4), so the
        // item lands at 4 and items 2 to 4 each shift back by one.
        for (int i = fromPosition; i != toPosition; i += step) {
            adapter.swapItems(i, i + step);
        }
        setSelectedItem(toPosition);
        if (mOnDropListener != null) {
            mOnDropListener.onActionDrop(toPosition);
        }
    }

    private void startDragging(View view, int position) {
        mDragView = view;
        mDragPosition = position;
        view.setAlpha(0.7f);
        view.setScaleX(1.2f);
        view.setScaleY(1.2f);
        // Keeps ancestors such as a scroll container from taking over the moves of the drag.
        getParent().requestDisallowInterceptTouchEvent(true);
    }

    private void stopDragging(MotionEvent event) {
        mDragView.setTranslationX(0);
        mDragView.setTranslationY(0);
        mDragView.setAlpha(1.0f);
        mDragView.setScaleX(1.0f);
        mDragView.setScaleY(1.0f);
        mDragView = null;
        mDragPosition = INVALID_POSITION;
        getParent().requestDisallowInterceptTouchEvent(false);
        // Passes GridView a copy of the event as ACTION_CANCEL so it drops the pressed and
        // long-press state of the gesture; the copy is recycled after use.
        MotionEvent cancelEvent = MotionEvent.obtain(event);
        cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancelEvent);
        cancelEvent.recycle();
    }

    private int findDropPosition(float x, float y) {
        int position = pointToPosition((int) x, (int) y);
        if (position != INVALID_POSITION) {
            return position;
        }
        // A drop on a gap or outside the cells goes to the visible child whose centre is nearest,
        // compared by squared distance because a square root would not change the order. With no
        // children the result stays INVALID_POSITION, which moveItem ignores.
        float nearestDistance = Float.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float dx = x - (child.getLeft() + child.getRight()) / 2.0f;
            float dy = y - (child.getTop() + child.getBottom()) / 2.0f;
            float distance = dx * dx + dy * dy;
            if (distance < nearestDistance) {
                nearestDistance = distance;
                position = getFirstVisiblePosition() + i;
            }
        }
        return position;
    }

    private void applySelectedItem() {
        for (int i = 0; i < getChildCount(); i++) {
            // Child index i plus the first visible position gives that child's adapter position.
            getChildAt(i).setSelected(getFirstVisiblePosition() + i == mSelectedPosition);
        }
    }
}
