/*
 * Overrides the viewpoint every frame with phone-driven values once method_19321 of class_4184 has
 * finished. It first ticks the shared VCamController with the measured frame time. It then
 * replaces yaw and pitch, adds roll to the rotation quaternion, and shifts the position by the
 * phone offset. Nothing is changed while the controller is inactive, although the frame timestamp
 * is still recorded.
 */
package com.velnomex.mixin;

import com.velnomex.VCamController;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1922;
import net.minecraft.class_243;
import net.minecraft.class_4184;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 核心Mixin：在Minecraft每帧计算完摄像机位置/旋转后，
 * 覆盖旋转和位置为手机传感器数据。
 *
 * 拦截 Camera.update() 方法的 TAIL 点，
 * 在Minecraft算完官方视角之后再覆盖，避免被覆盖。
 */
@Environment(EnvType.CLIENT)
@Mixin(class_4184.class)
public abstract class CameraMixin {

    @Shadow
    private Quaternionf field_21518; // rotation

    @Shadow
    protected abstract void method_19325(float yaw, float pitch); // setRotation

    @Shadow
    protected abstract void method_19327(double x, double y, double z); // setPosition

    @Shadow
    public abstract class_243 method_19326(); // getPosition

    /**
     * Zero until the first injected call; after that it holds System.nanoTime() from the previous
     * call.
     */
    @Unique
    private long vcam$lastFrameNanos; // 上一帧的时间

    /**
     * 在Camera.update()末尾注入，覆盖摄像机旋转和位置。
     * 使用 @At("TAIL") 确保在Minecraft所有计算完成后执行。
     */
    @Inject(method = "method_19321", at = @At("TAIL"))
    private void vcam$overrideRotation(class_1922 level, class_1297 entity, boolean detached,
                                        boolean thirdPersonReverse, float partialTick,
                                        CallbackInfo ci) {
        // Nanoseconds become seconds, e.g. 33,000,000 ns gives 0.033.
        long now = System.nanoTime();
        // 第一帧没有上一帧，按 ~60fps 计
        float deltaTime = vcam$lastFrameNanos == 0 ? 0.016f : (now - vcam$lastFrameNanos) / 1_000_000_000f;
        // Stored before the active check, so the first tick after an inactive spell gets only one
        // frame's gap, not the idle time.
        vcam$lastFrameNanos = now;
        VCamController controller = VCamController.getInstance();
        if (!controller.isActive()) return;

        // tick相机控制器，按上一帧以来的实际时间
        controller.tick(deltaTime);

        // 覆盖相机旋转
        float yaw = controller.getCameraYaw();
        float pitch = controller.getCameraPitch();

        // The roll, in degrees, is converted to radians and multiplied onto field_21518 in place
        // by JOML rotateZ after this call.
        method_19325(yaw, pitch);

        // 覆盖相机Roll（绕Z轴旋转）
        field_21518.rotateZ((float) Math.toRadians(controller.getRoll()));

        // 叠加手机位置偏移
        Vector3f offset = controller.getPositionOffset();
        // X轴取反以匹配MC坐标方向
        class_243 offset3d = new class_243(-offset.x, offset.y, offset.z);
        // The offset is added to the position reported after method_19321 ran, with X negated: an
        // offset of (0.1, 0.2, 0) moves it by (-0.1, 0.2, 0).
        class_243 current = method_19326();
        method_19327(
            current.field_1352 + offset3d.field_1352,
            current.field_1351 + offset3d.field_1351,
            current.field_1350 + offset3d.field_1350
        );
    }
}
