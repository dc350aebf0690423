// Stand-in for Fabric API's Event (not available here): a list of listeners and an invoker that calls them.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    private Event(Function<List<T>, T> invokerFactory) {
        // The invoker walks the live list, so listeners registered later are called too.
        this.invoker = invokerFactory.apply(listeners);
    }

    /** invokerFactory builds, from the live listener list, one T that calls them in order. */
    public static <T> Event<T> create(Function<List<T>, T> invokerFactory) {
        return new Event<>(invokerFactory);
    }

    public void register(T listener) {
        if (listener == null) throw new NullPointerException("Tried to register a null listener");
        listeners.add(listener);
    }

    public T invoker() {
        return invoker;
    }
}
