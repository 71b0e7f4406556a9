/*
 * A CardView whose content is an inflated layout holding one text label. The constructor inflates
 * it and then applies optional background color, text, text size and text color from XML
 * attributes, and the setters and getText read or write that label.
 */
package com.renrirel.knownuggetssdk.customViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.renrirel.knownuggetssdk.LayoutIds;
import com.renrirel.knownuggetssdk.ResourceIds;
import com.renrirel.knownuggetssdk.StyleableAttrs;

public class CardButton extends CardView {

    TextView label;

    public void setText(String title) {
        label.setText(title);
    }

    /**
     * The int is used as a string resource ID, not as text.
     */
    public void setText(int string_res) {
        label.setText(string_res);
    }

    public CardButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initView(context, attributeSet);
    }

    private void initView(Context context, AttributeSet attributeSet) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            View view = inflater.inflate(LayoutIds.cardButton, this);
            label = view.findViewById(ResourceIds.cardButtonLabel);
        }

        int backgroundColor =
                0;
        String text =
                null;
        int textSize =
                0;
        int textColor =
                0;
        // Without an attribute set all four values keep their defaults of 0 or null.
        if (attributeSet != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attributeSet, StyleableAttrs.cardButton);


            try {
                backgroundColor = typedArray.getColor(StyleableAttrs.cardButtonBackgroundColor, 0);
                text = typedArray.getString(StyleableAttrs.cardButtonText);
                textSize = typedArray.getDimensionPixelSize(StyleableAttrs.cardButtonTextSize, 0);
                textColor = typedArray.getColor(StyleableAttrs.cardButtonTextColor, 0);

            } finally {
                // The TypedArray is recycled even if one of the reads throws.
                typedArray.recycle();
            }
        }
        // A value of 0 counts as unset for the color and size attributes, so the card and label
        // keep their layout defaults; a color given as 0 is therefore not applied.
        if (backgroundColor != 0) {
            setCardBackgroundColor(backgroundColor);
        }
        // When the text attribute is absent, text is null and the label is cleared.
        label.setText(text);
        if (textSize != 0) {
            // The size was read in pixels, so it is set with the pixel unit to avoid scaling it a
            // second time.
            label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
        if (textColor != 0) {
            label.setTextColor(textColor);
        }
    }

    public String getText() {
        return label.getText().toString();
    }
}
