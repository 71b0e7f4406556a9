/*
 * The typeface is loaded once, in the constructor. Both the measure pass and the draw pass set it
 * on the paint, so the text is laid out with the same glyph widths it is drawn with.
 */
package com.renrirel.knownuggetssdk.utils;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * A span that draws its text in a font file of the app's assets ("fonts/" + the file name), as
 * Config.setTitleFont asks.
 */
public class CustomTypefaceSpan extends MetricAffectingSpan {
    private final Typeface typeface;

    public CustomTypefaceSpan(Context context, String fontFileName) {
        // createFromAsset throws when the file is missing under assets/fonts. A bad name therefore
        // fails when the span is constructed, not when it is drawn.
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFileName);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        apply(paint);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint);
    }

    /**
     * Only the typeface changes; size, colour and style of the paint are left as the text already
     * has them.
     */
    private void apply(Paint paint) {
        paint.setTypeface(typeface);
    }
}
