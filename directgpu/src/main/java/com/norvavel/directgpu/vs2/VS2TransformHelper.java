/*
 * Static helpers that always report the VS2 integration as absent: isVS2Loaded returns false, both
 * ship lookups return null, and resetCache does nothing.
 */
package com.norvavel.directgpu.vs2;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.joml.Matrix4dc;

public final class VS2TransformHelper {
    private VS2TransformHelper() {}

    public static boolean isVS2Loaded() { return false; }
    public static Object getShipManagingBlock(Level level, BlockPos pos) { return null; }
    public static Matrix4dc getShipToWorldMatrix(Object ship) { return null; }
    public static void resetCache() {}
}
