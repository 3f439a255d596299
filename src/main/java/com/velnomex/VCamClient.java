/*
 * Wires the phone-camera mod into the client. On start-up it launches a web server on ports 4321
 * and 4322, links a VCamWorldSender to that server's socket server in both directions, and
 * registers a handler that runs at the end of each tick. Each tick the handler handles presses of
 * two keys: V toggles the VCamController override and B recalibrates it. Then, while the
 * controller is active and client.field_1724 exists, it turns field_1724 toward the controller's
 * yaw and moves it by the joystick values. The controller is a shared singleton, so the key
 * handlers and the sync read and write the same state.
 */
package com.velnomex;

import com.velnomex.server.VCamWebServer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_1313;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3532;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(EnvType.CLIENT)
public class VCamClient implements ClientModInitializer {

    public static final String MOD_ID = "vcam";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Both bindings are registered once, when the class loads, with V and B as their default keys.
     */
    private static final class_304 TOGGLE_KEY = KeyBindingHelper.registerKeyBinding(
        new class_304("key.vcam.toggle", GLFW.GLFW_KEY_V, "category.vcam.controls")
    );

    private static final class_304 CALIBRATE_KEY = KeyBindingHelper.registerKeyBinding(
        new class_304("key.vcam.calibrate", GLFW.GLFW_KEY_B, "category.vcam.controls")
    );

    private VCamWebServer webServer;
    private VCamWorldSender worldSender;

    @Override
    public void onInitializeClient() {
        LOGGER.info("[VCam] Initializing phone camera controller...");

        // The HTTP and WebSocket ports are fixed here; the log lines below print these same two
        // numbers.
        int httpPort = 4321;
        int wsPort   = 4322;

        webServer = new VCamWebServer(httpPort, wsPort);
        webServer.start();

        // The sender needs the socket server, so it can only be built after webServer exists, and
        // the server is then given a reference back to it.
        worldSender = new VCamWorldSender(webServer.getWsServer());
        webServer.getWsServer().setWorldSender(worldSender);

        LOGGER.info("[VCam] Web viewfinder: https://localhost:{}", httpPort);
        LOGGER.info("[VCam] WebSocket server: wss://localhost:{}", wsPort);

        ClientTickEvents.END_CLIENT_TICK.register(this::onClientTick);

        LOGGER.info("[VCam] Ready. Press [V] to toggle, [B] to calibrate.");
    }

    private void onClientTick(class_310 client) {
        // Toggle handling
        while (TOGGLE_KEY.method_1436()) {
            VCamController controller = VCamController.getInstance();
            // When field_1724 is null, both base angles fall back to 0, so activation then starts
            // from yaw 0 and pitch 0.
            float yaw = client.field_1724 != null ? client.field_1724.method_36454() : 0f;
            float pitch = client.field_1724 != null ? client.field_1724.method_36455() : 0f;

            boolean nowActive = controller.toggle(yaw, pitch);

            String status = nowActive ? "§aENABLED" : "§cDISABLED";
            if (client.field_1724 != null) {
                client.field_1724.method_7353(class_2561.method_43470("§7[§6VCam§7] Phone camera: " + status), true);
            }
            if (nowActive) {
                LOGGER.info("[VCam] Camera override ENABLED");
            } else {
                LOGGER.info("[VCam] Camera override DISABLED");
            }
        }

        // Calibrate handling
        while (CALIBRATE_KEY.method_1436()) {
            VCamController controller = VCamController.getInstance();
            // Passes the current output angles as the new base, so the view holds still. calibrate
            // resets the smoothed deltas to 0, so getCameraYaw afterwards returns exactly the
            // value passed here, while the phone's present orientation becomes the new zero
            // reference.
            controller.calibrate(controller.getCameraYaw(), controller.getCameraPitch());
            if (client.field_1724 != null) {
                client.field_1724.method_7353(class_2561.method_43470("§7[§6VCam§7] §eCalibrated — current phone orientation is now zero."), true);
            }
            LOGGER.info("[VCam] Calibration set.");
        }

        // Sync player rotation to phone when active
        if (client.field_1724 != null && VCamController.getInstance().isActive()) {
            float phoneYaw = VCamController.getInstance().getCameraYaw();
            float currentYaw = client.field_1724.method_36454();

            float diff = phoneYaw - currentYaw;
            // Wraps the difference into [-180, 180). For example, phone 350 and current 10 give
            // 340, and (520 % 360) - 180 = -20, the short way round. Java's % keeps the sign of a
            // negative operand, and the next line corrects for that case.
            diff = (diff + 180) % 360 - 180;
            if (diff < -180) diff += 360;

            // A difference of 2 degrees or less leaves the current yaw untouched; a larger one
            // replaces it outright.
            if (Math.abs(diff) > 2.0f) { // Only sync if difference > 2 degrees
                client.field_1724.method_36456(phoneYaw);
            }

            // Joystick movement — push velocity via move()
            float jf = VCamController.getInstance().getJoyForward();
            float jr = VCamController.getInstance().getJoyRight();
            // jf and jr are already multiplied by joySpeed (0.15 by default), so at that speed a
            // stick deflection under about 0.067 stays below 0.01 and produces no movement.
            if (Math.abs(jf) > 0.01f || Math.abs(jr) > 0.01f) {
                // 0.017453292 converts degrees to radians. The direction uses the yaw after any
                // sync above, and the vertical component of the move is always 0.
                float yawRad = client.field_1724.method_36454() * 0.017453292F;
                float fwdX = -class_3532.method_15374(yawRad) * jf;
                float fwdZ =  class_3532.method_15362(yawRad) * jf;
                float rightX = -class_3532.method_15362(yawRad) * jr;
                float rightZ = -class_3532.method_15374(yawRad) * jr;
                client.field_1724.method_5784(class_1313.field_6308, new class_243(
                    fwdX + rightX, 0, fwdZ + rightZ
                ));
            }
        }
    }
}
