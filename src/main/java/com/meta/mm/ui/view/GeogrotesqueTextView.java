package com.meta.mm.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.meta.mm.R;

/**
 * TextView that enables the Geogrotesque font.
 *
 */
public class GeogrotesqueTextView extends TextView {

    /**
     * Reuses the listener interface declared in GeogrotesqueEditText.
     */
    private GeogrotesqueEditText.OnDrawableClickListener mDrawableClickListener;
    private Drawable mDrawableRight;
    private int mActionX, mActionY;
    private final DecelerateInterpolator mDecelerator = new DecelerateInterpolator();
    private boolean mAnimateOnClick;

    /**
     * Class constructor.
     *
     * @param context    Current context.
     * @param attrs      Element attributes.
     * @param defStyle   Style.
     */
    public GeogrotesqueTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.getTheme().obtainStyledAttributes(
            attrs,
            R.styleable.GeogrotesqueTextView,
            0, 0
        );

        try {
            // The animateOnClick attribute of the GeogrotesqueTextView styleable; it defaults to false when attrs is
            // null.
            mAnimateOnClick = a.getBoolean(R.styleable.GeogrotesqueTextView_animateOnClick, false);
        } finally {
            a.recycle();
        }

        isInEditMode();
    }

    /**
     * Class constructor.
     *
     * @param context    Current context.
     * @param attrs      Element attributes.
     */
    public GeogrotesqueTextView(Context context, AttributeSet attrs) {
        // Chains with defStyle 0, so the platform's default text-view style attribute is not
        // consulted.
        this(context, attrs, 0);
    }

    /**
     * Class constructor.
     *
     * @param context    Current context.
     */
    public GeogrotesqueTextView(Context context) {
        this(context, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTypeface(Typeface tf, int style) {
        // Unlike the other views, this one also maps BOLD_ITALIC to its own asset. In the layout
        // editor tf and style pass through unchanged.
        if (!isInEditMode()) {
            switch (style) {
                case Typeface.BOLD_ITALIC: {
                    super.setTypeface(Typeface.createFromAsset(
                        getContext().getAssets(),
                        "fonts/Geogtq-MdIt.otf"));
                }
                break;
                case Typeface.BOLD: {
                    super.setTypeface(Typeface.createFromAsset(
                        getContext().getAssets(),
                        "fonts/Geogtq-Md.otf"));
                }
                break;
                case Typeface.NORMAL:
                default: {
                    super.setTypeface(Typeface.createFromAsset(
                        getContext().getAssets(),
                        "fonts/Geogtq-Rg.otf"));
                }
                break;
            }
        } else {
            super.setTypeface(tf, style);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setOnClickListener(final OnClickListener listener) {
        // mAnimateOnClick is only set after the super constructor returns. A listener attached
        // before then, such as one from android:onClick in XML, is installed without the
        // animation.
        if(mAnimateOnClick && listener != null) {
            super.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shrink
                    AnimatorSet animShrink = new AnimatorSet();
                    // Shrinks to 90% over 100 ms, then grows back over 100 ms. The listener runs
                    // only after the full 200 ms.
                    animShrink.playTogether(
                        ObjectAnimator.ofFloat(GeogrotesqueTextView.this, "scaleX", 1.0f, 0.9f),
                        ObjectAnimator.ofFloat(GeogrotesqueTextView.this, "scaleY", 1.0f, 0.9f)
                    );
                    animShrink.setDuration(100);
                    animShrink.setInterpolator(mDecelerator);

                    // Grow
                    AnimatorSet animGrow = new AnimatorSet();
                    animGrow.playTogether(
                        ObjectAnimator.ofFloat(GeogrotesqueTextView.this, "scaleX", 0.9f, 1.0f),
                        ObjectAnimator.ofFloat(GeogrotesqueTextView.this, "scaleY", 0.9f, 1.0f));
                    animGrow.setDuration(100);
                    animGrow.setInterpolator(mDecelerator);

                    // Configure the set
                    AnimatorSet animSet = new AnimatorSet();
                    animSet.playSequentially(animShrink, animGrow);
                    animSet.start();
                    // Added after start() but still called, since the set ends on a later frame.
                    animSet.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Any exception from listener is caught and dropped.
                            try {
                                listener.onClick(GeogrotesqueTextView.this);
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            });
        } else {
            super.setOnClickListener(listener);
        }
    }

    /**
     * Sets the text to the TextView, optionally animating the text set.
     *
     * @param text       Text to display.
     * @param animate    Whether an appearance animation should be used or not.
     */
    public final void setText(CharSequence text, boolean animate) {
        if (animate) {
            // Starts transparent and 20 px lower, then fades in and slides up over the platform
            // short animation time. Without animate, alpha and translation are left as they are.
            setAlpha(0);
            setTranslationY(20);

            animate()
                .alpha(1)
                .translationY(0)
                .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                .start();
        }

        super.setText(text);
    }

    /**
     * Sets the text to the TextView, optionally animating the text set.
     *
     * @param resid      Resource id from which to get the text to display.
     * @param animate    Whether an appearance animation should be used or not.
     */
    public void setText(int resid, boolean animate) {
        // resid must name an existing string resource, otherwise Resources throws.
        setText(getResources().getString(resid), animate);
    }


    /**
     * {@inheritDoc}
     *
     * Called when touch events are being received, perform visual filtering in order
     * to respond to touch events into custom drawables.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mActionX = (int) event.getX();
            mActionY = (int) event.getY();

            if (mDrawableRight != null) {
                // Work on a copy so the drawable's own bounds are not enlarged.
                Rect bounds = mDrawableRight.copyBounds();

                // Same hit test as GeogrotesqueEditText. The drawable-relative bounds are widened
                // 30 px to the right.
                bounds.right += 30;

                // The touch is mapped relative to the view's right edge. On a 1080 px view, a
                // touch at (1000, 60) maps to (40, 20).
                int x = mActionX + 40;
                int y = mActionY - 40;

                x =  getWidth() - x;
                if (x <= 0) {
                    x += 40;
                }

                if (y <= 0) {
                    y = mActionY;
                }

                if (bounds.contains(x, y) &&
                    mDrawableClickListener != null) {

                    mDrawableClickListener.onClick();
                    // Returning false on the down hands the rest of the gesture away, so no click
                    // follows a drawable tap.
                    event.setAction(MotionEvent.ACTION_CANCEL);

                    return false;
                }
            } else {
                return super.onTouchEvent(event);
            }
        }

        return super.onTouchEvent(event);
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void setCompoundDrawables(Drawable left, Drawable top,
                                     Drawable right, Drawable bottom) {

        // A null right drawable clears the one used for hit testing.
        mDrawableRight = right;

        super.setCompoundDrawables(left, top, right, bottom);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(int left, int top,
                                                        int right, int bottom) {
        // Resource id 0 means no drawable; super clears the stored reference through
        // setCompoundDrawables.
        if (right != 0) {
            mDrawableRight = getResources().getDrawable(right);
        }

        super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void finalize() throws Throwable {
        mDrawableRight = null;

        super.finalize();
    }

    /**
     * Sets a listener for touch events into custom drawables.
     *
     * @param listener    Listener to set.
     */
    public void setOnDrawableClickListener(GeogrotesqueEditText.OnDrawableClickListener listener) {
        mDrawableClickListener = listener;
    }
}
