/*
 * Bolts continuation that passes a finished bitmap task, together with the activity it was built
 * with, to ImageAnnotationActivity.handleBitmapResult and returns null.
 */
package com.renrirel.knownuggetssdk.imageAnnotation;

import bolts.Continuation;
import bolts.Task;

class AnnotationResultListener implements Continuation {
    final ImageAnnotationActivity activity;

    AnnotationResultListener(ImageAnnotationActivity activity) {
        this.activity = activity;
    }

    @Override
    public Object then(Task task) {
        ImageAnnotationActivity.handleBitmapResult(this.activity, task);
        return null;
    }
}
