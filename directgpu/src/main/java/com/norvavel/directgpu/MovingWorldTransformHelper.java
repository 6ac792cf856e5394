/*
 * Maps block-space positions of GPU displays and camera blocks into world space when they ride on
 * a moving structure, trying Create contraption entities first, then Sable sub-levels, and
 * otherwise returning an untransformed identity result. Every optional-mod access goes through
 * reflection on class, method and field names, so an absent dependency or a failed call yields the
 * identity result instead of an exception. Contraption lookups scan the level's entities, read
 * each contraption's anchor-relative block map, and match blocks by position, by an owner UUID
 * stored in block NBT, or by DirectGPUBlock type. Reflected Sable members and class-presence
 * checks are cached in static fields shared by all callers, and warnings are throttled to one per
 * five-second window.
 */
package com.norvavel.directgpu;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Optional moving-world integration.
 * Uses Sable when present to transform local GPU-monitor coordinates into world space.
 * Uses Create/Aeronautics contraption data to rotate display sprites with the vehicle.
 * All Sable/Create access is reflective so the mod continues to run without optional deps.
 */
public final class MovingWorldTransformHelper {
    /**
     * Static utility holder; every entry point is a static method, so no instance is ever created.
     */
    private MovingWorldTransformHelper() {}

    /**
     * Class name to loadability, filled through computeIfAbsent so each name is probed once even
     * when called from several threads. Negative results are cached too, so a class that becomes
     * loadable later is still reported as absent.
     */
    private static final Map<String, Boolean> CLASS_CACHE = new ConcurrentHashMap<>();
    /**
     * Sable's static HELPER object, read on first successful lookup. It stays null while Sable is
     * absent, and getSableHelper then only costs a cached class check.
     */
    private static volatile Object sableHelper;
    /**
     * Each reflected Method below is resolved against the runtime class of the first object seen
     * and then reused. The precondition is that later helper, sub-level and pose objects are
     * instances of a class that declares that same method.
     */
    private static volatile Method sableGetContaining;
    private static volatile Method sableProjectOut;
    private static volatile Method poseTransformPosition;
    private static volatile Method poseTransformNormal;
    private static volatile Method subLevelLogicalPose;
    /**
     * Besides a real Method, this may hold MissingMethodHolder.MISSING, which records that
     * renderPose was not found so the lookup is not retried on every frame.
     */
    private static volatile Method subLevelRenderPose;
    /**
     * Time of the last logged warning in epoch milliseconds; starting at 0 means the first warning
     * is always logged.
     */
    private static volatile long lastWarnMs;

    /**
     * Immutable projection result: world position, a rotation whose first three columns are the
     * world images of the local x, y and z axes, and optional display-surface overrides. When
     * transformed is false, x, y and z are the input coordinates unchanged.
     */
    public static final class TransformResult {
        public final boolean transformed;
        public final double x, y, z;
        public final Matrix4f rotation;
        public final String displayFacingOverride;
        public final int displayWidthOverride;
        public final int displayHeightOverride;
        /**
         * Fixed at 1.0 for every instance and not a constructor argument, so isScaled returns
         * false for every result built here.
         */
        public final double scale = 1.0;

        /**
         * A null facing and zero width and height mean that no display-surface override is
         * supplied.
         */
        private TransformResult(boolean transformed, double x, double y, double z, Matrix4f rotation) {
            this(transformed, x, y, z, rotation, null, 0, 0);
        }

        private TransformResult(boolean transformed, double x, double y, double z, Matrix4f rotation,
                                 String displayFacingOverride, int displayWidthOverride, int displayHeightOverride) {
            this.transformed = transformed;
            this.x = x;
            this.y = y;
            this.z = z;
            this.rotation = rotation;
            this.displayFacingOverride = displayFacingOverride;
            this.displayWidthOverride = displayWidthOverride;
            this.displayHeightOverride = displayHeightOverride;
        }

        /**
         * Each call allocates its own identity matrix, because Matrix4f is mutable and a shared
         * instance could be altered by one caller under another.
         */
        public static TransformResult identity(double x, double y, double z) {
            return new TransformResult(false, x, y, z, new Matrix4f().identity());
        }

        /**
         * Copies position, rotation and the transformed flag, and replaces only the three surface
         * overrides; the receiver is left unchanged.
         */
        public TransformResult withDisplaySurface(String facing, int width, int height) {
            return new TransformResult(transformed, x, y, z, rotation, facing, width, height);
        }

        public boolean isScaled() {
            return scale != 1.0;
        }
    }

    /**
     * Camera placement in world space. In the Create path forward and up are differences of
     * transformed points; in the Sable path they are normalized direction vectors. state is the
     * camera block's state when it came from a contraption, otherwise null.
     */
    public static final class MovingCameraPose {
        public final boolean transformed;
        public final double eyeX, eyeY, eyeZ;
        public final double forwardX, forwardY, forwardZ;
        public final double upX, upY, upZ;
        public final BlockState state;

        private MovingCameraPose(boolean transformed,
                                 double eyeX, double eyeY, double eyeZ,
                                 double forwardX, double forwardY, double forwardZ,
                                 double upX, double upY, double upZ,
                                 BlockState state) {
            this.transformed = transformed;
            this.eyeX = eyeX; this.eyeY = eyeY; this.eyeZ = eyeZ;
            this.forwardX = forwardX; this.forwardY = forwardY; this.forwardZ = forwardZ;
            this.upX = upX; this.upY = upY; this.upZ = upZ;
            this.state = state;
        }

        /**
         * Untransformed pose looking along +Z with +Y up and no block state.
         */
        public static MovingCameraPose identity(double x, double y, double z) {
            return new MovingCameraPose(false, x, y, z, 0.0, 0.0, 1.0, 0.0, 1.0, 0.0, null);
        }
    }

    /**
     * True when any one of four marker classes can be loaded. Passing this gate does not guarantee
     * a transform: the Create and Sable steps each check their own class again and return identity
     * when theirs is absent.
     */
    public static boolean hasMovingWorldSupport() {
        return classExists("dev.ryanhcode.sable.Sable")
            || classExists("dev.eriksonn.aeronautics.Aeronautics")
            || classExists("dev.eriksonn.simulated.Simulated")
            || classExists("com.simibubi.create.content.contraptions.AbstractContraptionEntity");
    }

    /**
     * Project the center of a display block.
     */
    public static TransformResult projectDisplayCenter(Level level, double localX, double localY, double localZ) {
        // A partial tick of 1.0 uses the pose at the end of the current tick rather than an
        // interpolated frame pose.
        return projectDisplayCenter(level, localX, localY, localZ, 1.0f);
    }

    public static TransformResult projectDisplayCenter(Level level, double localX, double localY, double localZ, float partialTick) {
        // BlockPos.containing floors each coordinate, so a point at (3.5, 64.9, -0.2) samples
        // block (3, 64, -1).
        BlockPos samplePos = BlockPos.containing(localX, localY, localZ);
        return projectMovingPoint(level, samplePos, localX, localY, localZ, partialTick);
    }

    public static TransformResult projectDisplayCenter(Level level, double localX, double localY, double localZ, float partialTick, UUID ownerUUID) {
        BlockPos samplePos = BlockPos.containing(localX, localY, localZ);
        return projectMovingPoint(level, samplePos, localX, localY, localZ, partialTick, ownerUUID);
    }

    /**
     * Passing the owner's world block position enables the owner-surface search in
     * tryCreateDisplayContraption, used when the sampled block itself is not carried by a
     * contraption.
     */
    public static TransformResult projectDisplayCenter(Level level, double localX, double localY, double localZ, float partialTick,
                                                       UUID ownerUUID, BlockPos ownerBlockPos) {
        BlockPos samplePos = BlockPos.containing(localX, localY, localZ);
        return projectMovingDisplayPoint(level, samplePos, localX, localY, localZ, partialTick, ownerUUID, ownerBlockPos);
    }

