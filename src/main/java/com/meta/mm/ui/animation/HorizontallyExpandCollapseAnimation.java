/*
 * Animates a view's layout width linearly from a start value to an end value, optionally fading a
 * second view's background alpha in step. Each frame writes the new width into the view's existing
 * layout parameters and requests a layout. The last frame snaps to the exact targets, so
 * truncation cannot leave the view short.
 */
package com.meta.mm.ui.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;

public class HorizontallyExpandCollapseAnimation extends Animation {
    private final int mEndWidth;
    private final int mInitialWidth;
    private final View mViewToAnimate;

    private final int mTargetAlpha;
    private final int mInitialAlpha;
    private final View mViewToChangeColor;

    public HorizontallyExpandCollapseAnimation(View v, int initialWidth, int targetWidth, long duration, Interpolator interpolator) {
        setDuration(duration);
        setInterpolator(interpolator);
        mViewToAnimate = v;
        mInitialWidth = initialWidth;
        mEndWidth = targetWidth;

        // The start width is applied at construction, so the view jumps to it before the animation
        // begins; the view must already have layout parameters.
        mViewToAnimate.getLayoutParams().width = mInitialWidth;
        
        // With no colour view the alpha fields stay zero and are never read, because
        // applyTransformation checks for null.
        mViewToChangeColor = null;
        mTargetAlpha = 0;
        mInitialAlpha = 0;
    }
    
    public HorizontallyExpandCollapseAnimation(View v, int initialWidth, int targetWidth, long duration, View viewToChangeBackgroundColor, int initialAlpha, int targetAlpha, Interpolator interpolator) {
        setDuration(duration);
        setInterpolator(interpolator);
        mViewToAnimate = v;
        mInitialWidth = initialWidth;
        mEndWidth = targetWidth;

        mViewToAnimate.getLayoutParams().width = mInitialWidth;
        
        mViewToChangeColor = viewToChangeBackgroundColor;
        mTargetAlpha = targetAlpha;
        mInitialAlpha = initialAlpha;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        if (interpolatedTime < 1.0f) {
            // Example: from 0 to 300 at interpolated time 0.5 gives a width of 150; the int cast
            // drops any fraction.
            mViewToAnimate.getLayoutParams().width = (int) (mInitialWidth + (mEndWidth - mInitialWidth) * interpolatedTime);
            if (mViewToChangeColor != null) {
                // Drawable alpha runs from 0 to 255, so both alpha arguments belong in that range.
                mViewToChangeColor.getBackground().setAlpha((int) (mInitialAlpha + (mTargetAlpha - mInitialAlpha) * interpolatedTime));
            }
        } else {
            // Exact end values here undo the truncation of the in-between frames.
            mViewToAnimate.getLayoutParams().width = mEndWidth;
            if (mViewToChangeColor != null) {
                mViewToChangeColor.getBackground().setAlpha(mTargetAlpha);
            }
        }
        // Without requestLayout the changed width would not be measured and drawn.
        mViewToAnimate.requestLayout();
    }
}
