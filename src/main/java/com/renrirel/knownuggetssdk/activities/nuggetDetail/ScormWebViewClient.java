/*
 * Routes the page's resource requests through the activity's asset loader and starts the SCORM
 * player each time a page finishes loading. For each finished page, it builds the Base64 user
 * payload, schedules the 10-second fallback and starts the progress lookup whose result goes to
 * PlayScormCallback.
 */
package com.renrirel.knownuggetssdk.activities.nuggetDetail;

import android.net.Uri;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renrirel.knownuggetssdk.modelClasses.User;
import com.renrirel.knownuggetssdk.utils.DataUtils;

import java.util.HashMap;

class ScormWebViewClient extends WebViewClient {

    final PageLoader pageLoader;

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return pageLoader.host.assetLoader.shouldInterceptRequest(request.getUrl());
    }

    /**
     * Older WebView callback that passes a plain URL string; it goes through the same asset
     * loader.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        return pageLoader.host.assetLoader.shouldInterceptRequest(Uri.parse(url));
    }

    ScormWebViewClient(PageLoader pageLoader) {
        this.pageLoader = pageLoader;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        User user = DataUtils.getUser(pageLoader.host);
        String userPayload = "";

        HashMap<String, Object> map = new HashMap<>();

        if (user != null) {
            map.put("userId", user.getKey());
            map.put("userName", user.getFirstName() + " " + user.getLastName());
            map.put("avatar", user.getAvatar());
            map.put("designation", user.getDesignation());
            map.put("department", user.getDepartment());
            map.put("identifier", user.getIdentifier());

            // User fields as JSON, Base64 with newlines stripped so it fits a single-quoted script
            // argument. With no stored user, the fixed value is sent.
            userPayload = Base64.encodeToString(ScormActivity.serializeMap(pageLoader.host, map).getBytes(), android.util.Base64.DEFAULT);
            userPayload = userPayload.replaceAll("[\\n]", "");
        }

        if (userPayload != null && userPayload.isEmpty()) {
            userPayload = "e30=";
        }
        // The timeout is posted before the lookup starts, and whichever runs first stops the
        // other, through the handler or the shared token. Every finished page, later navigations
        // included, schedules another such pair.
        ScormActivity.getHandler(pageLoader.host).postDelayed(ScormActivity.getPlayRunnable(pageLoader.host), 10000);
        ScormActivity.fetchProgressTask(pageLoader.host, pageLoader.host, ScormActivity.getTaskSource(pageLoader.host).getToken()).continueWith(new PlayScormCallback(this, userPayload));
        super.onPageFinished(view, url);
    }
}