    /**
     * The first transformed result wins: a Create contraption hit, then a Sable sub-level, then
     * identity at the input coordinates. A null level short-circuits to identity before any
     * reflection happens.
     */
    public static TransformResult projectMovingDisplayPoint(Level level, BlockPos samplePos,
                                                            double localX, double localY, double localZ,
                                                            float partialTick, UUID ownerUUID,
                                                            BlockPos ownerBlockPos) {
        if (level == null || !hasMovingWorldSupport()) {
            return TransformResult.identity(localX, localY, localZ);
        }
        TransformResult create = tryCreateDisplayContraption(level, samplePos, localX, localY, localZ, partialTick, ownerUUID, ownerBlockPos);
        if (create.transformed) {
            return create;
        }
        TransformResult sable = trySable(level, localX, localY, localZ, partialTick);
        if (sable.transformed) {
            return sable;
        }
        return TransformResult.identity(localX, localY, localZ);
    }

    /**
     * Project a point from the local display buffer into world space.
     * Create contraptions are tried first, then Sable.
     */
    public static TransformResult projectMovingPoint(Level level, BlockPos samplePos, double localX, double localY, double localZ, float partialTick) {
        return projectMovingPoint(level, samplePos, localX, localY, localZ, partialTick, null);
    }

    /**
     * Same order as projectMovingDisplayPoint, but with no owner block position, so only a
     * contraption block at samplePos can produce a Create result.
     */
    public static TransformResult projectMovingPoint(Level level, BlockPos samplePos, double localX, double localY, double localZ, float partialTick, UUID ownerUUID) {
        if (level == null || !hasMovingWorldSupport()) {
            return TransformResult.identity(localX, localY, localZ);
        }
        TransformResult create = tryCreateContraption(level, samplePos, localX, localY, localZ, partialTick, ownerUUID);
        if (create.transformed) {
            return create;
        }
        TransformResult sable = trySable(level, localX, localY, localZ, partialTick);
        if (sable.transformed) {
            return sable;
        }
        return TransformResult.identity(localX, localY, localZ);
    }

    public static double distanceToDisplaySq(Level level, double localX, double localY, double localZ, double playerX, double playerY, double playerZ) {
        return distanceToDisplaySq(level, localX, localY, localZ, playerX, playerY, playerZ, null, null);
    }

    public static double distanceToDisplaySq(Level level, double localX, double localY, double localZ,
                                             double playerX, double playerY, double playerZ,
                                             UUID ownerUUID, BlockPos ownerBlockPos) {
        // Uses partial tick 1.0, so the distance is taken to the end-of-tick projected center. The
        // result is squared to avoid a square root; for example, a center projected to (10, 64, 0)
        // and a player at (13, 68, 0) give 9 + 16 + 0 = 25.
        TransformResult tr = projectDisplayCenter(level, localX, localY, localZ, 1.0f, ownerUUID, ownerBlockPos);
        double dx = tr.x - playerX;
        double dy = tr.y - playerY;
        double dz = tr.z - playerZ;
        return dx * dx + dy * dy + dz * dz;
    }

    private static TransformResult tryCreateContraption(Level level, BlockPos samplePos, double localX, double localY, double localZ, float partialTick, UUID ownerUUID) {
        // Delegates with a null owner block position, which disables the owner-surface search.
        return tryCreateDisplayContraption(level, samplePos, localX, localY, localZ, partialTick, ownerUUID, null);
    }

    /**
     * Two ways to a Create transform: the sampled block sits on a contraption and is transformed
     * directly, or the owner GPU is found on a contraption and the nearest display surface there
     * is projected with surface overrides. Any thrown error is logged through warnRateLimited and
     * produces identity.
     */
    private static TransformResult tryCreateDisplayContraption(Level level, BlockPos samplePos, double localX, double localY, double localZ,
                                                               float partialTick, UUID ownerUUID, BlockPos ownerBlockPos) {
        if (!classExists("com.simibubi.create.content.contraptions.AbstractContraptionEntity")) {
            return TransformResult.identity(localX, localY, localZ);
        }
        try {
            // Looks only at the block stored at samplePos in each contraption's anchor-relative
            // frame; with a null owner any block there counts as a hit.
            CreateBlockHit hit = findCreateBlockDirectOnly(level, samplePos, ownerUUID);
            // Offset of the point inside its sampled block, later added to the contraption-local
            // block position. When samplePos is the floored point, each offset lies in [0, 1),
            // e.g. local x 3.5 with sample x 3 gives dx 0.5.
            double dx = localX - samplePos.getX();
            double dy = localY - samplePos.getY();
            double dz = localZ - samplePos.getZ();

            if (hit == null) {
                // The sampled block is not inside a contraption: locate the owner GPU on a contraption
                // instead and project the nearest display surface of that contraption. Skipped while the
                // owner world position still holds a static DirectGPU block.
                if (ownerBlockPos != null) {
                    // Computed once and reused: a static DirectGPU block still standing at the
                    // owner's world position means the GPU has not been moved onto a contraption.
                    boolean ownerStillWorldBlock = isStaticDirectGpuAt(level, ownerBlockPos);
                    // Owner lookup order: a block stored at the owner's world position, then any
                    // block carrying the owner UUID, then any DirectGPUBlock on any contraption;
                    // the last step runs only when the owner's world block is gone.
                    CreateBlockHit ownerHit = findCreateGpuOwnerAtWorldPos(level, ownerBlockPos, ownerUUID);
                    if (ownerHit == null && ownerUUID != null) {
                        ownerHit = findCreateBlockByOwner(level, ownerUUID);
                    }
                    if (ownerHit == null && !ownerStillWorldBlock) {
                        ownerHit = findCreateGpuBlockByState(level);
                    }
                    // Even when a contraption block was found, a GPU still standing in the world
                    // keeps the display untransformed.
                    if (ownerHit != null && !ownerStillWorldBlock) {
                        DisplaySurface surface = findDisplaySurfaceOnSameCreateEntity(ownerHit, samplePos);
                        // No monitor or display block on the owner's contraption leaves nothing to
                        // project onto.
                        if (surface == null) return TransformResult.identity(localX, localY, localZ);

                        hit = ownerHit;
                        Vec3 localVec = surface.center;
                        // The surface center and three unit-offset points are all transformed;
                        // buildCreateRotationMatrix then turns their differences into the world
                        // axes of the contraption.
                        Vec3 center = invokeGlobalSmooth(hit.entity, localVec, partialTick);
                        Vec3 xAxis = invokeGlobalSmooth(hit.entity, localVec.add(1.0, 0.0, 0.0), partialTick);
                        Vec3 yAxis = invokeGlobalSmooth(hit.entity, localVec.add(0.0, 1.0, 0.0), partialTick);
                        Vec3 zAxis = invokeGlobalSmooth(hit.entity, localVec.add(0.0, 0.0, 1.0), partialTick);
                        // A null from any of the four transforms means toGlobalVector could not be
                        // found or invoked on this entity.
                        if (center == null || xAxis == null || yAxis == null || zAxis == null) return TransformResult.identity(localX, localY, localZ);

                        Matrix4f rotation = buildCreateRotationMatrix(center, xAxis, yAxis, zAxis);
                        // The surface's facing name and its block width and height travel with the
                        // result, so callers can size and orient the sprite to the found surface
                        // rather than to the sampled position.
                        return new TransformResult(true, center.x, center.y, center.z, rotation,
                            surface.facing.getName(), surface.width, surface.height);
                    }
                    return TransformResult.identity(localX, localY, localZ);
                }
                return TransformResult.identity(localX, localY, localZ);
            }

            // Contraption-local point: the hit's anchor-relative block plus the fractional offset
            // computed above.
            Vec3 localVec = new Vec3(hit.localPos.getX() + dx, hit.localPos.getY() + dy, hit.localPos.getZ() + dz);
            // Transform with the smoothed entity position; the axis points get the same offset,
            // so the derived rotation is unaffected by it.
            Vec3 center = invokeGlobalSmooth(hit.entity, localVec, partialTick);
            Vec3 xAxis = invokeGlobalSmooth(hit.entity, localVec.add(1.0, 0.0, 0.0), partialTick);
            Vec3 yAxis = invokeGlobalSmooth(hit.entity, localVec.add(0.0, 1.0, 0.0), partialTick);
            Vec3 zAxis = invokeGlobalSmooth(hit.entity, localVec.add(0.0, 0.0, 1.0), partialTick);
            if (center == null || xAxis == null || yAxis == null || zAxis == null) {
                return TransformResult.identity(localX, localY, localZ);
            }
            Matrix4f rotation = buildCreateRotationMatrix(center, xAxis, yAxis, zAxis);
            return new TransformResult(true, center.x, center.y, center.z, rotation);
        } catch (Throwable t) {
            warnRateLimited("Create display projection failed: " + t.getClass().getSimpleName() + ": " + t.getMessage());
            return TransformResult.identity(localX, localY, localZ);
        }
    }

