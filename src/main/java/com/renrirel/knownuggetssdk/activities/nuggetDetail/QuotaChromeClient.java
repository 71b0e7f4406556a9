/*
 * Answers the WebView's database quota requests by granting twice the size the page estimates it
 * needs, for example 10 MB when 5 MB is estimated, and logs the estimate.
 */
package com.renrirel.knownuggetssdk.activities.nuggetDetail;

import android.webkit.WebChromeClient;
import android.webkit.WebStorage;

import com.newrelic.agent.android.instrumentation.LogInstrumentation;

class QuotaChromeClient extends WebChromeClient {

    final PageLoader pageLoader;

    QuotaChromeClient(PageLoader pageLoader) {
        this.pageLoader = pageLoader;
    }

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
        LogInstrumentation.e("dbexceeded", "" + estimatedSize);
        quotaUpdater.updateQuota(estimatedSize * 2);
    }
}
