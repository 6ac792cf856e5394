/*
 * Turns a detected device's name, GUID and button and axis counts into a fixed table of named
 * inputs. The constructor stores the counts, classifies the device through an ordered chain of
 * name, GUID and count tests, then runs one build routine for that type. Each routine calls
 * addButton or addAxis, which record the same definition in a name-keyed map, an ordered name list
 * and a raw-index lookup. These collections are written only during construction, and the getters
 * hand out copies, so callers cannot alter a built profile.
 */
package com.norvavel.directgpu.controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * ControllerProfile
 *
 * Maps raw controller inputs to standardized button/axis names.
 * Automatically detects controller type from name, GUID and button/axis counts.
 *
 * Supports:
 * - Xbox controllers (also any device with 10-15 buttons and 4-6 axes)
 * - PlayStation controllers
 * - Nintendo controllers (Switch Pro, N64, GameCube)
 * - Generic gamepads
 * - Joysticks/flight sticks
 * - Racing wheels
 */
public class ControllerProfile {

    /**
     * Supported controller types.
     */
    public enum ControllerType {
        /**
         * displayName and description are read by getSummary as the "type" and "description"
         * entries.
         */
        XBOX("Xbox Controller", "Xbox-style gamepad"),
        PLAYSTATION("PlayStation Controller", "DualShock/DualSense"),
        NINTENDO_SWITCH("Nintendo Switch Pro", "Switch Pro Controller"),
        NINTENDO_N64("Nintendo 64", "Classic N64 Controller"),
        NINTENDO_GAMECUBE("Nintendo GameCube", "GameCube Controller"),
        GENERIC("Generic Gamepad", "Standard gamepad"),
        JOYSTICK("Joystick", "Flight stick or arcade stick"),
        WHEEL("Racing Wheel", "Steering wheel and pedals"),
        UNKNOWN("Unknown", "Unrecognized controller");

        public final String displayName;
        public final String description;

        ControllerType(String displayName, String description) {
            this.displayName = displayName;
            this.description = description;
        }
    }

    /**
     * Standard input types.
     */
    public enum InputType {
        /**
         * addButton always assigns BUTTON, while the axis routines choose STICK_X, STICK_Y,
         * TRIGGER or AXIS per entry.
         */
        BUTTON, AXIS, TRIGGER, DPAD, STICK_X, STICK_Y
    }

    /**
     * Input definition with mapping information.
     */
    public static class InputDefinition {
        /**
         * Holds one mapping from a standard name to a raw slot; all fields are final, so a
         * definition returned by the getters cannot be changed.
         */
        public final String name;
        public final InputType type;
        /**
         * Indexes the raw button array when type is BUTTON and the raw axis array otherwise; the
         * same number can therefore appear once as a button and once as an axis.
         */
        public final int rawIndex;
        /**
         * Every build routine in this class passes false.
         */
        public final boolean inverted;
        public final String description;

        public InputDefinition(String name, InputType type, int rawIndex, boolean inverted, String description) {
            this.name = name;
            this.type = type;
            this.rawIndex = rawIndex;
            this.inverted = inverted;
            this.description = description;
        }
    }

    private final String controllerName;
    private final String guid;
    private final ControllerType type;
    private final int buttonCount;
    private final int axisCount;
    private final int hatCount;

    /**
     * Insertion order is kept, so getInputs lists buttons before axes in the order each build
     * routine adds them; re-putting an existing name replaces the value but keeps its first
     * position.
     */
    private final Map<String, InputDefinition> inputs = new LinkedHashMap<>();
    private final List<String> buttonNames = new ArrayList<>();
    private final List<String> axisNames = new ArrayList<>();
    /**
     * Reverse lookups from raw index to name; a later add with the same raw index overwrites the
     * earlier name.
     */
    private final Map<Integer, String> rawButtonMap = new HashMap<>();
    private final Map<Integer, String> rawAxisMap = new HashMap<>();

