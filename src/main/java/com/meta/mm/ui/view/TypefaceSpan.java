/*
 * Loads each typeface once per name into a static cache shared by all spans, then applies it to
 * the paint both when text is measured and when it is drawn.
 */
package com.meta.mm.ui.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.LruCache;

/**
 * Span that draws its text with a font file from assets/fonts/, given by its bare file name
 * (e.g. "Geogtq-Rg.otf"). Loaded typefaces are cached.
 */
public class TypefaceSpan extends MetricAffectingSpan {

    /**
     * Holds at most 8 typefaces; the least recently used name is dropped and is loaded from assets
     * again if it is asked for later.
     */
    private static final LruCache<String, Typeface> sTypefaceCache = new LruCache<String, Typeface>(8);

    private final Typeface mTypeface;

    public TypefaceSpan(Context context, String typefaceName) {
        Typeface typeface = sTypefaceCache.get(typefaceName);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), "fonts/" + typefaceName);
            sTypefaceCache.put(typefaceName, typeface);
        }
        mTypeface = typeface;
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(mTypeface);
        // Subpixel positioning is added when measuring as well as when drawing, so the widths used
        // for layout match the drawn text.
        paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTypeface(mTypeface);
        paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
