/*
 * Carries a display binding from server to client and applies it to client state on the client
 * thread. The handler branches on containerId: a non-negative id stages or clears one menu's
 * display, -2 also sets the computer's front-face display, and any packet with a pocket instance
 * id updates the pocket tracker's GUI display, map display and terminal size. Every packet,
 * whatever its container id, records its display id as the computer's latest GUI display, so a
 * detach with display id -1 is recorded there too. encode and decode must keep the same field
 * order, with a presence flag before each nullable field.
 */
package com.norvavel.directgpu.network;

import com.norvavel.directgpu.DirectGPUClientManager;
import com.norvavel.directgpu.DirectGPUComputerOverlay;
import com.norvavel.directgpu.client.DirectGPUScreenDisplayHolder;
import com.norvavel.directgpu.pocket.PocketDisplayTracker;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Packet that binds (or unbinds) a GUI display to a computer.
 * Server -> Client
 *
 * <p>containerId &gt;= 0: one open computer menu; -2: broadcast for a computer
 * (its front face); -1: pocket computer broadcast. A negative display id
 * detaches. Display ids are global ids.</p>
 */
public class AttachComputerDisplayPacket {
    private final int containerId;
    private final int displayId;
    private final int computerId;
    private final String pocketInstanceId;
    /**
     * Read by the client only when pocketInstanceId is non-null; the shorter constructors set it
     * to -1.
     */
    private final int mapDisplayId;
    /**
     * Like mapDisplayId, only used in the pocket branch; the shorter constructors send 0 by 0.
     */
    private final int termWidth, termHeight;
    /**
     * Only read when containerId is -2, and may be null there because the three-argument
     * constructor sends none.
     */
    private final BlockPos computerPos;

    /**
     * Leaves the pocket fields unset, so the client skips the pocket branch entirely.
     */
    public AttachComputerDisplayPacket(int containerId, int displayId, int computerId) {
        this(containerId, displayId, computerId, null, -1, 0, 0, null);
    }

    public AttachComputerDisplayPacket(int containerId, int displayId, int computerId, BlockPos computerPos) {
        this(containerId, displayId, computerId, null, -1, 0, 0, computerPos);
    }

    public AttachComputerDisplayPacket(int containerId, int guiDisplayId, int computerId, String pocketInstanceId,
                                       int mapDisplayId, int termWidth, int termHeight, BlockPos computerPos) {
        this.containerId = containerId;
        this.displayId = guiDisplayId;
        this.computerId = computerId;
        this.pocketInstanceId = pocketInstanceId;
        this.mapDisplayId = mapDisplayId;
        this.termWidth = termWidth;
        this.termHeight = termHeight;
        this.computerPos = computerPos;
    }

    public static void encode(AttachComputerDisplayPacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.containerId);
        buf.writeInt(packet.displayId);
        buf.writeInt(packet.computerId);
        // The boolean tells decode whether a string follows, which is how a null id survives the
        // round trip.
        buf.writeBoolean(packet.pocketInstanceId != null);
        if (packet.pocketInstanceId != null) {
            buf.writeUtf(packet.pocketInstanceId);
        }
        buf.writeInt(packet.mapDisplayId);
        buf.writeInt(packet.termWidth);
        buf.writeInt(packet.termHeight);
        buf.writeBoolean(packet.computerPos != null);
        if (packet.computerPos != null) {
            buf.writeBlockPos(packet.computerPos);
        }
    }

    public static AttachComputerDisplayPacket decode(FriendlyByteBuf buf) {
        int containerId = buf.readInt();
        int displayId = buf.readInt();
        int computerId = buf.readInt();
        // Must read in exactly the order encode writes; reading the position before the terminal
        // size would misalign every later field.
        String pocketInstanceId = buf.readBoolean() ? buf.readUtf() : null;
        int mapDisplayId = buf.readInt();
        int termWidth = buf.readInt();
        int termHeight = buf.readInt();
        BlockPos computerPos = buf.readBoolean() ? buf.readBlockPos() : null;
        return new AttachComputerDisplayPacket(containerId, displayId, computerId, pocketInstanceId,
                mapDisplayId, termWidth, termHeight, computerPos);
    }

    public static void handle(AttachComputerDisplayPacket packet, Supplier<NetworkEvent.Context> ctx) {
        // The work runs later on the client's main thread, where the screen, overlay and trackers
        // are touched.
        ctx.get().enqueueWork(() -> handleClient(packet));
        ctx.get().setPacketHandled(true);
    }

    private static void handleClient(AttachComputerDisplayPacket packet) {
        if (packet.containerId >= 0) {
            if (packet.displayId >= 0) {
                DirectGPUClientManager.stageContainerDisplay(packet.containerId, packet.displayId, packet.computerId);
            } else {
                // A detach clears the staged binding first, so a menu that opens after this packet
                // does not pick up the old display.
                DirectGPUClientManager.clearStagedContainerDisplay(packet.containerId);
                // Only the currently open screen is reset, and only when it holds a DirectGPU
                // display for this same container.
                if (Minecraft.getInstance().screen instanceof DirectGPUScreenDisplayHolder holder
                        && holder.directgpu$getDirectGPUContainerId() == packet.containerId) {
                    holder.directgpu$setBoundDisplayId(-1);
                }
                PocketDisplayTracker.onMenuClosed(packet.containerId);
            }
        }

        DirectGPUClientManager.setLatestGuiDisplayForComputer(packet.computerId, packet.displayId);

        if (packet.containerId == -2) {
            DirectGPUComputerOverlay.setComputerFrontDisplay(packet.computerId, packet.displayId, packet.computerPos);
        }

        // containerId may be -1 here for a pocket broadcast, and it is passed on to the tracker as
        // is.
        if (packet.pocketInstanceId != null) {
            PocketDisplayTracker.setGuiDisplay(packet.containerId, packet.pocketInstanceId, packet.displayId);
            PocketDisplayTracker.setMapDisplay(packet.pocketInstanceId, packet.mapDisplayId);
            PocketDisplayTracker.setTerminalDims(packet.pocketInstanceId, packet.termWidth, packet.termHeight);
        }
    }
}
