package com.velnomex;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Central state manager for phone camera control.
 * Smooths raw phone input for use by the Minecraft camera.
 *
 * 3-Axis Video Camera Emulation:
 *   Pan  → yaw
 *   Tilt → pitch
 *   Roll → dutch angle (Z-axis)
 *   Pos  → head translate (X,Y,Z in meters)
 */
@Environment(EnvType.CLIENT)
public class VCamController {

    /**
     * Single shared instance, created when the class loads.
     */
    private static final VCamController INSTANCE = new VCamController();
    public static VCamController getInstance() { return INSTANCE; }

    // ── State ────────────────────────────────────────────────────────────

    private volatile boolean active = false;
    private volatile boolean connected = false;

    // ── Raw phone input (degrees) ─────────────────────────────────────────
    private volatile float rawYaw   = 0f;
    private volatile float rawPitch = 0f;
    private volatile float rawRoll  = 0f;

    // ── World-space position (meters) ──────────────────────────────────────
    private volatile float rawPosX = 0f;
    private volatile float rawPosY = 0f;
    private volatile float rawPosZ = 0f;

    // ── Calibration (zero reference) ──────────────────────────────────────
    private volatile float calYaw   = 0f;
    private volatile float calPitch = 0f;
    private volatile float calRoll  = 0f;

    // ── Position calibration ───────────────────────────────────────────────
    private volatile float calPosX = 0f;
    private volatile float calPosY = 0f;
    private volatile float calPosZ = 0f;

    // ── Base Minecraft camera angle at activation ──────────────────────────
    private volatile float baseYaw   = 0f;
    private volatile float basePitch = 0f;

    // ── Smoothed output (delta from calibration, interpolated) ─────────────
    private float smoothYaw   = 0f;
    private float smoothPitch = 0f;
    private float smoothRoll  = 0f;

    // ── Smoothed position offset ───────────────────────────────────────────
    private float smoothPosX = 0f;
    private float smoothPosY = 0f;
    private float smoothPosZ = 0f;

    // ── Config ─────────────────────────────────────────────────────────────
    private float rotationSmoothing = 0.15f;   // LERP speed for angles
    private float positionSmoothing = 0.10f;   // LERP speed for position
    private float positionScale     = 1.0f;    // Position multiplier (1.0 = real meters)

    // ── Dynamic camera FOV ────────────────────────────────────────────────
    private volatile float cameraFov = 0f;   // 0=off, >0=target FOV in degrees
    /**
     * Starts at 70, the same value used as the target when cameraFov is 0.
     */
    private float smoothFov = 70f;            // smoothed FOV

    // ── Joystick velocity (forward/right) ───────────────────────────────
    private volatile float joyForward = 0f;   // -1 to 1
    private volatile float joyRight   = 0f;   // -1 to 1
    private volatile float joySpeed   = 0.15f; // blocks per tick

    // ── Activation ────────────────────────────────────────────────────────

    public boolean isActive() { return active; }
    public boolean isConnected() { return connected; }

    /** Toggle: when turning on, stores base angles and starts overriding. */
    public boolean toggle(float cameraYaw, float cameraPitch) {
        // Turning off leaves calibration and smoothed values as they were; only turning on
        // re-calibrates.
        if (active) {
            active = false;
        } else {
            activate(cameraYaw, cameraPitch);
        }
        return active;
    }

    public void setActive(boolean value) { this.active = value; }
    public void setConnected(boolean value) { this.connected = value; }

    // ── Input from phone ──────────────────────────────────────────────────

    public void updateFromPhone(float yaw, float pitch, float roll,
                                float posX, float posY, float posZ) {
        // Stores targets only; nothing moves until tick() smooths toward them.
        this.rawYaw = yaw;
        this.rawPitch = pitch;
        this.rawRoll = roll;
        this.rawPosX = posX;
        this.rawPosY = posY;
        this.rawPosZ = posZ;
    }

    /**
     * Calibrate: set current phone orientation as zero reference
     * AND store the current Minecraft camera angle as the base.
     */
    public void calibrate(float cameraYaw, float cameraPitch) {
        // Takes the latest raw pose as zero, so the next tick's target deltas start at 0.
        this.calYaw   = this.rawYaw;
        this.calPitch = this.rawPitch;
        this.calRoll  = this.rawRoll;
        this.calPosX  = this.rawPosX;
        this.calPosY  = this.rawPosY;
        this.calPosZ  = this.rawPosZ;
        this.baseYaw   = cameraYaw;
        this.basePitch = cameraPitch;
        // Reset smoothed values
        this.smoothYaw   = 0f;
        this.smoothPitch = 0f;
        this.smoothRoll  = 0f;
        this.smoothPosX  = 0f;
        this.smoothPosY  = 0f;
        this.smoothPosZ  = 0f;
    }

    /** Activate (called on toggle ON). */
    public void activate(float cameraYaw, float cameraPitch) {
        // Calibrates before setting active, so a tick that sees active already has the new zero.
        calibrate(cameraYaw, cameraPitch);
        active = true;
    }

    // ── Per-tick smoothing ─────────────────────────────────────────────────

