/*
 * Holds a name that may become ready later. getName blocks on the condition variable until it is
 * opened, and forEachName runs the consumer at once when a value exists, otherwise it queues the
 * consumer.
 */
package app.connect.login;

import android.os.ConditionVariable;

import androidx.core.util.Consumer;

import java.util.ArrayList;
import java.util.List;

import app.login.NamedItem;

class DeferredValue implements NamedItem{
    private final ConditionVariable ready = new ConditionVariable();
    private String value;
    private final List<Consumer<String>> waiters = new ArrayList<>();

    @Override
    public String getName() {
        ready.block();
        return value;
    }

    @Override
    public synchronized void forEachName(Consumer<String> c) {
        if(value == null)
            waiters.add(c);
        else
            c.accept(value);
    }
}
