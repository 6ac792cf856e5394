/*
 * Builds two NeoForge config specs once in a static initializer. The client spec holds logging and
 * accelerated-rendering toggles; the server spec holds detach clearing, 3D culling and frame
 * caching, and per-display rate limits. register attaches both specs to the mod container under
 * fixed file names. Accessors read through safeGet, whose fallback for each value equals that
 * value's define default, so results before and after loading differ only by what the user set.
 */
package com.norvavel.directgpu;

import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;

// Configuration for DirectGPU mod
public class DirectGPUConfig {
    public static final ModConfigSpec CLIENT_CONFIG;
    public static final ModConfigSpec SERVER_CONFIG;
    
    /**
     * Public and non-final, but assigned only in the static block below.
     */
    public static ModConfigSpec.BooleanValue ENABLE_LOGGING;
    public static ModConfigSpec.BooleanValue CLIENT_ACCELERATED_RENDERING;
    public static ModConfigSpec.BooleanValue CLEAR_DISPLAYS_ON_DETACH;
    public static ModConfigSpec.BooleanValue OCCLUSION_CULLING_3D;
    public static ModConfigSpec.BooleanValue FRAME_CACHE_3D;
    // Per-display network budget (0 = unlimited)
    public static ModConfigSpec.IntValue MAX_UPDATES_PER_SECOND;
    /**
     * Stored under the key maxKBpsPerDisplay, range 0 to 1000000 KB/s, default 0.
     */
    public static ModConfigSpec.IntValue MAX_KB_PER_SECOND;

    static {
        ModConfigSpec.Builder clientBuilder = new ModConfigSpec.Builder();
        // push("client") nests every following key under a client section; the pop before build
        // closes it.
        clientBuilder.comment("DirectGPU Client Configuration").push("client");
        
        ENABLE_LOGGING = clientBuilder
            .comment("Enable DirectGPU logging output")
            .define("enableLogging", false);

        CLIENT_ACCELERATED_RENDERING = clientBuilder
            .comment(
                "Replay compact DirectGPU draw commands on a dedicated client worker instead of " +
                    "duplicating simple raster work on the CC/server side")
            .define("clientAcceleratedRendering", true);
        
        clientBuilder.pop();
        CLIENT_CONFIG = clientBuilder.build();

        ModConfigSpec.Builder serverBuilder = new ModConfigSpec.Builder();
        // Server keys sit under a server section and are registered as a SERVER config type.
        serverBuilder.comment("DirectGPU Server Configuration").push("server");

        CLEAR_DISPLAYS_ON_DETACH = serverBuilder
            .comment("Clear linked DirectGPU displays when a computer shuts down/detaches")
            .define("clearDisplaysOnDetach", true);

        OCCLUSION_CULLING_3D = serverBuilder
            .comment("Skip 3D geometry hidden behind nearer geometry (hierarchical depth tile test) in the server software renderer")
            .define("occlusionCulling3D", true);

        FRAME_CACHE_3D = serverBuilder
            .comment("Reuse the previously rasterised 3D frame when the scene, camera, lights and textures are unchanged")
            .define("frameCache3D", true);

        MAX_UPDATES_PER_SECOND = serverBuilder
            .comment("Max network updates per second sent for any single display (0 = unlimited). "
                + "Updates that arrive faster are merged into one.")
            .defineInRange("maxUpdatesPerSecond", 0, 0, 1000);

        MAX_KB_PER_SECOND = serverBuilder
            .comment("Max bandwidth in KB/s sent for any single display (0 = unlimited). "
                + "When a script out-draws this, queued draw commands are collapsed into one compressed frame instead of being replayed.")
            .defineInRange("maxKBpsPerDisplay", 0, 0, 1000000);

        serverBuilder.pop();
        SERVER_CONFIG = serverBuilder.build();
    }
    
    /**
     * Registers the client and server specs with their file names; both must be registered before
     * their values can be read.
     */
    public static void register(ModContainer container) {
        container.registerConfig(ModConfig.Type.CLIENT, CLIENT_CONFIG, "directgpu-client.toml");
        container.registerConfig(ModConfig.Type.SERVER, SERVER_CONFIG, "directgpu-server.toml");
    }
    
    // No-op
    public static void register() {
    }

    public static boolean isLoggingEnabled() {
        // Falls back to false, matching the enableLogging default.
        return safeGet(ENABLE_LOGGING, false);
    }

    public static boolean isClientAcceleratedRenderingEnabled() {
        // Falls back to true, matching the clientAcceleratedRendering default.
        return safeGet(CLIENT_ACCELERATED_RENDERING, true);
    }

    public static boolean shouldClearDisplaysOnDetach() {
        return safeGet(CLEAR_DISPLAYS_ON_DETACH, true);
    }

    public static boolean is3DOcclusionCullingEnabled() {
        return safeGet(OCCLUSION_CULLING_3D, true);
    }

    public static boolean is3DFrameCacheEnabled() {
        return safeGet(FRAME_CACHE_3D, true);
    }

    public static int maxUpdatesPerSecond() {
        // 0 here means unlimited, both as the default and as the fallback.
        return safeGet(MAX_UPDATES_PER_SECOND, 0);
    }

    public static int maxKilobytesPerSecond() {
        return safeGet(MAX_KB_PER_SECOND, 0);
    }

    /**
     * Returns def when the value is null or when reading it throws IllegalStateException, so
     * callers never see an exception.
     */
    private static int safeGet(ModConfigSpec.IntValue v, int def) {
        if (v == null) return def;
        try { return v.get(); } catch (IllegalStateException ignored) { return def; }
    }

    private static boolean safeGet(ModConfigSpec.BooleanValue v, boolean def) {
        if (v == null) return def;
        try {
            return v.get();
        } catch (IllegalStateException ignored) {
            // Config values are unavailable until the config is loaded; use the default.
            return def;
        }
    }
}
