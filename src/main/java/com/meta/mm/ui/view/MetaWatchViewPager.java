package com.meta.mm.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.meta.mm.R;

/**
 * ViewPager whose page swiping can be switched off from XML; swiping is on unless the attribute
 * says otherwise.
 */
public class MetaWatchViewPager extends ViewPager {

    private boolean mSwipingEnabled;

    public MetaWatchViewPager(Context context) {
        this(context, null);
    }

    public MetaWatchViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.MetaWatchViewPager, 0, 0);

        // enableSwiping is the first attribute of the styleable, and the typed array is recycled even if
        // reading it throws.
        try {

            // first attribute of the MetaWatchViewPager styleable
            mSwipingEnabled = typedArray
                    .getBoolean(R.styleable.MetaWatchViewPager_enableSwiping, true);

        } finally {

            typedArray.recycle();

        }

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        // Never allow swiping if mSwipingEnabled is false
        if (mSwipingEnabled) {
            return super.onInterceptTouchEvent(event);
        }

        // Returning false leaves touches to the child views instead of starting a page drag.
        return false;

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Never allow swiping if mSwipingEnabled is false
        if (mSwipingEnabled) {
            return super.onTouchEvent(event);
        }

        // Consume the event while swiping is disabled
        return true;

    }

}
