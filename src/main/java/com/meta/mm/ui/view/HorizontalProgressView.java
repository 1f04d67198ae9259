package com.meta.mm.ui.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.meta.mm.R;
import com.meta.mm.utils.PhoneUtils;

/**
 * FrameLayout that implements an animated horizontal progress bar.
 *
 */
public class HorizontalProgressView extends FrameLayout {

    /**
     * Length in ms of one travel and fade cycle, and the base for staggering the children.
     */
    private static final int sAnimationDuration = 1000;
    private static final Interpolator sAccelerateDecelerateInterpolator =
        new AccelerateDecelerateInterpolator();

    /**
     * Creates a new <code>HorizontalProgressView</code>.
     *
     * @param context    Current context.
     */
    public HorizontalProgressView(Context context) {
        this(context, null);
    }

    /**
     * Creates a new <code>HorizontalProgressView</code>.
     *
     * @param context    Current context.
     * @param attrs      Set of attributes.
     */
    public HorizontalProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Creates a new <code>HorizontalProgressView</code>.
     *
     * @param context     Current context.
     * @param attrs       Set of attributes.
     * @param defStyle    Style.
     */
    public HorizontalProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView(context);
    }

    /**
     * {@inheritDoc}
     *
     * Called when the view visibility is modified, starts the animation
     * when the view is visible.
     */
    @Override
    public void setVisibility(int visibility) {
        int currentVisibility = this.getVisibility();
        super.setVisibility(visibility);

        // Receives the requested visibility; only a real change starts or stops the animation.
        if(currentVisibility != getVisibility()) {
            startStopAnimation(visibility);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startStopAnimation(getVisibility());
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    /**
     * Initializes the view, adding and configuring needed
     * child instances.
     *
     * @param context    Current context.
     */
    private void initView(Context context) {
        // Four images follow the same path, each offset by a quarter cycle. The second and third
        // share a drawable. All start at alpha 0 so nothing shows before the animation begins.
        ImageView imageView0 = new ImageView(context);
        imageView0.setImageResource(R.drawable.icon_horizontalprogressview_0);
        imageView0.setAlpha(0f);
        addView(imageView0);

        ImageView imageView1 = new ImageView(context);
        imageView1.setImageResource(R.drawable.icon_horizontalprogressview_1);
        imageView1.setAlpha(0f);
        addView(imageView1);

        ImageView imageView2 = new ImageView(context);
        imageView2.setImageResource(R.drawable.icon_horizontalprogressview_1);
        imageView2.setAlpha(0f);
        addView(imageView2);

        ImageView imageView3 = new ImageView(context);
        imageView3.setImageResource(R.drawable.icon_horizontalprogressview_2);
        imageView3.setAlpha(0f);
        addView(imageView3);

        // Post an animation start/stop, in case the image starts invisible.
        post(new Runnable() {
            @Override
            public void run() {
                startStopAnimation(getVisibility());
            }
        });
    }

    private void startStopAnimation(int visibility) {
        if(visibility == View.VISIBLE) {
            startAnimation();
        } else {
            stopAnimation();
        }
    }

    /**
     * Starts the animation, moving children views inside
     * the frame layout. Also being created an alpha fade
     * animation for the ongoing movement.
     */
    private void startAnimation() {
        DisplayMetrics displayMetrics = PhoneUtils.getScreenDisplayMetrics(getContext());
        // Travel is based on the screen width, not this view's width.
        int screenWidth = displayMetrics.widthPixels;

        Animator[] fadeMoveAnimatorItems = new Animator[getChildCount()];

        for (int i = 0; i < getChildCount(); ++i) {
            AnimatorSet currentFadeMoveAnimator;
            ObjectAnimator moveAnimator;
            ObjectAnimator fadeAnimator;
            View viewToAnimate = getChildAt(i);

            // On a 1080 px wide screen each child moves from −216 px to +216 px.
            moveAnimator =  ObjectAnimator.ofFloat(
                viewToAnimate,
                View.TRANSLATION_X,
                -1.0f * screenWidth / 5f,
                screenWidth / 5
            );
            moveAnimator.setInterpolator(sAccelerateDecelerateInterpolator);
            // A repeat count of INFINITE loops forever, so the set never ends on its own and only
            // cancel() stops it.
            moveAnimator.setRepeatCount(ValueAnimator.INFINITE);
            moveAnimator.setRepeatMode(ValueAnimator.RESTART);

            // Fades 0 → 1 → 0 within the same 1000 ms, so each image is most opaque near the
            // middle of its travel.
            fadeAnimator = ObjectAnimator.ofFloat(
                viewToAnimate,
                View.ALPHA,
                0.0f,
                1.0f,
                0.0f
            );
            viewToAnimate.setAlpha(0.0f);
            fadeAnimator.setRepeatCount(ValueAnimator.INFINITE);
            fadeAnimator.setRepeatMode(ValueAnimator.RESTART);

            currentFadeMoveAnimator = new AnimatorSet();
            // Set on the AnimatorSet, this duration also overrides both child animators.
            currentFadeMoveAnimator.setDuration(sAnimationDuration);
            currentFadeMoveAnimator.playTogether(moveAnimator, fadeAnimator);
            // With four children the delays are 0, 250, 500 and 750 ms. The division runs only
            // inside the loop, so an empty layout never divides by zero.
            currentFadeMoveAnimator.setStartDelay(
                (sAnimationDuration / fadeMoveAnimatorItems.length) * i
            );

            fadeMoveAnimatorItems[i] = currentFadeMoveAnimator;
        }

        stopAnimation();
        AnimatorSet fadeMoveAnimatorSet = new AnimatorSet();
        fadeMoveAnimatorSet.playTogether(fadeMoveAnimatorItems);

        fadeMoveAnimatorSet.start();

        // The view tag is the only handle to the running set. Calling setTag elsewhere would lose
        // it and stopAnimation() could no longer cancel.
        setTag(fadeMoveAnimatorSet);
    }

    /**
     * Stops the animation.
     */
    private void stopAnimation() {
        // The instanceof check also covers a null tag and tags that are not animators.
        if(getTag() instanceof Animator) {
            ((Animator) getTag()).cancel();
        }
    }
}
