/*
 * ImageButton with the same press scaling and optional repeating pulse, gated on window attachment
 * through mAttached. Attach and detach set that flag and then reevaluate the pulse. The end
 * listener restarts the set only while the view is visible, pulse-enabled and attached.
 */
package com.meta.mm.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageButton;

import com.meta.mm.R;

public class AnimatedImageButton extends ImageButton {

    private DecelerateInterpolator mDecelerator = new DecelerateInterpolator();
    private OvershootInterpolator mOvershooter = new OvershootInterpolator();
    private AnimatorSet mAnimatorSet;
    private boolean mEnablePulse;
    /**
     * True between onAttachedToWindow and onDetachedFromWindow. While it is false, a reevaluation
     * can only cancel, so the constructor's posted call starts nothing if it runs before
     * attachment.
     */
    private boolean mAttached;

    private OnTouchListener mOnTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                animate().setInterpolator(mOvershooter)
                         .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                         .scaleX(0.9f)
                         .scaleY(0.9f);

            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                animate().setInterpolator(mDecelerator)
                         .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                         .scaleX(1f)
                         .scaleY(1f);
            }

            // Returning false keeps the press scaling apart from the button's own handling of the
            // event.
            return false;
        }
    };

    public AnimatedImageButton(Context context) {
        this(context, null);
    }

    public AnimatedImageButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnimatedImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Reads the pulse flag from the AnimatedButton styleable, so both button types share the
        // enablePulse attribute. When it is absent, the flag is false.
        TypedArray a = context.getTheme().obtainStyledAttributes(
            attrs,
            R.styleable.AnimatedButton,
            0, 0);

        try {
            mEnablePulse = a.getBoolean(R.styleable.AnimatedButton_enablePulse, false);
        } finally {
            a.recycle();
        }

        setOnTouchListener(mOnTouchListener);

        // Post an animation start/stop, in case the button starts invisible.
        post(new Runnable() {
            @Override
            public void run() {
                startStopButtonAnimation();
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The flag is set before reevaluating; otherwise the attach could never start the pulse.
        mAttached = true;
        startStopButtonAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing the flag first makes startStopButtonAnimation cancel. The end listener that
        // cancel triggers then sees mAttached false and does not restart. The set stays in the
        // field, and the next start builds a new one anyway.
        mAttached = false;
        startStopButtonAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    public void setVisibility(int visibility) {
        int currentVisibility = this.getVisibility();
        super.setVisibility(visibility);

        // Only a real change reevaluates; setting the same visibility leaves a running pulse
        // alone.
        if(currentVisibility != getVisibility()) {
            startStopButtonAnimation();
        }
    }

    /**
     * Same timing as the text button: a 1000 ms delay, then 200 ms scaling to 0.95 and back,
     * repeated by the end listener.
     */
    private void createPulseAnimations() {
        final Interpolator interpolator = new AccelerateDecelerateInterpolator();

        final ObjectAnimator scaleX = ObjectAnimator.ofFloat(this, View.SCALE_X, 1.0f, 0.95f, 1.0f);
        final ObjectAnimator scaleY = ObjectAnimator.ofFloat(this, View.SCALE_Y, 1.0f, 0.95f, 1.0f);

        mAnimatorSet = new AnimatorSet();
        mAnimatorSet.playTogether(scaleX, scaleY);
        mAnimatorSet.setStartDelay(1000);
        mAnimatorSet.setDuration(200);
        mAnimatorSet.setInterpolator(interpolator);

        mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Restarts whichever set mAnimatorSet holds now, and the start delay is applied
                // again on each start.
                if(getVisibility() == View.VISIBLE &&
                   mEnablePulse && mAttached) {
                    mAnimatorSet.start();
                }
            }
        });
    }

    private void startStopButtonAnimation() {
        // Runs only while attached, VISIBLE and enabled. With no pulse built yet, there is nothing to
        // cancel.
        final boolean startAnimation = (mAttached && getVisibility() == View.VISIBLE && mEnablePulse);
        if (startAnimation) {
            createPulseAnimations();
            mAnimatorSet.start();
        } else if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
        }
    }
}
