/*
 * Replaces the result of class_757.method_3196 with the controller's FOV when the controller is
 * active and reports a positive value; otherwise the computed value is returned unchanged.
 */
package com.velnomex.mixin;

import com.velnomex.VCamController;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 在 getFov() 返回时注入，
 * 若手机设置了正的FOV，则用它覆盖返回值。
 */
@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
public abstract class GameRendererMixin {

    @Inject(method = "method_3196", at = @At("RETURN"), cancellable = true)
    private void vcam$overrideFov(CallbackInfoReturnable<Double> ci) {
        VCamController controller = VCamController.getInstance();
        if (!controller.isActive()) return;

        float camFov = controller.getCameraFov();
        // Zero or negative means no override; cancellable = true is what allows setReturnValue to
        // swap the returned Double.
        if (camFov > 0) {
            ci.setReturnValue((double) camFov);
        }
    }
}
