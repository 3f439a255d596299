package net.minecraft;

/** Stand-in for Minecraft's BlockState (class_2680). */
public class class_2680 {
    private final class_2248 block;

    public class_2680(class_2248 block) {
        this.block = block;
    }

    /**
     * Only a block whose path is exactly air counts here, while Minecraft also reports cave_air
     * and void_air as air.
     */
    public boolean method_26215() {
        return block.method_40142().method_40237().method_29177().method_12832().equals("air");
    }

    public class_2248 method_26204() {
        return block;
    }
}
