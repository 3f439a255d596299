package net.minecraft;

/** Stand-in for Minecraft's Block (class_2248): named by its identifier path. */
public class class_2248 {
    private final class_6880.class_6883 entry;

    public class_2248(String name) {
        entry = new class_6880.class_6883(new class_5321(new class_2960(name)));
    }

    public class_6880.class_6883 method_40142() {
        return entry;
    }
}
