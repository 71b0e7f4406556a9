/*
 * Waits 200 ms on the FormView's message queue. It then passes the string from getFileBytes(path),
 * escaped with JsonUtils.escapeString, to the page's setResponseBase64 as a single-quoted
 * JavaScript argument. A null callback means the script result is discarded.
 */
package com.renrirel.knownuggetssdk.views.forms;

import com.google.android.gms.common.util.JsonUtils;
import com.renrirel.knownuggetssdk.utils.LogHelper;

class SetBase64Delay implements Runnable {

    private final FormView formView;
    private final String path;

    SetBase64Delay(FormView formView, String path) {
        this.formView = formView;
        this.path = path;
    }

    public void run() {
        formView.postDelayed(new Runnable() {
            @Override
            public void run() {
                LogHelper.debug("checkEvaluate", "2308");
                FormView.getWebView(formView).evaluateJavascript("javascript:setResponseBase64('" + JsonUtils.escapeString(formView.getFileBytes(path)) + "')", null);
            }
        }, 200);
    }
}