    /**
     * Create a controller profile from detected hardware.
     *
     * @param controllerName Controller name
     * @param guid Controller GUID
     * @param buttonCount Number of buttons detected
     * @param axisCount Number of axes detected
     * @param hatCount Number of hat/D-pad switches detected
     */
    public ControllerProfile(String controllerName, String guid, int buttonCount, int axisCount, int hatCount) {
        this.controllerName = controllerName;
        this.guid = guid;
        this.buttonCount = buttonCount;
        this.axisCount = axisCount;
        this.hatCount = hatCount;
        // The counts must be assigned before this call because the build routines read buttonCount
        // and axisCount, and type must be set before buildProfile switches on it.
        this.type = detectControllerType(controllerName, guid, buttonCount, axisCount);
        buildProfile();
    }

    /**
     * Detect controller type from name, GUID, and hardware characteristics.
     */
    private ControllerType detectControllerType(String name, String guid, int buttons, int axes) {
        // Lower-casing makes every substring test case-insensitive; a null name or GUID throws
        // NullPointerException here, before any profile is built.
        String nameLower = name.toLowerCase();
        String guidLower = guid.toLowerCase();

        // Check for specific controller types by name/GUID
        if (nameLower.contains("xbox") || nameLower.contains("xinput") || 
            guidLower.contains("045e") || (buttons >= 10 && buttons <= 15 && axes >= 4 && axes <= 6)) {
            // The count clause matches without any name or GUID hint: a device with 12 buttons and
            // 4 axes becomes XBOX even if its name contains "dualshock", because this test runs
            // first.
            return ControllerType.XBOX;
        }

        // The GUID tests match the hex fragment anywhere in the GUID string, and a GUID that also
        // contains "045e" is already claimed by the Xbox test above.
        if (nameLower.contains("playstation") || nameLower.contains("dualshock") || 
            nameLower.contains("dualsense") || nameLower.contains("ps3") || 
            nameLower.contains("ps4") || nameLower.contains("ps5") || 
            guidLower.contains("054c")) {
            return ControllerType.PLAYSTATION;
        }

        if (nameLower.contains("switch") || nameLower.contains("pro controller") || 
            guidLower.contains("057e")) {
            return ControllerType.NINTENDO_SWITCH;
        }

        if (nameLower.contains("n64") || nameLower.contains("nintendo 64") || 
            (buttons >= 10 && buttons <= 14 && axes == 2)) {
            // The count clause needs exactly 2 axes, so it never overlaps the Xbox clause's 4 to 6
            // axes; for example 14 buttons and 2 axes with no matching name gives N64.
            return ControllerType.NINTENDO_N64;
        }

        if (nameLower.contains("gamecube") || nameLower.contains("gc controller")) {
            // GameCube has no count fallback, so it is chosen only by name.
            return ControllerType.NINTENDO_GAMECUBE;
        }

        // Check for racing wheels
        if (nameLower.contains("wheel") || nameLower.contains("racing") || 
            nameLower.contains("g27") || nameLower.contains("g29") || 
            nameLower.contains("t150") || nameLower.contains("thrustmaster")) {
            // Racing wheels are chosen only by name, so a wheel whose name matches none of these
            // words falls through to the count tests below.
            return ControllerType.WHEEL;
        }

        // Check for joysticks
        if ((buttons > 20 || nameLower.contains("joystick") || 
            nameLower.contains("stick")) && axes <= 4) {
            // The axes limit applies to all three alternatives: 24 buttons and 3 axes gives
            // JOYSTICK, but a device named "stick" with 6 axes falls through; "stick" also covers
            // any name containing "joystick".
            return ControllerType.JOYSTICK;
        }

        // Generic gamepad
        if (buttons >= 8 && buttons <= 20 && axes >= 2 && axes <= 8) {
            // For example 9 buttons and 3 axes lands here, since that fails both the Xbox clause
            // (too few buttons) and the N64 clause (axes not 2).
            return ControllerType.GENERIC;
        }

        // UNKNOWN still gets a mapping, because buildProfile sends it to the default branch.
        return ControllerType.UNKNOWN;
    }

