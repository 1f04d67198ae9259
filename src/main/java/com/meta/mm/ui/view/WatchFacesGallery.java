package com.meta.mm.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;

/**
 * Gallery that reports whether a fling is in progress, reset when the fling's selection callback
 * arrives.
 */
public class WatchFacesGallery extends Gallery {

    private OnItemSelectedListener mOnItemSelectedListener;
    private boolean mIsFlinging;

    public WatchFacesGallery(Context context) {
        this(context, null);
    }

    public WatchFacesGallery(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WatchFacesGallery(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {

        isInEditMode();

        // Called on super because the override below throws. With this off, selection callbacks
        // come only once a fling settles, which is when mIsFlinging is cleared.
        super.setCallbackDuringFling(false);

        // internal listener that resets the fling state and forwards to the custom listener
        super.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View v,
                    int position,
                    long id) {
                // Cleared before forwarding, so the outside listener already sees isFlinging() as
                // false.
                mIsFlinging = false;

                if (mOnItemSelectedListener != null) {
                    mOnItemSelectedListener.onItemSelected(parent, v, position, id);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                mIsFlinging = false;

                if (mOnItemSelectedListener != null) {
                    mOnItemSelectedListener.onNothingSelected(parent);
                }

            }
        });
    }

    @Override
    public void setCallbackDuringFling(boolean enabledCallbackDuringFling) {
        // Turning callbacks during fling back on would fire selection mid-fling and clear
        // mIsFlinging too early.
        throw new IllegalStateException("Not allowed to use this function in custom WatchFacesGallery view");
    }

    /*
     * Stores the listener instead of replacing the internal one, which is
     * needed to track the fling state.
     */
    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.mOnItemSelectedListener = listener;
    }

    /**
     * IMPORTANT: Override onFling so we can know if we are flinging or not.<br>
     * <b>If you override this function make sure you call<br>
     * <pre>
     * <code>
     * super.onFling()
     * </code>
     * </pre>
     * <br>
     * or isFlinging() won't work!
     * </b>
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
        mIsFlinging = true;
        return super.onFling(e1, e2, velocityX, velocityY);
    }

    /**
     * True from onFling until the next onItemSelected or onNothingSelected callback.
     */
    public boolean isFlinging() {
        return this.mIsFlinging;
    }

}
