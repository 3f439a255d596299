/*
 * Moving adds the offset directly; Minecraft's entity move also resolves collisions.
 */
package net.minecraft;

/** Stand-in for Minecraft's Entity (class_1297): a position, a yaw and a pitch. */
public abstract class class_1297 {
    public double x, y, z;
    public float yaw, pitch;

    public float method_36454() { return yaw; }
    public float method_36455() { return pitch; }
    public void method_36456(float yaw) { this.yaw = yaw; }

    public void method_5784(class_1313 type, class_243 movement) {
        x += movement.field_1352;
        y += movement.field_1351;
        z += movement.field_1350;
    }

    public double method_23317() { return x; }
    public double method_23318() { return y; }
    public double method_23321() { return z; }
}