    /** Advances the smoothing of the output by the given time step. */
    public void tick(float deltaTime) {
        // While inactive the smoothed values stay at their last values.
        if (!active) return;

        // Compute target deltas from calibration
        float targetYaw   = wrapDegrees(rawYaw   - calYaw);
        // Pitch is not wrapped; getCameraPitch clamps the result instead.
        float targetPitch = rawPitch - calPitch;
        float targetRoll  = wrapDegrees(rawRoll  - calRoll);

        // Position: scale for Minecraft units
        float targetPosX = (rawPosX - calPosX) * positionScale;
        float targetPosY = (rawPosY - calPosY) * positionScale;
        float targetPosZ = (rawPosZ - calPosZ) * positionScale;

        // Frame-independent LERP factor: larger smoothing = faster response
        float rotAlpha = 1.0f - (float) Math.exp(-rotationSmoothing * deltaTime * 60.0);
        float posAlpha = 1.0f - (float) Math.exp(-positionSmoothing * deltaTime * 60.0);

        // Smooth rotation (yaw and roll wrap around)
        smoothYaw   = lerpAngle(smoothYaw,   targetYaw,   rotAlpha);
        smoothPitch = lerp     (smoothPitch, targetPitch, rotAlpha);
        smoothRoll  = lerpAngle(smoothRoll,  targetRoll,  rotAlpha);

        // Smooth position
        smoothPosX = lerp(smoothPosX, targetPosX, posAlpha);
        smoothPosY = lerp(smoothPosY, targetPosY, posAlpha);
        smoothPosZ = lerp(smoothPosZ, targetPosZ, posAlpha);

        // Smooth FOV (0=off → reset to 70)
        float targetFov = (cameraFov > 0) ? cameraFov : 70f;
        // FOV uses its own fixed rate of 0.12, not a config value.
        float fovAlpha = 1f - (float) Math.exp(-0.12 * deltaTime * 60.0);
        smoothFov = lerp(smoothFov, targetFov, fovAlpha);
    }

    // ── Output getters ─────────────────────────────────────────────────────

    public float getYaw()   { return smoothYaw; }
    public float getPitch() { return smoothPitch; }

    /** Actual camera yaw (base + delta). */
    public float getCameraYaw() { return baseYaw + smoothYaw; }

    /** Actual camera pitch (base + delta, clamped). */
    public float getCameraPitch() {
        // Clamped to -90..90 even though the smoothed delta itself is not.
        return Math.max(-90f, Math.min(90f, basePitch + smoothPitch));
    }

    public float getRoll()  { return smoothRoll; }

    /** Position offset in Minecraft units (meters). */
    public float getPosX() { return smoothPosX; }
    public float getPosY() { return smoothPosY; }
    public float getPosZ() { return smoothPosZ; }

    // ── Smoothing config getters/setters ───────────────────────────────────

    public float getRotationSmoothing() { return rotationSmoothing; }
    public void setRotationSmoothing(float v) {
        // Clamped to 0.01..1; at 1 with deltaTime 1/60, alpha is about 0.63.
        this.rotationSmoothing = Math.max(0.01f, Math.min(1.0f, v));
    }

    public float getPositionSmoothing() { return positionSmoothing; }
    public void setPositionSmoothing(float v) {
        this.positionSmoothing = Math.max(0.01f, Math.min(1.0f, v));
    }

    public float getPositionScale() { return positionScale; }
    public void setPositionScale(float v) {
        // Clamped to 0.1..10; 1.0 maps one phone meter to one block.
        this.positionScale = Math.max(0.1f, Math.min(10.0f, v));
    }

    /** Smoothed camera FOV in degrees; a target of 0 falls back to 70. */
    public float getCameraFov() { return smoothFov; }
    /**
     * 0 turns the override off; values above 110 are capped.
     */
    public void setCameraFov(float v) { this.cameraFov = Math.max(0f, Math.min(110f, v)); }

    // ── Joystick getters/setters ──────────────────────────────────────────

    public float getJoyForward() { return joyForward * joySpeed; }
    public float getJoyRight()   { return joyRight * joySpeed; }
    public void setJoyForward(float v) { this.joyForward = Math.max(-1f, Math.min(1f, v)); }
    public void setJoyRight(float v)   { this.joyRight   = Math.max(-1f, Math.min(1f, v)); }
    public float getJoySpeed() { return joySpeed; }
    public void setJoySpeed(float v) { this.joySpeed = Math.max(0f, Math.min(1f, v)); }

    // ── Quaternion (for advanced use) ──────────────────────────────────────

    public Quaternionf getQuaternion() {
        // Yaw is negated; rotations apply in the order Y, X, Z.
        return new Quaternionf()
            .rotateY((float) Math.toRadians(-smoothYaw))
            .rotateX((float) Math.toRadians(smoothPitch))
            .rotateZ((float) Math.toRadians(smoothRoll));
    }

    /** Position as Vector3f in Minecraft world units. */
    public Vector3f getPositionOffset() {
        return new Vector3f(smoothPosX, smoothPosY, smoothPosZ);
    }

    // ── Math helpers ───────────────────────────────────────────────────────

    private static float lerp(float current, float target, float alpha) {
        return current + alpha * (target - current);
    }

    private static float lerpAngle(float current, float target, float alpha) {
        // The result is not rewrapped, so repeated steps can pass ±180. Example: from 170 toward
        // -170 the step heads toward 190.
        return current + wrapDegrees(target - current) * alpha;
    }

    private static float wrapDegrees(float degrees) {
        // Java % keeps the sign, so the value lies in (-360, 360) before it is folded into (-180,
        // 180]. Example: 190 gives -170, and -180 gives 180.
        degrees %= 360.0f;
        if (degrees <= -180.0f) degrees += 360.0f;
        if (degrees > 180.0f) degrees -= 360.0f;
        return degrees;
    }
}
