/*
 * Runs a WebSocket endpoint for phones that feed the shared VCamController. Opening and closing
 * connections keeps a live set and the controller's connected flag in step. Each text message is
 * parsed as JSON and dispatched by its "type" to sensor, ping, config or world-snapshot handling,
 * with errors logged and the message dropped. An optional VCamWorldSender supplies full snapshots
 * on connect and on request, and broadcast pushes text to every open connection.
 */
package com.velnomex.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velnomex.VCamClient;
import com.velnomex.VCamController;
import com.velnomex.VCamWorldSender;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

/**
 * WebSocket服务器，接收来自手机的传感器数据。
 *
 * 消息格式（JSON）:
 * <pre>
 * {
 *   "type": "sensor",
 *   "yaw": 45.0,
 *   "pitch": 3.1,
 *   "roll": 0.0,
 *   "x": 0.05,
 *   "y": 0.2,
 *   "z": 0.0
 * }
 * </pre>
 *
 * 还支持 ping/pong 心跳:
 * <pre>{ "type": "ping" }</pre>
 * 响应:
 * <pre>{ "type": "pong", "active": true, "connected": true }</pre>
 */
@Environment(EnvType.CLIENT)
public class VCamWebSocketServer extends WebSocketServer {

    /**
     * A ConcurrentHashMap-backed set, so broadcast can iterate while onOpen and onClose add or
     * remove entries without a ConcurrentModificationException.
     */
    private final Set<WebSocket> connections = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private VCamWorldSender worldSender;

    public VCamWebSocketServer(int port) {
        super(new InetSocketAddress("0.0.0.0", port));
        // Lets the port be bound again right after a previous server on it closed.
        setReuseAddr(true);
    }

    /** 使用给定的SSL上下文启用 WSS */
    public void setSSLContext(SSLContext sslContext) {
        // With this factory, accepted connections are wrapped in TLS using the given context,
        // turning ws into wss.
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(sslContext));
    }

    /** 设置世界数据发送器 */
    public void setWorldSender(VCamWorldSender worldSender) {
        this.worldSender = worldSender;
    }

    /** 是否有连接的手机 */
    public boolean hasConnections() {
        return !connections.isEmpty();
    }

    /** 广播消息给所有连接 */
    public void broadcast(String message) {
        // Connections still in the set but no longer open are skipped rather than sent to.
        for (WebSocket conn : connections) {
            if (conn.isOpen()) {
                conn.send(message);
            }
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        VCamClient.LOGGER.info("[VCam] Phone connected: {}", conn.getRemoteSocketAddress());
        connections.add(conn);
        // Set after the add, so the flag agrees with the non-empty set.
        VCamController.getInstance().setConnected(true);

        // 发送连接确认和当前状态
        JsonObject state = new JsonObject();
        // The state message is sent before any snapshot, so the phone learns the active flag
        // first.
        state.addProperty("type", "state");
        state.addProperty("active", VCamController.getInstance().isActive());
        conn.send(state.toString());

        // 发送完整世界快照
        if (worldSender != null) {
            worldSender.sendFullSnapshot(conn);
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        VCamClient.LOGGER.info("[VCam] Phone disconnected: {} ({})", conn.getRemoteSocketAddress(), reason);
        connections.remove(conn);
        // The flag is recomputed from the remaining set, so one phone leaving does not clear it
        // while another is still connected.
        VCamController.getInstance().setConnected(!connections.isEmpty());
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        try {
            JsonObject json = JsonParser.parseString(message).getAsJsonObject();
            // A message without "type" is treated as sensor data.
            String type = json.has("type") ? json.get("type").getAsString() : "sensor";

            switch (type) {
                case "sensor":
                    handleSensorData(json);
                    break;
                case "ping":
                    handlePing(conn);
                    break;
                case "config":
                    handleConfig(json);
                    break;
                case "request_world":
                    if (worldSender != null) {
                        worldSender.sendFullSnapshot(conn);
                    }
                    break;
                default:
                    VCamClient.LOGGER.warn("[VCam] Unknown message type: {}", type);
            }
        } catch (Exception e) {
            // Non-object JSON, a non-string type or a non-numeric field all end here; the
            // connection stays open.
            VCamClient.LOGGER.warn("[VCam] Bad message: {}", e.getMessage());
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        VCamClient.LOGGER.error("[VCam] WebSocket error", ex);
    }

    @Override
    public void onStart() {
        VCamClient.LOGGER.info("[VCam] WebSocket server started on port {}", getPort());
    }

    /**
     * 处理传感器数据，更新 VCamController
     */
    private void handleSensorData(JsonObject json) {
        // Each missing axis becomes 0, not its previous value, so a message carrying only yaw also
        // resets pitch, roll and the offset.
        float yaw = json.has("yaw") ? json.get("yaw").getAsFloat() : 0;
        float pitch = json.has("pitch") ? json.get("pitch").getAsFloat() : 0;
        float roll = json.has("roll") ? json.get("roll").getAsFloat() : 0;

        float x = json.has("x") ? json.get("x").getAsFloat() : 0;
        float y = json.has("y") ? json.get("y").getAsFloat() : 0;
        float z = json.has("z") ? json.get("z").getAsFloat() : 0;

        VCamController controller = VCamController.getInstance();
        controller.updateFromPhone(yaw, pitch, roll, x, y, z);

        // 处理虚拟摇杆数据
        if (json.has("joyForward")) {
            // Joystick values are only set when present, so this message does not change an
            // omitted axis.
            controller.setJoyForward(json.get("joyForward").getAsFloat());
        }
        if (json.has("joyRight")) {
            controller.setJoyRight(json.get("joyRight").getAsFloat());
        }
    }

    /**
     * 处理心跳，返回pong
     */
    private void handlePing(WebSocket conn) {
        JsonObject pong = new JsonObject();
        pong.addProperty("type", "pong");
        pong.addProperty("active", VCamController.getInstance().isActive());
        // Always true, because a ping can only arrive over an open connection.
        pong.addProperty("connected", true);
        conn.send(pong.toString());
    }

    /**
     * 处理配置变更
     */
    private void handleConfig(JsonObject json) {
        VCamController controller = VCamController.getInstance();

        // Each setting is optional; the logged value is read back through the getter, so it shows
        // what the controller kept.
        if (json.has("rotationSmoothing")) {
            controller.setRotationSmoothing(json.get("rotationSmoothing").getAsFloat());
            VCamClient.LOGGER.info("[VCam] Rotation smoothing set to {}", controller.getRotationSmoothing());
        }

        if (json.has("positionSmoothing")) {
            controller.setPositionSmoothing(json.get("positionSmoothing").getAsFloat());
            VCamClient.LOGGER.info("[VCam] Position smoothing set to {}", controller.getPositionSmoothing());
        }

        if (json.has("positionScale")) {
            controller.setPositionScale(json.get("positionScale").getAsFloat());
            VCamClient.LOGGER.info("[VCam] Position scale set to {}", controller.getPositionScale());
        }

        if (json.has("cameraFov")) {
            // Not logged; a value of 0 or less makes GameRendererMixin keep the normal FOV if the
            // getter returns it as set.
            controller.setCameraFov(json.get("cameraFov").getAsFloat());
        }

        if (json.has("joySpeed")) {
            controller.setJoySpeed(json.get("joySpeed").getAsFloat());
            VCamClient.LOGGER.info("[VCam] Joystick speed set to {}", controller.getJoySpeed());
        }
    }
}
