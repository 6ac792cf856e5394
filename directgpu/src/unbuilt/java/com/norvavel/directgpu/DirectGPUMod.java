/*
 * Mod entry point that wires DirectGPU into NeoForge's lifecycle. The constructor attaches every
 * deferred register and the config to the mod bus, then adds common setup and capability
 * listeners, plus client setup and turtle modeller listeners on the client only. Registering the
 * instance on the game bus activates its @SubscribeEvent handlers. On the client, ticks drive the
 * renderer and queued GIF/JPEG frames while the game is not paused, and world unload or logout
 * wipes client display state. On the server, ticks advance block-scoped displays and each joining
 * player is sent the current displays. The logging helpers print only when the config enables
 * logging.
 */
package com.norvavel.directgpu;

import com.norvavel.directgpu.network.DirectGPUNetwork;
import com.norvavel.directgpu.network.LoadGIFPacket;
import com.norvavel.directgpu.network.LoadJPEGPacket;

import dan200.computercraft.api.client.turtle.RegisterTurtleModellersEvent;
import dan200.computercraft.api.client.turtle.TurtleUpgradeModeller;
import dan200.computercraft.api.peripheral.PeripheralCapability;
import dan200.computercraft.shared.ModRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@Mod(DirectGPUMod.MOD_ID)
public class DirectGPUMod {
    public static final String MOD_ID = "directgpu";
    private static Object inputHandler;

    private static boolean isGamePaused = false;
    private static boolean vs2Detected = false;

    /**
     * Registers must be attached here in the constructor, before NeoForge fires its registry
     * events; otherwise the suppliers in DirectGPURegistry never resolve.
     */
    public DirectGPUMod(IEventBus modEventBus, ModContainer modContainer) {
        DirectGPURegistry.BLOCKS.register(modEventBus);
        DirectGPURegistry.ITEMS.register(modEventBus);
        DirectGPURegistry.BLOCK_ENTITIES.register(modEventBus);
        DirectGPURegistry.MENU_TYPES.register(modEventBus);
        DirectGPURegistry.POCKET_UPGRADE_TYPES.register(modEventBus);
        DirectGPURegistry.TURTLE_UPGRADE_TYPES.register(modEventBus);
        DirectGPURegistry.RECIPE_SERIALIZERS.register(modEventBus);
        DirectGPUCreativeTabs.register(modEventBus);
        DirectGPUConfig.register(modContainer);

        modEventBus.addListener(this::registerCapabilities);
        modEventBus.addListener(this::setup);

        // Client-only listeners are added only on the client distribution, which keeps client
        // rendering classes out of a dedicated server.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            modEventBus.addListener(this::clientSetup);
            modEventBus.addListener(this::registerTurtleModellers);
        }

