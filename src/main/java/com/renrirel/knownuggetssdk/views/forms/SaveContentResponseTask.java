/*
 * Pushes the MD5 to the page's setResponseWithMD5 and, once the script returns nothing, saves the
 * content response through FormView.saveContentResponse with all stored details. Fields are
 * package-private and must be assigned before run.
 */
package com.renrirel.knownuggetssdk.views.forms;

import android.webkit.ValueCallback;

import com.renrirel.knownuggetssdk.utils.LogHelper;

class SaveContentResponseTask implements Runnable {
    FormView view;
    String md5;
    String responseId;
    boolean isFromCamera;
    String contentPath;
    String contentType;
    String gsStoragePath;
    String mimeType;
    String fileName;


    public void run() {
        LogHelper.debug("checkEvaluate", "3351");
        FormView.getWebView(view).evaluateJavascript("javascript:setResponseWithMD5('" + md5 + "')", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                // A null or "null" result, meaning the script returned nothing, is the only case
                // that saves.
                if (value == null || value.equalsIgnoreCase("null")) {
                    view.saveContentResponse(responseId, contentPath, isFromCamera, contentType, fileName, mimeType, gsStoragePath);
                }

            }
        });
    }


}
