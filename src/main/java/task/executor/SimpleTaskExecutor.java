/*
 * Splits work by thread: execute queues onto the pool, postToMainThread goes through a Handler on
 * the main Looper, and isMainThread compares the calling thread with the main Looper's.
 */
package task.executor;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The delegate DefaultTaskExecutor starts with: background work on a small thread pool, main-thread
 * work posted to the main Looper.
 */
public class SimpleTaskExecutor extends TaskExecutor {

    /**
     * At most four tasks run at once; further ones wait in the pool's queue.
     */
    private final ExecutorService diskIO = Executors.newFixedThreadPool(4);
    private volatile Handler mainHandler;

    @Override
    public void execute(Runnable runnable) {
        diskIO.execute(runnable);
    }

    @Override
    public void postToMainThread(Runnable runnable) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(runnable);
    }

    @Override
    public boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }
}
