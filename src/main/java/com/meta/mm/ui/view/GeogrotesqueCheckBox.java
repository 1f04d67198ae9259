package com.meta.mm.ui.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * Checkbox that enables the Geogrotesque font.
 *
 */
public class GeogrotesqueCheckBox extends CheckBox {

    /**
     * Class constructor.
     *
     * @param context     Current context.
     * @param attributes  Element attributes.
     * @param defStyle    Style.
     */
    public GeogrotesqueCheckBox(Context context, AttributeSet attributes, int defStyle) {
        super(context, attributes, defStyle);
    }

    /**
     * Class constructor.
     *
     * @param context     Current context.
     * @param attributes  Element attributes.
     */
    public GeogrotesqueCheckBox(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    /**
     * Class constructor.
     *
     * @param context     Current context.
     */
    public GeogrotesqueCheckBox(Context context) {
        super(context);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setTypeface(Typeface tf, int style) {
        // In the layout editor nothing is set and the current typeface remains. At run time tf is
        // ignored: BOLD loads the medium asset and every other style the regular one.
        if (!isInEditMode()) {
            switch (style) {
                case Typeface.BOLD: {
                    // A new Typeface is read from assets on every call.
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
