/*
 * Sends the MD5 to the page's setResponseWithMD5 and, when the script returns no value, submits
 * the response through FormView.submitResponse. There is no constructor, so the caller must assign
 * every field before the task runs; unset fields reach submitResponse as null or false.
 */
package com.renrirel.knownuggetssdk.views.forms;

import android.webkit.ValueCallback;

import com.renrirel.knownuggetssdk.utils.LogHelper;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

class ImageResponseMd5Task implements Runnable {
    FormView view;
    String md5;
    String responseId;
    boolean isFromCamera;
    String contentPath;

    public void run() {
        LogHelper.debug("checkEvaluate", "3022");
        FormView.getWebView(view).evaluateJavascript("javascript:setResponseWithMD5('" + md5 + "')", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // Appending "" keeps the log message non-null when the callback reports null.
                LogInstrumentation.d("videovalue", value + "");
                // The script returns nothing once the MD5 has been applied
                if (value == null || value.equalsIgnoreCase("null")) {
                    LogInstrumentation.d("videovalue", "submitResponseCalled");
                    view.submitResponse(responseId, contentPath, isFromCamera);
                }
            }
        });

    }


}
