package com.norvavel.directgpu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages custom color palettes for the rendering system.
 * Allows users to define custom color palettes or use default palettes.
 */
public class DirectGPUPaletteManager {

    private static final Map<String, int[]> customPalette = new ConcurrentHashMap<>();

    // Default palette with common colors
    private static final Map<String, int[]> DEFAULT_PALETTE = new ConcurrentHashMap<>();

    static {
        // Initialize default palette
        DEFAULT_PALETTE.put("black", new int[]{0, 0, 0});
        DEFAULT_PALETTE.put("white", new int[]{255, 255, 255});
        DEFAULT_PALETTE.put("red", new int[]{255, 0, 0});
        DEFAULT_PALETTE.put("green", new int[]{0, 255, 0});
        DEFAULT_PALETTE.put("blue", new int[]{0, 0, 255});
        DEFAULT_PALETTE.put("yellow", new int[]{255, 255, 0});
        DEFAULT_PALETTE.put("cyan", new int[]{0, 255, 255});
        DEFAULT_PALETTE.put("magenta", new int[]{255, 0, 255});
        DEFAULT_PALETTE.put("gray", new int[]{128, 128, 128});
        DEFAULT_PALETTE.put("grey", new int[]{128, 128, 128});
        DEFAULT_PALETTE.put("lightgray", new int[]{192, 192, 192});
        DEFAULT_PALETTE.put("lightgrey", new int[]{192, 192, 192});
        DEFAULT_PALETTE.put("darkgray", new int[]{64, 64, 64});
        DEFAULT_PALETTE.put("darkgrey", new int[]{64, 64, 64});
        DEFAULT_PALETTE.put("orange", new int[]{255, 165, 0});
        DEFAULT_PALETTE.put("purple", new int[]{128, 0, 128});
        DEFAULT_PALETTE.put("pink", new int[]{255, 192, 203});
        DEFAULT_PALETTE.put("lime", new int[]{0, 255, 0});
        DEFAULT_PALETTE.put("brown", new int[]{165, 42, 42});
        DEFAULT_PALETTE.put("maroon", new int[]{128, 0, 0});
        DEFAULT_PALETTE.put("navy", new int[]{0, 0, 128});
        DEFAULT_PALETTE.put("teal", new int[]{0, 128, 128});
        DEFAULT_PALETTE.put("olive", new int[]{128, 128, 0});
        DEFAULT_PALETTE.put("crimson", new int[]{220, 20, 60});
        DEFAULT_PALETTE.put("gold", new int[]{255, 215, 0});
        DEFAULT_PALETTE.put("silver", new int[]{192, 192, 192});
        DEFAULT_PALETTE.put("indigo", new int[]{75, 0, 130});
        DEFAULT_PALETTE.put("violet", new int[]{238, 130, 238});
        DEFAULT_PALETTE.put("coral", new int[]{255, 127, 80});
        DEFAULT_PALETTE.put("salmon", new int[]{250, 128, 114});
        DEFAULT_PALETTE.put("khaki", new int[]{240, 230, 140});
        DEFAULT_PALETTE.put("turquoise", new int[]{64, 224, 208});
        DEFAULT_PALETTE.put("azure", new int[]{240, 255, 255});
    }

    /**
     * Set a custom palette from a map of color names to color values.
     * Values may be [r, g, b] lists, int arrays, hex strings or r/g/b maps.
     */
    public static void setPalette(Map<String, ?> colors) {
        Map<String, int[]> parsed = new HashMap<>();
        for (Map.Entry<String, ?> entry : colors.entrySet()) {
            // Keys are lower-cased, so names that differ only in case become one entry. Which
            // value wins depends on the source map's iteration order.
            String name = entry.getKey().toLowerCase();
            Object value = entry.getValue();

            int[] rgb = parseColor(value);
            if (rgb != null) {
                parsed.put(name, rgb);
            }
        }
        // Drops custom names missing from the new set, then overwrites the rest. A name whose new
        // value fails to parse is dropped as well, since only parsed keys are kept. Readers
        // running at the same time can see the old and new sets mixed between these two calls.
        customPalette.keySet().retainAll(parsed.keySet());
        customPalette.putAll(parsed);
        DirectGPUMod.log("Custom palette loaded with " + customPalette.size() + " colors");
    }

    /**
     * Add a single color to the custom palette.
     */
    public static void addColor(String name, int r, int g, int b) {
        // Components are stored as given, with no range check.
        customPalette.put(name.toLowerCase(), new int[]{r, g, b});
    }

