package com.meta.mm.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

/**
 * CheckedTextView that enables the Geogrotesque font.
 *
 */
public class GeogrotesqueCheckedTextView extends CheckedTextView {

    /**
     * Class constructor.
     *
     * @param context    Current context.
     * @param attrs      Element attributes.
     * @param defStyle   Style to apply.
     */
    public GeogrotesqueCheckedTextView(Context context, AttributeSet attrs, int defStyle) {
        // The only constructor that passes a style through; the other two chain here.
        super(context, attrs, defStyle);
    }

    /**
     * Class constructor.
     *
     * @param context    Current context.
     * @param attrs      Element attributes.
     */
    public GeogrotesqueCheckedTextView(Context context, AttributeSet attrs) {
        // Chains with defStyle 0, so the platform's default checked-text-view style attribute is
        // not consulted.
        this(context, attrs, 0);
    }

    /**
     * Class constructor.
     *
     * @param context    Current context.
     */
    public GeogrotesqueCheckedTextView(Context context) {
        this(context, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTypeface(Typeface tf, int style) {
        // Skipped in the layout editor, leaving the current typeface. Otherwise only style
        // matters: BOLD gives the medium asset, anything else the regular one.
        if (!isInEditMode()) {
            switch (style) {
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
}