    /**
     * Subtracting the transformed origin from each transformed unit-offset point gives the world
     * image of a local axis; normalizing removes any length change. A vector with squared length
     * at or below 1e-12 is left as is to avoid dividing by zero. For a contraption turned a
     * quarter about Y, a center at (100, 70, 50) and x point at (100, 70, 49) give x = (0, 0, -1).
     */
    private static Matrix4f buildCreateRotationMatrix(Vec3 origin, Vec3 xAxisPoint, Vec3 yAxisPoint, Vec3 zAxisPoint) {
        Vec3 x = xAxisPoint.subtract(origin);
        Vec3 y = yAxisPoint.subtract(origin);
        Vec3 z = zAxisPoint.subtract(origin);
        if (x.lengthSqr() > 1e-12) x = x.normalize();
        if (y.lengthSqr() > 1e-12) y = y.normalize();
        if (z.lengthSqr() > 1e-12) z = z.normalize();

        // JOML setters are named mCR, column then row, so the x, y and z axes fill the first three
        // columns; multiplying the matrix by a local direction then yields its world direction.
        // Translation stays zero.
        Matrix4f m = new Matrix4f().identity();
        m.m00((float) x.x); m.m01((float) x.y); m.m02((float) x.z);
        m.m10((float) y.x); m.m11((float) y.y); m.m12((float) y.z);
        m.m20((float) z.x); m.m21((float) z.y); m.m22((float) z.z);
        return m;
    }

    private static Object invokeNoArg(Object target, String name) throws ReflectiveOperationException {
        // getMethod finds only public methods, including inherited ones, and throws
        // NoSuchMethodException when none has this name and no parameters.
        Method m = target.getClass().getMethod(name);
        m.setAccessible(true);
        return m.invoke(target);
    }

