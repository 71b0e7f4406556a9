/*
 * Asks the form's web page to take a response by its MD5 through setResponseWithMD5, then hands
 * the stored item list to FormView.applyFormItems only when that script call returns no value. It
 * touches the WebView, so it has to run on the UI thread.
 */
package com.renrirel.knownuggetssdk.views.forms;

import android.webkit.ValueCallback;

import com.renrirel.knownuggetssdk.utils.LogHelper;

import java.util.ArrayList;

class ApplyFormItemsTask implements Runnable {


    private final FormView formView;
    private final String md5;
    private final ArrayList items;

    ApplyFormItemsTask(FormView formView, String md5, ArrayList items) {
        this.formView = formView;
        this.md5 = md5;
        this.items = items;
    }

    public void run() {
        LogHelper.debug("checkEvaluate", "3216");
        FormView.getWebView(formView).evaluateJavascript("javascript:setResponseWithMD5('" + md5 + "')", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // evaluateJavascript reports an undefined or null script result as the string
                // "null", so either form means "nothing returned"; any other result skips applying
                // the items.
                if (value == null || value.equalsIgnoreCase("null")) {
                    formView.applyFormItems(items);
                }

            }
        });
    }
}
