/*
 * Lazily builds one component per activity and caches it. generatedComponent guards creation with
 * double-checked locking on a volatile field. createComponent gets a builder entry point from the
 * activity-retained manager, hands it the activity and builds. The retained manager is made in the
 * constructor, which requires the activity to be a ComponentActivity.
 */
package hilt.lifecycle;

import android.app.Activity;
import android.app.Application;

import androidx.activity.ComponentActivity;

import entrypoint.EntryPointLookup;
import manager.ComponentManager;
import app.navigation.ActivityNavigator;

/**
 * Creates the component for a given activity once and caches it.
 */
public class ActivityComponentManager implements ComponentManager {

    private final Object lock = new Object();
    private final ComponentManager retainedManager;

    private volatile Object component;

    protected final Activity activity;
    public ActivityComponentManager(Activity activity) {
        this.activity = activity;
        this.retainedManager = new ActivityRetainedComponentManager((ComponentActivity) activity);
    }

    @Override
    public Object generatedComponent() {
        // The volatile read lets later callers skip the lock, and the second check inside the lock
        // stops two threads from both building.
        if (component == null) {
            synchronized (lock) {
                if (component == null) {
                    component = createComponent();
                }
            }
        }
        return component;
    }

    protected Object createComponent() {
        // Only an Application that implements ComponentManager can supply components. The two
        // error branches separate a plain android.app.Application, which means the manifest does
        // not name the app class, from any other subclass, whose class name goes into the message.
        if (activity.getApplication() instanceof ComponentManager) {
            return EntryPointLookup.get(
                            retainedManager,
                            ActivityComponentBuilderEntryPoint
                                    .class).builder()
                    .activity(activity).build();
        } else if (Application.class.equals(activity.getApplication().getClass())) {

            throw new IllegalStateException(
                    "Hilt Activity must be attached to an @HiltAndroidApp Application. Did you forget" +
                            " to specify your Application's class name in your manifest's " +
                            "<application />'s android:name attribute?");

        } else {

            throw new IllegalStateException(

                    "Hilt Activity must be attached to an @AndroidEntryPoint Application. " +

                            "Found: " + activity.getApplication().getClass());

        }
    }
    /**
     * The entry point to provide generated Activity component builders.
     */
    public interface ActivityComponentBuilderEntryPoint {
        ActivityNavigator builder();
    }
}
