/*
 * Hooks the mod into the NeoForge lifecycle: the constructor registers the deferred registries,
 * config, capability and setup listeners on the mod bus, then subscribes this instance to the game
 * bus for tick, render, login, chunk and dimension events. Client-only listeners are added only on
 * the client distribution. On the server, login and chunk-watch events schedule display syncs
 * through both display managers, while chunk unwatch, respawn, dimension change and logout cancel
 * queued syncs or forget what each player was sent, so later syncs resend everything. The client
 * tick tracks pause state to gate image frame processing, and client world unload or logout wipes
 * all display state.
 */
package com.norvavel.directgpu;

import com.norvavel.directgpu.network.DirectGPUNetwork;

import dan200.computercraft.api.client.turtle.RegisterTurtleModellersEvent;
import dan200.computercraft.api.peripheral.PeripheralCapability;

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
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * DirectGPU - OpenGL display integration for ComputerCraft (NeoForge)
 */
@Mod("directgpu")
public class DirectGPUMod {
    public static final String MOD_ID = "directgpu";

    /**
     * Holds the client input handler built in clientSetup; it stays null on a dedicated server.
     */
    private static Object inputHandler = null;
    /**
     * Written only by onClientTick, where the previous value is compared with the new one to
     * detect pause and resume transitions; on a dedicated server it stays false.
     */
    private static boolean isGamePaused = false;

