/*
 * Carries what the client needs to create or refresh one display: its id, world position, facing,
 * sizes, a resolution multiplier, an optional owner id and owner block position, and a fit-content
 * flag. The constructor chain fills the later optional fields with null or false, encode writes
 * them behind presence flags, and decode accepts a buffer that stops early. On receipt the fields
 * go unchanged to DirectGPUClientManager.createOrUpdateDisplay on the main thread.
 */
package com.norvavel.directgpu.network;

import com.norvavel.directgpu.DirectGPUClientManager;
import com.norvavel.directgpu.DirectGPUMod;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Packet to create/update displays on the client
 */
public class CreateDisplayPacket {
    private final int displayId;
    private final int x, y, z;
    /**
     * Written with writeUtf and read back with readUtf as a length-prefixed string; any value is
     * accepted here and handed on as is.
     */
    private final String facing;
    /**
     * Both size pairs and the multiplier are passed through unchanged to the client manager.
     */
    private final int width, height;
    private final int pixelWidth, pixelHeight;
    private final int resolutionMultiplier;
    private final UUID ownerUUID;
    private final BlockPos ownerBlockPos;
    private final boolean fitContent;

    /**
     * Shorter constructors delegate down the chain, leaving the owner id and block position null
     * and fitContent false.
     */
    public CreateDisplayPacket(int displayId, int x, int y, int z, String facing, int width, int height,
                              int pixelWidth, int pixelHeight, int resolutionMultiplier) {
        this(displayId, x, y, z, facing, width, height, pixelWidth, pixelHeight, resolutionMultiplier, null, null);
    }

    public CreateDisplayPacket(int displayId, int x, int y, int z, String facing, int width, int height,
                              int pixelWidth, int pixelHeight, int resolutionMultiplier, UUID ownerUUID) {
        this(displayId, x, y, z, facing, width, height, pixelWidth, pixelHeight, resolutionMultiplier, ownerUUID, null);
    }

    public CreateDisplayPacket(int displayId, int x, int y, int z, String facing, int width, int height,
                              int pixelWidth, int pixelHeight, int resolutionMultiplier, UUID ownerUUID, BlockPos ownerBlockPos) {
        this(displayId, x, y, z, facing, width, height, pixelWidth, pixelHeight, resolutionMultiplier, ownerUUID, ownerBlockPos, false);
    }

    public CreateDisplayPacket(int displayId, int x, int y, int z, String facing, int width, int height,
                              int pixelWidth, int pixelHeight, int resolutionMultiplier, UUID ownerUUID, BlockPos ownerBlockPos,
                              boolean fitContent) {
        this.displayId = displayId;
        this.x = x;
        this.y = y;
        this.z = z;
        this.facing = facing;
        this.width = width;
        this.height = height;
        this.pixelWidth = pixelWidth;
        this.pixelHeight = pixelHeight;
        this.resolutionMultiplier = resolutionMultiplier;
        this.ownerUUID = ownerUUID;
        this.ownerBlockPos = ownerBlockPos;
        this.fitContent = fitContent;
    }

    /**
     * Field order here must match decode exactly; a reordered write shifts every later read.
     */
    public static void encode(CreateDisplayPacket packet, FriendlyByteBuf buf) {
        buf.writeInt(packet.displayId);
        buf.writeInt(packet.x);
        buf.writeInt(packet.y);
        buf.writeInt(packet.z);
        buf.writeUtf(packet.facing);
        buf.writeInt(packet.width);
        buf.writeInt(packet.height);
        buf.writeInt(packet.pixelWidth);
        buf.writeInt(packet.pixelHeight);
        buf.writeInt(packet.resolutionMultiplier);
        // A boolean flag precedes each nullable field, so null is sent as a single false byte with
        // no payload.
        buf.writeBoolean(packet.ownerUUID != null);
        if (packet.ownerUUID != null) {
            buf.writeUUID(packet.ownerUUID);
        }
        buf.writeBoolean(packet.ownerBlockPos != null);
        if (packet.ownerBlockPos != null) {
            buf.writeBlockPos(packet.ownerBlockPos);
        }
        buf.writeBoolean(packet.fitContent);
    }

    public static CreateDisplayPacket decode(FriendlyByteBuf buf) {
        int displayId = buf.readInt();
        int x = buf.readInt();
        int y = buf.readInt();
        int z = buf.readInt();
        String facing = buf.readUtf();
        int width = buf.readInt();
        int height = buf.readInt();
        int pixelWidth = buf.readInt();
        int pixelHeight = buf.readInt();
        int resolutionMultiplier = buf.readInt();
        UUID ownerUUID = null;
        BlockPos ownerBlockPos = null;
        // Each trailing field is read only while bytes remain: one flag byte, then 16 for the UUID
        // or 8 for the packed block position. A buffer that ends after the resolution multiplier
        // decodes with null owner fields and fitContent false.
        if (buf.isReadable(1) && buf.readBoolean() && buf.isReadable(16)) {
            ownerUUID = buf.readUUID();
        }
        if (buf.isReadable(1) && buf.readBoolean() && buf.isReadable(8)) {
            ownerBlockPos = buf.readBlockPos();
        }
        boolean fitContent = buf.isReadable(1) && buf.readBoolean();
        return new CreateDisplayPacket(displayId, x, y, z, facing, width, height, pixelWidth, pixelHeight, resolutionMultiplier, ownerUUID, ownerBlockPos, fitContent);
    }

    /**
     * Unlike the batch image packet, this one is applied even while the game is paused.
     */
    public static void handle(CreateDisplayPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            DirectGPUMod.log("CLIENT: Received CreateDisplayPacket for display " + packet.displayId);
            DirectGPUClientManager.createOrUpdateDisplay(packet.displayId, packet.x, packet.y, packet.z,
                    packet.facing, packet.width, packet.height, packet.pixelWidth, packet.pixelHeight,
                    packet.resolutionMultiplier, packet.ownerUUID, packet.ownerBlockPos, packet.fitContent);
        });
        // Marks the packet handled at once, before the queued work has run.
        ctx.get().setPacketHandled(true);
    }

    /**
     * These getters let DirectGPUClientShortcuts repeat the same createOrUpdateDisplay call as
     * handle, with the same argument order.
     */
    public int getDisplayId() {
        return displayId;
    }
    public int getX() {
        return x;
    }
    public int getY() {
        return y;
    }
    public int getZ() {
        return z;
    }
    public String getFacing() {
        return facing;
    }
    public int getWidth() {
        return width;
    }
    public int getHeight() {
        return height;
    }
    public int getPixelWidth() {
        return pixelWidth;
    }
    public int getPixelHeight() {
        return pixelHeight;
    }
    public int getResolutionMultiplier() {
        return resolutionMultiplier;
    }
    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    public BlockPos getOwnerBlockPos() {
        return ownerBlockPos;
    }
    public boolean isFitContent() {
        return fitContent;
    }
}
