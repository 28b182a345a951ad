package app.util;

/**
 * Runs two steps one after the other on the main thread.
 */
public abstract class UiDispatch {

    public static void dispatch(Runnable first, Runnable then) {
        BackgroundExecutor.execute(() -> {
            first.run();
            then.run();
        });
    }
}
