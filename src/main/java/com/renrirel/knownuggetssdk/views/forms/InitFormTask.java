/*
 * Calls initForm with the FormView's own nugget key, form key and response data, then logs the
 * init data and item count.
 */
package com.renrirel.knownuggetssdk.views.forms;

import com.newrelic.agent.android.instrumentation.LogInstrumentation;

class InitFormTask implements Runnable {
    FormView formView;

    public void run() {
        formView.initForm(formView.getNuggetKey(), formView.getFormKey(), formView.getResponseData());
        LogInstrumentation.d("formview.txt", "init called data" + formView.getInitData() + " " + formView.getFormItems().size());

    }


}