    /**
     * Build the input profile based on detected controller type.
     */
    private void buildProfile() {
        // GENERIC and UNKNOWN share the default branch and so receive the same generic mapping.
        switch (type) {
            case XBOX:
                buildXboxProfile();
                break;
            case PLAYSTATION:
                buildPlayStationProfile();
                break;
            case NINTENDO_SWITCH:
                buildSwitchProfile();
                break;
            case NINTENDO_N64:
                buildN64Profile();
                break;
            case NINTENDO_GAMECUBE:
                buildGameCubeProfile();
                break;
            case WHEEL:
                buildWheelProfile();
                break;
            case JOYSTICK:
                buildJoystickProfile();
                break;
            default:
                buildGenericProfile();
                break;
        }
    }

    /**
     * Buttons 0 through 10 are always mapped, whatever buttonCount reports.
     */
    private void buildXboxProfile() {
        // Buttons
        addButton("A", 0, "A button (South)");
        addButton("B", 1, "B button (East)");
        addButton("X", 2, "X button (West)");
        addButton("Y", 3, "Y button (North)");
        addButton("LB", 4, "Left bumper");
        addButton("RB", 5, "Right bumper");
        addButton("BACK", 6, "Back/View button");
        addButton("START", 7, "Start/Menu button");
        addButton("HOME", 8, "Xbox button");
        addButton("LS", 9, "Left stick click");
        addButton("RS", 10, "Right stick click");

        // D-pad (if present as buttons)
        if (buttonCount > 11) {
            // Added only when the device reports more than 11 buttons, and then all four, raw 11
            // through 14.
            addButton("DPAD_UP", 11, "D-pad Up");
            addButton("DPAD_DOWN", 12, "D-pad Down");
            addButton("DPAD_LEFT", 13, "D-pad Left");
            addButton("DPAD_RIGHT", 14, "D-pad Right");
        }

        // Axes
        addAxis("LEFT_STICK_X", 0, InputType.STICK_X, false, "Left stick horizontal");
        addAxis("LEFT_STICK_Y", 1, InputType.STICK_Y, false, "Left stick vertical");
        addAxis("RIGHT_STICK_X", 3, InputType.STICK_X, false, "Right stick horizontal");
        addAxis("RIGHT_STICK_Y", 4, InputType.STICK_Y, false, "Right stick vertical");
        // Triggers sit between the stick axes in raw order (2 and 5), but they are added last, so
        // axisNames lists both sticks before the triggers.
        addAxis("LEFT_TRIGGER", 2, InputType.TRIGGER, false, "Left trigger");
        addAxis("RIGHT_TRIGGER", 5, InputType.TRIGGER, false, "Right trigger");
    }

    /**
     * Face buttons use the same raw slots as the Xbox layout (0 to 3) under shape names; L2 and R2
     * are mapped as buttons here and, with enough axes, again as analog axes under different
     * names.
     */
    private void buildPlayStationProfile() {
        // Buttons
        addButton("CROSS", 0, "Cross button (South)");
        addButton("CIRCLE", 1, "Circle button (East)");
        addButton("SQUARE", 2, "Square button (West)");
        addButton("TRIANGLE", 3, "Triangle button (North)");
        addButton("L1", 4, "L1 button");
        addButton("R1", 5, "R1 button");
        addButton("L2", 6, "L2 button");
        addButton("R2", 7, "R2 button");
        addButton("SHARE", 8, "Share button");
        addButton("OPTIONS", 9, "Options button");
        addButton("PS", 10, "PlayStation button");
        addButton("L3", 11, "Left stick click");
        addButton("R3", 12, "Right stick click");

        // D-pad
        if (buttonCount > 13) {
            addButton("DPAD_UP", 13, "D-pad Up");
            addButton("DPAD_DOWN", 14, "D-pad Down");
            addButton("DPAD_LEFT", 15, "D-pad Left");
            addButton("DPAD_RIGHT", 16, "D-pad Right");
        }

        // Axes
        addAxis("LEFT_STICK_X", 0, InputType.STICK_X, false, "Left stick horizontal");
        addAxis("LEFT_STICK_Y", 1, InputType.STICK_Y, false, "Left stick vertical");
        addAxis("RIGHT_STICK_X", 2, InputType.STICK_X, false, "Right stick horizontal");
        addAxis("RIGHT_STICK_Y", 3, InputType.STICK_Y, false, "Right stick vertical");
        // The analog trigger axes are mapped only when more than four axes are reported; with
        // exactly 4, only the two sticks are named.
        if (axisCount > 4) {
            addAxis("L2_TRIGGER", 4, InputType.TRIGGER, false, "L2 trigger analog");
            addAxis("R2_TRIGGER", 5, InputType.TRIGGER, false, "R2 trigger analog");
        }
    }

