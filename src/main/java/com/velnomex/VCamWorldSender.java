/*
 * Mirrors the blocks around field_1724 to WebSocket clients as compact color ids. The constructor
 * registers its own end-of-tick listener. On each tick, if any connection exists, it scans a
 * 32-block cube only when the floored block position has changed, and it broadcasts the cells
 * whose id differs from the last scan. sendFullSnapshot instead sends one connection every non-air
 * cell of the cube. Both scans share previousBlocks, the memory of the ids last seen per position,
 * which is the basis for deciding what counts as changed.
 */
package com.velnomex;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velnomex.server.VCamWebSocketServer;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_310;

import org.java_websocket.WebSocket;

/**
 * Streams surrounding Minecraft world data to connected web clients
 * as WebSocket messages.
 *
 * Sends a 32x32x32 group (±16 blocks from player) as full init
 * and incremental deltas when the player moves.
 *
 * Format:
 *   { "type": "world_init", "origin": [x,y,z], "blocks": [[x,y,z,colorId], ...], "radius": 16 }
 *   { "type": "world_delta", "blocks": [[x,y,z,colorId], ...] }
 */
@Environment(EnvType.CLIENT)
public class VCamWorldSender {

    /**
     * Each loop runs from center - 16 to center + 15, so the cube has 32 cells per axis, or 32768
     * block reads per scan.
     */
    private static final int RADIUS = 16;    // ±16 blocks from player
    private static final int HALF   = RADIUS;
    private static final int FULL   = RADIUS * 2;  // 32x32x32

    private final VCamWebSocketServer wsServer;
    /**
     * Integer.MIN_VALUE cannot match a floored position, so the first tick that passes the guards
     * always scans.
     */
    private int lastCenterX = Integer.MIN_VALUE;
    private int lastCenterY = Integer.MIN_VALUE;
    private int lastCenterZ = Integer.MIN_VALUE;

    // Previous frame state for delta detection
    private final Map<Long, Integer> previousBlocks = new HashMap<>();

    public VCamWorldSender(VCamWebSocketServer wsServer) {
        this.wsServer = wsServer;
        // Each constructed instance adds one more tick listener.
        ClientTickEvents.END_CLIENT_TICK.register(this::onTick);
    }

    private void onTick(class_310 client) {
        if (client.field_1724 == null || client.field_1687 == null) return;
        // Without connections, the last center is not updated, so a scan resumes only once the
        // block position changes again.
        if (!wsServer.hasConnections()) return;

        // Math.floor before the cast maps -0.5 to -1; a cast alone would give 0 and put two
        // different blocks on the same center.
        int px = (int) Math.floor(client.field_1724.method_23317());
        int py = (int) Math.floor(client.field_1724.method_23318());
        int pz = (int) Math.floor(client.field_1724.method_23321());

        // Only scan when player moves to a NEW block position
        if (px == lastCenterX && py == lastCenterY && pz == lastCenterZ) return;

        lastCenterX = px;
        lastCenterY = py;
        lastCenterZ = pz;

        scanAndSendDelta(client, px, py, pz);
    }

    /**
     * Send a full initial snapshot to a single new connection.
     */
    public void sendFullSnapshot(WebSocket conn) {
        // Reached without a client argument, so the client is fetched statically and the same null
        // guards as onTick apply.
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1687 == null) return;

        int px = (int) Math.floor(client.field_1724.method_23317());
        int py = (int) Math.floor(client.field_1724.method_23318());
        int pz = (int) Math.floor(client.field_1724.method_23321());

        // scanRegion also records each non-air cell in previousBlocks, so later deltas compare
        // against this snapshot.
        JsonArray blocks = scanRegion(client, px, py, pz);

        JsonObject msg = new JsonObject();
        msg.addProperty("type", "world_init");

        JsonArray origin = new JsonArray();
        origin.add(px);
        origin.add(py);
        origin.add(pz);
        msg.add("origin", origin);
        msg.add("blocks", blocks);
        msg.addProperty("radius", RADIUS);

