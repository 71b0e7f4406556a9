/*
 * After a 500 ms delay posted on the FormView, sends the image at path to the page's
 * setResponseBase64 and then cleans up the image files unless the view's skip flag is set. The
 * script is evaluated asynchronously, so cleanup runs as soon as the call is queued, not after the
 * page has handled the data. getFileBytes has already read the file by then because the argument
 * is built before the call.
 */
package com.renrirel.knownuggetssdk.views.forms;

import android.webkit.ValueCallback;

import com.google.android.gms.common.util.JsonUtils;
import com.renrirel.knownuggetssdk.utils.LogHelper;
import com.renrirel.knownuggetssdk.utils.FileLogger;
import com.renrirel.knownuggetssdk.utils.FileShareHelper;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.io.File;

class SetImageResponseDelay implements Runnable {
    private final FormView formView;
    private final String path;

    SetImageResponseDelay(FormView formView, String path) {
        this.formView = formView;
        this.path = path;
    }

    public void run() {

        formView.postDelayed(new Runnable() {
            @Override
            public void run() {
                FileLogger.write("set image response", "formview.txt");
                LogHelper.debug("checkEvaluate", " responseData" + formView.getResponseData());
                LogHelper.debug("checkEvaluate", "2361");
                FormView.getWebView(formView).evaluateJavascript("javascript:setResponseBase64('" + JsonUtils.escapeString(formView.getFileBytes(path)) + "')", new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        // The script result is only logged and does not control the cleanup that
                        // follows.
                        LogInstrumentation.d("value", "1: " + value);
                    }
                });

                LogHelper.debug("formview.txt", "image response set ");
                try {
                    // The flag only skips a single cleanup, so it is reset here
                    if (formView.isSkipFileCleanup()) {
                        formView.setSkipFileCleanup(false);
                    } else {
                        // Deletes both the original and the compressed image file and then empties
                        // the stored image path.
                        FileShareHelper.deleteFiles(formView.getContext(), new File[]{formView.getImageFile(), formView.getCompressedImageFile()});
                        formView.setImagePath("");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 500);

    }
}
