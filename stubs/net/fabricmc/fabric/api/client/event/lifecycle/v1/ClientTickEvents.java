/*
 * Listeners run in registration order whenever the invoker is called.
 */
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_310;

/** Stand-in for Fabric API's ClientTickEvents: the stand-in game fires END_CLIENT_TICK. */
public final class ClientTickEvents {
    public static final Event<EndTick> END_CLIENT_TICK = new Event<>() {
        private final List<EndTick> listeners = new CopyOnWriteArrayList<>();

        {
            invoker = client -> listeners.forEach(listener -> listener.onEndTick(client));
        }

        @Override
        public void register(EndTick listener) {
            listeners.add(listener);
        }
    };

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(class_310 client);
    }
}
