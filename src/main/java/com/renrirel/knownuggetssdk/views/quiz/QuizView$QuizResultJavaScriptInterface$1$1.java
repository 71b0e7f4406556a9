package com.renrirel.knownuggetssdk.views.quiz;

import android.graphics.Bitmap;

import com.facebook.datasource.DataSource;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;

/**
 * Receives the decoded bitmap; a null bitmap is skipped, and failures are ignored silently.
 */
class QuizView$QuizResultJavaScriptInterface$1$1 extends BaseBitmapDataSubscriber {
    final QuizView$QuizResultJavaScriptInterface$1 this$2;

    @Override
    protected void onFailureImpl(DataSource dataSource) {
    }

    QuizView$QuizResultJavaScriptInterface$1$1(QuizView$QuizResultJavaScriptInterface$1 this$2) {
        this.this$2 = this$2;
    }

    @Override
    protected void onNewResultImpl(Bitmap bitmap) {
        if (bitmap != null) {
            // The image is saved under its name before being placed in the cache under its key.
            QuizView.saveImage(this.this$2.jsInterface.this$0, bitmap, this.this$2.val$imageName);
            QuizView.cacheImage(this.this$2.jsInterface.this$0, bitmap, this.this$2.val$cacheKey);
        }
    }
}
