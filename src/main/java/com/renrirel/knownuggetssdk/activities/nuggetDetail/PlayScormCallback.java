/*
 * Runs when the saved progress lookup finishes. It cancels the pending 10-second fallback, then
 * starts the SCORM player in the page with the saved progress and the user payload.
 */
package com.renrirel.knownuggetssdk.activities.nuggetDetail;

import bolts.Continuation;
import bolts.Task;

import android.util.Base64;

class PlayScormCallback implements Continuation {

    final ScormWebViewClient client;
    final String userPayload;

    PlayScormCallback(ScormWebViewClient client, String userPayload) {
        this.client = client;
        this.userPayload = userPayload;
    }

    @Override
    public Object then(Task task) {
        ScormActivity host = client.pageLoader.host;
        if (ScormActivity.getHandler(host) != null && ScormActivity.getPlayRunnable(host) != null) {
            // Removing the timeout keeps the player from being started a second time without
            // progress.
            ScormActivity.getHandler(host).removeCallbacks(ScormActivity.getPlayRunnable(host));
        }

        if (task.getResult() != null) {
            String previousProgress = (String) task.getResult();
            // Base64 with DEFAULT flags wraps lines. Removing the newlines keeps the value inside
            // one single-quoted JavaScript string.
            previousProgress = Base64.encodeToString(previousProgress.getBytes(), android.util.Base64.DEFAULT);
            previousProgress = previousProgress.replaceAll("[\\n]", "");
            if (previousProgress != null && previousProgress.isEmpty()) {
                previousProgress = "e30=";
            }
            client.pageLoader.host.webView.evaluateJavascript("javascript:playSCORM('" + previousProgress + "', '" + userPayload + "')", null);
        } else {
            // No saved progress: the player starts with ScormActivity's fixed progress value and
            // this user payload.
            ScormActivity.callPlayScorm(host, userPayload);
        }
        return null;
    }
}
