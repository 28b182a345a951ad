/*
 * Callbacks for a subscription: its start, each item, an error and completion.
 */
package app.observer;

public interface Observer<T> {

    void onSubscribe(Subscription subscription);

    void onNext(T observable);

    void onError(Throwable error);

    void onComplete();
}