    /**
     * A null return covers three cases that callers cannot tell apart: the method is absent, the
     * call failed, or it returned null.
     */
    private static Object invokeNoArgQuiet(Object target, String name) {
        try {
            return invokeNoArg(target, name);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * getDeclaredField sees only the class's own fields, so the loop walks up the superclass chain
     * and returns the first match nearest the runtime class. Any access failure, or no such field
     * at all, gives null.
     */
    private static Object getFieldQuiet(Object target, String name) {
        try {
            Class<?> c = target.getClass();
            while (c != null) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(target);
                } catch (NoSuchFieldException ignored) {
                    c = c.getSuperclass();
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Scans public methods with this name in getMethods order, which is unspecified, and invokes
     * the first whose parameters fit (Vec3, float), (Vec3, double) or (Vec3). The first fitting
     * overload found wins, not the first preferred signature. A failing invoke is swallowed and
     * the scan moves on.
     */
    private static Object invokeBest(Object target, String name, Vec3 local, float partialTick) {
        for (Method m : target.getClass().getMethods()) {
            if (!m.getName().equals(name)) continue;
            Class<?>[] t = m.getParameterTypes();
            try {
                m.setAccessible(true);
                // isAssignableFrom accepts a first parameter declared as Vec3 or as any supertype
                // of it, such as Object.
                if (t.length == 2 && t[0].isAssignableFrom(Vec3.class) && (t[1] == float.class || t[1] == Float.class)) {
                    return m.invoke(target, local, partialTick);
                }
                if (t.length == 2 && t[0].isAssignableFrom(Vec3.class) && (t[1] == double.class || t[1] == Double.class)) {
                    // The float partial tick is widened for an overload that takes a double.
                    return m.invoke(target, local, (double) partialTick);
                }
                if (t.length == 1 && t[0].isAssignableFrom(Vec3.class)) {
                    return m.invoke(target, local);
                }
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * Resolve a camera pose from the camera block inside a Create contraption, transformed with the
     * contraption entity. Falls back to Sable when no such block is found.
     */
    public static MovingCameraPose resolveMovingCameraPose(Level level,
                                                           BlockPos samplePos,
                                                           double fallbackEyeX,
                                                           double fallbackEyeY,
                                                           double fallbackEyeZ,
                                                           Direction fallbackFacing,
                                                           float partialTick) {
        // Delegates with no owner UUID, so the camera search accepts the block at samplePos
        // whatever its stored owner.
        return resolveMovingCameraPose(level, samplePos, fallbackEyeX, fallbackEyeY, fallbackEyeZ,
            fallbackFacing, partialTick, null);
    }

    public static MovingCameraPose resolveMovingCameraPose(Level level,
                                                           BlockPos samplePos,
                                                           double fallbackEyeX,
                                                           double fallbackEyeY,
                                                           double fallbackEyeZ,
                                                           Direction fallbackFacing,
                                                           float partialTick,
                                                           UUID ownerUUID) {
        if (level == null || !hasMovingWorldSupport()) {
            return MovingCameraPose.identity(fallbackEyeX, fallbackEyeY, fallbackEyeZ);
        }
        // A camera block on a contraption wins over the Sable fallback.
        MovingCameraPose create = tryCreateCameraPose(level, samplePos, fallbackFacing, partialTick, ownerUUID);
        if (create.transformed) {
            return create;
        }

        // Sable fallback when no contraption camera block was found.
        try {
            // Only the fallback eye is projected. Forward is built from the fallback facing's
            // horizontal step, with the vertical step dropped, defaulting to +Z when facing is
            // null; EAST gives (1, 0, 0), then rotated by the sub-level rotation and normalized.
            TransformResult eye = trySable(level, fallbackEyeX, fallbackEyeY, fallbackEyeZ, partialTick);
            if (eye.transformed) {
                double fx = fallbackFacing == null ? 0.0 : fallbackFacing.getStepX();
                double fz = fallbackFacing == null ? 1.0 : fallbackFacing.getStepZ();
                Vector3d f = transformDirection(eye.rotation, fx, 0.0, fz);
                Vector3d u = transformDirection(eye.rotation, 0.0, 1.0, 0.0);
                return new MovingCameraPose(true, eye.x, eye.y, eye.z,
                    f.x, f.y, f.z, u.x, u.y, u.z, null);
            }
        } catch (Throwable ignored) {}
        return MovingCameraPose.identity(fallbackEyeX, fallbackEyeY, fallbackEyeZ);
    }

    /**
     * Returns true only if a Create/Aeronautics contraption holds a block for this owner UUID.
     * The Sable fallback is not used here.
     */
    public static boolean isMovingOwner(Level level, BlockPos samplePos, UUID ownerUUID) {
        // Without an owner UUID there is nothing to match, so the answer is false before any
        // entity scan.
        if (level == null || ownerUUID == null) return false;
        if (!classExists("com.simibubi.create.content.contraptions.AbstractContraptionEntity")) {
            return false;
        }

        try {
            // With requireCamera false and a non-null owner, a hit is either the block at
            // samplePos carrying this owner, or any block on a contraption carrying it.
            return findCreateBlock(level, samplePos, false, ownerUUID) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Camera blocks are never reported as moving.
     */
    public static boolean isCameraBlockMoving(Level level, BlockPos samplePos) {
        return false;
    }

    public static boolean isCameraBlockMoving(Level level, BlockPos samplePos, UUID ownerUUID) {
        return false;
    }

    /**
     * Its identity results are centered on samplePos, but the public caller checks only the
     * transformed flag and substitutes its own fallback eye.
     */
    private static MovingCameraPose tryCreateCameraPose(Level level, BlockPos samplePos, Direction fallbackFacing, float partialTick, UUID ownerUUID) {
        if (!classExists("com.simibubi.create.content.contraptions.AbstractContraptionEntity")) {
            return MovingCameraPose.identity(samplePos.getX() + 0.5, samplePos.getY() + 0.5, samplePos.getZ() + 0.5);
        }
        try {
            CreateBlockHit hit = findCreateCameraBlockPreserveRotation(level, samplePos, ownerUUID);
            if (hit == null) {
                return MovingCameraPose.identity(samplePos.getX() + 0.5, samplePos.getY() + 0.5, samplePos.getZ() + 0.5);
            }

            // A HORIZONTAL_FACING property on the carried block overrides the fallback facing;
            // SOUTH is used when neither is available.
            Direction facing = fallbackFacing == null ? Direction.SOUTH : fallbackFacing;
            if (hit.state != null && hit.state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
                facing = hit.state.getValue(BlockStateProperties.HORIZONTAL_FACING);
            }
            // The eye sits 0.625 from the block center along the facing, i.e. 0.125 beyond the
            // front face. A block at local (2, 1, 0) facing EAST gives an eye at (3.125, 1.5,
            // 0.5).
            double ex = hit.localPos.getX() + 0.5 + facing.getStepX() * 0.625;
            double ey = hit.localPos.getY() + 0.5;
            double ez = hit.localPos.getZ() + 0.5 + facing.getStepZ() * 0.625;
            Vec3 localEye = new Vec3(ex, ey, ez);
            // Look and up are points one block ahead and one block above the eye; because all
            // three are transformed as points, the translation cancels in the differences below,
            // leaving world forward and up.
            Vec3 localLook = new Vec3(ex + facing.getStepX(), ey + facing.getStepY(), ez + facing.getStepZ());
            Vec3 localUp = new Vec3(ex, ey + 1.0, ez);

            // Unlike the display path, these use toGlobalVector without the position smoothing
            // that invokeGlobalSmooth adds.
            Vec3 eye = invokeGlobal(hit.entity, localEye, partialTick);
            Vec3 look = invokeGlobal(hit.entity, localLook, partialTick);
            Vec3 up = invokeGlobal(hit.entity, localUp, partialTick);
            if (eye == null || look == null || up == null) {
                return MovingCameraPose.identity(samplePos.getX() + 0.5, samplePos.getY() + 0.5, samplePos.getZ() + 0.5);
            }
            return new MovingCameraPose(true, eye.x, eye.y, eye.z,
                look.x - eye.x, look.y - eye.y, look.z - eye.z,
                up.x - eye.x, up.y - eye.y, up.z - eye.z,
                hit.state);
        } catch (Throwable t) {
            warnRateLimited("Create camera pose failed: " + t.getClass().getSimpleName() + ": " + t.getMessage());
            return MovingCameraPose.identity(samplePos.getX() + 0.5, samplePos.getY() + 0.5, samplePos.getZ() + 0.5);
        }
    }

    /**
     * Per contraption, the block at samplePos is accepted when its stored owner equals ownerUUID
     * or when either UUID is null; otherwise, with an owner given, the first block anywhere
     * carrying that owner is remembered. A direct hit in a later contraption still beats a
     * remembered UUID match from an earlier one.
     */
    private static CreateBlockHit findCreateCameraBlockPreserveRotation(Level level, BlockPos samplePos, UUID ownerUUID) {
        Iterable<?> entities = getLevelEntities(level);
        if (entities == null) return null;

        CreateBlockHit bestUuidFallback = null;
        for (Object entity : entities) {
            if (entity == null) continue;
            String n = entity.getClass().getName();
            // A class-name filter keeps the costly reflective calls to entities whose class name
            // mentions a contraption.
            if (!(n.contains("Contraption") || n.contains("contraption"))) continue;

            // The accessor is tried first, then a field of the same name found anywhere in the
            // class hierarchy.
            Object contraption = invokeNoArgQuiet(entity, "getContraption");
            if (contraption == null) contraption = getFieldQuiet(entity, "contraption");
            if (contraption == null) continue;

            Object blocksObj = invokeNoArgQuiet(contraption, "getBlocks");
            if (!(blocksObj instanceof Map<?, ?> blocks) || blocks.isEmpty()) continue;

            // Block-map keys are relative to the anchor; without an anchor, samplePos is used
            // unchanged as the key.
            BlockPos anchor = null;
            Object anchorObj = invokeNoArgQuiet(contraption, "getAnchor");
            if (anchorObj instanceof BlockPos p) anchor = p;
            if (anchor == null) {
                Object f = getFieldQuiet(contraption, "anchor");
                if (f instanceof BlockPos p) anchor = p;
            }

            BlockPos local = samplePos;
            if (anchor != null) {
                // E.g. sample (105, 70, 52) with anchor (100, 68, 50) looks up local key (5, 2,
                // 2).
                local = samplePos.subtract(anchor);
            }

            Object directInfo = blocks.get(local);
            BlockState directState = structureState(directInfo);
            if (directState != null) {
                UUID directOwner = ownerFromStructureInfo(directInfo);
                // Same owner, or an owner missing on either side, both count as a direct hit; two
                // differing non-null UUIDs fall through to the scan below.
                if (ownerUUID != null && ownerUUID.equals(directOwner)) {
                    return new CreateBlockHit(entity, local, directState);
                }
                if (ownerUUID == null || directOwner == null) {
                    return new CreateBlockHit(entity, local, directState);
                }
            }

            // With no owner requested, only the direct position can match in this contraption.
            if (ownerUUID == null) continue;
            for (Map.Entry<?, ?> e : blocks.entrySet()) {
                if (!(e.getKey() instanceof BlockPos bp)) continue;
                Object bi = e.getValue();
                BlockState st = structureState(bi);
                if (st == null) continue;
                if (!ownerUUID.equals(ownerFromStructureInfo(bi))) continue;
                // Only the first UUID match across all contraptions is kept.
                if (bestUuidFallback == null) {
                    bestUuidFallback = new CreateBlockHit(entity, bp, st);
                }
            }
        }
        return bestUuidFallback;
    }

    /**
     * Entity is held as Object because Create types are reached only by reflection; localPos is in
     * the contraption's anchor-relative frame.
     */
    private static final class CreateBlockHit {
        final Object entity;
        final BlockPos localPos;
        final BlockState state;

        CreateBlockHit(Object entity, BlockPos localPos, BlockState state) {
            this.entity = entity;
            this.localPos = localPos;
            this.state = state;
        }
    }


    /**
     * Center is in contraption-local coordinates; width and height are clamped to at least 1
     * block.
     */
    private static final class DisplaySurface {
        final Vec3 center;
        final Direction facing;
        final int width;
        final int height;

        DisplaySurface(Vec3 center, Direction facing, int width, int height) {
            this.center = center;
            this.facing = facing;
            this.width = Math.max(1, width);
            this.height = Math.max(1, height);
        }
    }

    /**
     * Finds the monitor/display surface on the same Create entity as the owner hit: the surface at the
     * sampled position if there is one, otherwise the connected display cluster nearest to the owner block.
     */
    private static DisplaySurface findDisplaySurfaceOnSameCreateEntity(CreateBlockHit ownerHit, BlockPos samplePos) {
        if (ownerHit == null || ownerHit.entity == null) return null;

        Object contraption = invokeNoArgQuiet(ownerHit.entity, "getContraption");
        if (contraption == null) contraption = getFieldQuiet(ownerHit.entity, "contraption");
        if (contraption == null) return null;

        Object blocksObj = invokeNoArgQuiet(contraption, "getBlocks");
        if (!(blocksObj instanceof Map<?, ?> blocks) || blocks.isEmpty()) return null;

        // 1) Fast path for the block at the sampled position.
        BlockPos anchor = getCreateAnchor(contraption);
        BlockPos directLocal = anchor != null ? samplePos.subtract(anchor) : samplePos;
        Object directInfo = blocks.get(directLocal);
        BlockState directState = structureState(directInfo);
        // A display block at the sampled position is flood-filled into a same-facing surface
        // around it.
        if (isLikelyDisplaySurface(directState)) {
            DisplaySurface direct = buildDisplaySurfaceAround(blocks, directLocal, directState);
            if (direct != null) return direct;
        }

        // 2) Scan for monitor/display surface blocks on the same Create entity.
        Set<BlockPos> displayBlocks = new HashSet<>();
        for (Map.Entry<?, ?> e : blocks.entrySet()) {
            if (!(e.getKey() instanceof BlockPos p)) continue;
            if (isLikelyDisplaySurface(structureState(e.getValue()))) displayBlocks.add(p);
        }
        if (displayBlocks.isEmpty()) return null;

        // Breadth-first search with six-neighbour connectivity splits the display blocks into
        // clusters; visited is shared across starts, so each block belongs to one cluster. Each
        // cluster is scored by the squared distance from its mean block center to the owner
        // block's center, and a tie keeps the earlier cluster in HashSet order.
        Set<BlockPos> visited = new HashSet<>();
        Vec3 ownerCenter = new Vec3(ownerHit.localPos.getX() + 0.5, ownerHit.localPos.getY() + 0.5, ownerHit.localPos.getZ() + 0.5);
        List<BlockPos> bestCluster = null;
        double bestScore = Double.MAX_VALUE;

        for (BlockPos start : displayBlocks) {
            if (!visited.add(start)) continue;
            ArrayDeque<BlockPos> q = new ArrayDeque<>();
            ArrayList<BlockPos> cluster = new ArrayList<>();
            q.add(start);
            while (!q.isEmpty()) {
                BlockPos p = q.removeFirst();
                cluster.add(p);
                for (Direction d : Direction.values()) {
                    BlockPos n = p.relative(d);
                    // Marking a neighbour as visited when it is queued keeps it from being queued
                    // twice.
                    if (displayBlocks.contains(n) && visited.add(n)) q.add(n);
                }
            }

            Vec3 center = averageCenter(cluster);
            // E.g. a cluster of (0, 0, 0) and (1, 0, 0) averages to (1.0, 0.5, 0.5); with the
            // owner at local (1, 0, 2) the score is 0 + 0 + 4 = 4.
            double score = center.distanceToSqr(ownerCenter);
            if (score < bestScore) {
                bestScore = score;
                bestCluster = cluster;
            }
        }

        if (bestCluster == null || bestCluster.isEmpty()) return null;
        // Facing comes from the cluster's first block, its BFS start; unlike the direct path, this
        // cluster may mix facings.
        BlockPos refKey = bestCluster.get(0);
        BlockState refState = structureState(blocks.get(refKey));
        return buildDisplaySurfaceFromCluster(bestCluster, refState);
    }

    /**
     * Grows only through neighbours with the same display facing, so two adjacent monitors facing
     * different ways become separate surfaces. The facing is read from the starting state.
     */
    private static DisplaySurface buildDisplaySurfaceAround(Map<?, ?> blocks, BlockPos start, BlockState state) {
        Direction facing = getDisplayFacing(state);
        HashSet<BlockPos> all = new HashSet<>();
        ArrayDeque<BlockPos> q = new ArrayDeque<>();
        all.add(start);
        q.add(start);

        while (!q.isEmpty()) {
            BlockPos p = q.removeFirst();
            for (Direction d : Direction.values()) {
                BlockPos n = p.relative(d);
                // Neighbour positions are looked up in the same anchor-relative block map as the
                // start.
                if (all.contains(n)) continue;
                BlockState ns = structureState(blocks.get(n));
                if (!isLikelyDisplaySurface(ns)) continue;
                Direction nf = getDisplayFacing(ns);
                if (nf != facing) continue;
                all.add(n);
                q.add(n);
            }
        }

        return buildDisplaySurfaceFromCluster(new ArrayList<>(all), state);
    }

    /**
     * Width and height come from the bounding box, so gaps inside the cluster count as covered. An
     * X-facing surface uses the Z span as width, a Y-facing one the X and Z spans, and a Z-facing
     * one the X and Y spans; the center is computed the same way in every branch.
     */
    private static DisplaySurface buildDisplaySurfaceFromCluster(List<BlockPos> cluster, BlockState refState) {
        if (cluster == null || cluster.isEmpty()) return null;
        Direction facing = getDisplayFacing(refState);

        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (BlockPos p : cluster) {
            minX = Math.min(minX, p.getX()); maxX = Math.max(maxX, p.getX());
            minY = Math.min(minY, p.getY()); maxY = Math.max(maxY, p.getY());
            minZ = Math.min(minZ, p.getZ()); maxZ = Math.max(maxZ, p.getZ());
        }

        int width;
        int height;
        double cx, cy, cz;
        if (facing.getAxis() == Direction.Axis.X) {
            width = (maxZ - minZ) + 1;
            height = (maxY - minY) + 1;
            // The box's far face is max + 1, so the center is (min + max + 1) / 2; blocks x = 2..4
            // give cx 3.5.
            cx = (minX + maxX + 1) * 0.5;
            cy = (minY + maxY + 1) * 0.5;
            cz = (minZ + maxZ + 1) * 0.5;
        } else if (facing.getAxis() == Direction.Axis.Y) {
            width = (maxX - minX) + 1;
            height = (maxZ - minZ) + 1;
            cx = (minX + maxX + 1) * 0.5;
            cy = (minY + maxY + 1) * 0.5;
            cz = (minZ + maxZ + 1) * 0.5;
        } else {
            width = (maxX - minX) + 1;
            height = (maxY - minY) + 1;
            cx = (minX + maxX + 1) * 0.5;
            cy = (minY + maxY + 1) * 0.5;
            cz = (minZ + maxZ + 1) * 0.5;
        }
        return new DisplaySurface(new Vec3(cx, cy, cz), facing, width, height);
    }

    /**
     * Mean of block centers. The count is clamped to 1, so an empty list yields the origin instead
     * of NaN.
     */
    private static Vec3 averageCenter(List<BlockPos> blocks) {
        double sx = 0.0, sy = 0.0, sz = 0.0;
        for (BlockPos p : blocks) {
            sx += p.getX() + 0.5;
            sy += p.getY() + 0.5;
            sz += p.getZ() + 0.5;
        }
        double count = Math.max(1, blocks.size());
        return new Vec3(sx / count, sy / count, sz / count);
    }

    /**
     * Reads every Direction-valued property by name. An "orientation" other than NORTH wins over
     * "facing"; for example orientation NORTH with facing UP gives UP. With a null state or
     * neither property, NORTH is returned.
     */
    private static Direction getDisplayFacing(BlockState state) {
        if (state == null) return Direction.NORTH;
        Direction facing = null;
        Direction orientation = null;
        for (Property<?> p : state.getProperties()) {
            String name = p.getName();
            Object value = state.getValue(p);
            if (!(value instanceof Direction dir)) continue;
            if ("facing".equals(name)) facing = dir;
            if ("orientation".equals(name)) orientation = dir;
        }
        if (orientation != null && orientation != Direction.NORTH) return orientation;
        if (facing != null) return facing;
        return Direction.NORTH;
    }

    /**
     * Name heuristic on the block's and the state's string forms. Locale.ROOT keeps lowercasing
     * independent of the user's locale, and DirectGPUBlock is excluded even if its name would
     * match.
     */
    private static boolean isLikelyDisplaySurface(BlockState state) {
        if (state == null) return false;
        if (state.getBlock() instanceof DirectGPUBlock) return false;
        String blockName = String.valueOf(state.getBlock()).toLowerCase(Locale.ROOT);
        String stateName = String.valueOf(state).toLowerCase(Locale.ROOT);
        return blockName.contains("monitor")
            || blockName.contains("display")
            || stateName.contains("monitor")
            || stateName.contains("display");
    }

    /**
     * Accessor first, then field; null means map keys are used without anchor conversion.
     */
    private static BlockPos getCreateAnchor(Object contraption) {
        Object anchorObj = invokeNoArgQuiet(contraption, "getAnchor");
        if (anchorObj instanceof BlockPos p) return p;
        Object f = getFieldQuiet(contraption, "anchor");
        return f instanceof BlockPos p ? p : null;
    }

    /**
     * Checks only the sampled position in each contraption and returns the first hit in entity
     * iteration order; a null owner matches any stored block there.
     */
    private static CreateBlockHit findCreateBlockDirectOnly(Level level, BlockPos samplePos, UUID ownerUUID) {
        Iterable<?> entities = getLevelEntities(level);
        if (entities == null) return null;
        for (Object entity : entities) {
            if (entity == null) continue;
            String n = entity.getClass().getName();
            if (!(n.contains("Contraption") || n.contains("contraption"))) continue;
            Object contraption = invokeNoArgQuiet(entity, "getContraption");
            if (contraption == null) contraption = getFieldQuiet(entity, "contraption");
            if (contraption == null) continue;
            Object blocksObj = invokeNoArgQuiet(contraption, "getBlocks");
            if (!(blocksObj instanceof Map<?, ?> blocks) || blocks.isEmpty()) continue;

            BlockPos anchor = null;
            Object anchorObj = invokeNoArgQuiet(contraption, "getAnchor");
            if (anchorObj instanceof BlockPos p) anchor = p;
            if (anchor == null) {
                Object f = getFieldQuiet(contraption, "anchor");
                if (f instanceof BlockPos p) anchor = p;
            }
            BlockPos local = anchor != null ? samplePos.subtract(anchor) : samplePos;
            Object info = blocks.get(local);
            BlockState state = structureState(info);
            if (state != null && ownerMatches(info, ownerUUID, true)) {
                return new CreateBlockHit(entity, local, state);
            }
        }
        return null;
    }

    /**
     * Returns null at once when requireCamera is true. Otherwise the block at samplePos with a
     * matching owner counts first, then, when an owner is given, any block on that contraption
     * carrying it.
     */
    private static CreateBlockHit findCreateBlock(Level level, BlockPos samplePos, boolean requireCamera, UUID ownerUUID) {
        if (requireCamera) return null;
        Iterable<?> entities = getLevelEntities(level);
        if (entities == null) return null;

        for (Object entity : entities) {
            if (entity == null) continue;
            String n = entity.getClass().getName();
            if (!(n.contains("Contraption") || n.contains("contraption"))) continue;

            Object contraption = invokeNoArgQuiet(entity, "getContraption");
            if (contraption == null) contraption = getFieldQuiet(entity, "contraption");
            if (contraption == null) continue;

            Object blocksObj = invokeNoArgQuiet(contraption, "getBlocks");
            if (!(blocksObj instanceof Map<?, ?> blocks) || blocks.isEmpty()) continue;

            BlockPos anchor = null;
            Object anchorObj = invokeNoArgQuiet(contraption, "getAnchor");
            if (anchorObj instanceof BlockPos p) anchor = p;
            if (anchor == null) {
                Object f = getFieldQuiet(contraption, "anchor");
                if (f instanceof BlockPos p) anchor = p;
            }

            BlockPos local = samplePos;
            if (anchor != null) {
                local = samplePos.subtract(anchor);
            }

            Object info = blocks.get(local);
            BlockState state = structureState(info);
            if (state != null && ownerMatches(info, ownerUUID, true)) {
                return new CreateBlockHit(entity, local, state);
            }

            // A null owner gives no UUID to scan for, so only the direct position counts.
            if (ownerUUID == null) continue;
            for (Map.Entry<?, ?> e : blocks.entrySet()) {
                if (!(e.getKey() instanceof BlockPos bp)) continue;
                Object bi = e.getValue();
                BlockState st = structureState(bi);
                if (st == null) continue;
                if (!ownerMatches(bi, ownerUUID, false)) continue;
                return new CreateBlockHit(entity, samplePosToLocal(samplePos, anchor), st);
            }
        }
        return null;
    }


    /**
     * Whether the owner GPU is currently carried by a Create contraption. Always false while the
     * world block at {@code ownerBlockPos} is still a static DirectGPU block; otherwise matches by
     * world position, then by owner UUID, then any contraption DirectGPU block.
     */
    public static boolean isCreateGpuOwnerMoving(Level level, BlockPos ownerBlockPos, UUID ownerUUID) {
        if (level == null || ownerBlockPos == null) return false;
        if (!classExists("com.simibubi.create.content.contraptions.AbstractContraptionEntity")) return false;

        try {
            // The GPU still standing as a static world block means it is not riding a contraption.
            boolean ownerStillWorldBlock = isStaticDirectGpuAt(level, ownerBlockPos);
            if (ownerStillWorldBlock) return false;

            if (findCreateGpuOwnerAtWorldPos(level, ownerBlockPos, ownerUUID) != null) return true;
            if (ownerUUID != null && findCreateBlockByOwner(level, ownerUUID) != null) return true;
            // Last resort: any DirectGPUBlock on any contraption counts as moving, even one
            // unrelated to this owner.
            return findCreateGpuBlockByState(level) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Converts the owner's world position into each contraption's anchor-relative frame, as sample
     * positions are converted. A stored block there matches when its UUID equals the owner's, or
     * when it is a DirectGPUBlock and no static GPU remains at that world position.
     */
    private static CreateBlockHit findCreateGpuOwnerAtWorldPos(Level level, BlockPos ownerBlockPos, UUID ownerUUID) {
        Iterable<?> entities = getLevelEntities(level);
        if (entities == null) return null;

        for (Object entity : entities) {
            if (entity == null) continue;
            String n = entity.getClass().getName();
            if (!(n.contains("Contraption") || n.contains("contraption"))) continue;

            Object contraption = invokeNoArgQuiet(entity, "getContraption");
            if (contraption == null) contraption = getFieldQuiet(entity, "contraption");
            if (contraption == null) continue;

            Object blocksObj = invokeNoArgQuiet(contraption, "getBlocks");
            if (!(blocksObj instanceof Map<?, ?> blocks) || blocks.isEmpty()) continue;

            BlockPos anchor = null;
            Object anchorObj = invokeNoArgQuiet(contraption, "getAnchor");
            if (anchorObj instanceof BlockPos p) anchor = p;
            if (anchor == null) {
                Object f = getFieldQuiet(contraption, "anchor");
                if (f instanceof BlockPos p) anchor = p;
            }

            BlockPos local = anchor != null ? ownerBlockPos.subtract(anchor) : ownerBlockPos;
            Object info = blocks.get(local);
            BlockState state = structureState(info);
            if (state == null) continue;

            UUID found = ownerFromStructureInfo(info);
            if (ownerUUID != null && ownerUUID.equals(found)) {
                return new CreateBlockHit(entity, local, state);
            }
            if (!isStaticDirectGpuAt(level, ownerBlockPos) && state.getBlock() instanceof DirectGPUBlock) {
                return new CreateBlockHit(entity, local, state);
            }
        }
        return null;
    }

    /**
     * Scans every block of every contraption, so the cost grows with total contraption size; the
     * first carrier of the UUID in iteration order wins.
     */
    private static CreateBlockHit findCreateBlockByOwner(Level level, UUID ownerUUID) {
        if (ownerUUID == null) return null;
        Iterable<?> entities = getLevelEntities(level);
        if (entities == null) return null;

        for (Object entity : entities) {
            if (entity == null) continue;
            String n = entity.getClass().getName();
            if (!(n.contains("Contraption") || n.contains("contraption"))) continue;

            Object contraption = invokeNoArgQuiet(entity, "getContraption");
            if (contraption == null) contraption = getFieldQuiet(entity, "contraption");
            if (contraption == null) continue;

            Object blocksObj = invokeNoArgQuiet(contraption, "getBlocks");
            if (!(blocksObj instanceof Map<?, ?> blocks) || blocks.isEmpty()) continue;

            for (Map.Entry<?, ?> e : blocks.entrySet()) {
                if (!(e.getKey() instanceof BlockPos bp)) continue;
                Object info = e.getValue();
                BlockState state = structureState(info);
                if (state == null) continue;
                if (!ownerUUID.equals(ownerFromStructureInfo(info))) continue;
                return new CreateBlockHit(entity, bp, state);
            }
        }
        return null;
    }

    /**
     * Returns the first DirectGPUBlock found in entity and block-map iteration order, with no
     * owner check.
     */
    private static CreateBlockHit findCreateGpuBlockByState(Level level) {
        Iterable<?> entities = getLevelEntities(level);
        if (entities == null) return null;

        for (Object entity : entities) {
            if (entity == null) continue;
            String n = entity.getClass().getName();
            if (!(n.contains("Contraption") || n.contains("contraption"))) continue;

            Object contraption = invokeNoArgQuiet(entity, "getContraption");
            if (contraption == null) contraption = getFieldQuiet(entity, "contraption");
            if (contraption == null) continue;

            Object blocksObj = invokeNoArgQuiet(contraption, "getBlocks");
            if (!(blocksObj instanceof Map<?, ?> blocks) || blocks.isEmpty()) continue;

            for (Map.Entry<?, ?> e : blocks.entrySet()) {
                if (!(e.getKey() instanceof BlockPos bp)) continue;
                BlockState state = structureState(e.getValue());
                if (state == null) continue;
                if (state.getBlock() instanceof DirectGPUBlock) {
                    return new CreateBlockHit(entity, bp, state);
                }
            }
        }
        return null;
    }

    private static BlockPos samplePosToLocal(BlockPos samplePos, BlockPos anchor) {
        return anchor != null ? samplePos.subtract(anchor) : samplePos;
    }

    /**
     * With no owner requested the flag decides: true accepts any block, false rejects every block.
     */
    private static boolean ownerMatches(Object info, UUID ownerUUID, boolean allowWhenNoOwnerRequested) {
        if (ownerUUID == null) return allowWhenNoOwnerRequested;
        UUID found = ownerFromStructureInfo(info);
        return ownerUUID.equals(found);
    }

    /**
     * Reads NBT through an accessor named nbt or a field of that name. The camera-owner key is
     * tried before the GPU key, the binary UUID form before the string form, and a malformed
     * string throws inside the try and yields null.
     */
    private static UUID ownerFromStructureInfo(Object info) {
        Object nbtObj = invokeNoArgQuiet(info, "nbt");
        if (nbtObj == null) nbtObj = getFieldQuiet(info, "nbt");
        if (!(nbtObj instanceof CompoundTag tag)) return null;
        try {
            if (tag.hasUUID("CameraOwnerUUID")) return tag.getUUID("CameraOwnerUUID");
            if (tag.hasUUID("GPUBlockUUID")) return tag.getUUID("GPUBlockUUID");
            if (tag.contains("CameraOwnerUUID")) return UUID.fromString(tag.getString("CameraOwnerUUID"));
            if (tag.contains("GPUBlockUUID")) return UUID.fromString(tag.getString("GPUBlockUUID"));
        } catch (Throwable ignored) {}
        return null;
    }

    /**
     * Tries three entity sources in turn: entitiesForRendering, getAllEntities, then
     * getEntities().getAll(); null when none returns an Iterable, which makes every contraption
     * search return null.
     */
    private static Iterable<?> getLevelEntities(Level level) {
        Object render = invokeNoArgQuiet(level, "entitiesForRendering");
        if (render instanceof Iterable<?> iterable) return iterable;
        Object allDirect = invokeNoArgQuiet(level, "getAllEntities");
        if (allDirect instanceof Iterable<?> allDirectIterable) return allDirectIterable;
        Object entityGetter = invokeNoArgQuiet(level, "getEntities");
        Object all = entityGetter == null ? null : invokeNoArgQuiet(entityGetter, "getAll");
        if (all instanceof Iterable<?> allIterable) return allIterable;
        return null;
    }

    /**
     * Accessor named state first, then a field of that name; anything that is not a BlockState
     * counts as absent.
     */
    private static BlockState structureState(Object info) {
        if (info == null) return null;
        Object state = invokeNoArgQuiet(info, "state");
        if (state == null) state = getFieldQuiet(info, "state");
        return state instanceof BlockState bs ? bs : null;
    }

    /**
     * Reads the live world block, not contraption data; any exception is treated as no static GPU.
     */
    private static boolean isStaticDirectGpuAt(Level level, BlockPos pos) {
        if (level == null || pos == null) return false;
        try {
            BlockState state = level.getBlockState(pos);
            return state != null && state.getBlock() instanceof DirectGPUBlock;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Shifts the transformed point by the difference between the interpolated entity position and
     * its current position. If position() returns x 100 and getPosition(partialTick) returns 99.6,
     * the point moves by -0.4 in x. When either position is unavailable, the plain transform is
     * returned.
     */
    private static Vec3 invokeGlobalSmooth(Object entity, Vec3 local, float partialTick) {
        Vec3 out = invokeGlobal(entity, local, partialTick);
        if (out == null) return null;
        try {
            Object smoothObj = invokeBestPosition(entity, partialTick);
            Vec3 smooth = smoothObj instanceof Vec3 v ? v : null;
            Vec3 current = null;
            Object posObj = invokeNoArgQuiet(entity, "position");
            if (posObj instanceof Vec3 p) current = p;
            if (smooth == null || current == null) return out;
            return out.add(smooth.subtract(current));
        } catch (Throwable ignored) {
            return out;
        }
    }

    /**
     * Invokes the first public getPosition overload taking a single float or Float; any other
     * overload is ignored.
     */
    private static Object invokeBestPosition(Object target, float partialTick) {
        if (target == null) return null;
        for (Method m : target.getClass().getMethods()) {
            if (!m.getName().equals("getPosition")) continue;
            Class<?>[] t = m.getParameterTypes();
            try {
                m.setAccessible(true);
                if (t.length == 1 && (t[0] == float.class || t[0] == Float.class)) {
                    return m.invoke(target, partialTick);
                }
            } catch (Throwable ignored) {}
        }
        return null;
    }

    private static Vec3 invokeGlobal(Object entity, Vec3 local, float partialTick) {
        Object out = invokeBest(entity, "toGlobalVector", local, partialTick);
        // A result that is not a Vec3, including null from a failed lookup, is reported as null.
        return out instanceof Vec3 v ? v : null;
    }

    /**
     * Multiplies the upper-left 3x3 block by the vector in JOML's column layout, then normalizes
     * unless the squared length is at or below 1e-12. The identity matrix maps (1, 0, 0) to (1, 0,
     * 0).
     */
    private static Vector3d transformDirection(Matrix4f matrix, double x, double y, double z) {
        Vector3d out = new Vector3d(
            matrix.m00() * x + matrix.m10() * y + matrix.m20() * z,
            matrix.m01() * x + matrix.m11() * y + matrix.m21() * z,
            matrix.m02() * x + matrix.m12() * y + matrix.m22() * z
        );
        if (out.lengthSquared() > 1e-12) out.normalize();
        return out;
    }

    /**
     * The sub-level containing the point is found first; no sub-level means identity. The point is
     * then moved by the render or logical pose, and the rotation comes from the pose's transformed
     * unit normals.
     */
    private static TransformResult trySable(Level level, double localX, double localY, double localZ, float partialTick) {
        try {
            Object helper = getSableHelper();
            if (helper == null) {
                return TransformResult.identity(localX, localY, localZ);
            }
            Vector3d local = new Vector3d(localX, localY, localZ);
            Object subLevel = getSableContaining(helper, level, local);
            if (subLevel == null) {
                return TransformResult.identity(localX, localY, localZ);
            }
            Object pose = getBestPose(subLevel, partialTick);
            // A null pose falls back to projectOutOfSubLevel, which writes into its third argument
            // and gives position only, so the rotation stays identity.
            if (pose == null) {
                Vector3d world = new Vector3d();
                getSableProjectOut(helper).invoke(helper, level, local, world);
                return new TransformResult(true, world.x, world.y, world.z, new Matrix4f().identity());
            }
            Vector3d world = transformPosition(pose, local);
            Matrix4f rot = buildRotationMatrix(pose);
            return new TransformResult(true, world.x, world.y, world.z, rot);
        } catch (Throwable t) {
            warnRateLimited("Moving-world projection failed: " + t.getClass().getSimpleName() + ": " + t.getMessage());
            return TransformResult.identity(localX, localY, localZ);
        }
    }

    /**
     * Reads the public static HELPER field. A null value is not cached, so the field is read again
     * on every call while it stays null.
     */
    private static Object getSableHelper() throws ReflectiveOperationException {
        Object cached = sableHelper;
        if (cached != null) return cached;
        if (!classExists("dev.ryanhcode.sable.Sable")) return null;
        Class<?> sable = Class.forName("dev.ryanhcode.sable.Sable");
        Field f = sable.getField("HELPER");
        cached = f.get(null);
        sableHelper = cached;
        return cached;
    }

    private static Object getSableContaining(Object helper, Level level, Vector3d local) throws ReflectiveOperationException {
        Method m = sableGetContaining;
        if (m == null) {
            // Parameter types must match exactly: Level and JOML's Vector3dc.
            m = helper.getClass().getMethod("getContaining", Level.class, Vector3dc.class);
            m.setAccessible(true);
            sableGetContaining = m;
        }
        return m.invoke(helper, level, local);
    }

    private static Method getSableProjectOut(Object helper) throws ReflectiveOperationException {
        Method m = sableProjectOut;
        if (m == null) {
            m = helper.getClass().getMethod("projectOutOfSubLevel", Level.class, Vector3dc.class, Vector3d.class);
            m.setAccessible(true);
            sableProjectOut = m;
        }
        return m;
    }

    /**
     * Prefers renderPose(float), which takes the partial tick; a missing method is remembered
     * through the sentinel, and a failed invoke falls back to logicalPose. When logicalPose is
     * also missing, NoSuchMethodException reaches trySable's catch and produces identity.
     */
    private static Object getBestPose(Object subLevel, float partialTick) throws ReflectiveOperationException {
        Method render = subLevelRenderPose;
        if (render == null) {
            try {
                render = subLevel.getClass().getMethod("renderPose", float.class);
                render.setAccessible(true);
                subLevelRenderPose = render;
            } catch (NoSuchMethodException ignored) {
                subLevelRenderPose = MissingMethodHolder.MISSING;
            }
        }
        if (render != MissingMethodHolder.MISSING) {
            try {
                return render.invoke(subLevel, partialTick);
            } catch (Throwable ignored) {
            }
        }

        Method logical = subLevelLogicalPose;
        if (logical == null) {
            logical = subLevel.getClass().getMethod("logicalPose");
            logical.setAccessible(true);
            subLevelLogicalPose = logical;
        }
        return logical.invoke(subLevel);
    }

    private static Vector3d transformPosition(Object pose, Vector3d local) throws ReflectiveOperationException {
        Method m = poseTransformPosition;
        if (m == null) {
            m = pose.getClass().getMethod("transformPosition", Vector3dc.class, Vector3d.class);
            m.setAccessible(true);
            poseTransformPosition = m;
        }
        Vector3d out = new Vector3d();
        // The pose writes the world position into out; the method's own return value is not used.
        m.invoke(pose, local, out);
        return out;
    }

    /**
     * Normalizes the transformed direction unless it is near zero, so the rotation built from it
     * has unit-length axes.
     */
    private static Vector3d transformNormal(Object pose, double x, double y, double z) throws ReflectiveOperationException {
        Method m = poseTransformNormal;
        if (m == null) {
            m = pose.getClass().getMethod("transformNormal", Vector3dc.class, Vector3d.class);
            m.setAccessible(true);
            poseTransformNormal = m;
        }
        Vector3d out = new Vector3d();
        m.invoke(pose, new Vector3d(x, y, z), out);
        if (out.lengthSquared() > 1e-12) out.normalize();
        return out;
    }

    /**
     * Uses the same column layout as buildCreateRotationMatrix, so both rotation sources can be
     * read the same way by callers.
     */
    private static Matrix4f buildRotationMatrix(Object pose) throws ReflectiveOperationException {
        Vector3d x = transformNormal(pose, 1.0, 0.0, 0.0);
        Vector3d y = transformNormal(pose, 0.0, 1.0, 0.0);
        Vector3d z = transformNormal(pose, 0.0, 0.0, 1.0);
        Matrix4f m = new Matrix4f().identity();
        m.m00((float) x.x); m.m01((float) x.y); m.m02((float) x.z);
        m.m10((float) y.x); m.m11((float) y.y); m.m12((float) y.z);
        m.m20((float) z.x); m.m21((float) z.y); m.m22((float) z.z);
        return m;
    }

    private static boolean classExists(String name) {
        return CLASS_CACHE.computeIfAbsent(name, n -> {
            try {
                // initialize is false, so probing does not run an optional class's static
                // initializers; any Throwable, including linkage errors, is cached as false.
                Class.forName(n, false, MovingWorldTransformHelper.class.getClassLoader());
                return true;
            } catch (Throwable ignored) {
                return false;
            }
        });
    }

    private static void warnRateLimited(String msg) {
        long now = System.currentTimeMillis();
        // Messages arriving within 5000 ms of the last logged one are dropped, not queued.
        if (now - lastWarnMs > 5000L) {
            lastWarnMs = now;
            DirectGPUMod.warn(msg);
        }
    }

    /**
     * MISSING is a real Method object used only as an identity sentinel, compared with != and
     * never invoked. The holder class initializes when the sentinel is first needed.
     */
    private static final class MissingMethodHolder {
        private static final Method MISSING;
        static {
            try {
                MISSING = MissingMethodHolder.class.getDeclaredMethod("missing");
            } catch (NoSuchMethodException e) {
                throw new ExceptionInInitializerError(e);
            }
        }
        private static void missing() {}
    }
}
