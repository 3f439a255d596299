package net.fabricmc.fabric.api.event;

/** Stand-in for Fabric API's Event: the invoker calls every registered listener. */
public abstract class Event<T> {
    protected T invoker;

    public final T invoker() {
        return invoker;
    }

    public abstract void register(T listener);
}