    /**
     * A fixed 14-button layout with the D-pad as buttons 4 to 7 and a single analog stick; neither
     * buttonCount nor axisCount is consulted.
     */
    private void buildN64Profile() {
        // Buttons
        addButton("A", 0, "A button");
        addButton("B", 1, "B button");
        addButton("Z", 2, "Z trigger");
        addButton("START", 3, "Start button");
        addButton("DPAD_UP", 4, "D-pad Up");
        addButton("DPAD_DOWN", 5, "D-pad Down");
        addButton("DPAD_LEFT", 6, "D-pad Left");
        addButton("DPAD_RIGHT", 7, "D-pad Right");
        addButton("L", 8, "L trigger");
        addButton("R", 9, "R trigger");
        addButton("C_UP", 10, "C-Up button");
        addButton("C_DOWN", 11, "C-Down button");
        addButton("C_LEFT", 12, "C-Left button");
        addButton("C_RIGHT", 13, "C-Right button");

        // Axes
        addAxis("STICK_X", 0, InputType.STICK_X, false, "Analog stick horizontal");
        addAxis("STICK_Y", 1, InputType.STICK_Y, false, "Analog stick vertical");
    }

    /**
     * A fixed 12-button, 6-axis layout with the D-pad as buttons 6 to 9, independent of the
     * reported counts.
     */
    private void buildGameCubeProfile() {
        // Buttons
        addButton("A", 0, "A button (large green)");
        addButton("B", 1, "B button (red)");
        addButton("X", 2, "X button");
        addButton("Y", 3, "Y button");
        addButton("Z", 4, "Z button");
        addButton("START", 5, "Start button");
        addButton("DPAD_UP", 6, "D-pad Up");
        addButton("DPAD_DOWN", 7, "D-pad Down");
        addButton("DPAD_LEFT", 8, "D-pad Left");
        addButton("DPAD_RIGHT", 9, "D-pad Right");
        addButton("L", 10, "L button");
        addButton("R", 11, "R button");

        // Axes
        addAxis("MAIN_STICK_X", 0, InputType.STICK_X, false, "Main stick horizontal");
        addAxis("MAIN_STICK_Y", 1, InputType.STICK_Y, false, "Main stick vertical");
        addAxis("C_STICK_X", 2, InputType.STICK_X, false, "C-stick horizontal");
        addAxis("C_STICK_Y", 3, InputType.STICK_Y, false, "C-stick vertical");
        addAxis("L_TRIGGER", 4, InputType.TRIGGER, false, "L trigger analog");
        addAxis("R_TRIGGER", 5, InputType.TRIGGER, false, "R trigger analog");
    }

    /**
     * No D-pad entries are created for this layout; only the 14 buttons and the two sticks are
     * named.
     */
    private void buildSwitchProfile() {
        // Buttons
        addButton("A", 0, "A button (right)");
        addButton("B", 1, "B button (down)");
        addButton("X", 2, "X button (up)");
        addButton("Y", 3, "Y button (left)");
        addButton("L", 4, "L button");
        addButton("R", 5, "R button");
        addButton("ZL", 6, "ZL button");
        addButton("ZR", 7, "ZR button");
        addButton("MINUS", 8, "Minus button");
        addButton("PLUS", 9, "Plus button");
        addButton("HOME", 10, "Home button");
        addButton("CAPTURE", 11, "Capture button");
        addButton("LS", 12, "Left stick click");
        addButton("RS", 13, "Right stick click");

        // Axes
        addAxis("LEFT_STICK_X", 0, InputType.STICK_X, false, "Left stick horizontal");
        addAxis("LEFT_STICK_Y", 1, InputType.STICK_Y, false, "Left stick vertical");
        addAxis("RIGHT_STICK_X", 2, InputType.STICK_X, false, "Right stick horizontal");
        addAxis("RIGHT_STICK_Y", 3, InputType.STICK_Y, false, "Right stick vertical");
    }

