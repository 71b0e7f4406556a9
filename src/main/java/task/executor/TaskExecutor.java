package task.executor;

/**
 * Contract for background execution, main-thread posting and main-thread checks.
 */
public abstract class TaskExecutor {

    public abstract void execute(Runnable runnable);

    public abstract void postToMainThread(Runnable runnable);

    public abstract boolean isMainThread();

}
