/*
 * A Firebase value listener that listenFormResponses attaches to one response node. Each change
 * cancels the shared timer and schedules a new DebounceTask 700 ms later, so a burst of changes
 * ends in one delivery of the last snapshot. A cancelled read detaches the listener and reports
 * null with an empty string.
 */
package app.forms.helper;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.renrirel.knownuggetssdk.utils.FileLogger;
import com.renrirel.knownuggetssdk.views.forms.FormView;
import com.newrelic.agent.android.instrumentation.LogInstrumentation;

import java.util.Timer;

class ResponseListener implements ValueEventListener {
    final Context context;
    final FormView.FormResponseListener listener;

    ResponseListener(Context context, FormView.FormResponseListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
        LogInstrumentation.d("FormViewHelper.txt", "formRespValue: " + dataSnapshot.getValue());
        {
            FileLogger.log(context, "formRespValue: " + dataSnapshot.getValue(), "FormViewHelper.txt");
        }
        //Debounce forms response
        if (FormViewHelper.getListenerTimer() != null) {
            FormViewHelper.getListenerTimer().cancel();
        }

        FormViewHelper.setListenerTimer(new Timer());

        FormViewHelper.getListenerTimer().schedule(new DebounceTask(this, dataSnapshot), 700L);


    }

    @Override
    public void onCancelled(@NonNull DatabaseError databaseError) {
        FileLogger.log(context, "Cancel", "FormViewHelper.txt");

        FormViewHelper.getResponseRef().removeEventListener(this);

        if (listener != null) {
            listener.onFormResponse(null, "");
        }

    }
}
