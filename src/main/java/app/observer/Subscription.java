package app.observer;

/**
 * The handle an Observer gets in onSubscribe, to stop the stream it observes.
 */
public interface Subscription {

    void cancel();
}
