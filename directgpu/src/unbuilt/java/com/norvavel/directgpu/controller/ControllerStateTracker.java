package com.norvavel.directgpu.controller;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * ControllerStateTracker
 *
 * Tracks controller button and axis states for change detection.
 * Compares current state with previous state to generate events.
 * Applies configurable deadzone filtering to axis values.
 *
 * Features:
 * - Button state change detection (pressed/released)
 * - Axis value change tracking with deadzone filtering
 * - Per-controller state storage
 */
public class ControllerStateTracker {

    private Map<Integer, float[]> previousAxisStates;
    private Map<Integer, byte[]> previousButtonStates;
    private float deadzone;

    /**
     * Create a controller state tracker with specified deadzone.
     *
     * @param deadzone Axis deadzone value (0.0-1.0)
     */
    public ControllerStateTracker(float deadzone) {
        // Stored as given. Only setDeadzone clamps to 0.0-1.0.
        this.deadzone = deadzone;
        this.previousAxisStates = new HashMap<>();
        this.previousButtonStates = new HashMap<>();
    }

    /**
     * Set the deadzone for axis filtering.
     *
     * @param deadzone Deadzone value (0.0-1.0)
     */
    public void setDeadzone(float deadzone) {
        this.deadzone = Math.max(0.0f, Math.min(1.0f, deadzone));
    }

    /**
     * Get the current deadzone value.
     *
     * @return Deadzone value
     */
    public float getDeadzone() {
        return deadzone;
    }

    /**
     * Update controller state and generate events for changes.
     *
     * @param controller Controller to update
     * @param manager ControllerManager to add events to
     */
    public void updateState(Controller controller, ControllerManager manager) {
        int id = controller.getId();

        // Update axis states
        FloatBuffer axes = controller.getAxes();
        if (axes != null) {
            // Sized from the buffer's capacity, not its remaining elements. Values are read
            // through controller.getAxis, not from the buffer directly.
            float[] currentAxes = new float[axes.capacity()];
            for (int i = 0; i < axes.capacity(); i++) {
                currentAxes[i] = controller.getAxis(i);
            }

            // Compare with previous state
            float[] prevAxes = previousAxisStates.get(id);
            // The first update for a controller only records a baseline and emits no events.
            if (prevAxes != null) {
                // If the axis count changed, only the shared leading indices are compared.
                for (int i = 0; i < Math.min(currentAxes.length, prevAxes.length); i++) {
                    // Apply deadzone
                    float current = Math.abs(currentAxes[i]) > deadzone ? currentAxes[i] : 0.0f;
                    float prev = Math.abs(prevAxes[i]) > deadzone ? prevAxes[i] : 0.0f;

                    // Detect significant changes
                    if (Math.abs(current - prev) > 0.01f) {
                        manager.addEvent(id, new ControllerManager.ControllerEvent("axis", i, current));
                    }
                }
            }

            // Replaced on every update, so each change is measured against the previous poll, not
            // against the last value that produced an event.
            previousAxisStates.put(id, currentAxes);
        }

        // Update button states
        ByteBuffer buttons = controller.getButtons();
        if (buttons != null) {
            byte[] currentButtons = new byte[buttons.capacity()];
            for (int i = 0; i < buttons.capacity(); i++) {
                currentButtons[i] = controller.getButton(i);
            }

            // Compare with previous state
            byte[] prevButtons = previousButtonStates.get(id);
            if (prevButtons != null) {
                for (int i = 0; i < Math.min(currentButtons.length, prevButtons.length); i++) {
                    if (currentButtons[i] != prevButtons[i]) {
                        // Any positive value is a press. Zero or a negative byte value counts as a
                        // release.
                        String eventType = currentButtons[i] > 0 ? "button_down" : "button_up";
                        manager.addEvent(id, new ControllerManager.ControllerEvent(eventType, i, currentButtons[i]));
                    }
                }
            }

            previousButtonStates.put(id, currentButtons);
        }
    }

    /**
     * Clear tracked state for a controller.
     *
     * @param controllerId Controller ID to clear
     */
    public void clearState(int controllerId) {
        previousAxisStates.remove(controllerId);
        previousButtonStates.remove(controllerId);
    }
}
