/*
 * Wraps a ComponentProvider so its object is created lazily, once, and then shared by every caller
 * of generatedComponent, using double-checked locking on a volatile field.
 */
package hilt.lifecycle;

import dagger.hilt.internal.GeneratedComponentManager;

public final class SingletonProvider implements GeneratedComponentManager{
    private final ComponentProvider provider;
    private final Object lock = new Object();
    private volatile Object instance;
    public SingletonProvider(ComponentProvider provider){
        this.provider = provider;
    }
    @Override
    public Object generatedComponent() {
        if (instance==null){
            synchronized (lock){
                // A null from the provider is not cached, so the next call asks the provider
                // again.
                if (instance==null){
                    instance = this.provider.get();
                }
            }
        }
        return instance;
    }
}
