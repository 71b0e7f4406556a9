/*
 * Runs on the UI thread once a debounce delay has passed, and hands the latest response snapshot
 * to the form's callback. It first detaches the shared response listener, so no later change
 * reaches it. It then sends the map with its JSON, or null with an empty string when the node
 * holds no value. Last, it cancels and clears the shared debounce timer.
 */
package app.forms.helper;

import com.google.gson.Gson;
import com.renrirel.knownuggetssdk.utils.FileLogger;
import com.renrirel.knownuggetssdk.utils.GsonWrapper;
import com.newrelic.agent.android.instrumentation.GsonInstrumentation;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.util.HashMap;

class DeliverRunnable implements Runnable {
    final DebounceTask debounceTask;

    DeliverRunnable(DebounceTask debounceTask) {
        this.debounceTask = debounceTask;
    }

    @Override
    public void run() {
        // Both shared fields must be set. After clearListener they are null, this step is skipped,
        // and delivery still goes ahead.
        if (FormViewHelper.getResponseRef() != null && FormViewHelper.getListener() != null) {
            FormViewHelper.getResponseRef().removeEventListener(FormViewHelper.getListener());

            LogInstrumentation.d("FormViewHelper.txt", "formRespValueMap: listener removed");
        }
        // The value is cast to HashMap, so the response node must hold an object and not a single
        // leaf value.
        if (debounceTask.snapshot.getValue() != null) {
            HashMap respMap = (HashMap) debounceTask.snapshot.getValue();
            LogInstrumentation.d("FormViewHelper.txt", "formRespValueMap: " + respMap.size());

            if (debounceTask.responseListener.listener != null) {
                FileLogger.log(debounceTask.responseListener.context, "setListener 379" + respMap.size(), "FormViewHelper.txt");
                Gson gson = GsonWrapper.createGson();
                debounceTask.responseListener.listener.onFormResponse(respMap, gson == null ? gson.toJson(respMap) : GsonInstrumentation.toJson(gson, respMap));
            } else {
                FileLogger.log(debounceTask.responseListener.context, "setListener Failed 383", "FormViewHelper.txt");
            }

        } else {
            if (debounceTask.responseListener.listener != null) {
                debounceTask.responseListener.listener.onFormResponse(null, "");
            } else {
                FileLogger.log(debounceTask.responseListener.context, "setListener Failed 398", "FormViewHelper.txt");
            }

        }
        // Cancelling ends the timer's thread, since its only task has now run. Setting the field
        // to null lets the next change start from a fresh timer.
        if (FormViewHelper.getListenerTimer() != null) {
            FileLogger.log(debounceTask.responseListener.context, "debounce Cancel", "FormViewHelper.txt");
            FormViewHelper.getListenerTimer().cancel();
            FormViewHelper.setListenerTimer(null);
        }
    }
}
