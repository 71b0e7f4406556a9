/*
 * A timer task that holds one response snapshot and its listener. When the debounce delay ends, it
 * moves delivery onto the UI thread of the listener's Activity.
 */
package app.forms.helper;

import android.app.Activity;

import com.google.firebase.database.DataSnapshot;

import java.util.TimerTask;

class DebounceTask extends TimerTask {
    final ResponseListener responseListener;
    final DataSnapshot snapshot;

    DebounceTask(ResponseListener responseListener, DataSnapshot snapshot) {
        this.responseListener = responseListener;
        this.snapshot = snapshot;
    }

    @Override
    public void run() {
        {
            ((Activity) responseListener.context).runOnUiThread(new DeliverRunnable(this));
        }
    }
}
