package com.renrirel.knownuggetssdk.customViews.fresco;

import android.content.Context;
import android.util.AttributeSet;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * The carousel's and the banner's image view: a Fresco drawee that ImageLoaderUtils fills
 * (placeholder, failure and retry images, rotation, base64 or URL sources).
 */
public class FrescoImageView extends SimpleDraweeView {

    public FrescoImageView(Context context) {
        super(context);
    }

    public FrescoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
