/*
 * Tests each client job of the mod end to end: key bindings, the HTTPS page, the WSS message
 * protocol, player turning and movement, camera pose and FOV, and the block snapshots and deltas
 * sent to phones. The static block wires one client, world and recording player together and
 * launches the loader once, so every test shares the servers on ports 4321 and 4322 and the
 * controller singleton. Because that state carries over, reset() puts the controller and player
 * back to known values before each test. Tests drive the game by firing the end-of-tick event and
 * pressing registered keys by GLFW code. Phone is a WebSocket client whose sync() uses a ping/pong
 * round trip to know that earlier messages were handled.
 */
package com.velnomex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_757;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

import standin.StandinLoader;

/** One test a job of the mod, started once through the stand-in loader with its mixins applied. */
class VCamJobsTest {

    /**
     * Keeps only messages sent with actionBar true, as their toString text, so tests can compare
     * the exact status lines; other messages are dropped.
     */
    static class RecordingPlayer extends class_746 {
        final List<String> messages = new CopyOnWriteArrayList<>();

        @Override
        public void method_7353(class_2561 message, boolean actionBar) {
            if (actionBar) messages.add(message.toString());
        }
    }

    /**
     * These are static, so the launch below runs once for the class and every test sees the same
     * objects; tests must undo what they change or rely on reset().
     */
    static final class_310 CLIENT = new class_310();
    static final class_638 WORLD = new class_638();
    static final RecordingPlayer PLAYER = new RecordingPlayer();
    static final VCamController CONTROLLER = VCamController.getInstance();

