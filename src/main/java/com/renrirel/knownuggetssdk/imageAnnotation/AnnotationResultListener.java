package com.renrirel.knownuggetssdk.imageAnnotation;

import tasks.Continuation2;
import tasks.Task2;

/**
 * Passes the finished bitmap task to the activity; same behaviour as SecondaryResultListener.
 */
class AnnotationResultListener implements Continuation2 {
    final ImageAnnotationActivity activity;

    AnnotationResultListener(ImageAnnotationActivity activity) {
        this.activity = activity;
    }

    @Override
    public Object then(Task2 task) {
        ImageAnnotationActivity.handleBitmapResult(this.activity, task);
        return null;
    }
}
