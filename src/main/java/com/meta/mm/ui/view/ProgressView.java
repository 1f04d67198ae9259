/*
 * A spinner that holds a single ImageView showing icon_waiting. The image rotates 0 to 360 degrees
 * every 3 seconds, without end, whenever the view is visible. The running animator is kept in the
 * image view's tag, which lets setVisibility, window attach and window detach all start or cancel
 * it. Because the constructor already starts it for a visible view, the spin begins before the
 * view is attached.
 */
package com.meta.mm.ui.view;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.meta.mm.R;

public class ProgressView extends FrameLayout {

    // reusable overshooter interpolator
    private static final Interpolator sOvershooter = new OvershootInterpolator();

    /**
     * Its tag holds the current ObjectAnimator, which is the only reference kept to the running
     * animation.
     */
    private ImageView mAnimatedImageView;

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    /*
     * Override to show/hide the animation
     */
    @Override
    public void setVisibility(int visibility) {
        // The requested visibility is passed on directly, so hiding this view stops the spin even
        // though the parent's visibility is never checked.
        super.setVisibility(visibility);
        startStopAnimation(visibility);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts the spin on reattach, because detaching cancels it.
        startStopAnimation(getVisibility());
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cancels the infinite animator so it does not keep running after the view has left the
        // window.
        stopAnimation();
        super.onDetachedFromWindow();
    }

    /*
     * private methods
     */
    private void initView(Context context) {
        // create child imageView
        mAnimatedImageView = new ImageView(context);
        mAnimatedImageView.setImageResource(R.drawable.icon_waiting);
        addView(mAnimatedImageView);

        // start animation according to visibility
        startStopAnimation(getVisibility());
    }

    private void startStopAnimation(int visibility) {

        // Only VISIBLE starts the rotation; INVISIBLE and GONE both stop it.
        if (visibility == FrameLayout.VISIBLE) {
            rotateImageView();
        } else {
            stopAnimation();
        }

    }

    private void rotateImageView() {
        // Cancelling first stops two animators from stacking on the rotation when this runs again,
        // for example from the constructor and then from onAttachedToWindow.
        stopAnimation();
        // animate the imageview rotation
        ObjectAnimator animation = ObjectAnimator.ofFloat(mAnimatedImageView,
                View.ROTATION, 0f, 360f);
        animation.setDuration(3000l);
        animation.setRepeatCount(ValueAnimator.INFINITE);
        animation.setRepeatMode(ValueAnimator.RESTART);
        // The overshoot carries each turn past 360 degrees before it settles. RESTART jumps back
        // to 0, which looks the same as 360.
        animation.setInterpolator(sOvershooter);
        animation.start();

        // set animation to imageview tag
        mAnimatedImageView.setTag(animation);
    }

    private void stopAnimation() {
        // The instanceof check also covers a null tag before the first start. cancel leaves the
        // image at its current angle.
        if (mAnimatedImageView.getTag() instanceof ObjectAnimator) {
            ((ObjectAnimator) mAnimatedImageView.getTag()).cancel();
        }
    }

}
