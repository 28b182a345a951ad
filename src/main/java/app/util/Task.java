package app.util;

/**
 * A one-shot job: start() runs doWork() on the background pool.
 */
public abstract class Task {

    protected abstract void doWork();

    public void start() {
        BackgroundExecutor.EXECUTOR.execute(this::doWork);
    }
}