    /**
     * Raw 0 and 1 are always named as shift paddles even if fewer buttons are reported.
     */
    private void buildWheelProfile() {
        // Shift paddles
        addButton("SHIFTER_UP", 0, "Shift up paddle");
        addButton("SHIFTER_DOWN", 1, "Shift down paddle");
        
        // Generic buttons
        for (int i = 2; i < buttonCount; i++) {
            // Names are one-based while raw indices are zero-based: raw index 2 becomes BUTTON_3.
            addButton("BUTTON_" + (i + 1), i, "Button " + (i + 1));
        }

        // Steering and pedals
        addAxis("STEERING", 0, InputType.AXIS, false, "Steering wheel");
        if (axisCount > 1) {
            addAxis("THROTTLE", 1, InputType.TRIGGER, false, "Throttle pedal");
        }
        if (axisCount > 2) {
            addAxis("BRAKE", 2, InputType.TRIGGER, false, "Brake pedal");
        }
        if (axisCount > 3) {
            addAxis("CLUTCH", 3, InputType.TRIGGER, false, "Clutch pedal");
        }
    }

    /**
     * The trigger is always mapped at raw 0; the thumb button needs at least 2 buttons.
     */
    private void buildJoystickProfile() {
        // Joystick with generic mappings
        addButton("TRIGGER", 0, "Main trigger");
        if (buttonCount > 1) {
            addButton("THUMB", 1, "Thumb button");
        }
        
        // Additional buttons
        for (int i = 2; i < buttonCount; i++) {
            // Same one-based naming as the wheel: raw 5 becomes BUTTON_6.
            addButton("BUTTON_" + (i + 1), i, "Button " + (i + 1));
        }

        // Stick axes
        if (axisCount > 0) {
            addAxis("STICK_X", 0, InputType.STICK_X, false, "Stick horizontal");
        }
        if (axisCount > 1) {
            addAxis("STICK_Y", 1, InputType.STICK_Y, false, "Stick vertical");
        }
        if (axisCount > 2) {
            addAxis("THROTTLE", 2, InputType.AXIS, false, "Throttle");
        }
        if (axisCount > 3) {
            addAxis("RUDDER", 3, InputType.AXIS, false, "Rudder/Twist");
        }
        
        // Remaining axes as generic
        for (int i = 4; i < axisCount; i++) {
            // Unlike buttons, extra axes keep their zero-based index in the name: raw 5 becomes
            // AXIS_5.
            addAxis("AXIS_" + i, i, InputType.AXIS, false, "Axis " + i);
        }
    }

    /**
     * Used for both GENERIC and UNKNOWN devices.
     */
    private void buildGenericProfile() {
        // Generic gamepad - try common mappings
        String[] commonNames = {"A", "B", "X", "Y", "LB", "RB", "BACK", "START", "LS", "RS"};
        // The min bound keeps the loop inside the ten-name array: 6 buttons gives A through RB,
        // while 14 buttons gives all ten names here and BUTTON_11 to BUTTON_14 below.
        for (int i = 0; i < Math.min(buttonCount, commonNames.length); i++) {
            addButton(commonNames[i], i, commonNames[i] + " button");
        }

        // Remaining buttons as generic
        for (int i = commonNames.length; i < buttonCount; i++) {
            // Starts at 10, the length of commonNames, so no raw index is named twice.
            addButton("BUTTON_" + (i + 1), i, "Button " + (i + 1));
        }

        // Common axes
        if (axisCount >= 2) {
            // Axes are named in pairs; with 3 axes only the left stick is named, and raw axis 2
            // stays unnamed because the fallback loop starts at 6.
            addAxis("LEFT_STICK_X", 0, InputType.STICK_X, false, "Left stick horizontal");
            addAxis("LEFT_STICK_Y", 1, InputType.STICK_Y, false, "Left stick vertical");
        }
        if (axisCount >= 4) {
            addAxis("RIGHT_STICK_X", 2, InputType.STICK_X, false, "Right stick horizontal");
            addAxis("RIGHT_STICK_Y", 3, InputType.STICK_Y, false, "Right stick vertical");
        }
        if (axisCount >= 6) {
            addAxis("LEFT_TRIGGER", 4, InputType.TRIGGER, false, "Left trigger");
            addAxis("RIGHT_TRIGGER", 5, InputType.TRIGGER, false, "Right trigger");
        }

        // Remaining axes as generic
        for (int i = 6; i < axisCount; i++) {
            // Runs only when more than 6 axes are reported, naming them AXIS_6 upward.
            addAxis("AXIS_" + i, i, InputType.AXIS, false, "Axis " + i);
        }
    }

