package com.norvavel.directgpu;

import com.norvavel.directgpu.network.AttachComputerDisplayPacket;
import com.norvavel.directgpu.network.DirectGPUNetwork;

import dan200.computercraft.shared.computer.core.ServerComputer;
import dan200.computercraft.shared.computer.inventory.AbstractComputerMenu;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Synchronizes GUI display attachments to all clients.
 * Listens to menu open/close for instant updates, and ticks
 * periodically to resync and clear stale attachments.
 */
@EventBusSubscriber(modid = "directgpu")
public class DirectGPUMenuEvents {

    /** Resync every N ticks (5 ticks = 4x per second). */
    private static final int RESYNC_TICKS = 5;
    private static int tickCounter = 0;

    // ========== Instant updates on open/close ==========

    @SubscribeEvent
    public static void onMenuOpened(PlayerContainerEvent.Open event) {
        // Only server-side players matter, since packets are sent from here.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(event.getContainer() instanceof AbstractComputerMenu ccMenu)) return;

        // -1 means the menu has no reachable server computer, so there is nothing to attach or
        // detach.
        int ccId = getCCId(ccMenu);
        if (ccId < 0) return;

        // Uses the menu's container id so the client can match the packet to the screen that just
        // opened.
        sendAttachOrDetach(player, event.getContainer().containerId, ccId);
    }

    @SubscribeEvent
    public static void onMenuClosed(PlayerContainerEvent.Close event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(event.getContainer() instanceof AbstractComputerMenu ccMenu)) return;

        int ccId = getCCId(ccMenu);
        if (ccId < 0) return;

        // A display id of -1 tells the client to drop the attachment for this container.
        DirectGPUNetwork.sendToPlayer(
            new AttachComputerDisplayPacket(event.getContainer().containerId, -1, ccId),
            player);
        DirectGPUMod.log("DirectGPUMenuEvents: detached display from " + player.getName().getString()
            + " (computerId=" + ccId + ", containerId=" + event.getContainer().containerId + ")");
    }

    // ========== Periodic resync ==========

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Counts every server tick. With RESYNC_TICKS = 5 the body runs on ticks 5, 10, 15, and so
        // on, which is four times per second at 20 ticks per second.
        tickCounter++;
        if (tickCounter % RESYNC_TICKS != 0) return;

        // Null when no server is running, so there is nothing to resync.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        // Resync all players with open computer screens
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Only the menu the player currently has open is checked. Players looking at other
            // screens get nothing.
            if (!(player.containerMenu instanceof AbstractComputerMenu ccMenu)) continue;

            int ccId = getCCId(ccMenu);
            if (ccId < 0) continue;

            sendAttachOrDetach(player, ccMenu.containerId, ccId);
        }

        // Clean up stale GUI display registrations whose displays no longer exist,
        // and broadcast the remaining attachments to all clients.
        for (Map.Entry<Integer, Integer> entry : DirectGPUPeripheral.GUI_DISPLAY_REGISTRY.entrySet()) {
            int ccId = entry.getKey();
            int displayId = entry.getValue();
            // May be null if no position was recorded. It is sent as it is.
            BlockPos computerPos = DirectGPUPeripheral.GUI_COMPUTER_POS_REGISTRY.get(ccId);

            // The two-argument remove drops the entry only while it still points at this display,
            // so an attachment changed in the meantime is kept.
            if (DirectGPUBlockScopedManager.getDisplayByGlobalId(displayId) == null) {
                // Display no longer exists
                DirectGPUPeripheral.GUI_DISPLAY_REGISTRY.remove(ccId, displayId);
                // -2 stands in for a container id on every all-players broadcast here, where no
                // single open menu is meant.
                DirectGPUNetwork.sendToAllPlayers(new AttachComputerDisplayPacket(-2, -1, ccId));
                DirectGPUPeripheral.GUI_COMPUTER_POS_REGISTRY.remove(ccId);
                continue;
            }

            // Broadcast attachment with computer position to all clients
            DirectGPUNetwork.sendToAllPlayers(
                new AttachComputerDisplayPacket(-2, displayId, ccId, computerPos));
        }
    }

    // ========== Helpers ==========

    private static void sendAttachOrDetach(ServerPlayer player, int containerId, int ccId) {
        // Sends exactly one packet addressed to this player's container. A stale registry entry is
        // also purged and announced to everyone first.
        Integer displayId = DirectGPUPeripheral.GUI_DISPLAY_REGISTRY.get(ccId);
        
        if (displayId == null) {
            // No display - send detach
            DirectGPUNetwork.sendToPlayer(
                new AttachComputerDisplayPacket(containerId, -1, ccId),
                player);
        } else {
            // Verify display still exists
            if (DirectGPUBlockScopedManager.getDisplayByGlobalId(displayId) == null) {
                // Stale entry - clean up
                DirectGPUPeripheral.GUI_DISPLAY_REGISTRY.remove(ccId, displayId);
                // Other clients may still show this computer's display, so all of them are told to
                // detach.
                DirectGPUNetwork.sendToAllPlayers(new AttachComputerDisplayPacket(-2, -1, ccId));
                DirectGPUPeripheral.GUI_COMPUTER_POS_REGISTRY.remove(ccId);
                // The opener still gets a detach tied to its own container id.
                DirectGPUNetwork.sendToPlayer(
                    new AttachComputerDisplayPacket(containerId, -1, ccId),
                    player);
            } else {
                // Valid attachment - send to client
                DirectGPUNetwork.sendToPlayer(
                    new AttachComputerDisplayPacket(containerId, displayId, ccId),
                    player);
                DirectGPUMod.log("DirectGPUMenuEvents: attached display " + displayId + " to "
                    + player.getName().getString() + " (computerId=" + ccId
                    + ", containerId=" + containerId + ")");
            }
        }
    }

    /**
     * Immediately resync all players' display attachments for a specific computer.
     * @param computerId The computer ID whose display attachments changed
     */
    public static void resyncComputer(int computerId) {
        // getCCId uses -1 for unknown, so negative ids can never match an open menu.
        if (computerId < 0) return;

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!(player.containerMenu instanceof AbstractComputerMenu ccMenu)) continue;

            int ccId = getCCId(ccMenu);
            if (ccId != computerId) continue;

            sendAttachOrDetach(player, ccMenu.containerId, ccId);
        }
    }


    /**
     * Extract the computer ID from an AbstractComputerMenu.
     * Returns -1 if unavailable.
     */
    private static int getCCId(AbstractComputerMenu ccMenu) {
        // Both exception types are treated like a missing computer, so callers only need to check
        // for a negative result.
        try {
            ServerComputer computer = ccMenu.getComputer();
            return computer == null ? -1 : computer.getID();
        } catch (UnsupportedOperationException | NullPointerException e) {
            return -1;
        }
    }
}
