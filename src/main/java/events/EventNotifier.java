package events;

import android.content.Context;
import android.content.Intent;

/**
 * Tells the rest of the app that a named SDK event happened (for example
 * "NearbyActivityDestroyed"): a broadcast limited to this app's package whose action is the event
 * name.
 */
public class EventNotifier {
    private static EventNotifier instance;

    public static synchronized EventNotifier getInstance(Context context) {
        if (instance == null) {
            instance = new EventNotifier();
        }
        return instance;
    }

    public void notifyEvent(String event, Context context) {
        Intent intent = new Intent(event);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
