/*
 * Continues the imsmanifest.xml parse that PageLoader starts. When the parse yields a launch file
 * name, it loads that file from the nugget's unpacked SCORM folder in the host's WebView.
 * Otherwise it loads the payload URL of the loader's nugget, or shows a not-available toast when
 * that is missing. The folder name is rebuilt from the nugget's key and file path, the same way
 * ScormActivity and PageLoader build it.
 */
package com.renrirel.knownuggetssdk.activities.nuggetDetail;

import bolts.Continuation;
import bolts.Task;

import com.renrirel.knownuggetssdk.StringResources;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;
import com.newrelic.agent.android.instrumentation.WebViewInstrumentation;

import java.net.URI;

class LaunchUrlCallback implements Continuation {

    final PageLoader pageLoader;

    LaunchUrlCallback(PageLoader pageLoader) {
        this.pageLoader = pageLoader;
    }

    @Override
    public Object then(Task hTask) {
        // The result is the href of the first resource element. Null and the empty string both
        // fall through to the URL fallback; the parse gives these when no resource is found or
        // parsing fails.
        if (hTask.getResult() != null && !((String) hTask.getResult()).isEmpty()) {
            URI uri = null;

            try {
                // A null file path or a malformed URI lands in the catch, so the user sees the
                // toast and nothing is loaded.
                uri = new URI(ScormActivity.getNugget(pageLoader.host).getPayload().getFilePath());
            } catch (Exception e) {
                e.printStackTrace();
                pageLoader.host.showToast(StringResources.scorm_not_available);
                return null;

            }
            String[] pathParts = uri.getPath().split("/");
            String idStr = pathParts[pathParts.length - 1];
            if (idStr.contains(".")) {
                idStr = idStr.split("\\.")[0];
            }
            LogInstrumentation.d("idStr", "" + idStr);
            LogInstrumentation.d("firstIndexFNameIndex", "" + (String) hTask.getResult());
            String url = "file://" + pageLoader.host.getFilesDir() + "/knowScorm/" + ScormActivity.getNugget(pageLoader.host).getKey() + idStr + "/" + ((String) hTask.getResult());
            if (pageLoader.host.webView == null) {
                pageLoader.host.webView.loadUrl(url);
            } else {
                WebViewInstrumentation.loadUrl(pageLoader.host.webView, url);
            }
        } else {

            LogInstrumentation.d("firstIndexFNameIndex", "loading default");
            if (pageLoader.fallbackNugget != null && pageLoader.fallbackNugget.getPayload() != null && pageLoader.fallbackNugget.getPayload().getUrl() != null) {
                if (pageLoader.host.webView == null) {
                    pageLoader.host.webView.loadUrl(pageLoader.fallbackNugget.getPayload().getUrl());
                } else {
                    WebViewInstrumentation.loadUrl(pageLoader.host.webView, pageLoader.fallbackNugget.getPayload().getUrl());
                }
            } else {
                pageLoader.host.showToast(StringResources.scorm_not_available);
            }
        }
        return null;
    }
}
