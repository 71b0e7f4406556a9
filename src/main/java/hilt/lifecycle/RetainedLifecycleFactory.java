/*
 * Static factory for ActivityRetainedLifecycleImpl; each call to create returns a new, uncleared
 * instance with no callbacks.
 */
package hilt.lifecycle;

import javax.inject.Provider;

public abstract class RetainedLifecycleFactory implements Provider {
    public static ActivityRetainedComponentManager.ActivityRetainedLifecycleImpl create() {
        return new ActivityRetainedComponentManager.ActivityRetainedLifecycleImpl();
    }

}
