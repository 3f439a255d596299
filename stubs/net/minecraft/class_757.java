package net.minecraft;

/** Stand-in for Minecraft's GameRenderer (class_757): getFov answers the player's FOV setting, 70. */
public class class_757 {
    private double method_3196(class_4184 camera, float tickDelta, boolean changingFov) {
        return 70.0;
    }

    /** The FOV a frame is drawn with. */
    public double renderFov(class_4184 camera, float tickDelta) {
        return method_3196(camera, tickDelta, true);
    }
}
