package com.velnomex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The rules the camera jobs rest on: calibration, wrapping, clamping and the settings' ranges. */
class VCamControllerTest {

    private final VCamController controller = VCamController.getInstance();

    @Test
    void calibrationMakesThePoseZeroOverTheBaseAngles() {
        controller.setActive(false);
        controller.setRotationSmoothing(0.15f);
        controller.setPositionScale(2f);
        controller.updateFromPhone(50, 20, 10, 1, 2, 3);
        controller.activate(30, -10);
        assertEquals(30, controller.getCameraYaw());
        assertEquals(-10, controller.getCameraPitch());

        controller.updateFromPhone(60, 25, 10, 1.5f, 2, 3);
        controller.tick(1f);
        assertEquals(40, controller.getCameraYaw(), 0.01);
        assertEquals(-5, controller.getCameraPitch(), 0.01);
        assertEquals(1, controller.getPosX(), 0.01);

        // Turning off leaves the smoothed output where it was; ticks then change nothing.
        controller.toggle(0, 0);
        controller.updateFromPhone(0, 0, 0, 0, 0, 0);
        controller.tick(1f);
        assertEquals(40, controller.getCameraYaw(), 0.01);
    }

    @Test
    void yawAndRollTakeTheShortWayAcross180ButPitchIsClamped() {
        controller.updateFromPhone(170, 0, -175, 0, 0, 0);
        controller.activate(0, 80);
        controller.updateFromPhone(-170, 30, 175, 0, 0, 0);
        controller.tick(1f);
        assertEquals(20, controller.getYaw(), 0.01);
        assertEquals(-10, controller.getRoll(), 0.01);
        assertEquals(30, controller.getPitch(), 0.01);
        assertEquals(90, controller.getCameraPitch());

        controller.activate(0, -80);
        controller.updateFromPhone(-170, -60, 175, 0, 0, 0);
        controller.tick(1f);
        assertEquals(-90, controller.getCameraPitch());
        controller.setActive(false);
    }

    @Test
    void settingsAreClampedToTheirRanges() {
        // The config message's test covers the other ends: rotation smoothing above 1, scale 0, FOV above 110.
        controller.setRotationSmoothing(-1);
        assertEquals(0.01f, controller.getRotationSmoothing());
        controller.setPositionSmoothing(0);
        assertEquals(0.01f, controller.getPositionSmoothing());
        controller.setPositionSmoothing(5);
        assertEquals(1f, controller.getPositionSmoothing());
        controller.setPositionScale(50);
        assertEquals(10f, controller.getPositionScale());
        controller.setJoySpeed(-1);
        assertEquals(0f, controller.getJoySpeed());
        controller.setJoySpeed(2);
        assertEquals(1f, controller.getJoySpeed());

        // The joystick is clamped to -1..1 before the speed scales it.
        controller.setJoyForward(-4);
        controller.setJoyRight(4);
        assertEquals(-1, controller.getJoyForward());
        assertEquals(1, controller.getJoyRight());

        // The FOV target below 0 is off, which smooths back to 70.
        controller.activate(0, 0);
        controller.setCameraFov(90);
        for (int n = 0; n < 20; n++) controller.tick(1f);
        controller.setCameraFov(-5);
        for (int n = 0; n < 20; n++) controller.tick(1f);
        assertEquals(70, controller.getCameraFov(), 0.01);

        controller.setActive(false);
    }
}
