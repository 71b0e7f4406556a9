/*
 * A single shared instance counts activities between onActivityStarted and onActivityStopped: the
 * step from zero to one reports foreground and the drop to zero reports background. register must
 * run before any counting happens. The one listener can be set or swapped at any time, and while
 * it is null the events are only counted.
 */
package lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Tells one listener when the app comes to the foreground (its first activity starts) and when
 * it goes to the background (its last started activity stops).
 */
public class AppLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    public interface Listener {
        void onAppForeground();

        void onAppBackground();
    }

    private static final AppLifecycleTracker INSTANCE = new AppLifecycleTracker();

    private Listener listener;
    /**
     * Example: A starts (1, foreground), B starts (2), A stops (1), B stops (0, background).
     */
    private int startedActivities = 0;
    private boolean registered = false;

    public static AppLifecycleTracker getInstance() {
        return INSTANCE;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Registers once per process on the application the context belongs to.
     */
    public void register(Context context) {
        // Registering twice would count every start and stop twice.
        if (registered) {
            return;
        }
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
        registered = true;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
        if (startedActivities == 1 && listener != null) {
            listener.onAppForeground();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The count never goes below zero; a stop seen at zero, as for an activity started before
        // registration, still reports background.
        if (startedActivities > 0) {
            startedActivities--;
        }
        if (startedActivities == 0 && listener != null) {
            listener.onAppBackground();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