        NeoForge.EVENT_BUS.register(this);
        log("DirectGPU mod constructor called");
    }

    private void registerCapabilities(RegisterCapabilitiesEvent event) {
        // The provider ignores the side, so a computer or wired modem touching any face gets the
        // peripheral returned by getPeripheral().
        event.registerBlockEntity(
                PeripheralCapability.get(),
                DirectGPURegistry.GPU_BLOCK_ENTITY.get(),
                (blockEntity, side) -> blockEntity.getPeripheral());
    }

    private void setup(FMLCommonSetupEvent event) {
        // enqueueWork runs the network registration on the main thread after the parallel setup
        // phase.
        event.enqueueWork(() -> {
            DirectGPUNetwork.register();
            log("Network handler initialized!");
            log("========================================");
            log("DirectGPU Setup Starting...");
            log("GPU Block registered!");
            log("Peripheral integration via Forge Capabilities");
            log("GPU blocks can connect via:");
            log("  - Wired modems (place modem on any side)");
            log("  - Direct attachment (place block touching computer)");
            log("Setup complete!");
            log("========================================");
        });
    }

    @OnlyIn(Dist.CLIENT)
    private void registerTurtleModellers(RegisterTurtleModellersEvent event) {
        // The modeller uses separate models for an upgrade mounted on the turtle's left side and
        // on its right side.
        event.register(DirectGPURegistry.DIRECTGPU_TURTLE_UPGRADE_TYPE.get(),
                TurtleUpgradeModeller.sided(
                        ResourceLocation.fromNamespaceAndPath("directgpu", "turtle/gpu_upgrade_left"),
                        ResourceLocation.fromNamespaceAndPath("directgpu", "turtle/gpu_upgrade_right")));
        log("Turtle GPU upgrade modeller registered!");
    }

    @OnlyIn(Dist.CLIENT)
    private void clientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            log("Client setup - initializing renderer...");
            DirectGPURenderer.init();
            log("Renderer initialized!");

            // In singleplayer, full pixel updates skip the network; Minecraft.execute queues
            // updatePixelsFull so that it runs on the client thread.
            DirectGPUDisplay.setSingleplayerShortcircuit((displayId, pixels) -> Minecraft.getInstance()
                    .execute(() -> DirectGPUClientManager.updatePixelsFull(displayId, pixels)));

            DirectGPUDisplay.setSingleplayerCommandShortcircuit(DirectGPUClientRuntime::enqueueCommandStream);

            // The same overlay renderer is attached to normal, advanced and command computers, so
            // each computer type can draw a front display.
            BlockEntityRenderers.register(
                    ModRegistry.BlockEntities.COMPUTER_NORMAL.get(),
                    DirectGPUComputerOverlay::new);
            BlockEntityRenderers.register(
                    ModRegistry.BlockEntities.COMPUTER_ADVANCED.get(),
                    DirectGPUComputerOverlay::new);
            BlockEntityRenderers.register(
                    ModRegistry.BlockEntities.COMPUTER_COMMAND.get(),
                    DirectGPUComputerOverlay::new);
            log("Computer front display renderer registered!");
            log("CC terminal integration active via mixins");

            // Because the flag is always reset to false, isVS2Enabled always returns false.
            vs2Detected = false;
            log("VS2 support stripped - using standard input handling");

            // The handler is kept in a static field and subscribed to the game bus; it only exists
            // after client setup has run.
            inputHandler = new DirectGPUInputHandler();
            NeoForge.EVENT_BUS.register(inputHandler);
            log("Standard input handler registered!");
        });
    }

    /**
     * Tracks whether the game is paused (Escape menu / Pause screen)
     * and only runs per-tick updates while it is not.
     */
    @SubscribeEvent
    @OnlyIn(Dist.CLIENT)
    public void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        boolean wasPaused = isGamePaused;
        isGamePaused = mc.isPaused() || mc.screen instanceof PauseScreen;

        // wasPaused lets the handler act only on transitions. Example: on the first paused tick
        // (false to true) the queues are cleared once, later paused ticks do nothing, and on the
        // first unpaused tick "Game resumed" is logged and normal processing runs that same tick.
        if (wasPaused && !isGamePaused) {
            log("Game resumed");
        }
        if (!isGamePaused) {
            DirectGPURenderer.tick();
            LoadGIFPacket.processQueuedFrames();
            LoadJPEGPacket.processQueuedFrames();
        } else if (!wasPaused && isGamePaused) {
            log("Game paused - suspending DirectGPU operations");
            // Clear pending animation queues to prevent accumulation
            LoadGIFPacket.clearAllQueues();
            LoadJPEGPacket.clearAllQueues();
        }
    }

    @SubscribeEvent
    @OnlyIn(Dist.CLIENT)
    public void onRenderLevel(RenderLevelStageEvent event) {
        // Drawing at AFTER_BLOCK_ENTITIES puts GPU output after block entities in the frame.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
            DirectGPURenderer.render(event.getPoseStack(), event.getCamera());
        }
    }

    /**
     * Drop all client-only DirectGPU state when the client level unloads.
     */
    @SubscribeEvent
    @OnlyIn(Dist.CLIENT)
    public void onWorldUnload(LevelEvent.Unload event) {
        // Server-side level unloads are skipped, so an integrated server saving or unloading its
        // worlds does not clear client display state.
        if (event.getLevel().isClientSide()) {
            clearClientOnlyWorldState("client world unload");
        }
    }

    /**
     * Clear on explicit client logout as a second guard.
     */
    @SubscribeEvent
    @OnlyIn(Dist.CLIENT)
    public void onClientLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        clearClientOnlyWorldState("client network logout");
    }

    @OnlyIn(Dist.CLIENT)
    private static void clearClientOnlyWorldState(String reason) {
        log("Clearing DirectGPU client state: " + reason);

        // Clears client displays, computer front overlays and both display managers before
        // stopping playback; any Throwable from the packet cleanup is swallowed so the unload or
        // logout event itself never fails.
        DirectGPUClientManager.cleanupAll();
        DirectGPUComputerOverlay.clearAllComputerFrontDisplays();
        DirectGPUManager.clearAll();
        DirectGPUBlockScopedManager.clearAll();

        try {
            LoadGIFPacket.stopAllPlayback();
            LoadJPEGPacket.clearAllQueues();
        } catch (Throwable ignored) {
        }
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        // Runs after every server tick, including on the integrated server in singleplayer.
        DirectGPUBlockScopedManager.tick();
    }

    @SubscribeEvent
    public void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        // Only ServerPlayer entities are synced, so each joining player receives both the global
        // displays and the block-scoped displays.
        if (event.getEntity() instanceof ServerPlayer player) {
            DirectGPUManager.syncAllDisplaysToPlayer(player);
            DirectGPUBlockScopedManager.syncAllDisplaysToPlayer(player);
            log("Synced DirectGPU displays to " + player.getName().getString());
        }
    }

    /**
     * Only onClientTick updates this flag, so it stays false on a dedicated server.
     */
    public static boolean isGamePaused() {
        return isGamePaused;
    }

    public static boolean isVS2Enabled() {
        return vs2Detected;
    }

    /**
     * error and warn are gated by the same config flag, so when logging is disabled even errors
     * are not printed.
     */
    public static void log(String message) {
        if (DirectGPUConfig.isLoggingEnabled()) {
            System.out.println("[DirectGPU] " + message);
        }
    }

    public static void error(String message) {
        if (DirectGPUConfig.isLoggingEnabled()) {
            System.err.println("[DirectGPU ERROR] " + message);
        }
    }

    public static void warn(String message) {
        if (DirectGPUConfig.isLoggingEnabled()) {
            System.err.println("[DirectGPU WARN] " + message);
        }
    }
}
