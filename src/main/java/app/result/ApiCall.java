package app.result;

import app.context.BaseApplication;
import app.util.BackgroundExecutor;

/**
 * A prepared API request. executeSync runs it on the calling thread; execute runs it on the
 * background pool and hands the result to the listener on the main thread.
 */
public abstract class ApiCall<T>
{
    private Runnable backgroundTask;

    /**
     * Runs the request on the calling thread. execute passes the listener's isCanceled() as the
     * flag, the same way AccountManager2.sendPayments does.
     */
    public abstract ApiResult<T> executeSync(boolean enableCache);

    /**
     * A background task set on the call runs first, on the same background thread.
     */
    public void execute(final ResultListener<T> listener)
    {
        final Runnable task = this.backgroundTask;
        BackgroundExecutor.EXECUTOR.execute(() -> {
            if (task != null)
                task.run();
            final ApiResult<T> result = executeSync(listener.isCanceled());
            BaseApplication.mainHandler.post(() -> listener.onResult(result));
        });
    }

    public void execute(final ApiCallback callback)
    {
        execute(new ResultListener<T>()
        {
            @Override
            public void onResult(ApiResult<T> result)
            {
                callback.onResult(result.getError(), result.isCached());
            }

            @Override
            public boolean isCanceled()
            {
                return false;
            }
        });
    }

    public void enqueue(ResultListener<T> listener)
    {
        execute(listener);
    }

    public void enqueueCallback(ApiCallback callback)
    {
        execute(callback);
    }

    /**
     * Work to run off the main thread when the call executes, e.g. the local part of a sign-out.
     */
    public void setBackgroundTask(Runnable task)
    {
        this.backgroundTask = task;
    }
}