    /**
     * Add a color from various formats (hex string, map, list).
     */
    public static void addColor(String name, Object colorData) {
        // Data that cannot be parsed is ignored without error.
        int[] rgb = parseColor(colorData);
        if (rgb != null) {
            customPalette.put(name.toLowerCase(), rgb);
        }
    }

    /**
     * Get a color from the palette by name.
     * Priority: custom palette > default palette > hex string
     */
    public static int[] getColor(String name) {
        String lowerName = name.toLowerCase();

        // Check custom palette first
        int[] color = customPalette.get(lowerName);
        if (color != null) {
            // Returns a copy so callers cannot change the stored palette entry.
            return color.clone();
        }

        // Check default palette
        color = DEFAULT_PALETTE.get(lowerName);
        if (color != null) {
            return color.clone();
        }

        // Try to parse as hex color
        if (name.startsWith("#")) {
            return parseHexColor(name);
        }

        return null;
    }

    /**
     * Check if a color exists in any palette.
     */
    public static boolean hasColor(String name) {
        String lowerName = name.toLowerCase();
        // Checks in the same order as getColor. An invalid hex name logs a warning through
        // parseHexColor.
        return customPalette.containsKey(lowerName)
                || DEFAULT_PALETTE.containsKey(lowerName)
                || (name.startsWith("#") && parseHexColor(name) != null);
    }

    /**
     * Get all available color names from all palettes.
     */
    public static List<String> getColorNames() {
        // Default names come first. A custom name that shadows a default is listed only once.
        // Order within each group follows the maps' unspecified iteration order.
        List<String> names = new ArrayList<>();
        names.addAll(DEFAULT_PALETTE.keySet());
        for (String name : customPalette.keySet()) {
            if (!DEFAULT_PALETTE.containsKey(name)) names.add(name);
        }
        return names;
    }

    /**
     * Clear the custom palette (does not affect default palette).
     */
    public static void clearCustomPalette() {
        customPalette.clear();
    }

    /**
     * Get a copy of the default palette.
     */
    public static Map<String, int[]> getDefaultPalette() {
        // Copies the map only; the int[] values are the same arrays the palette holds.
        return new ConcurrentHashMap<>(DEFAULT_PALETTE);
    }

    /**
     * Get a copy of the custom palette.
     */
    public static Map<String, int[]> getCustomPalette() {
        return new ConcurrentHashMap<>(customPalette);
    }

    /**
     * Parse color data from various formats.
     */
    private static int[] parseColor(Object colorData) {
        // Values are not clamped to 0-255, and elements past the third are ignored. A non-Number
        // element throws ClassCastException, which escapes to setPalette or addColor.
        if (colorData instanceof List<?> list) {
            // Format: [r, g, b]
            if (list.size() >= 3) {
                int r = ((Number) list.get(0)).intValue();
                int g = ((Number) list.get(1)).intValue();
                int b = ((Number) list.get(2)).intValue();
                return new int[]{r, g, b};
            }
        } else if (colorData instanceof int[] arr) {
            if (arr.length >= 3) {
                return new int[]{arr[0], arr[1], arr[2]};
            }
        } else if (colorData instanceof String str) {
            // Format: "#RRGGBB" or "#RGB"
            if (str.startsWith("#")) {
                return parseHexColor(str);
            }
        } else if (colorData instanceof Map<?, ?> map) {
            // Format: {r: 255, g: 0, b: 0}
            if (map.containsKey("r") && map.containsKey("g") && map.containsKey("b")) {
                int r = ((Number) map.get("r")).intValue();
                int g = ((Number) map.get("g")).intValue();
                int b = ((Number) map.get("b")).intValue();
                return new int[]{r, g, b};
            }
        }
        return null;
    }

    /**
     * Parse hex color string.
     */
    private static int[] parseHexColor(String hex) {
        try {
            // hex is reassigned here, so the warning below prints the text without its leading #.
            hex = hex.substring(1); // Remove #

            // Lengths other than 3 or 6 return null without logging a warning.
            if (hex.length() == 3) {
                // #RGB format
                int r = Integer.parseInt(hex.substring(0, 1), 16) * 17;
                int g = Integer.parseInt(hex.substring(1, 2), 16) * 17;
                int b = Integer.parseInt(hex.substring(2, 3), 16) * 17;
                return new int[]{r, g, b};
            } else if (hex.length() == 6) {
                // #RRGGBB format
                int r = Integer.parseInt(hex.substring(0, 2), 16);
                int g = Integer.parseInt(hex.substring(2, 4), 16);
                int b = Integer.parseInt(hex.substring(4, 6), 16);
                return new int[]{r, g, b};
            }
        } catch (Exception e) {
            DirectGPUMod.warn("Failed to parse hex color: " + hex);
        }
        return null;
    }
}
