package com.norvavel.directgpu;

import com.norvavel.directgpu.android.DirectGPUAndroidSupport;
import com.norvavel.directgpu.network.AttachComputerDisplayPacket;
import com.norvavel.directgpu.network.DirectGPUNetwork;
import com.norvavel.directgpu.network.ImageLoadAckRegistry;
import com.norvavel.directgpu.network.SetTransparencyPacket;
import com.norvavel.directgpu.pocket.DirectGPUPocketUpgrade;

import dan200.computercraft.api.lua.IArguments;
import dan200.computercraft.api.lua.ILuaContext;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.lua.MethodResult;
import dan200.computercraft.api.peripheral.IComputerAccess;
import dan200.computercraft.api.peripheral.IDynamicPeripheral;
import dan200.computercraft.api.peripheral.IPeripheral;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public class DirectGPUPeripheral implements IDynamicPeripheral {

    private static class MonitorInfo {

        final int x;

        final int y;

        final int z;

        final int width;

        final int height;

        final String facing;

        final String peripheralName;

        final boolean networkReachable;

        MonitorInfo(int x, int y, int z, int w, int h, String f) {

            this(x, y, z, w, h, f, null);

        }

        MonitorInfo(int x, int y, int z, int w, int h, String f, String peripheralName) {

            this(x, y, z, w, h, f, peripheralName, false);

        }

        MonitorInfo(int x, int y, int z, int w, int h, String f, String peripheralName, boolean networkReachable) {

            this.x = x;

            this.y = y;

            this.z = z;

            this.width = w;

            this.height = h;

            this.facing = f;

            this.peripheralName = peripheralName;

            this.networkReachable = networkReachable;

        }

    }

    private static final Map<Integer, Long> JPEG_STREAM_SUPPRESS_UNTIL = new ConcurrentHashMap<>();

    private static final long JPEG_STREAM_SUPPRESS_MS = 1000L;

    private static final long IMAGE_LOAD_ACK_TIMEOUT_MS = 2000L;

    private static void suppressNextPixelSyncForJPEG(int globalDisplayId) {

        JPEG_STREAM_SUPPRESS_UNTIL.put(globalDisplayId, System.currentTimeMillis() + JPEG_STREAM_SUPPRESS_MS);

    }

    private static boolean shouldSuppressPixelSyncForJPEG(int globalDisplayId) {

        Long until = JPEG_STREAM_SUPPRESS_UNTIL.get(globalDisplayId);

        if (until == null) {

            return false;

        }

        long now = System.currentTimeMillis();

        if (now <= until) {

            return true;

        }

        JPEG_STREAM_SUPPRESS_UNTIL.remove(globalDisplayId);

        return false;

    }

    private static void settleAfterImageLoad(long ackToken) {

        ImageLoadAckRegistry.await(ackToken, IMAGE_LOAD_ACK_TIMEOUT_MS);

    }

    private static final Map<Integer, Integer> displayTransparency = new ConcurrentHashMap<>();

    private static final Map<Integer, Integer> backgroundTransparency = new ConcurrentHashMap<>();

    private static final Map<String, Map<String, Object>> gifFrameCache = new ConcurrentHashMap<>();

    private static final int MAX_GIF_CACHE_SIZE = 10;

    private static final int MAX_STREAM_IMAGE_BYTES = 128 * 1024 * 1024;

    private static final long MAX_STREAM_PIXELS = 8294400L;

    private final BlockPos pos;

    private final Level world;

    private final String computerKey;

    private static final int MAX_DISPLAY_RADIUS_BLOCKS = 32;

    private int computerId = -1;

    private MonitorInfo lastDetectedMonitorInfo = null;

    private int guiDisplayId = -1;

    public static final Map<Integer, Integer> GUI_DISPLAY_REGISTRY = new ConcurrentHashMap<>();

    public static final Map<Integer, BlockPos> GUI_COMPUTER_POS_REGISTRY = new ConcurrentHashMap<>();

    private int mapDisplayId = -1;

    public static final Map<Integer, Integer> MAP_DISPLAY_REGISTRY = new ConcurrentHashMap<>();

    protected int getGuiDisplayId() {

        return guiDisplayId;

    }

    protected int getMapDisplayId() {

        return mapDisplayId;

    }

    protected void restoreGuiDisplayId(int id) {

        this.guiDisplayId = id;

    }

    protected void restoreMapDisplayId(int id) {

        this.mapDisplayId = id;

    }

    private static final ThreadLocal<IComputerAccess> currentCaller = new ThreadLocal<>();

    private int getGlobalDisplayId(int localDisplayId) throws LuaException {

        int globalId = DirectGPUBlockScopedManager.getGlobalId(this.pos, this.world, localDisplayId);

        if (globalId == -1) {

            throw new LuaException("Display " + localDisplayId + " not found");

        }

        return globalId;

    }

    private void validateDisplayRadius(int x, int y, int z) throws LuaException {

        int radius = MAX_DISPLAY_RADIUS_BLOCKS;

        if (!isWithinDisplayRadius(x, y, z)) {

            throw new LuaException("Display position must be within " + radius + " blocks of this DirectGPU block");

        }

    }

    private boolean isWithinDisplayRadius(int x, int y, int z) {

        int dx = x - this.pos.getX();

        int dy = y - this.pos.getY();

        int dz = z - this.pos.getZ();

        int radius = MAX_DISPLAY_RADIUS_BLOCKS;

        return dx * (long) dx + dy * (long) dy + dz * (long) dz <= radius * (long) radius;

    }

    private static final int AUTO_DETECT_MONITOR_RADIUS_BLOCKS = 16;

    private static int normalizeOpacity(double opacity) throws LuaException {

        if (Double.isNaN(opacity) || Double.isInfinite(opacity)) {

            throw new LuaException("Opacity must be a number");

        }

        if (opacity < 0.0D || opacity > 100.0D) {

            throw new LuaException("Opacity must be 0-100");

        }

        return (int) Math.round(255.0D * opacity / 100.0D);

    }

    private void sendTransparencyUpdate(int displayId) throws LuaException {

        int globalId = getGlobalDisplayId(displayId);

        int drawAlpha = displayTransparency.getOrDefault(globalId, 255);

        int backgroundAlpha = backgroundTransparency.getOrDefault(globalId, 255);

        int packedColor = ((drawAlpha & 0xFF) << 8) | (backgroundAlpha & 0xFF);

        DirectGPUNetwork.sendToAllPlayers(new SetTransparencyPacket(globalId, backgroundAlpha < 255, drawAlpha < 255, packedColor));

    }

    public DirectGPUPeripheral(BlockPos pos, Level world) {

        this.pos = pos;

        this.world = world;

        this.computerKey = DirectGPUCleanupManager.makeComputerKey(pos.getX(), pos.getY(), pos.getZ());

        DirectGPUMod.log("DirectGPU Peripheral created at " + pos);

    }

    @Nonnull

    @Override
    public String getType() {

        return "directgpu";

    }

    @Override
    public boolean equals(@Nullable IPeripheral other) {

        return this == other;

    }

    private final AtomicReference<IComputerAccess> attachedComputer = new AtomicReference<>(null);

    @Override
    public void attach(IComputerAccess computer) {

        this.attachedComputer.set(computer);

        int id = computer.getID();

        DirectGPUMod.log("DirectGPU Peripheral attached to computer " + id + " at " + this.pos);

        setComputerId(id);

        if (this.guiDisplayId >= 0) {

            int globalId = DirectGPUBlockScopedManager.getGlobalId(this.pos, this.world, this.guiDisplayId);

            if (globalId >= 0) {

                GUI_DISPLAY_REGISTRY.put(id, globalId);

                DirectGPUMod.log("attach(): late-registered GUI display (local=" + this.guiDisplayId + " global="
                        + globalId + ") for computer " + id);

            } else {

                DirectGPUMod.warn("attach(): could not resolve global ID for local guiDisplayId=" + this.guiDisplayId
                        + " on computer " + id + "; clearing stale local GUI display id");

                this.guiDisplayId = -1;

                GUI_DISPLAY_REGISTRY.remove(id);

                GUI_COMPUTER_POS_REGISTRY.remove(id);

            }

        }

        if (this.mapDisplayId >= 0) {

            int globalId = DirectGPUBlockScopedManager.getGlobalId(this.pos, this.world, this.mapDisplayId);

            if (globalId >= 0) {

                MAP_DISPLAY_REGISTRY.put(id, globalId);

                DirectGPUMod.log("attach(): late-registered map display (local=" + this.mapDisplayId + " global="
                        + globalId + ") for computer " + id);

            } else {

                DirectGPUMod.warn("attach(): could not resolve global ID for local mapDisplayId=" + this.mapDisplayId
                        + " on computer " + id + "; clearing stale local MAP display id");

                this.mapDisplayId = -1;

                MAP_DISPLAY_REGISTRY.remove(id);

            }

        }

        broadcastPocketDisplayUpdate();

    }

    @Override
    public void detach(IComputerAccess computer) {

        if (!this.attachedComputer.compareAndSet(computer, null)) {

            DirectGPUMod.log("DirectGPU Peripheral double-detach ignored for computer " + computer.getID() + " at "
                    + this.pos);

            return;

        }

        int id = computer.getID();

        DirectGPUMod.log("DirectGPU Peripheral detached from computer " + id + " at " + this.pos);

        onPeripheralDetached(id);

    }

    @Override
    public String[] getMethodNames() {

        return new String[0];

    }

    @Override
    public MethodResult callMethod(IComputerAccess computer, ILuaContext context, int method, IArguments arguments)
            throws LuaException {

        currentCaller.set(computer);

        try {

            throw new LuaException(
                    "Unexpected callMethod invocation - methods should be handled by @LuaFunction annotations");

        } finally {

            currentCaller.remove();

        }

    }

    public void setComputerId(int computerId) {

        this.computerId = computerId;

        UUID blockUUID = DirectGPUBlockScopedManager.getBlockUuid(this.pos, this.world);

        if (blockUUID != null) {

            DirectGPUBlockScopedManager.registerComputerForBlock(blockUUID, computerId);

        }

        DirectGPUMod.log("DirectGPU Peripheral at " + this.pos + " registered with computer ID " + computerId);

    }

    public int getComputerId() {

        return computerId;

    }

    public BlockPos getPos() {

        return pos;

    }

    public Level getWorld() {

        return world;

    }

    protected String getPocketInstanceId() {

        return null;

    }

    private void broadcastPocketDisplayUpdate() {

        String pocketInstanceId = getPocketInstanceId();

        if (pocketInstanceId == null) {

            return;

        }

        if (!(this.world instanceof ServerLevel)) {

            return;

        }

        int globalGuiId = (this.guiDisplayId >= 0)

                ? DirectGPUBlockScopedManager.getGlobalId(this.pos, this.world, this.guiDisplayId) : -1;

        int globalMapId = (this.mapDisplayId >= 0)

                ? DirectGPUBlockScopedManager.getGlobalId(this.pos, this.world, this.mapDisplayId) : -1;

        DirectGPUNetwork.sendToAllPlayers(

                new AttachComputerDisplayPacket(-1, globalGuiId, this.computerId, pocketInstanceId, globalMapId, 0, 0, null)

        );

    }

    public void cleanup() {

        DirectGPUMod.log("Cleaning up DirectGPU peripheral at " + this.pos);

        DirectGPUBlockScopedManager.removeAllDisplays(this.pos, this.world);

    }

    public void onComputerShutdown() {

        DirectGPUMod.log("Computer " + this.computerId + " shut down - cleaning up displays for peripheral at " + this.pos);

        if (this.computerId >= 0) {

            DirectGPUBlockScopedManager.onComputerShutdown(this.computerId);

        }

    }

    public void onPeripheralAttached(int computerId) {

        setComputerId(computerId);

    }

    public void onPeripheralDetached(int computerId) {

        DirectGPUMod.log("Peripheral at " + this.pos + " detached from computer " + computerId);

        int oldGuiDisplayId = this.guiDisplayId;

        int oldMapDisplayId = this.mapDisplayId;

        if (computerId >= 0) {

            GUI_DISPLAY_REGISTRY.remove(computerId);

            GUI_COMPUTER_POS_REGISTRY.remove(computerId);

            MAP_DISPLAY_REGISTRY.remove(computerId);

        }

        boolean hadAnyDisplay = (oldGuiDisplayId >= 0 || oldMapDisplayId >= 0

                || DirectGPUBlockScopedManager.getDisplayCount(this.pos, this.world) > 0);

        if (!DirectGPUConfig.shouldClearDisplaysOnDetach()) {

            this.guiDisplayId = -1;

            this.mapDisplayId = -1;

            this.computerId = -1;

            return;

        }

        if (hadAnyDisplay) {

            try {

                DirectGPUBlockScopedManager.removeAllDisplays(this.pos, this.world);

            } catch (Exception e) {

                DirectGPUMod.warn("detach(): failed removing block-scoped displays at " + this.pos + ": " + e.getMessage());

            }

        }

        if (computerId >= 0 && hadAnyDisplay && this.world instanceof ServerLevel) {

            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();

            if (server != null) {

                int detachedComputerId = computerId;

                server.execute(() -> {

                    DirectGPUNetwork.sendToAllPlayers(new AttachComputerDisplayPacket(-2, -1, detachedComputerId));

                    DirectGPUMenuEvents.resyncComputer(detachedComputerId);

                });

            }

        }

        this.guiDisplayId = -1;

        this.mapDisplayId = -1;

        if (computerId >= 0) {

            DirectGPUPocketUpgrade.PocketGPUPeripheral.invalidateSavedDisplays(computerId, true, true);

        }

        if (computerId >= 0 && hadAnyDisplay) {

            DirectGPUMod.log("Detached computer " + computerId + " and cleared block-scoped displays [gui="

                    + oldGuiDisplayId + ", map=" + oldMapDisplayId + "] at " + this.pos);

        }

        this.computerId = -1;

    }

    public void speakerTick() {
    }

    @LuaFunction

    public final int createDisplay(IArguments args) throws LuaException {

        try {

            Object firstArg = args.get(0);

            if (firstArg instanceof String mode) {

                if (!mode.equalsIgnoreCase("gui") && !mode.equalsIgnoreCase("map")) {

                    throw new LuaException("createDisplay: unknown mode '" + mode + "'. "

                            + "Use \"gui\", \"map\", or pass x,y,z coordinates.");

                }

                int pixelWidth = args.getInt(1);

                int pixelHeight = args.getInt(2);

                int resolutionMultiplier = (args.count() > 3) ? args.getInt(3) : 1;

                if (pixelWidth <= 0) {

                    throw new LuaException("createDisplay " + mode + ": pixelWidth must be positive");

                }

                if (pixelHeight <= 0) {

                    throw new LuaException("createDisplay " + mode + ": pixelHeight must be positive");

                }

                if (resolutionMultiplier < 1 || resolutionMultiplier > 4) {

                    throw new LuaException("createDisplay " + mode + ": resolutionMultiplier must be 1-4");

                }

                final int PIXELS_PER_BLOCK = 164;

                int blockW = Math.max(1, Math.min(16, (int) Math.ceil(pixelWidth / (double) PIXELS_PER_BLOCK)));

                int blockH = Math.max(1, Math.min(16, (int) Math.ceil(pixelHeight / (double) PIXELS_PER_BLOCK)));

                boolean isMap = mode.equalsIgnoreCase("map");

                if (isMap) {

                    if (this.guiDisplayId >= 0) {

                        int globalGuiId = DirectGPUBlockScopedManager.getGlobalId(this.pos, this.world, this.guiDisplayId);

                        if (globalGuiId >= 0) {

                            this.mapDisplayId = this.guiDisplayId;

                            if (this.computerId >= 0) {
                                MAP_DISPLAY_REGISTRY.put(this.computerId, globalGuiId);
                            }
                            DirectGPUMod.log("Map display reusing GUI display local=" + this.guiDisplayId

                                    + " global=" + globalGuiId + " for computer " + this.computerId);

                            return this.guiDisplayId;

                        }

                    }

                    int voidX = this.pos.getX();

                    int voidY = -30_000_000;

                    int voidZ = this.pos.getZ();

                    int displayId = DirectGPUBlockScopedManager.createDisplayWithPixelSize(

                            this.pos, this.world, voidX, voidY, voidZ, "north", blockW, blockH, pixelWidth, pixelHeight,

                            resolutionMultiplier, this.computerId);

                    if (displayId == -1) {

                        throw new LuaException("createDisplay(\"map\"): failed to create display \u2014 check resource limits");

                    }

                    int globalDisplayId = DirectGPUBlockScopedManager.getGlobalId(this.pos, this.world, displayId);

                    DirectGPUMod.log("Standalone map display created local=" + displayId

                            + " global=" + globalDisplayId

                            + " (" + blockW + "x" + blockH + " blocks / " + pixelWidth + "x" + pixelHeight + " px)"

                            + " for computer " + this.computerId);

                    this.mapDisplayId = displayId;

                    if (this.computerId >= 0 && globalDisplayId >= 0) {
                        MAP_DISPLAY_REGISTRY.put(this.computerId, globalDisplayId);
                    }

                    broadcastPocketDisplayUpdate();

                    return displayId;

                } else {

                    int voidX = this.pos.getX();

                    int voidY = -30_000_000;

                    int voidZ = this.pos.getZ();

                    int displayId = DirectGPUBlockScopedManager.createDisplayWithPixelSize(

                            this.pos, this.world, voidX, voidY, voidZ, "north", blockW, blockH, pixelWidth, pixelHeight,

                            resolutionMultiplier, this.computerId);

                    if (displayId == -1) {

                        throw new LuaException("createDisplay gui: failed to create display - check resource limits");

                    }

                    int globalDisplayId = DirectGPUBlockScopedManager.getGlobalId(this.pos, this.world, displayId);

                    DirectGPUMod.log("GUI display created local=" + displayId + " global=" + globalDisplayId

                            + " (" + blockW + "x" + blockH + " blocks / " + pixelWidth + "x" + pixelHeight + " px)"

                            + " for computer " + this.computerId + " at " + this.pos);

                    this.guiDisplayId = displayId;

                    if (this.computerId >= 0 && globalDisplayId >= 0) {

                        GUI_DISPLAY_REGISTRY.put(this.computerId, globalDisplayId);

                        GUI_COMPUTER_POS_REGISTRY.put(this.computerId, this.pos.immutable());

                    }

                    if (this.world instanceof ServerLevel && this.computerId >= 0 && globalDisplayId >= 0) {

                        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();

                        if (server != null) {

                            int createdComputerId = this.computerId;

                            BlockPos createdPos = this.pos.immutable();

                            server.execute(() -> {

                                DirectGPUNetwork.sendToAllPlayers(new AttachComputerDisplayPacket(-2, globalDisplayId, createdComputerId, createdPos));

                                DirectGPUMenuEvents.resyncComputer(createdComputerId);



                                for (ServerPlayer player : server.getPlayerList().getPlayers()) {

                                    int containerId = DirectGPUAndroidSupport.getContainerId(createdComputerId);

                                    if (containerId >= 0 && player.containerMenu.containerId == containerId) {

                                        DirectGPUNetwork.sendToPlayer(

                                                new AttachComputerDisplayPacket(

                                                        containerId, globalDisplayId, createdComputerId),

                                                player);

                                        DirectGPUMod.log("Attached GUI display (global=" + globalDisplayId

                                                + ") to android player " + player.getName().getString()

                                                + " (containerId=" + containerId + ", computerId=" + createdComputerId + ")");

                                    }

                                }

                            });

                            broadcastPocketDisplayUpdate();

                        }

                    }

                    return displayId;

                }

            }

            int x = args.getInt(0);

            int y = args.getInt(1);

            int z = args.getInt(2);

            String facing = args.getString(3);

            int width = args.getInt(4);

            int height = args.getInt(5);

            boolean relativeToPeripheral = args.count() > 7 && Boolean.TRUE.equals(args.get(7));

            if (relativeToPeripheral) {

                BlockPos target = this.pos.offset(x, y, z);

                x = target.getX();

                y = target.getY();

                z = target.getZ();

            }

            if (args.count() > 6) {

                double value = args.getDouble(6);

                double rounded = Math.rint(value);

                if (Math.abs(value - rounded) < 1e-9 && rounded >= 1 && rounded <= 4) {

                    return createDisplayWithResolutionInternal(x, y, z, facing, width, height, (int) rounded, false);

                }

                return createDisplayWithScale(x, y, z, facing, width, height, value);

            }

            return createDisplayWithResolutionInternal(x, y, z, facing, width, height, 1, false);

        } catch (LuaException e) {

            throw e;

        } catch (Exception e) {

            DirectGPUMod.error("createDisplay error: " + e.getMessage());

            throw new LuaException("Failed to create display: " + e.getMessage());

        }

    }

    @LuaFunction

    public final int createDisplayAt(IArguments args) throws LuaException {

        int x = args.getInt(0);

        int y = args.getInt(1);

        int z = args.getInt(2);

        if (args.count() >= 6) {

            String facing = args.getString(3);

            int width = args.getInt(4);

            int height = args.getInt(5);

            if (args.count() > 6) {

                return createDisplayWithScale(x, y, z, facing, width, height, args.getDouble(6));

            }

            return createDisplayWithResolution(x, y, z, facing, width, height, 1);

        }

        MonitorInfo monitor = this.lastDetectedMonitorInfo;

        if (monitor == null) {

            throw new LuaException(

                    "createDisplayAt(x, y, z) needs gpu.autoDetectMonitor() first, or pass facing, width, height");

        }

        return createDisplayWithResolutionInternal(x, y, z, monitor.facing, monitor.width, monitor.height, 1, monitor.networkReachable);

    }

    public final int createDisplay(int x, int y, int z, String facing, int width, int height) throws LuaException {

        return createDisplayWithResolution(x, y, z, facing, width, height, 1);

    }

    @LuaFunction

    public final int createDisplayWithResolution(int x, int y, int z, String facing, int width, int height,

            int resolutionMultiplier) throws LuaException {

        return createDisplayWithResolutionInternal(x, y, z, facing, width, height, resolutionMultiplier, false);

    }

}
