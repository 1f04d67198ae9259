/*
 * Button subclass that shrinks while pressed, draws its text in bundled font assets and can repeat
 * a short pulse. A touch listener scales the view down on press and back on release or cancel. The
 * pulse is an AnimatorSet that startStopButtonAnimation rebuilds whenever visibility, attachment
 * or the enablePulse flag changes. The set restarts itself from its end listener, so the flag, the
 * visibility and the field holding the current set together decide whether pulsing goes on.
 */
package com.meta.mm.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;

import com.meta.mm.R;

public class AnimatedButton extends Button {

    /**
     * Built once and reused by every touch: overshoot for the press, deceleration for the release.
     */
    private DecelerateInterpolator mDecelerator = new DecelerateInterpolator();
    private OvershootInterpolator mOvershooter = new OvershootInterpolator();
    /**
     * The current pulse set, or null before the first start and after detaching. The end listener
     * restarts only the set held here.
     */
    private AnimatorSet mAnimatorSet;
    private boolean mEnablePulse;

    private OnTouchListener mOnTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Press and release each animate to an absolute scale with the view's property
            // animator, using the platform short animation time. A release during the press
            // animation heads back to 1 from wherever the scale is.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                animate().setInterpolator(mOvershooter)
                        .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                        .scaleX(0.9f).scaleY(0.9f);

            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                animate().setInterpolator(mDecelerator)
                         .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                         .scaleX(1f).scaleY(1f);
            }

            // Returning false leaves the event unconsumed, so the button still handles it itself,
            // clicks included.
            return false;
        }
    };

    public AnimatedButton(Context context) {
        this(context, null);
    }

    public AnimatedButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnimatedButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Default style attribute and resource are both 0, so enablePulse comes only from the XML
        // attributes and the theme, and is false when absent. The array is recycled in finally
        // even if reading fails.
        TypedArray a = context.getTheme().obtainStyledAttributes(
            attrs,
            R.styleable.AnimatedButton,
            0, 0);

        try {
            // enablePulse is the first attribute of the AnimatedButton styleable.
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
    public void setTypeface(Typeface tf, int style) {
        // The tf argument is ignored. BOLD loads the medium asset, and every other style, ITALIC
        // and BOLD_ITALIC included, falls through to the regular asset.
        switch(style) {
            case Typeface.BOLD: {
                super.setTypeface(
                    Typeface.createFromAsset(
                        getContext().getAssets(),
                        "fonts/Geogtq-Md.otf"
                    )
                );
            } break;
            case Typeface.NORMAL:
            default: {
                super.setTypeface(
                    Typeface.createFromAsset(
                        getContext().getAssets(),
                        "fonts/Geogtq-Rg.otf"
                    )
                );
            } break;
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Visibility is compared before and after super, so a repeated call with the same value
        // neither restarts nor cancels the pulse.
        int currentVisibility = this.getVisibility();
        super.setVisibility(visibility);

        if(currentVisibility != getVisibility()) {
            startStopButtonAnimation();
        }
    }

    /**
     * Builds a fresh set and stores it in mAnimatorSet, replacing any earlier one. A cycle is a
     * 1000 ms start delay, then 200 ms of scaling 1.0 to 0.95 to 1.0 on both axes. The delay
     * applies on every start, so restarts give one pulse about every 1200 ms.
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
                // cancel() also ends the set and arrives here. This check keeps a hidden,
                // disabled or detached button, or a replaced set, from pulsing again.
                if(animation == mAnimatorSet &&
                   getVisibility() == View.VISIBLE &&
                   mEnablePulse) {
                    mAnimatorSet.start();
                }
            }
        });
    }

    private void startStopButtonAnimation() {
        // Starting always builds a new set, so an older set no longer equals mAnimatorSet and its
        // listener will not restart it.
        final boolean startAnimation = (getVisibility() == View.VISIBLE && mEnablePulse);
        if (startAnimation) {
            createPulseAnimations();
            mAnimatorSet.start();
        } else if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startStopButtonAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mAnimatorSet != null) {
            // The field is cleared before cancel(). The end listener that cancel triggers then
            // fails its identity check, so the pulse does not restart after detaching.
            final AnimatorSet animatorSet = mAnimatorSet;
            mAnimatorSet = null;
            animatorSet.cancel();
        }
    }

    /**
     * Sets the flag and reevaluates at once. While the button is visible, each call builds and
     * starts a new set.
     */
    public void startPulse() {
        mEnablePulse = true;
        startStopButtonAnimation();
    }

    /**
     * Clearing the flag cancels the current set, and its end listener then declines to restart it.
     */
    public void disablePulse() {
        mEnablePulse = false;
        startStopButtonAnimation();
    }
}
