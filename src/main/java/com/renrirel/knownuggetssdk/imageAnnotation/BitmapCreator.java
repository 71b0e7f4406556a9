/*
 * Callable that decodes a down-sampled bitmap from the activity's image source through
 * BitmapUtils; any exception yields null instead of failing the call.
 */
package com.renrirel.knownuggetssdk.imageAnnotation;

import android.graphics.Bitmap;

import com.renrirel.knownuggetssdk.utils.BitmapUtils;

import java.util.concurrent.Callable;

class BitmapCreator implements Callable<Bitmap> {

    final ImageAnnotationActivity activity;

    BitmapCreator(ImageAnnotationActivity activity){
        this.activity = activity;
    }

    @Override
    public Bitmap call() {
        try {
            return BitmapUtils.decodeSampledBitmap(activity, ImageAnnotationActivity.getImageSource(activity));
        }catch (Exception e){
            return null;
        }
    }
}
