package com.meta.mm.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.meta.mm.R;
import com.meta.mm.utils.UIUtils;

/**
 * EditText that enables the Geogrotesque font.
 *
 */
public class GeogrotesqueEditText extends EditText {

    private OnDrawableClickListener mDrawableClickListener;
    private Drawable mDrawableRight;

    /**
     * Position of the last ACTION_DOWN in view pixels, kept for the right-drawable hit test.
     */
    private int mActionX, mActionY;

    /**
     * Defines a listener for touch events into custom
     * drawables.
     */
    public interface OnDrawableClickListener {

        /**
         * Called when the right drawable is touched.
         */
        public void onClick();
    }

    /**
     * Class constructor.
     *
     * @param context    Current context.
     * @param attrs      Element attributes.
     * @param defStyle   Style.
     */
    public GeogrotesqueEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Top padding is cleared and bottom padding comes from R.dimen.micropad, already in
        // pixels. Left and right keep what the style set.
        setPadding(
            getPaddingLeft(),
            0,
            getPaddingRight(),
            (int) getResources().getDimension(R.dimen.micropad));
    }

    /**
     * Class constructor.
     *
     * @param context    Current context.
     * @param attrs      Element attributes.
     */
    public GeogrotesqueEditText(Context context, AttributeSet attrs) {
        // Chains with the platform's default edit-text style attribute.
        this(context, attrs, android.R.attr.editTextStyle);
    }

    /**
     * Class constructor.
     *
     * @param context    Current context.
     */
    public GeogrotesqueEditText(Context context) {
        this(context, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTypeface(Typeface tf, int style) {
        // Skipped in the layout editor. At run time tf is ignored: BOLD gives the medium asset,
        // other styles the regular one.
        if (!isInEditMode()) {
            switch(style) {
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
        }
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

                // Copied bounds are drawable-relative. A 48×48 icon gives (0,0,48,48), widened
                // here to 78 px.
                bounds.right += 30;

                int x = mActionX + 40;
                int y = mActionY - 40;

                // Example on a 1080 px view: a touch at (1000, 60) gives x = 1080 − 1040 = 40 and
                // y = 20, inside (0,0,78,48). Touches within the last 40 px map to x ≤ 0, which is
                // shifted back by 40.
                x =  getWidth() - x;
                if (x <= 0) {
                    x += 40;
                }

                // Touches in the top 40 px fall back to the raw y, so the hit area runs from 0 to
                // about 88 px high.
                if (y <= 0) {
                    y = mActionY;
                }

                if (bounds.contains(x, y) &&
                    mDrawableClickListener != null) {

                    mDrawableClickListener.onClick();
                    // Returning false on the down also means this view gets no further events of
                    // that gesture, so the tap does not focus the field.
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

        // The stored reference follows the right drawable set here, so the hit test uses the
        // current drawable.
        if (right != null) {
            mDrawableRight = right;
        } else {
            mDrawableRight = null;
        }

        super.setCompoundDrawables(left, top, right, bottom);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(int left, int top,
                                                        int right, int bottom) {
        // A resource id of 0 means no drawable and is not looked up here.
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
    public void setOnDrawableClickListener(OnDrawableClickListener listener) {
        mDrawableClickListener = listener;
    }
}