        // Sent only to the given connection; other clients keep their own state.
        conn.send(msg.toString());
    }

    /**
     * Synchronized with scanRegion on this instance, so the two cannot interleave their updates to
     * previousBlocks.
     */
    private synchronized void scanAndSendDelta(class_310 client, int cx, int cy, int cz) {
        Map<Long, Integer> currentBlocks = new HashMap<>();
        JsonArray changed = new JsonArray();

        for (int x = cx - HALF; x < cx + HALF; x++) {
            for (int y = cy - HALF; y < cy + HALF; y++) {
                for (int z = cz - HALF; z < cz + HALF; z++) {
                    class_2680 state = client.field_1687.method_8320(new class_2338(x, y, z));
                    int id = getBlockColorId(state);
                    long key = posKey(x, y, z);
                    currentBlocks.put(key, id);

                    // Only include in delta if block changed since last scan
                    Integer prevId = previousBlocks.get(key);
                    // prevId is unboxed for the comparison, so ids compare by value. A null prevId
                    // means the position was never recorded, so it is sent even with id 0. Air
                    // cells never recorded by scanRegion therefore appear, with id 0, in the first
                    // delta after a snapshot.
                    if (prevId == null || prevId != id) {
                        JsonArray block = new JsonArray();
                        block.add(x);
                        block.add(y);
                        block.add(z);
                        block.add(id);
                        changed.add(block);
                    }
                }
            }
        }

        // Entries that left the scanned region; nothing is sent for them
        for (Map.Entry<Long, Integer> entry : previousBlocks.entrySet()) {
            if (!currentBlocks.containsKey(entry.getKey())) {
                long key = entry.getKey();
                int x = (int)(key >> 32);
                int z = (int)(key & 0xFFFFFFFFL);
            }
        }

        // Replacing the whole map drops positions that left the cube, so moving back to them later
        // reports them as new.
        previousBlocks.clear();
        previousBlocks.putAll(currentBlocks);

        // A move that changes no ids sends no message.
        if (changed.size() > 0) {
            JsonObject msg = new JsonObject();
            msg.addProperty("type", "world_delta");
            msg.add("blocks", changed);
            wsServer.broadcast(msg.toString());
        }
    }

    /**
     * Runs on the WebSocket thread while scanAndSendDelta runs on the client thread; both are
     * synchronized because both write previousBlocks.
     */
    private synchronized JsonArray scanRegion(class_310 client, int cx, int cy, int cz) {
        JsonArray blocks = new JsonArray();

        for (int x = cx - HALF; x < cx + HALF; x++) {
            for (int y = cy - HALF; y < cy + HALF; y++) {
                for (int z = cz - HALF; z < cz + HALF; z++) {
                    class_2680 state = client.field_1687.method_8320(new class_2338(x, y, z));
                    int id = getBlockColorId(state);
                    // Air is neither sent nor stored in previousBlocks.
                    if (id == 0) continue; // skip air

                    JsonArray block = new JsonArray();
                    block.add(x);
                    block.add(y);
                    block.add(z);
                    block.add(id);
                    blocks.add(block);

                    long key = posKey(x, y, z);
                    // Adds entries without clearing, so entries from an earlier center stay until
                    // the next delta scan replaces the map.
                    previousBlocks.put(key, id);
                }
            }
        }

        return blocks;
    }

    // ── Color mapping ──────────────────────────────────────────────────────

    private int getBlockColorId(class_2680 state) {
        // method_26215 decides id 0; any other state gets a non-zero id.
        if (state.method_26215()) return 0;

        // The path of the block's id is tested by substring in a fixed order, and the first match
        // wins. For example, "redstone_ore" and "sandstone" both contain "stone" and get 1, and
        // "cobblestone_wall" also gets 1 before the misc group is reached. Reordering these tests
        // changes the ids.
        String name = state.method_26204().method_40142().method_40237()
            .method_29177().method_12832();

        // Stone types
        if (name.contains("stone") || name.contains("deepslate") || name.contains("andesite") ||
            name.contains("diorite") || name.contains("granite")) {
            return 1;
        }
        // Dirt types
        if (name.contains("dirt") || name.contains("coarse") || name.contains("podzol") ||
            name.contains("rooted_dirt")) {
            return 2;
        }
        // Grass
        if (name.contains("grass")) return 3;
        // Sand/gravel
        if (name.contains("sand") || name.contains("gravel")) return 4;
        // Water
        if (name.contains("water")) return 5;
        // Lava
        if (name.contains("lava")) return 6;
        // Wood
        if (name.contains("wood") || name.contains("log") || name.contains("stem") ||
            name.contains("plank")) {
            return 7;
        }
        // Leaves
        if (name.contains("leaves") || name.contains("azalea") || name.contains("mangrove_leaves")) {
            return 8;
        }
        // Ores
        if (name.contains("ore")) return 9;
        // Transparent
        if (name.contains("glass") || name.contains("ice") || name.contains("crate")) {
            return 10;
        }
        // Iron/metal
        if (name.contains("iron") || name.contains("anvil") || name.contains("chain") ||
            name.contains("copper")) {
            return 11;
        }
        // Gold/diamond
        if (name.contains("gold") || name.contains("diamond") || name.contains("emerald") ||
            name.contains("lapis") || name.contains("redstone") || name.contains("amethyst")) {
            return 12;
        }
        // Concrete/terracotta
        if (name.contains("concrete") || name.contains("terracotta") || name.contains("wool")) {
            return 13;
        }
        // Bedrock
        if (name.contains("bedrock")) return 14;
        // Snow
        if (name.contains("snow")) return 15;
        // Cobweb and misc
        if (name.contains("cobweb") || name.contains("torch") || name.contains("rail") ||
            name.contains("button") || name.contains("lever") || name.contains("sign") ||
            name.contains("fence") || name.contains("wall") || name.contains("door") ||
            name.contains("trapdoor") || name.contains("slab") || name.contains("stair")) {
            return 16; // special / misc
        }

        // Names that match no test share id 1 with the stone group.
        return 1; // default
    }

    private static long posKey(int x, int y, int z) {
        // Packs x into the high 32 bits, the low 16 bits of z into bits 16 to 31, and the low 16
        // bits of y into bits 0 to 15. For example, (1, 2, 3) gives 4294967296 + 196608 + 2 =
        // 4295163906. Inside one 32-wide cube, y and z never repeat modulo 65536, so keys within a
        // scan stay distinct.
        return ((long) x << 32) | ((z & 0xFFFFL) << 16) | (y & 0xFFFFL);
    }
}
