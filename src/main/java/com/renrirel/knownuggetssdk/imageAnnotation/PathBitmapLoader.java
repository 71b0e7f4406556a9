/*
 * Callable that returns the bitmap at the stored file path, loaded with its orientation corrected
 * by BitmapUtils.loadAndFixOrientation.
 */
package com.renrirel.knownuggetssdk.imageAnnotation;

import android.graphics.Bitmap;

import com.renrirel.knownuggetssdk.utils.BitmapUtils;

import java.util.concurrent.Callable;

class PathBitmapLoader implements Callable<Bitmap> {
    final String path;
    final ImageAnnotationActivity activity;

    PathBitmapLoader(ImageAnnotationActivity activity, String path) {
        this.activity = activity;
        this.path = path;
    }

    @Override
    public Bitmap call() {
        return BitmapUtils.loadAndFixOrientation(this.path);
    }
}
