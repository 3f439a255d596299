package net.minecraft;

import java.util.concurrent.atomic.AtomicInteger;

/** Stand-in for Minecraft's KeyBinding (class_304): counts the presses the stand-in game feeds it. */
public class class_304 {
    public final String translationKey;
    public final int code;
    public final String category;
    private final AtomicInteger presses = new AtomicInteger();

    public class_304(String translationKey, int code, String category) {
        this.translationKey = translationKey;
        this.code = code;
        this.category = category;
    }

    public void press() {
        presses.incrementAndGet();
    }

    /** wasPressed: takes one press off the count. */
    public boolean method_1436() {
        return presses.getAndUpdate(n -> Math.max(0, n - 1)) > 0;
    }
}
