package hilt.lifecycle;

import manager.ComponentManager;

public final class SingletonProvider implements ComponentManager{
    private final ComponentProvider provider;
    private final Object lock = new Object();
    private volatile Object instance;
    public SingletonProvider(ComponentProvider provider){
        this.provider = provider;
    }
    @Override
    public Object generatedComponent() {
        // Double-checked locking on the volatile field calls provider.get() once. If it returns
        // null, the next call asks again.
        if (instance==null){
            synchronized (lock){
                if (instance==null){
                    instance = this.provider.get();
                }
            }
        }
        return instance;
    }
}
