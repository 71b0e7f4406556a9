/*
 * Lazily creates one process-wide TaskExecutor that forwards every call to a delegate, which
 * starts as a SimpleTaskExecutor. The two static Executor adapters look up the singleton on each
 * command, so they always route through the delegate that is current at that moment.
 */
package task.executor;

import java.util.concurrent.Executor;

public class DefaultTaskExecutor extends TaskExecutor {

    private static volatile DefaultTaskExecutor instance;

    private static final Executor mainThreadExecutor = command -> DefaultTaskExecutor.getInstance().postToMainThread(command);

    private static final Executor backgroundExecutor = command -> DefaultTaskExecutor.getInstance().execute(command);

    private final TaskExecutor defaultDelegate;
    private TaskExecutor delegate;

    private DefaultTaskExecutor() {
        defaultDelegate = new SimpleTaskExecutor();
        delegate = defaultDelegate;
    }

    public static Executor getBackgroundExecutor() {
        return backgroundExecutor;
    }

    /**
     * Double-checked locking. The volatile field lets threads that skip the lock see a fully built
     * instance, and the second null check inside the lock stops two threads from each creating
     * one.
     */
    public static DefaultTaskExecutor getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (DefaultTaskExecutor.class) {
            if (instance == null) {
                instance = new DefaultTaskExecutor();
            }
        }
        return instance;
    }

    @Override
    public void execute(Runnable runnable) {
        delegate.execute(runnable);
    }

    @Override
    public void postToMainThread(Runnable runnable) {
        delegate.postToMainThread(runnable);
    }

    @Override
    public boolean isMainThread() {
        return delegate.isMainThread();
    }
}
