package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_304;

/** Stand-in for Fabric API's KeyBindingHelper: keeps the bindings where the stand-in game presses them. */
public final class KeyBindingHelper {
    public static final List<class_304> KEYS = new CopyOnWriteArrayList<>();

    public static class_304 registerKeyBinding(class_304 keyBinding) {
        KEYS.add(keyBinding);
        return keyBinding;
    }
}
