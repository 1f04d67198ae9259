/*
 * Animates a view's layout height linearly between two values, optionally fading another view's
 * background alpha at the same rate. Every frame writes the height into the view's current layout
 * parameters and requests a layout. At the final frame both values are set exactly, so the view
 * ends at the precise target height.
 */
package com.meta.mm.ui.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;

public class VerticallyExpandCollapseAnimation extends Animation {
    private final int mEndHeight;
    private final int mInitialHeight;
    private final View mViewToAnimate;

    private final int mTargetAlpha;
    private final int mInitialAlpha;
    private final View mViewToChangeColor;

    public VerticallyExpandCollapseAnimation(View v, int initialHeight, int targetHeight, long duration, Interpolator interpolator) {
        setDuration(duration);
        setInterpolator(interpolator);
        mViewToAnimate = v;
        mInitialHeight = initialHeight;
        mEndHeight = targetHeight;

        // The start height takes effect immediately on construction; the view needs layout
        // parameters at this point.
        mViewToAnimate.getLayoutParams().height = mInitialHeight;
        
        // No colour view means the alpha values are ignored, since each frame checks for null
        // first.
        mViewToChangeColor = null;
        mTargetAlpha = 0;
        mInitialAlpha = 0;
    }
    
    public VerticallyExpandCollapseAnimation(View v, int initialHeight, int targetHeight, long duration, View viewToChangeBackgroundColor, int initialAlpha, int targetAlpha, Interpolator interpolator) {
        setDuration(duration);
        setInterpolator(interpolator);
        mViewToAnimate = v;
        mInitialHeight = initialHeight;
        mEndHeight = targetHeight;

        mViewToAnimate.getLayoutParams().height = mInitialHeight;
        
        mViewToChangeColor = viewToChangeBackgroundColor;
        mTargetAlpha = targetAlpha;
        mInitialAlpha = initialAlpha;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        if (interpolatedTime < 1.0f) {
            // Example: from 200 to 0 at interpolated time 0.25 gives 200 + (-200 × 0.25) = 150;
            // the cast truncates toward zero.
            mViewToAnimate.getLayoutParams().height = (int) (mInitialHeight + (mEndHeight - mInitialHeight) * interpolatedTime);
            if (mViewToChangeColor != null) {
                // Alpha follows the same linear rule and should stay within the drawable range of
                // 0 to 255.
                mViewToChangeColor.getBackground().setAlpha((int) (mInitialAlpha + (mTargetAlpha - mInitialAlpha) * interpolatedTime));
            }
        } else {
            // The last frame sets exact values, removing any rounding left by earlier frames.
            mViewToAnimate.getLayoutParams().height = mEndHeight;
            if (mViewToChangeColor != null) {
                mViewToChangeColor.getBackground().setAlpha(mTargetAlpha);
            }
        }
        // The new height is only applied once a layout pass runs.
        mViewToAnimate.requestLayout();
    }
}
