package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_243;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_757;

import org.lwjgl.glfw.GLFW;

import standin.StandinLoader;

/**
 * The stand-in game: loads the mod as Fabric does, puts a player in the stand-in world and runs the
 * loop, 20 ticks a second and a frame about every 16 ms. Typed lines press keys: v toggles, b
 * calibrates, q quits. Once a second, when something changed, it prints a status line.
 */
public class Main {
    public static void main(String[] args) throws Exception {
        class_310 client = new class_310();
        StandinLoader.launch();

        client.field_1687 = new class_638();
        class_746 player = new class_746();
        player.x = 0.5;
        player.y = 64;
        player.z = 0.5;
        client.field_1724 = player;
        class_4184 camera = new class_4184();
        class_757 renderer = new class_757();

        Thread input = new Thread(() -> readKeys(), "Stand-in keyboard");
        input.setDaemon(true);
        input.start();
        System.out.println("[Game] Running. Type v (toggle), b (calibrate) or q (quit), then Enter.");

        long nextTick = System.nanoTime();
        long nextStatus = nextTick;
        String lastStatus = "";
        while (true) {
            long now = System.nanoTime();
            if (now >= nextTick) {
                // This loop fires only END_CLIENT_TICK, and at most one tick per pass, while
                // Minecraft runs several ticks in one frame to catch up.
                ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
                nextTick += 50_000_000L;
            }
            // tickDelta is always 1 here, while Minecraft passes the fraction of the tick that has
            // elapsed.
            camera.method_19321(client.field_1687, player, false, false, 1f);
            double fov = renderer.renderFov(camera, 1f);
            if (now >= nextStatus) {
                class_243 pos = camera.method_19326();
                String status = String.format(
                    "[Game] player %.2f %.2f %.2f yaw %.1f | camera yaw %.1f pitch %.1f roll %.1f at %.2f %.2f %.2f | fov %.1f",
                    player.x, player.y, player.z, player.yaw, camera.yaw(), camera.pitch(), camera.roll(),
                    pos.field_1352, pos.field_1351, pos.field_1350, fov);
                if (!status.equals(lastStatus)) System.out.println(status);
                lastStatus = status;
                nextStatus += 1_000_000_000L;
            }
            Thread.sleep(16);
        }
    }

    private static void readKeys() {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        try {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.equals("q")) System.exit(0);
                int code = line.equals("v") ? GLFW.GLFW_KEY_V : line.equals("b") ? GLFW.GLFW_KEY_B : -1;
                KeyBindingHelper.KEYS.stream().filter(key -> key.code == code).forEach(class_304::press);
            }
        } catch (IOException e) {
            System.out.println("[Game] Keyboard closed: " + e.getMessage());
        }
    }
}
