/*
 * Holds a grid of packed pixel colours for one GPU block, tracks whether its texture must be
 * rebuilt, and persists the grid with a per-block UUID. Pixels are written by setPixel and saved
 * and loaded through the NBT hooks. Those hooks convert between the ARGB order used on disk and by
 * callers and the ABGR order kept in memory. The static tick periodically raises the dirty flag on
 * the client, and clearTextureDirty lowers it again. The peripheral is created on the first
 * getPeripheral call once a level is attached, and removal or breaking schedules cleanup keyed by
 * the UUID.
 */
package com.norvavel.directgpu;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class DirectGPUBlockEntity extends BlockEntity {
    /**
     * Generated on first request and then saved, so the same identity survives reloads.
     */
    private UUID gpuBlockUUID;
    /**
     * Row-major, indexed y * width + x; at the default 16 by 16 size it holds 256 entries in ABGR
     * order.
     */
    public int[] screen;
    public int width = 16;
    public int height = 16;
    
    private boolean needsTextureUpdate = true;
    /**
     * Counts tick calls and is reset each time it reaches UPDATE_INTERVAL.
     */
    private int ticksSinceUpdate = 0;
    private static final int UPDATE_INTERVAL = 5;
    
    private DirectGPUPeripheral peripheral;
    
    public DirectGPUBlockEntity(BlockPos pos, BlockState state) {
        super(DirectGPURegistry.GPU_BLOCK_ENTITY.get(), pos, state);
        this.screen = new int[width * height];
    }
    
    /**
     * Re-binds the block position to the UUID on every call while a level exists, then builds the
     * peripheral only once; with no level neither happens and getPeripheral returns null.
     */
    private void ensurePeripheralCreated() {
        if (level != null) {
            DirectGPUBlockScopedManager.bindBlockUuid(worldPosition, level, getGPUBlockUUID());
        }
        if (peripheral == null && level != null) {
            DirectGPUMod.log("Creating GPU peripheral for block entity at " + worldPosition + " uuid=" + getGPUBlockUUID());
            peripheral = new DirectGPUPeripheral(worldPosition, level);
        }
    }
    
    /**
     * setChanged marks the entity dirty so a freshly generated UUID is written at the next save
     * instead of being regenerated after a reload.
     */
    public UUID getGPUBlockUUID() {
        if (gpuBlockUUID == null) {
            gpuBlockUUID = UUID.randomUUID();
            setChanged();
        }
        return gpuBlockUUID;
    }
    
    public DirectGPUPeripheral getPeripheral() {
        ensurePeripheralCreated();
        return peripheral;
    }
    
    /**
     * With UPDATE_INTERVAL 5 the counter runs 1 to 5 and resets, so on the client the dirty flag
     * is forced up every fifth call; on the server only the counter moves.
     */
    public static void tick(DirectGPUBlockEntity be) {
        if (be.level == null) return;
        
        be.ticksSinceUpdate++;
        if (be.ticksSinceUpdate >= UPDATE_INTERVAL) {
            be.ticksSinceUpdate = 0;
            
            if (be.level.isClientSide) {
                be.needsTextureUpdate = true;
            }
        }
    }
    
    public boolean needsTextureUpdate() {
        return needsTextureUpdate;
    }
    
    public void clearTextureDirty() {
        needsTextureUpdate = false;
    }

    public void markTextureDirty() {
        needsTextureUpdate = true;
    }
    
    public void setPixel(int x, int y, int color) {
        // Out-of-range coordinates are ignored silently, and the flag is raised only when a pixel
        // is actually written.
        if (x >= 0 && x < width && y >= 0 && y < height) {
            // Incoming color is ARGB; the screen buffer keeps ABGR order
            int a = (color >> 24) & 0xFF;
            int r = (color >> 16) & 0xFF;
            int g = (color >> 8) & 0xFF;
            int b = color & 0xFF;
            screen[y * width + x] = (a << 24) | (b << 16) | (g << 8) | r;
            needsTextureUpdate = true;
        }
    }
    
    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        if (tag.hasUUID("GPUBlockUUID")) {
            gpuBlockUUID = tag.getUUID("GPUBlockUUID");
        }
        
        // Absent keys fall back to 16, matching the field defaults.
        width = tag.contains("Width") ? tag.getInt("Width") : 16;
        height = tag.contains("Height") ? tag.getInt("Height") : 16;
        
        if (tag.contains("Screen")) {
            int[] saved = tag.getIntArray("Screen");
            // The saved array is used only if its length equals width * height; any other length
            // leaves a blank buffer of the loaded size.
            if (saved.length == (width * height)) {

                screen = new int[saved.length];
                for (int i = 0; i < saved.length; i++) {
                    // Same red/blue swap as setPixel, turning the stored ARGB back into the
                    // in-memory ABGR layout.
                    int c = saved[i];
                    int a = (c >> 24) & 0xFF;
                    int r = (c >> 16) & 0xFF;
                    int g = (c >> 8) & 0xFF;
                    int b = c & 0xFF;
                    screen[i] = (a << 24) | (b << 16) | (g << 8) | r;
                }
            } else {

                screen = new int[width * height];
            }
        } else {
            screen = new int[width * height];
        }
        
        // Forces a texture rebuild after every load, because the buffer may have been replaced.
        needsTextureUpdate = true;
    }
    
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        tag.putUUID("GPUBlockUUID", getGPUBlockUUID());
        tag.putInt("Width", width);
        tag.putInt("Height", height);

        // Converts to ARGB on a copy, so the in-memory buffer is untouched; the swap is its own
        // inverse, so a save followed by a load reproduces the same values.
        int[] argb = new int[screen.length];
        for (int i = 0; i < screen.length; i++) {
            int c = screen[i];
            int a = (c >> 24) & 0xFF;
            int b = (c >> 16) & 0xFF;
            int g = (c >> 8) & 0xFF;
            int r = c & 0xFF;
            argb[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        tag.putIntArray("Screen", argb);
    }
    
    @Override
    public void setRemoved() {
        super.setRemoved();
        // Only the server schedules cleanup; on the client, removal goes no further than the base
        // class.
        if (level != null && !level.isClientSide) {
            DirectGPUBlockScopedManager.scheduleBlockCleanup(
                getGPUBlockUUID(), worldPosition, level, 80
            );
        }
    }
    
    /**
     * Schedules the same UUID-keyed cleanup as setRemoved, with the same delay argument.
     */
    public void onBlockBroken() {
        DirectGPUMod.log("DirectGPUBlockEntity at " + worldPosition + " is being broken");
        if (level != null && !level.isClientSide) {
            DirectGPUBlockScopedManager.scheduleBlockCleanup(
                getGPUBlockUUID(), worldPosition, level, 80
            );
        }
    }
}
