package com.renrirel.knownuggetssdk.views.quiz;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

/**
 * First stage of an image fetch: on success it subscribes for the bitmap, on failure it only logs.
 */
@Instrumented
class QuizView$QuizResultJavaScriptInterface$1 extends BaseDataSubscriber {
    final QuizView.QuizResultJavaScriptInterface jsInterface;
    final String val$imageName;
    final String val$cacheKey;

    @Override
    public void onFailureImpl(DataSource dataSource) {
        LogInstrumentation.d("imageFailure", "" + dataSource);
    }

    QuizView$QuizResultJavaScriptInterface$1(final QuizView.QuizResultJavaScriptInterface jsInterface, final String val$imageName, final String val$cacheKey) {
        this.jsInterface = jsInterface;
        this.val$imageName = val$imageName;
        this.val$cacheKey = val$cacheKey;
    }

    @Override
    public void onNewResultImpl(DataSource dataSource) {
        // The bitmap subscriber runs on the executor from CallerThreadExecutor.getInstance(), and it saves and caches the
        // image.
        dataSource.subscribe(new QuizView$QuizResultJavaScriptInterface$1$1(this), CallerThreadExecutor.getInstance());
    }
}
