package net.minecraft;

/** Stand-in for Minecraft's MathHelper (class_3532). */
public class class_3532 {
    /**
     * These use exact Math.sin and Math.cos, while Minecraft's MathHelper reads a lookup table, so
     * results differ slightly.
     */
    public static float method_15374(float radians) { return (float) Math.sin(radians); }
    public static float method_15362(float radians) { return (float) Math.cos(radians); }
}