    /**
     * Deferred registries must be attached to the mod bus here, before the registration events
     * they listen for are fired.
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

        // These two listeners refer to client-only events and classes, so they are added only when
        // running on the client distribution.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            modEventBus.addListener(this::clientSetup);
            modEventBus.addListener(this::registerTurtleModellers);
        }

        // Registering the instance lets every @SubscribeEvent method below, client and server
        // alike, receive game-bus events; the client ones carry @OnlyIn so they are absent on a
        // dedicated server.
        NeoForge.EVENT_BUS.register(this);

        log("DirectGPU mod constructor called");
    }

    // Register GPU block cap providers
    private void registerCapabilities(RegisterCapabilitiesEvent event) {
        // Every GPU block entity exposes the same peripheral on all sides, since the side argument
        // is ignored.
        event.registerBlockEntity(
            PeripheralCapability.get(),
            DirectGPURegistry.GPU_BLOCK_ENTITY.get(),
            (blockEntity, side) -> blockEntity.getPeripheral()
        );
    }

    private void setup(final FMLCommonSetupEvent event) {
        // Network registration is deferred with enqueueWork so it runs on the main thread after
        // the parallel setup phase.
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
    private void registerTurtleModellers(final RegisterTurtleModellersEvent event) {
        event.register(
            DirectGPURegistry.DIRECTGPU_TURTLE_UPGRADE_TYPE.get(),
            dan200.computercraft.api.client.turtle.TurtleUpgradeModeller.sided(
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("directgpu", "turtle/gpu_upgrade_left"),
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("directgpu", "turtle/gpu_upgrade_right")
            )
        );
        log("Turtle GPU upgrade modeller registered!");
    }

    @OnlyIn(Dist.CLIENT)
    private void clientSetup(final FMLClientSetupEvent event) {
        event.enqueueWork(() -> {
            log("Client setup - initializing renderer...");
            DirectGPURenderer.init();
            log("Renderer initialized!");

            // Singleplayer short-circuit: route server flush directly into the local client manager
            // without waiting for a packet round-trip.
            DirectGPUDisplay.setSingleplayerShortcircuit((displayId, abgrPixels) -> {
                // In singleplayer the flush callback runs off the client thread, so the full pixel
                // update is posted to the client main thread with execute before touching the
                // client manager.
                net.minecraft.client.Minecraft.getInstance().execute(() ->
                    com.norvavel.directgpu.DirectGPUClientManager.updatePixelsFull(displayId, abgrPixels)
                );
            });
            // Command streams skip the packet path too and go straight into the client runtime's
            // queue.
            DirectGPUDisplay.setSingleplayerCommandShortcircuit(DirectGPUClientRuntime::enqueueCommandStream);

            // Computer front display renderer
            net.minecraft.client.renderer.blockentity.BlockEntityRenderers.register(
                dan200.computercraft.shared.ModRegistry.BlockEntities.COMPUTER_NORMAL.get(),
                DirectGPUComputerOverlay::new
            );
            net.minecraft.client.renderer.blockentity.BlockEntityRenderers.register(
                dan200.computercraft.shared.ModRegistry.BlockEntities.COMPUTER_ADVANCED.get(),
                DirectGPUComputerOverlay::new
            );
            net.minecraft.client.renderer.blockentity.BlockEntityRenderers.register(
                dan200.computercraft.shared.ModRegistry.BlockEntities.COMPUTER_COMMAND.get(),
                DirectGPUComputerOverlay::new
            );
            log("Computer front display renderer registered!");

            log("CC terminal integration active via mixins");

            // The input handler is created and registered inside the enqueued work, after the
            // renderer is initialised.
            inputHandler = new DirectGPUInputHandler();
            NeoForge.EVENT_BUS.register(inputHandler);

            log("Standard input handler registered!");
        });
    }

    @SubscribeEvent
    @OnlyIn(Dist.CLIENT)
    public void onClientTick(net.neoforged.neoforge.client.event.ClientTickEvent.Post event) {
        // Check if game is paused
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        boolean wasPaused = isGamePaused;
        // The pause screen check is added alongside isPaused() so the game counts as paused
        // whenever the pause menu is open, even if isPaused() reports false.
        isGamePaused = mc.isPaused() || mc.screen instanceof net.minecraft.client.gui.screens.PauseScreen;

        if (wasPaused && !isGamePaused) {
            log("Game resumed");
        }
        // While paused nothing ticks; queues are cleared only once, on the unpaused-to-paused
        // transition, so frames queued after that stay queued until the game resumes.
        if (!isGamePaused) {
            // Only tick animations when not paused
            DirectGPURenderer.tick();
            com.norvavel.directgpu.network.LoadGIFPacket.processQueuedFrames();
            com.norvavel.directgpu.network.LoadJPEGPacket.processQueuedFrames();
        } else if (!wasPaused && isGamePaused) {
            // Just paused - clear upload queues so GPU uploads don't accumulate
            log("Game paused - suspending DirectGPU operations");
            com.norvavel.directgpu.network.LoadGIFPacket.clearAllQueues();
            com.norvavel.directgpu.network.LoadJPEGPacket.clearAllQueues();
        }
    }

    @SubscribeEvent
    @OnlyIn(Dist.CLIENT)
    public void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires once per stage each frame; filtering on AFTER_BLOCK_ENTITIES makes
        // displays render exactly once, after block entities are drawn.
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
            DirectGPURenderer.render(event.getPoseStack(), event.getCamera());
        }
    }

    @SubscribeEvent
    @OnlyIn(Dist.CLIENT)
    public void onWorldUnload(LevelEvent.Unload event) {
        // Server-side level unloads also reach this handler and are ignored.
        if (event.getLevel().isClientSide()) {
            clearClientOnlyWorldState("client world unload");
        }
    }

    @SubscribeEvent
    @OnlyIn(Dist.CLIENT)
    public void onClientLoggingOut(net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut event) {
        // Clean up all DirectGPU state when disconnecting from server
        clearClientOnlyWorldState("client network logout");
    }

    @OnlyIn(Dist.CLIENT)
    private static void clearClientOnlyWorldState(String reason) {
        // Besides client managers, this also runs DirectGPUManager.clearAll, which empties its
        // static display tables, sync tracker, sync queue and flush throttle in this JVM and sends
        // a remove packet per display.
        log("Clearing DirectGPU client state: " + reason);
        DirectGPUClientManager.cleanupAll();
        DirectGPUComputerOverlay.clearAllComputerFrontDisplays();
        DirectGPUManager.clearAll();
        DirectGPUBlockScopedManager.clearAll();
        // Any failure while stopping playback is swallowed so the cleanup above is never
        // interrupted by an exception escaping this handler.
        try {
            com.norvavel.directgpu.network.LoadGIFPacket.stopAllPlayback();
            com.norvavel.directgpu.network.LoadJPEGPacket.clearAllQueues();
        } catch (Throwable ignored) {}
    }

    @SubscribeEvent
    public void onServerTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post event) {
        // Block-scoped displays tick first, then the sync queue runs syncs whose scheduled time
        // has arrived, then the flush throttle advances.
        DirectGPUBlockScopedManager.tick();
        // Advance the per-player sync queue and the flush throttle.
        DirectGPUSyncQueue.tick();
        DirectGPUFlushThrottle.tick();
    }

    @SubscribeEvent
    public void onPlayerLoggedIn(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent event) {
        // For each server player the manager forgets what was sent before and cancels earlier
        // queued syncs, then schedules a throttled sync per display with no chunk key.
        if (event.getEntity() instanceof net.minecraft.server.level.ServerPlayer player) {
            DirectGPUManager.syncAllDisplaysToPlayer(player);
            DirectGPUBlockScopedManager.syncAllDisplaysToPlayer(player);
            log("Synced DirectGPU displays to " + player.getName().getString());
        }
    }

    @SubscribeEvent
    public void onChunkWatch(net.neoforged.neoforge.event.level.ChunkWatchEvent.Watch event) {
        if (event.getPlayer() instanceof net.minecraft.server.level.ServerPlayer player) {
            net.minecraft.world.level.ChunkPos chunkPos = event.getPos();
            // Only displays whose origin block lies in this chunk are scheduled, using arithmetic
            // shift: origin x = -1 gives -1 >> 4 = -1, matching chunk -1; the chunk key lets an
            // unwatch cancel them.
            DirectGPUManager.syncDisplaysInChunkToPlayer(player, chunkPos);
            DirectGPUBlockScopedManager.syncDisplaysInChunkToPlayer(player, chunkPos);
        }
    }

    @SubscribeEvent
    public void onChunkUnwatch(net.neoforged.neoforge.event.level.ChunkWatchEvent.UnWatch event) {
        if (event.getPlayer() != null) {
            // Cancels only syncs queued with this chunk's key; syncs queued at login carry
            // NO_CHUNK and are left alone.
            com.norvavel.directgpu.DirectGPUSyncQueue.cancelChunk(
                    event.getPlayer().getUUID(), event.getPos().toLong());
        }
    }

    /**
     * Clearing both trackers makes every display look stale for this player, so the next login or
     * chunk watch resends them all; queued syncs are cancelled so older work does not fire
     * afterwards.
     */
    private static void forgetSyncedDisplays(net.minecraft.world.entity.player.Player entity) {
        if (entity == null) return;
        DirectGPUManager.getSyncTracker().forgetPlayer(entity.getUUID());
        DirectGPUBlockScopedManager.getSyncTracker().forgetPlayer(entity.getUUID());
        // Also cancel any still-queued per-display syncs for this player.
        DirectGPUSyncQueue.cancelPlayer(entity.getUUID());
    }

    @SubscribeEvent
    public void onPlayerChangedDimension(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent event) {
        forgetSyncedDisplays(event.getEntity());
    }

    @SubscribeEvent
    public void onPlayerRespawn(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerRespawnEvent event) {
        forgetSyncedDisplays(event.getEntity());
    }

    @SubscribeEvent
    public void onPlayerLoggedOut(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedOutEvent event) {
        forgetSyncedDisplays(event.getEntity());
    }

    public static boolean isGamePaused() {
        return isGamePaused;
    }

    /**
     * Discards every message; warn below does the same.
     */
    public static void log(String message) {
        // Logging disabled
    }

    /**
     * Only error produces output, and only to standard error when logging is enabled in the
     * config.
     */
    public static void error(String message) {
        if (DirectGPUConfig.isLoggingEnabled()) {
            System.err.println("[DirectGPU ERROR] " + message);
        }
    }

    public static void warn(String message) {
        // Logging disabled
    }
}
