package net.minecraft;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Stand-in for Minecraft's Camera (class_4184): update() puts it at the entity's eyes with its yaw and pitch. */
public class class_4184 {
    private final Quaternionf field_21518 = new Quaternionf();
    private float yaw, pitch;
    private class_243 pos = new class_243(0, 0, 0);

    /**
     * Unlike Minecraft's update, this ignores the world, both view flags and tickDelta: there is
     * no third-person offset and no interpolation, and the eye height is always 1.62.
     */
    public void method_19321(class_1922 area, class_1297 focusedEntity, boolean thirdPerson,
                             boolean inverseView, float tickDelta) {
        method_19325(focusedEntity.method_36454(), focusedEntity.method_36455());
        method_19327(focusedEntity.method_23317(), focusedEntity.method_23318() + 1.62, focusedEntity.method_23321());
    }

    protected void method_19325(float yaw, float pitch) {
        this.yaw = yaw;
        this.pitch = pitch;
        field_21518.rotationYXZ((float) Math.toRadians(-yaw), (float) Math.toRadians(pitch), 0f);
    }

    protected void method_19327(double x, double y, double z) {
        pos = new class_243(x, y, z);
    }

    public class_243 method_19326() {
        return pos;
    }

    // What the stand-in game prints.
    public float yaw() { return yaw; }
    public float pitch() { return pitch + 0f; }
    public float roll() { return (float) Math.toDegrees(field_21518.getEulerAnglesYXZ(new Vector3f()).z) + 0f; }
}
