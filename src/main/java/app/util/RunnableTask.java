package app.util;

import android.os.AsyncTask;

/**
 * An AsyncTask that runs a Runnable in the background, for callers that pick the executor with
 * executeOnExecutor.
 */
public class RunnableTask extends AsyncTask<Void, Void, Void> {
    private final Runnable work;

    public RunnableTask(Runnable work) {
        this.work = work;
    }

    @Override
    protected Void doInBackground(Void... params) {
        work.run();
        return null;
    }
}