    static {
        // The world and player are attached before launch, so the client already has both when the
        // mod is started.
        CLIENT.field_1687 = WORLD;
        CLIENT.field_1724 = PLAYER;
        try {
            // A failed launch is rethrown unchecked, which fails class initialisation and with it
            // every test.
            StandinLoader.launch();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns each piece of shared state to what the tests assume: camera off, phone pose and
     * joystick at zero, smoothing 0.15 and 0.10, scale 1, FOV target 0, joystick speed 0.15, and
     * the player at the centre of block (0, 64, 0) facing yaw 0 with no recorded messages.
     */
    @BeforeEach
    void reset() {
        CONTROLLER.setActive(false);
        CONTROLLER.updateFromPhone(0, 0, 0, 0, 0, 0);
        CONTROLLER.setJoyForward(0);
        CONTROLLER.setJoyRight(0);
        CONTROLLER.setRotationSmoothing(0.15f);
        CONTROLLER.setPositionSmoothing(0.10f);
        CONTROLLER.setPositionScale(1f);
        CONTROLLER.setCameraFov(0);
        CONTROLLER.setJoySpeed(0.15f);
        place(0.5, 64, 0.5, 0, 0);
        PLAYER.messages.clear();
    }

    // ── Helpers ──────────────────────────────────────────────────────────

    static void place(double x, double y, double z, float yaw, float pitch) {
        // Writes the entity fields directly, so nothing in the mod runs as a side effect of
        // placing the player.
        PLAYER.x = x;
        PLAYER.y = y;
        PLAYER.z = z;
        PLAYER.yaw = yaw;
        PLAYER.pitch = pitch;
    }

    static void tick() {
        // Runs every listener registered for the end of a client tick once, synchronously on the
        // test thread, with the shared client.
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(CLIENT);
    }

    static void press(int code) {
        // Marks every binding with that key code pressed, then ticks, because the mod only sees a
        // press when its tick listener runs.
        KeyBindingHelper.KEYS.stream().filter(key -> key.code == code).forEach(class_304::press);
        tick();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about 5 s, then asserts once more, so a condition that
        // never holds fails instead of hanging.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    /** Trusts only a certificate that signed itself, as the mod's does. */
    static SSLContext trustSelfSigned() throws GeneralSecurityException {
        // Accepts a chain only when its first certificate verifies with its own public key;
        // validity dates, names and issuers are not checked.
        TrustManager trust = new X509TrustManager() {
            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                try {
                    // verify throws when the signature does not match that key; rethrowing as
                    // CertificateException makes the TLS handshake fail.
                    chain[0].verify(chain[0].getPublicKey());
                } catch (GeneralSecurityException e) {
                    throw new CertificateException(e);
                }
            }

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // The test only ever acts as a client, so this path is never expected.
                throw new CertificateException("no client certificates");
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers means the test presents no client certificate; a null random uses the
        // default source.
        context.init(null, new TrustManager[] {trust}, null);
        return context;
    }

    static HttpsURLConnection get(String path) throws Exception {
        // 4321 is the HTTPS port the mod's launch opened.
        HttpsURLConnection connection = (HttpsURLConnection) new URL("https://localhost:4321" + path).openConnection();
        connection.setSSLSocketFactory(trustSelfSigned().getSocketFactory());
        // Any host name is accepted because the server certificate's only name is CN=VCam, which
        // matches no host.
        connection.setHostnameVerifier((host, session) -> true);
        return connection;
    }

    /** A phone on the WSS port that keeps what it receives. */
    static class Phone extends WebSocketClient implements AutoCloseable {
        /**
         * Filled by the WebSocket thread in onMessage and drained by the test thread, so next()
         * can block until a message arrives.
         */
        final BlockingQueue<JsonObject> received = new LinkedBlockingQueue<>();

        Phone() throws Exception {
            // 4322 is the WSS port, the same one the served page embeds.
            super(new URI("wss://localhost:4322"));
            setSocketFactory(trustSelfSigned().getSocketFactory());
            // Waits up to 5 s for the handshake; false fails the test right away instead of later
            // in next().
            assertTrue(connectBlocking(5, TimeUnit.SECONDS));
        }

        /** Connects and takes the state and world_init every phone gets first. */
        static Phone connected() throws Exception {
            // The server greets each new connection with state and then world_init; consuming both
            // here means later next() calls see only replies.
            Phone phone = new Phone();
            assertEquals("state", phone.next().get("type").getAsString());
            assertEquals("world_init", phone.next().get("type").getAsString());
            return phone;
        }

        /**
         * Leaving the parameters untouched skips the HTTPS endpoint identification that
         * WebSocketClient's default sets.
         */
        @Override
        protected void onSetSSLParameters(SSLParameters parameters) {
            // The self-signed certificate names no host.
        }

        JsonObject next() throws InterruptedException {
            // Returns null after 5 s without a message, which the assert turns into a clear
            // failure.
            JsonObject message = received.poll(5, TimeUnit.SECONDS);
            assertNotNull(message, "no message arrived");
            return message;
        }

        /** Sends a ping and returns what came before its pong: all earlier messages were handled. */
        List<JsonObject> sync() throws InterruptedException {
            // Relies on the server answering one connection's messages in order: after
            // request_world then ping, the list is [world_init] and the pong itself is dropped.
            send("{\"type\":\"ping\"}");
            List<JsonObject> before = new CopyOnWriteArrayList<>();
            for (JsonObject message = next(); !message.get("type").getAsString().equals("pong"); message = next()) {
                before.add(message);
            }
            return before;
        }

        /**
         * Open, close and error events are ignored; problems show up as a false connectBlocking or
         * a timeout in next().
         */
        @Override public void onOpen(ServerHandshake handshake) { }
        /**
         * Each text frame must be a JSON object to be queued.
         */
        @Override public void onMessage(String message) { received.add(JsonParser.parseString(message).getAsJsonObject()); }
        @Override public void onClose(int code, String reason, boolean remote) { }
        @Override public void onError(Exception ex) { }
    }

    /**
     * Each entry becomes its compact JSON text, such as [0,63,0,3] for x, y, z and id, so sets
     * compare whole entries and ignore order and duplicates.
     */
    static Set<String> blocks(JsonObject message) {
        Set<String> blocks = new HashSet<>();
        for (JsonElement block : message.getAsJsonArray("blocks")) blocks.add(block.toString());
        return blocks;
    }

    // ── Jobs ─────────────────────────────────────────────────────────────

    @Test
    void startRegistersNamedKeysAndBothServers() throws Exception {
        JsonObject lang;
        try (InputStream in = VCamJobsTest.class.getResourceAsStream("/assets/vcam/lang/en_us.json")) {
            lang = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        // V must toggle the camera and B calibrate it.
        Map<String, Integer> codes = Map.of("key.vcam.toggle", GLFW.GLFW_KEY_V, "key.vcam.calibrate", GLFW.GLFW_KEY_B);
        for (Map.Entry<String, Integer> expected : codes.entrySet()) {
            // orElseThrow fails the test when no binding has that translation key.
            class_304 key = KeyBindingHelper.KEYS.stream()
                .filter(k -> k.translationKey.equals(expected.getKey())).findFirst().orElseThrow();
            assertEquals(expected.getValue(), key.code);
            assertEquals("category.vcam.controls", key.category);
            // Both the name and the category must have entries in the English lang file.
            assertTrue(lang.has(key.translationKey) && lang.has(key.category));
        }
        // A page answer and an open phone show that the launch started both servers.
        assertEquals(200, get("/").getResponseCode());
        try (Phone phone = Phone.connected()) {
            assertTrue(phone.isOpen());
        }
    }

    @Test
    void viewfinderPageIsServedWithTheWebSocketPort() throws Exception {
        HttpsURLConnection page = get("/");
        assertEquals(200, page.getResponseCode());
        assertTrue(page.getContentType().startsWith("text/html"));
        String html = new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The page's __WS_PORT__ placeholder is replaced with 4322 when the page is served.
        assertTrue(html.contains("const WS_PORT = 4322;"));
        // Every path other than / gets 404.
        assertEquals(404, get("/missing").getResponseCode());
    }

    @Test
    void phoneGetsStateThenItsSnapshotAndSetsConnected() throws Exception {
        // A plain Phone rather than connected(), so the two greeting messages can be inspected.
        try (Phone phone = new Phone()) {
            JsonObject state = phone.next();
            assertEquals("state", state.get("type").getAsString());
            // Inactive because reset() switched the camera off.
            assertFalse(state.get("active").getAsBoolean());

            JsonObject init = phone.next();
            assertEquals("world_init", init.get("type").getAsString());
            // The origin is the player's block: (0.5, 64, 0.5) floors to (0, 64, 0).
            assertEquals("[0,64,0]", init.get("origin").toString());
            assertEquals(16, init.get("radius").getAsInt());
            Set<String> blocks = blocks(init);
            // 32 x 32 columns of y 48..63 are solid; the air above is left out.
            assertEquals(32 * 32 * 16, blocks.size());
            // Sample entries from the top layer at the centre and from the cube's edges, x and z
            // running -16..15 and y 48..63.
            assertTrue(blocks.containsAll(List.of("[0,63,0,3]", "[-16,61,15,2]", "[15,48,-16,1]")));
            assertTrue(CONTROLLER.isConnected());
        }
        // Closing is asynchronous, so the disconnect is awaited rather than checked at once.
        await(() -> !CONTROLLER.isConnected());
    }

    @Test
    void sensorMessagesReachTheController() throws Exception {
        // Activated first so the tick applies the phone pose.
        CONTROLLER.activate(0, 0);
        try (Phone phone = Phone.connected()) {
            // joyRight -3 is clamped to -1 and then scaled by speed 0.15, giving -0.15; joyForward
            // 0.5 gives 0.075.
            phone.send("{\"type\":\"sensor\",\"yaw\":30,\"pitch\":-10,\"roll\":5,\"x\":1,\"y\":0.5,\"z\":-2,"
                + "\"joyForward\":0.5,\"joyRight\":-3}");
            // sync() guarantees the server handled the sensor message before the tick reads it.
            phone.sync();
            // A one-second tick brings the smoothed pose to the target, as the exact asserts below
            // show.
            CONTROLLER.tick(1f);
            assertEquals(30, CONTROLLER.getYaw(), 0.01);
            assertEquals(-10, CONTROLLER.getPitch(), 0.01);
            assertEquals(5, CONTROLLER.getRoll(), 0.01);
            assertEquals(1, CONTROLLER.getPosX(), 0.01);
            assertEquals(0.5, CONTROLLER.getPosY(), 0.01);
            assertEquals(-2, CONTROLLER.getPosZ(), 0.01);
            assertEquals(0.5f * 0.15f, CONTROLLER.getJoyForward(), 1e-6);
            assertEquals(-0.15f, CONTROLLER.getJoyRight(), 1e-6);

            // A message without a type is sensor data too.
            phone.send("{\"yaw\":45}");
            phone.sync();
            CONTROLLER.tick(1f);
            // Fields missing from a sensor message are read as zero: posX drops from 1 to 0.
            assertEquals(45, CONTROLLER.getYaw(), 0.01);
            assertEquals(0, CONTROLLER.getPosX(), 0.01);
        }
    }

    @Test
    void pingIsAnsweredWithPong() throws Exception {
        // Set active so the pong reports true; connected is true while the phone is open.
        CONTROLLER.setActive(true);
        try (Phone phone = Phone.connected()) {
            phone.send("{\"type\":\"ping\"}");
            // Comparing the whole string also fixes the order of the fields.
            assertEquals("{\"type\":\"pong\",\"active\":true,\"connected\":true}", phone.next().toString());
        }
    }

    @Test
    void configSetsTheSettingsWithinTheirRanges() throws Exception {
        try (Phone phone = Phone.connected()) {
            // rotationSmoothing 5 clamps to 1, positionScale 0 to 0.1 and cameraFov 200 to 110;
            // the other values are in range.
            phone.send("{\"type\":\"config\",\"rotationSmoothing\":5,\"positionSmoothing\":0.5,"
                + "\"positionScale\":0,\"cameraFov\":200,\"joySpeed\":0.3}");
            phone.sync();
        }
        // Checked after the phone closed; sync() already proved the config was applied.
        assertEquals(1f, CONTROLLER.getRotationSmoothing());
        assertEquals(0.5f, CONTROLLER.getPositionSmoothing());
        assertEquals(0.1f, CONTROLLER.getPositionScale());
        assertEquals(0.3f, CONTROLLER.getJoySpeed());
        // The FOV target only shows once the camera is active and ticks have smoothed towards it.
        CONTROLLER.activate(0, 0);
        for (int i = 0; i < 10; i++) CONTROLLER.tick(1f);
        assertEquals(110f, CONTROLLER.getCameraFov(), 0.01);
    }

    @Test
    void requestWorldAnswersOnlyThatPhone() throws Exception {
        // Each connected() consumes its own greeting, so only later messages are counted.
        try (Phone asking = Phone.connected(); Phone other = Phone.connected()) {
            asking.send("{\"type\":\"request_world\"}");
            List<JsonObject> answers = asking.sync();
            assertEquals(1, answers.size());
            assertEquals("world_init", answers.get(0).get("type").getAsString());
            // An empty sync on the other phone shows the world answer was not broadcast.
            assertTrue(other.sync().isEmpty());
        }
    }

    @Test
    void badInputIsLoggedAndLeavesTheConnectionOpen() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        try (Phone phone = Phone.connected()) {
            // stderr is swapped after connecting, so only warnings from the three bad messages are
            // captured, and it is restored in the finally block even when an assert fails.
            System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
            // An unknown type, text that is not JSON, and JSON that is an array instead of an
            // object.
            phone.send("{\"type\":\"dance\"}");
            phone.send("not json {");
            phone.send("[1,2]");
            // None of them gets a reply and none closes the connection.
            assertTrue(phone.sync().isEmpty());
            assertTrue(phone.isOpen());
        } finally {
            System.setErr(err);
        }
        String warnings = log.toString(StandardCharsets.UTF_8);
        assertTrue(warnings.contains("WARN vcam - [VCam] Unknown message type: dance"));
        assertTrue(warnings.contains("WARN vcam - [VCam] Bad message: "));
    }

    @Test
    void toggleKeyCalibratesToPhoneAndPlayerThenSwitchesOff() {
        // Player at yaw 40 and pitch 10 while the phone reads yaw 100 and pitch 5; pressing V
        // makes the phone pose zero over the player's angles.
        place(0.5, 64, 0.5, 40, 10);
        CONTROLLER.updateFromPhone(100, 5, 0, 0, 0, 0);
        press(GLFW.GLFW_KEY_V);
        assertTrue(CONTROLLER.isActive());
        CONTROLLER.tick(1f);
        assertEquals(40, CONTROLLER.getCameraYaw(), 0.01);
        assertEquals(10, CONTROLLER.getCameraPitch(), 0.01);

        press(GLFW.GLFW_KEY_V);
        assertFalse(CONTROLLER.isActive());
        // Exact action-bar texts, formatting codes included, in the order sent.
        assertEquals(List.of("§7[§6VCam§7] Phone camera: §aENABLED", "§7[§6VCam§7] Phone camera: §cDISABLED"),
            PLAYER.messages);
    }

    @Test
    void calibrateKeyMakesThePoseZeroAndKeepsTheView() {
        // Phone yaw 30 and pitch -20 over base 0 give a camera pose that calibration must keep.
        CONTROLLER.activate(0, 0);
        CONTROLLER.updateFromPhone(30, -20, 0, 0, 0, 0);
        CONTROLLER.tick(1f);
        float yaw = CONTROLLER.getCameraYaw();
        float pitch = CONTROLLER.getCameraPitch();

        // Calibration takes the current phone pose as the new zero and the current camera angles
        // as the base, so the view does not jump now or after the next tick.
        press(GLFW.GLFW_KEY_B);
        assertEquals(yaw, CONTROLLER.getCameraYaw(), 1e-4);
        assertEquals(pitch, CONTROLLER.getCameraPitch(), 1e-4);
        CONTROLLER.tick(1f);
        assertEquals(yaw, CONTROLLER.getCameraYaw(), 1e-4);
        assertEquals(pitch, CONTROLLER.getCameraPitch(), 1e-4);
        assertTrue(PLAYER.messages.get(0).contains("Calibrated"));
    }

    @Test
    void activeTicksTurnThePlayerPastTheDeadBandAndMoveIt() {
        CONTROLLER.activate(0, 0);
        // A 1.5 degree difference stays inside the dead band, so the player's yaw stays 0.
        CONTROLLER.updateFromPhone(1.5f, 0, 0, 0, 0, 0);
        CONTROLLER.tick(1f);
        tick();
        assertEquals(0, PLAYER.yaw);

        // 350 and -9 are 1 degree apart once wrapped.
        place(0.5, 64, 0.5, -9, 0);
        // 350 wraps to -10, which is 1 degree from the player's -9, so no turn happens.
        CONTROLLER.updateFromPhone(350, 0, 0, 0, 0, 0);
        CONTROLLER.tick(1f);
        tick();
        assertEquals(-9, PLAYER.yaw);

        // A 90 degree difference turns the player; joystick 1 times speed 0.15 moves it 0.15
        // blocks per tick.
        CONTROLLER.updateFromPhone(90, 0, 0, 0, 0, 0);
        CONTROLLER.setJoyForward(1);
        CONTROLLER.tick(1f);
        tick();
        assertEquals(90, PLAYER.yaw, 0.1);
        // Facing yaw 90 (west), forward is -X.
        assertEquals(0.5 - 0.15, PLAYER.x, 1e-4);
        assertEquals(0.5, PLAYER.z, 1e-4);

        CONTROLLER.setJoyForward(0);
        CONTROLLER.setJoyRight(1);
        // One tick with the joystick to the right moves the player 0.15 sideways.
        tick();
        // Right of west is north, -Z.
        assertEquals(0.5 - 0.15, PLAYER.z, 1e-4);
        // Movement is horizontal only, so y stays 64.
        assertEquals(64, PLAYER.y);

        CONTROLLER.setActive(false);
        // An inactive tick moves nothing, so z keeps its last value.
        tick();
        assertEquals(0.5 - 0.15, PLAYER.z, 1e-4);
    }

    @Test
    void cameraUpdateTakesTheSmoothedPoseOnlyWhileActive() throws InterruptedException {
        class_4184 camera = new class_4184();
        place(0.5, 64, 0.5, 20, 5);
        // While inactive, method_19321 leaves the camera on the player's own angles, 20 and 5.
        camera.method_19321(WORLD, PLAYER, false, false, 1f);
        assertEquals(20, camera.yaw());
        assertEquals(5, camera.pitch());

        // Base 20 and 5 plus phone yaw 10, pitch 30 and roll 15 give the target 30, 35 and 15.
        CONTROLLER.activate(20, 5);
        CONTROLLER.updateFromPhone(10, 30, 15, 1, 0.5f, 2);
        camera.method_19321(WORLD, PLAYER, false, false, 1f);
        // One smoothing step covers only part of the way.
        assertTrue(camera.yaw() > 20 && camera.yaw() < 30);
        // Smoothing runs on the time between frames: 0.3 s at the fastest rates reaches the pose.
        CONTROLLER.setRotationSmoothing(1);
        CONTROLLER.setPositionSmoothing(1);
        // Each call advances smoothing by the real time since the previous one, so 300 ms of 1 ms
        // steps is enough at rate 1.
        long end = System.nanoTime() + 300_000_000L;
        while (System.nanoTime() < end) {
            Thread.sleep(1);
            camera.method_19321(WORLD, PLAYER, false, false, 1f);
        }
        assertEquals(30, camera.yaw(), 0.01);
        assertEquals(35, camera.pitch(), 0.01);
        assertEquals(15, camera.roll(), 0.01);
        // The phone offset 1, 0.5, 2 at scale 1 shows as x -1, y +0.5 and z +2 around the player's
        // 0.5 and 65.62 bases.
        assertEquals(0.5 - 1, camera.method_19326().field_1352, 0.01);
        assertEquals(65.62 + 0.5, camera.method_19326().field_1351, 0.01);
        assertEquals(0.5 + 2, camera.method_19326().field_1350, 0.01);
    }

    @Test
    void fovFollowsTheSmoothedTargetOnlyWhileActive() {
        class_757 renderer = new class_757();
        class_4184 camera = new class_4184();
        CONTROLLER.setCameraFov(90);
        // While inactive the FOV stays 70 whatever the target.
        assertEquals(70.0, renderer.renderFov(camera, 1f));

        CONTROLLER.activate(0, 0);
        // A short 0.016 s tick leaves the FOV partway; renderFov must return the controller's
        // current smoothed value, not the target.
        CONTROLLER.tick(0.016f);
        assertEquals(CONTROLLER.getCameraFov(), renderer.renderFov(camera, 1f), 1e-4);
        for (int i = 0; i < 10; i++) CONTROLLER.tick(1f);
        // Ten one-second ticks reach the 90 target.
        assertEquals(90.0, renderer.renderFov(camera, 1f), 0.01);
    }

    @Test
    void reachingANewBlockBroadcastsWhatChanged() throws Exception {
        // Placed at x 100, away from the other tests' cubes, so the world there is untouched.
        place(100.5, 64, 0.5, 0, 0);
        try (Phone phone = Phone.connected()) {
            tick();
            // The first tick after connecting may send something; sync() drains it so the next
            // check starts empty.
            phone.sync();

            // Standing still: nothing is scanned or sent.
            tick();
            // Staying in the same block sends nothing.
            assertTrue(phone.sync().isEmpty());

            WORLD.setBlock(101, 70, 0, "gold_block");
            WORLD.setBlock(101, 63, 0, "air");
            // Moving one block east changes two blocks inside the cube and adds the slice at x
            // 116, the new far edge (101 + 15).
            place(101.5, 64, 0.5, 0, 0);
            tick();
            List<JsonObject> sent = phone.sync();
            // All changes arrive in a single world_delta message.
            assertEquals(1, sent.size());
            assertEquals("world_delta", sent.get(0).get("type").getAsString());
            Set<String> changed = blocks(sent.get(0));
            // Changed ids and the slice new to the cube are sent; unchanged positions are not.
            assertTrue(changed.containsAll(List.of("[101,70,0,12]", "[101,63,0,0]", "[116,63,0,3]")));
            assertFalse(changed.contains("[101,62,0,2]"));
        }
    }

    @Test
    void blockNamesMapToColourIdsInRuleOrder() throws Exception {
        Map<String, Integer> expected = Map.ofEntries(
            Map.entry("redstone_ore", 1), Map.entry("sandstone", 1), Map.entry("coarse_dirt", 2),
            Map.entry("grass_block", 3), Map.entry("gravel", 4), Map.entry("water", 5), Map.entry("lava", 6),
            Map.entry("oak_planks", 7), Map.entry("oak_leaves", 8), Map.entry("iron_ore", 9),
            Map.entry("glass", 10), Map.entry("iron_bars", 11), Map.entry("diamond_block", 12),
            Map.entry("white_wool", 13), Map.entry("bedrock", 14), Map.entry("snow_block", 15),
            Map.entry("oak_fence", 16), Map.entry("beacon", 1));
        // The cube around x 200 spans x 184..215.
        int x = 190;
        // Both loops walk the same immutable map, so they visit the names in the same order and
        // each name's x lines up: 18 names fill x 190..207, all inside the cube.
        for (String name : expected.keySet()) WORLD.setBlock(x++, 70, 0, name);
        // Air is set below the next free column, x 208, so its absence can be checked.
        WORLD.setBlock(x, 63, 0, "air");
        place(200.5, 64, 0.5, 0, 0);
        // The first message is state; the second is the world_init snapshot.
        try (Phone phone = new Phone()) {
            phone.next();
            Set<String> blocks = blocks(phone.next());
            x = 190;
            for (String name : expected.keySet()) {
                assertTrue(blocks.contains("[" + x++ + ",70,0," + expected.get(name) + "]"), name);
            }
            // The air position carries no id at all: snapshots leave air out, while the delta test
            // sends it as id 0.
            for (int id = 0; id <= 16; id++) assertFalse(blocks.contains("[" + x + ",63,0," + id + "]"));
        }
    }
}
