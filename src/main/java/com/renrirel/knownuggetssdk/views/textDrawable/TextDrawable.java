/*
 * Fills an oval with the shape paint's colour, then draws the text over it with a separate white
 * paint whose size is worked out from the bounds on every draw. Having no intrinsic size, it takes
 * whatever bounds it is given, so it is a circle only in square bounds.
 */
package com.renrirel.knownuggetssdk.views.textDrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

/**
 * A round badge: a circle filled with a colour and a short text (a user's initials) centred on
 * it in white. Made through {@code TextDrawable.builder().buildRound(text, color)}.
 */
public class TextDrawable extends ShapeDrawable {

    private final String text;
    private final Paint textPaint;

    private TextDrawable(String text, int color) {
        super(new OvalShape());
        this.text = text;
        getPaint().setColor(color);
        getPaint().setAntiAlias(true);
        // The text has its own paint, so its size and colour never change the fill.
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect r = getBounds();
        int width = r.width();
        int height = r.height();
        // A null text or empty bounds leaves just the filled oval.
        if (text == null || width <= 0 || height <= 0) {
            return;
        }
        // Text half as tall as the badge, centred both ways.
        textPaint.setTextSize(Math.min(width, height) / 2f);
        // ascent is negative and descent positive, so subtracting half their sum moves the
        // baseline below the centre and centres the glyphs; for example, a 40px badge gets 20px
        // text.
        float baseline = r.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, r.centerX(), baseline, textPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return -1;
    }

    public static class Builder {
        public TextDrawable buildRound(String text, int color) {
            return new TextDrawable(text, color);
        }
    }
}