    /**
     * Add a button to the profile.
     */
    private void addButton(String name, int rawIndex, String description) {
        // Writes the same name into the definition map, the ordered button list and the raw
        // lookup; buttons are never inverted.
        InputDefinition def = new InputDefinition(name, InputType.BUTTON, rawIndex, false, description);
        inputs.put(name, def);
        buttonNames.add(name);
        rawButtonMap.put(rawIndex, name);
    }

    /**
     * Add an axis to the profile.
     */
    private void addAxis(String name, int rawIndex, InputType type, boolean inverted, String description) {
        // Mirrors addButton for axes, except that the caller supplies the input type and the
        // inverted flag.
        InputDefinition def = new InputDefinition(name, type, rawIndex, inverted, description);
        inputs.put(name, def);
        axisNames.add(name);
        rawAxisMap.put(rawIndex, name);
    }

    /**
     * Get the controller name.
     */
    public String getControllerName() {
        return controllerName;
    }

    /**
     * Get the GUID.
     */
    public String getGuid() {
        return guid;
    }

    /**
     * Get the controller type.
     */
    public ControllerType getType() {
        return type;
    }

    /**
     * Get button count.
     */
    public int getButtonCount() {
        return buttonCount;
    }

    /**
     * Get axis count.
     */
    public int getAxisCount() {
        return axisCount;
    }

    /**
     * Get all defined inputs.
     */
    public Map<String, InputDefinition> getInputs() {
        // Returns a new map in the same order, so changes by the caller do not reach this profile;
        // the definitions inside are shared but immutable.
        return new LinkedHashMap<>(inputs);
    }

    /**
     * Get button names.
     */
    public List<String> getButtonNames() {
        // Copy of the ordered list, in the order the build routine added the buttons.
        return new ArrayList<>(buttonNames);
    }

    /**
     * Get axis names.
     */
    public List<String> getAxisNames() {
        return new ArrayList<>(axisNames);
    }

    /**
     * Get input definition by name.
     */
    public InputDefinition getInput(String name) {
        // Returns null for a name that this profile did not map.
        return inputs.get(name);
    }

    /**
     * Get button name from raw index.
     */
    public String getButtonNameFromRaw(int rawIndex) {
        // Returns null for an unmapped raw index, for example raw 15 on an Xbox profile.
        return rawButtonMap.get(rawIndex);
    }

    /**
     * Get axis name from raw index.
     */
    public String getAxisNameFromRaw(int rawIndex) {
        return rawAxisMap.get(rawIndex);
    }

    /**
     * Get controller summary.
     */
    public Map<String, Object> getSummary() {
        // mappedButtons and mappedAxes count named entries and can differ from the reported
        // counts: an Xbox-classed device with 10 buttons reports buttonCount 10 but mappedButtons
        // 11, since raw 0 to 10 are always named.
        Map<String, Object> summary = new LinkedHashMap<>();
        summary.put("name", controllerName);
        summary.put("type", type.displayName);
        summary.put("description", type.description);
        summary.put("guid", guid);
        summary.put("buttonCount", buttonCount);
        summary.put("axisCount", axisCount);
        summary.put("mappedButtons", buttonNames.size());
        summary.put("mappedAxes", axisNames.size());
        return summary;
    }
}
