package net.minecraft;

/** Stand-in for Minecraft's BlockPos (class_2338). */
public class class_2338 {
    public final int x, y, z;

    public class_2338(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
