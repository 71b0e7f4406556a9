/*
 * Calls setResponseWithMD5 in the form's WebView and, when the script returns no value, saves a
 * multi-file response for the given response id and content path. All inputs are fixed at
 * construction.
 */
package com.renrirel.knownuggetssdk.views.forms;

import android.webkit.ValueCallback;

import com.renrirel.knownuggetssdk.utils.LogHelper;

class SaveMultiFileTask implements Runnable {

    private final FormView formView;
    private final String md5;
    private final String responseId;
    private final String contentPath;
    private final String contentType;

    SaveMultiFileTask(FormView formView, String md5, String responseId, String contentPath, String contentType) {
        this.formView = formView;
        this.md5 = md5;
        this.responseId = responseId;
        this.contentPath = contentPath;
        this.contentType = contentType;
    }


    public void run() {
        LogHelper.debug("checkEvaluate", "3287");
        FormView.getWebView(formView).evaluateJavascript("javascript:setResponseWithMD5('" + md5 + "')", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                if (value == null || value.equalsIgnoreCase("null")) {
                    // The camera flag passed here is the literal false. The mime type is worked
                    // out from contentType by FormView.getMimeType and is not kept in the task.
                    formView.saveMultiFileResponse(responseId, contentPath, false, contentType, formView.getMimeType(contentType));
                }

            }
        });
    }
}
