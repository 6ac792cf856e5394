/*
 * Exposes a ComputerCraft peripheral of type "directgpu" whose Lua functions create pixel displays
 * owned by this block, draw on them, stream JPEG, PNG and GIF data to clients, drive the 3D and
 * metaball renderers, report world facts and locate CC monitors. Lua always names a display by a
 * local id. getGlobalDisplayId and DirectGPUBlockScopedManager.getGlobalId turn it into the global
 * id used by packets, the renderers and the static maps. Static state is shared by every instance:
 * the alpha maps, the post-GIF sync window, and the GUI and map registries keyed by computer ID.
 * Those registries are filled by attach and createDisplay("gui"/"map"), and emptied by
 * removeDisplay and detach.
 */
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
import com.norvavel.directgpu.network.LoadGIFPacket;
import com.norvavel.directgpu.network.LoadJPEGPacket;
import com.norvavel.directgpu.render.DirectGPUFontRenderer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.biome.Biome;
import com.norvavel.directgpu.network.MirrorDisplayPacket;
import dan200.computercraft.shared.peripheral.monitor.MonitorBlockEntity;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import dan200.computercraft.shared.peripheral.monitor.MonitorBlock;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayDeque;
import java.util.Iterator;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.properties.Property;
import com.norvavel.directgpu.network.MoveDisplayPacket;
import com.norvavel.directgpu.network.SetRotationPacket;
import com.norvavel.directgpu.network.TerminalStatePacket;
import java.io.ByteArrayOutputStream;
import java.util.Optional;
import javax.imageio.IIOImage;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * One instance belongs to one GPU block and tracks at most one attached computer. Instance fields
 * hold the computer ID, the local ids of its GUI and map displays, and the last monitor found by
 * auto-detection. Every display operation passes this.pos and this.world to the scoped manager, so
 * a script can only reach displays created through this block.
 */
public class DirectGPUPeripheral implements IDynamicPeripheral {

    /**
     * Snapshot of one monitor surface: the origin block, the size in blocks (1-16 on each axis
     * when built by detectMonitorSize), a facing string produced by DirectGPUFacing.cc, an
     * optional peripheral name, and whether the surface was reached through the computer's
     * peripherals or sides.
     */
    private static class MonitorInfo {

        final int x;

        final int y;

        final int z;

        final int width;

        final int height;

        final String facing;

        final String peripheralName;

        /**
         * True only for monitors found through the attached computer's peripheral list or one of
         * its sides. Display creation receives it as allowWiredRemote, which skips the 32-block
         * radius check.
         */
        final boolean networkReachable;

        /**
         * The shorter constructors default peripheralName to null and networkReachable to false.
         * detectMonitorSize uses the six-argument form, so a plain block scan yields an unnamed,
         * unreachable entry.
         */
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

    /**
     * Per global display id, the wall-clock millisecond until which updateDisplay skips its delta
     * sync. GIF loads and stopGIF set it, so the server buffer is not pushed over the content for
     * about one second afterwards.
     */
    private static final Map<Integer, Long> JPEG_STREAM_SUPPRESS_UNTIL = new ConcurrentHashMap<>();

    private static final long JPEG_STREAM_SUPPRESS_MS = 1000L;

    /**
     * Image-load methods block their Lua call for at most 2000 ms while waiting for the
     * acknowledgement token they sent with the packet.
     */
    private static final long IMAGE_LOAD_ACK_TIMEOUT_MS = 2000L;

    /**
     * Overwrites any earlier deadline for this display. A call at t=5000 ms suppresses syncs up to
     * and including t=6000.
     */
    private static void suppressNextPixelSyncForJPEG(int globalDisplayId) {

        JPEG_STREAM_SUPPRESS_UNTIL.put(globalDisplayId, System.currentTimeMillis() + JPEG_STREAM_SUPPRESS_MS);

    }

    /**
     * The window is inclusive, and entries are removed lazily: with until=6000, a check at 6000
     * returns true, while a check at 6001 deletes the entry and returns false. An id that is never
     * checked again stays in the map.
     */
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

    /**
     * The result of await is not inspected, so a client that never acknowledges only costs the
     * caller up to two seconds; no Lua error is raised.
     */
    private static void settleAfterImageLoad(long ackToken) {

        ImageLoadAckRegistry.await(ackToken, IMAGE_LOAD_ACK_TIMEOUT_MS);

    }

    /**
     * Draw alpha per global display id, from 0 to 255. A missing key means fully opaque (255). The
     * map is static so the static getters further down can read it without a peripheral instance.
     */
    private static final Map<Integer, Integer> displayTransparency = new ConcurrentHashMap<>();

    /**
     * Background alpha per global id, with the same 255 default as the draw alpha.
     * sendTransparencyUpdate packs the two together.
     */
    private static final Map<Integer, Integer> backgroundTransparency = new ConcurrentHashMap<>();

    private static final Map<String, Map<String, Object>> gifFrameCache = new ConcurrentHashMap<>();

    private static final int MAX_GIF_CACHE_SIZE = 10;

    /**
     * Upper bound on the encoded image size that validateStreamImage accepts: 134,217,728 bytes.
     * For the raw-string loaders the string length is checked, which equals the byte count under
     * ISO-8859-1.
     */
    private static final int MAX_STREAM_IMAGE_BYTES = 128 * 1024 * 1024;

    /**
     * Upper bound on the product w*h of a streamed image's target region. For example, 4000x2000
     * (8,000,000) passes and 4000x2100 (8,400,000) is rejected.
     */
    private static final long MAX_STREAM_PIXELS = 8294400L;

    /**
     * Together with world, identifies the owning block. The scoped manager keys every display by
     * this pair, so another GPU block cannot resolve these local ids.
     */
    private final BlockPos pos;

    private final Level world;

    /**
     * Derived once from the block coordinates by DirectGPUCleanupManager.makeComputerKey in the
     * constructor.
     */
    private final String computerKey;

    /**
     * Radius of the sphere, centred on this block, inside which coordinate-placed displays must
     * sit unless the target is a reachable monitor.
     */
    private static final int MAX_DISPLAY_RADIUS_BLOCKS = 32;

    /**
     * -1 until attach or setComputerId runs, and set back to -1 on detach. Registry writes are
     * guarded by computerId >= 0, so displays created before attach are registered later by
     * attach.
     */
    private int computerId = -1;

    /**
     * Written by the autoDetect* functions and by resolveCreateMonitor. createDisplayAt(x, y, z)
     * takes its facing and size from here, and createOrReuseAutoDisplay compares it with a new
     * detection to drop displays left on an old surface.
     */
    private MonitorInfo lastDetectedMonitorInfo = null;

    /**
     * Local id of the display made by createDisplay("gui"), or -1. It can equal mapDisplayId when
     * the map display reuses the GUI one.
     */
    private int guiDisplayId = -1;

    /**
     * Computer ID to global id of that computer's GUI display. It is public and static so code
     * outside the peripheral can look it up, and a ConcurrentHashMap so that reads and writes from
     * different threads do not corrupt it.
     */
    public static final Map<Integer, Integer> GUI_DISPLAY_REGISTRY = new ConcurrentHashMap<>();

    /**
     * Computer ID to the immutable position of the GPU block that created the GUI display. It is
     * written and cleared together with GUI_DISPLAY_REGISTRY.
     */
    public static final Map<Integer, BlockPos> GUI_COMPUTER_POS_REGISTRY = new ConcurrentHashMap<>();

    private int mapDisplayId = -1;

    /**
     * Computer ID to global id of the computer's map display. When the map reuses the GUI display,
     * both registries hold the same global id.
     */
    public static final Map<Integer, Integer> MAP_DISPLAY_REGISTRY = new ConcurrentHashMap<>();

    protected int getGuiDisplayId() {

        return guiDisplayId;

    }

    protected int getMapDisplayId() {

        return mapDisplayId;

    }

    /**
     * Only sets the field. Registries are filled on the next attach, which either resolves the id
     * to a global one or, if it no longer resolves, clears it together with the registry entries.
     */
    protected void restoreGuiDisplayId(int id) {

        this.guiDisplayId = id;

    }

    protected void restoreMapDisplayId(int id) {

        this.mapDisplayId = id;

    }

    /**
     * Holds the calling computer only for the duration of callMethod, which removes it again in
     * its finally block.
     */
    private static final ThreadLocal<IComputerAccess> currentCaller = new ThreadLocal<>();

    /**
     * The manager returns -1 when this block owns no display with that local id. That becomes a
     * Lua error here, so callers stop before sending packets that carry a bogus id.
     */
    private int getGlobalDisplayId(int localDisplayId) throws LuaException {

        int globalId = DirectGPUBlockScopedManager.getGlobalId(this.pos, this.world, localDisplayId);

        if (globalId == -1) {

            throw new LuaException("Display " + localDisplayId + " not found");

        }

        return globalId;

    }

    private void validateDisplayRadius(int x, int y, int z) throws LuaException {

        if (!isWithinDisplayRadius(x, y, z)) {

            throw new LuaException("Display position must be within " + MAX_DISPLAY_RADIUS_BLOCKS + " blocks of this DirectGPU block");

        }

    }

    /**
     * Squared Euclidean distance, computed in long so that arbitrary Lua coordinates cannot
     * overflow int. For example, an offset of (20, 20, 10) gives 900 <= 1024 and passes, while
     * (19, 19, 19) gives 1083 and fails.
     */
    private boolean isWithinDisplayRadius(int x, int y, int z) {

        int dx = x - this.pos.getX();

        int dy = y - this.pos.getY();

        int dz = z - this.pos.getZ();

        int radius = MAX_DISPLAY_RADIUS_BLOCKS;

        return dx * (long) dx + dy * (long) dy + dz * (long) dz <= radius * (long) radius;

    }

    /**
     * Search radius for autoDetectMonitor and autoDetectMonitorInfo when no name is given. The
     * other detection paths scan 32 blocks.
     */
    private static final int AUTO_DETECT_MONITOR_RADIUS_BLOCKS = 16;

    /**
     * Maps a 0-100 percentage to a byte alpha with rounding: 0 gives 0, 50 gives 127.5, which
     * rounds to 128, and 100 gives 255. NaN and infinities are rejected first because comparisons
     * with NaN are false and would slip through the range test.
     */
    private static int normalizeOpacity(double opacity) throws LuaException {

        if (Double.isNaN(opacity) || Double.isInfinite(opacity)) {

            throw new LuaException("Opacity must be a number");

        }

        if (opacity < 0.0D || opacity > 100.0D) {

            throw new LuaException("Opacity must be 0-100");

        }

        return (int) Math.round(255.0D * opacity / 100.0D);

    }

    /**
     * Always sends both alphas, defaulting to 255. The draw alpha goes in bits 8-15 and the
     * background alpha in bits 0-7: draw 128 with background 255 packs to 0x80FF. Each boolean
     * flag is true only when its alpha is below 255.
     */
    private void sendTransparencyUpdate(int displayId) throws LuaException {

        int globalId = getGlobalDisplayId(displayId);

        int drawAlpha = displayTransparency.getOrDefault(globalId, 255);

        int backgroundAlpha = backgroundTransparency.getOrDefault(globalId, 255);

        int packedColor = ((drawAlpha & 0xFF) << 8) | (backgroundAlpha & 0xFF);

        DirectGPUNetwork.sendToAllPlayers(new SetTransparencyPacket(globalId, backgroundAlpha < 255, drawAlpha < 255, packedColor));

    }

    /**
     * Only records the block and world and derives computerKey. Registration with the scoped
     * manager happens in setComputerId once a computer attaches.
     */
    public DirectGPUPeripheral(BlockPos pos, Level world) {

        this.pos = pos;

        this.world = world;

        this.computerKey = DirectGPUCleanupManager.makeComputerKey(pos.getX(), pos.getY(), pos.getZ());

        DirectGPUMod.log("DirectGPU Peripheral created at " + pos);

    }

    @Nonnull

    @Override
    public String getType() {

        // This is the type string Lua sees for the peripheral. Monitor discovery elsewhere looks
        // for other peripherals whose type contains "monitor".
        return "directgpu";

    }

    /**
     * Identity equality: only this exact instance compares equal, even to another peripheral for
     * the same block.
     */
    @Override
    public boolean equals(@Nullable IPeripheral other) {

        return this == other;

    }

    /**
     * The single computer currently attached. detach clears it with compareAndSet, and every
     * monitor-discovery routine reads it to list peripherals or find the computer's position.
     */
    private final AtomicReference<IComputerAccess> attachedComputer = new AtomicReference<>(null);

    @Override
    public void attach(IComputerAccess computer) {

        // Any previously attached computer is replaced, not tracked. setComputerId then records
        // the ID and links it to the block's UUID.
        this.attachedComputer.set(computer);

        int id = computer.getID();

        DirectGPUMod.log("DirectGPU Peripheral attached to computer " + id + " at " + this.pos);

        setComputerId(id);

        // Late registration: a GUI display id restored before attach is registered under the new
        // computer ID only if it still resolves. A stale id is dropped so later code does not act
        // on a display the manager no longer knows.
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

        // Same late-registration rule for the map display. GUI_COMPUTER_POS_REGISTRY has no map
        // counterpart, so only MAP_DISPLAY_REGISTRY is touched here.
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

        // Runs after both fields are settled, so the pocket broadcast carries the final global
        // ids, or -1 for ones that were cleared.
        broadcastPocketDisplayUpdate();

    }

    @Override
    public void detach(IComputerAccess computer) {

        // Cleanup only proceeds if the detaching computer is still the attached one. A repeated
        // detach, or a detach for a computer that has since been replaced, is logged and ignored.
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

        // No dynamic method names are offered; the Lua functions come from the @LuaFunction
        // methods below. If callMethod is reached anyway, it answers with a Lua error.
        return new String[0];

    }

    @Override
    public MethodResult callMethod(IComputerAccess computer, ILuaContext context, int method, IArguments arguments)
            throws LuaException {

        // The thread-local is cleared in finally, so the pooled thread does not keep a reference
        // to the computer after the exception.
        currentCaller.set(computer);

        try {

            throw new LuaException(
                    "Unexpected callMethod invocation - methods should be handled by @LuaFunction annotations");

        } finally {

            currentCaller.remove();

        }

    }

    /**
     * Always stores the ID. Registration with the block's UUID only happens when the manager
     * already knows a UUID for this position; otherwise just the field changes.
     */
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

    /**
     * Returns null here, which makes broadcastPocketDisplayUpdate do nothing for block
     * peripherals. An overriding class supplies an id to enable the pocket broadcast.
     */
    protected String getPocketInstanceId() {

        return null;

    }

    /**
     * Server-side only. The packet uses container id -1, carries the current global GUI and map
     * ids (-1 when unset or unresolvable) plus this computer ID, and is sent to every player.
     */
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

    /**
     * Removes every display this block owns but leaves the fields and registries alone. Callers
     * that need those reset use onPeripheralDetached or removeDisplay.
     */
    public void cleanup() {

        DirectGPUMod.log("Cleaning up DirectGPU peripheral at " + this.pos);

        DirectGPUBlockScopedManager.removeAllDisplays(this.pos, this.world);

    }

    public void onComputerShutdown() {

        DirectGPUMod.log("Computer " + this.computerId + " shut down - cleaning up displays for peripheral at " + this.pos);

        // An unknown computer (-1) is skipped, so the manager only receives shutdowns for IDs that
        // were actually registered.
        if (this.computerId >= 0) {

            DirectGPUBlockScopedManager.onComputerShutdown(this.computerId);

        }

    }

    public void onPeripheralAttached(int computerId) {

        // Only records the ID. Unlike attach, it does not re-register GUI or map displays and does
        // not broadcast to pocket clients.
        setComputerId(computerId);

    }

    public void onPeripheralDetached(int computerId) {

        DirectGPUMod.log("Peripheral at " + this.pos + " detached from computer " + computerId);

        // The old ids are captured before anything is reset, so the log line at the end can still
        // report them.
        int oldGuiDisplayId = this.guiDisplayId;

        int oldMapDisplayId = this.mapDisplayId;

        // Registry entries go regardless of the configuration below. A detached computer no longer
        // resolves to any display, even when the displays themselves survive.
        if (computerId >= 0) {

            GUI_DISPLAY_REGISTRY.remove(computerId);

            GUI_COMPUTER_POS_REGISTRY.remove(computerId);

            MAP_DISPLAY_REGISTRY.remove(computerId);

        }

        // Displays created by coordinates also count, through the manager's display count, not
        // just the GUI and map ones.
        boolean hadAnyDisplay = (oldGuiDisplayId >= 0 || oldMapDisplayId >= 0

                || DirectGPUBlockScopedManager.getDisplayCount(this.pos, this.world) > 0);

        // When the config keeps displays across a detach, the manager's displays stay in place and
        // only this instance forgets its ids and computer.
        if (!DirectGPUConfig.shouldClearDisplaysOnDetach()) {

            this.guiDisplayId = -1;

            this.mapDisplayId = -1;

            this.computerId = -1;

            return;

        }

        if (hadAnyDisplay) {

            // Removal failures are logged rather than thrown, so the rest of the detach
            // bookkeeping still runs.
            try {

                DirectGPUBlockScopedManager.removeAllDisplays(this.pos, this.world);

            } catch (Exception e) {

                DirectGPUMod.warn("detach(): failed removing block-scoped displays at " + this.pos + ": " + e.getMessage());

            }

        }

        // Clients are told through container id -2 with display -1, and the menu is resynced. Both
        // steps are queued onto the server thread with execute, not run on the detaching thread.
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

        // Saved pocket state for this computer is invalidated for both the GUI and the map
        // display, whether or not any display existed.
        if (computerId >= 0) {

            DirectGPUPocketUpgrade.PocketGPUPeripheral.invalidateSavedDisplays(computerId, true, true);

        }

        if (computerId >= 0 && hadAnyDisplay) {

            DirectGPUMod.log("Detached computer " + computerId + " and cleared block-scoped displays [gui="

                    + oldGuiDisplayId + ", map=" + oldMapDisplayId + "] at " + this.pos);

        }

        // Reset last, after every step above has used the computerId parameter for this detach.
        this.computerId = -1;

    }

    public void speakerTick() {
    }

    @LuaFunction

    public final int createDisplay(IArguments args) throws LuaException {

        // Two calling forms. A string first argument selects "gui" or "map" with a pixel size and
        // an optional multiplier. Anything else is read as x, y, z, facing, width, height, then an
        // optional scale or multiplier and an optional relative flag.
        try {

            Object firstArg = args.get(0);

            if (firstArg instanceof String mode) {

                if (!mode.equalsIgnoreCase("gui") && !mode.equalsIgnoreCase("map")) {

                    throw new LuaException("createDisplay: unknown mode '" + mode + "'. "

                            + "Use \"gui\", \"map\", or pass x,y,z coordinates.");

                }

                int pixelWidth = args.getInt(1);

                int pixelHeight = args.getInt(2);

                // The multiplier is the fourth argument and defaults to 1; it is range-checked
                // just below together with the pixel size.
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

                // Block size is the pixel size divided by the pixels per block, rounded up and
                // clamped to 1..16. A width of 2.5 blocks' worth of pixels gives 3 blocks;
                // anything beyond 16 blocks' worth gives 16, while the requested pixel size is
                // passed through unchanged.
                int blockW = Math.max(1, Math.min(16, (int) Math.ceil(pixelWidth / (double) DirectGPUDisplay.PIXELS_PER_BLOCK_WIDTH)));

                int blockH = Math.max(1, Math.min(16, (int) Math.ceil(pixelHeight / (double) DirectGPUDisplay.PIXELS_PER_BLOCK_HEIGHT)));

                boolean isMap = mode.equalsIgnoreCase("map");

                if (isMap) {

                    // A map request reuses a live GUI display: both fields then hold the same
                    // local id and the same global id is registered for the map. It returns early,
                    // before broadcastPocketDisplayUpdate runs.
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

                    // Standalone map displays are placed at a fixed Y of -30,000,000 under this
                    // block's X and Z, facing north. This path calls createDisplayWithPixelSize
                    // directly and never runs validateDisplayRadius, which that point would fail.
                    int voidX = this.pos.getX();

                    int voidY = -30_000_000;

                    int voidZ = this.pos.getZ();

                    int displayId = DirectGPUBlockScopedManager.createDisplayWithPixelSize(

                            this.pos, this.world, voidX, voidY, voidZ, "north", blockW, blockH, pixelWidth, pixelHeight,

                            resolutionMultiplier, this.computerId);

                    // The manager returns -1 when it refuses to create the display, for example
                    // when a resource or per-block limit is reached.
                    if (displayId == -1) {

                        throw new LuaException("createDisplay(\"map\"): failed to create display \u2014 check resource limits");

                    }

                    int globalDisplayId = DirectGPUBlockScopedManager.getGlobalId(this.pos, this.world, displayId);

                    DirectGPUMod.log("Standalone map display created local=" + displayId

                            + " global=" + globalDisplayId

                            + " (" + blockW + "x" + blockH + " blocks / " + pixelWidth + "x" + pixelHeight + " px)"

                            + " for computer " + this.computerId);

                    this.mapDisplayId = displayId;

                    // The map display is registered only when both the computer ID and the global
                    // id are known. Otherwise attach registers it later from mapDisplayId.
                    if (this.computerId >= 0 && globalDisplayId >= 0) {
                        MAP_DISPLAY_REGISTRY.put(this.computerId, globalDisplayId);
                    }

                    broadcastPocketDisplayUpdate();

                    return displayId;

                } else {

                    // GUI displays use the same off-world placement and pixel-size creation path
                    // as the map branch.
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

                    // Client notification happens only on the server, with a known computer and a
                    // resolved id. The broadcast, the resync and the per-player attach are queued
                    // together onto the server thread.
                    if (this.world instanceof ServerLevel && this.computerId >= 0 && globalDisplayId >= 0) {

                        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();

                        if (server != null) {

                            int createdComputerId = this.computerId;

                            BlockPos createdPos = this.pos.immutable();

                            server.execute(() -> {

                                // Container id -2 marks a broadcast attach that is not tied to any
                                // open menu. It carries the GPU block's position along with the
                                // global display id.
                                DirectGPUNetwork.sendToAllPlayers(new AttachComputerDisplayPacket(-2, globalDisplayId, createdComputerId, createdPos));

                                DirectGPUMenuEvents.resyncComputer(createdComputerId);



                                // Players whose open menu has the container id that
                                // DirectGPUAndroidSupport reports for this computer also receive a
                                // direct attach packet with that container id. A negative id sends
                                // nothing.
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

                            // Runs inside the server branch, right after the queueing. Unlike the
                            // map path, it is skipped entirely when there is no server, no
                            // computer ID or no global id.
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

            // The eighth argument, when true, makes x, y, z offsets from this block. A GPU at
            // (100, 64, 200) given 0, 2, -1 targets (100, 66, 199).
            boolean relativeToPeripheral = args.count() > 7 && Boolean.TRUE.equals(args.get(7));

            if (relativeToPeripheral) {

                BlockPos target = this.pos.offset(x, y, z);

                x = target.getX();

                y = target.getY();

                z = target.getZ();

            }

            // A whole number 1-4 in the seventh argument, within 1e-9, is taken as a resolution
            // multiplier; any other value is a scale. So 2 means 2x resolution, while 1.5, 0.5 or
            // 5 go to createDisplayWithScale, which clamps to 0.1..4.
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

            // Lua errors pass through unchanged. Only unexpected exceptions are logged and wrapped
            // with the "Failed to create display" prefix.
            throw e;

        } catch (Exception e) {

            DirectGPUMod.error("createDisplay error: " + e.getMessage());

            throw new LuaException("Failed to create display: " + e.getMessage());

        }

    }

    @LuaFunction

    public final int createDisplayAt(IArguments args) throws LuaException {

        // With six or more arguments the call is fully explicit, and a seventh argument is always
        // a scale; unlike createDisplay, integers 1-4 are not read as multipliers.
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

        // With only x, y, z, the size and facing come from the last auto-detected monitor. The
        // radius check is skipped only when the point is that monitor's origin and the monitor was
        // network reachable.
        MonitorInfo monitor = this.lastDetectedMonitorInfo;

        if (monitor == null) {

            throw new LuaException(

                    "createDisplayAt(x, y, z) needs gpu.autoDetectMonitor() first, or pass facing, width, height");

        }

        boolean atMonitor = x == monitor.x && y == monitor.y && z == monitor.z;

        return createDisplayWithResolutionInternal(x, y, z, monitor.facing, monitor.width, monitor.height, 1, atMonitor && monitor.networkReachable);

    }

    public final int createDisplay(int x, int y, int z, String facing, int width, int height) throws LuaException {

        return createDisplayWithResolution(x, y, z, facing, width, height, 1);

    }

    @LuaFunction

    public final int createDisplayWithResolution(int x, int y, int z, String facing, int width, int height,

            int resolutionMultiplier) throws LuaException {

        // Lua-facing form; it passes allowWiredRemote=false, so a distant target must match a
        // reachable monitor exactly.
        return createDisplayWithResolutionInternal(x, y, z, facing, width, height, resolutionMultiplier, false);

    }

    /**
     * Checks run in order: block size 1-16, multiplier 1-4, facing format, then distance. The
     * manager is only asked to create the display once all of them pass.
     */
    private int createDisplayWithResolutionInternal(int x, int y, int z, String facing, int widthInBlocks, int heightInBlocks, int resolutionMultiplier, boolean allowWiredRemote) throws LuaException {
        try {
            // Validate inputs
            if (widthInBlocks <= 0 || widthInBlocks > 16) {
                throw new LuaException("Width must be between 1 and 16");
            }
            if (heightInBlocks <= 0 || heightInBlocks > 16) {
                throw new LuaException("Height must be between 1 and 16");
            }
            if (resolutionMultiplier < 1 || resolutionMultiplier > 4) {
                throw new LuaException("Resolution multiplier must be between 1 and 4");
            }
            if (!DirectGPUFacing.isValidFacing(facing)) {
                throw new LuaException("Invalid facing. Must be: north, south, east, west, up, down, or cc:<front>:<right>:<down>");
            }

            // Short-circuit: the peripheral scan only runs when the caller did not already vouch
            // for the target. A wired monitor 40 blocks away with exactly this origin, size and
            // facing passes; an arbitrary point 40 blocks away fails the radius check.
            if (!allowWiredRemote && !isReachableMonitorTarget(x, y, z, facing, widthInBlocks, heightInBlocks)) {
                validateDisplayRadius(x, y, z);
            }

            // Create scoped display
            int displayId = DirectGPUBlockScopedManager.createDisplay(
                pos, world, x, y, z, facing, widthInBlocks, heightInBlocks, resolutionMultiplier, computerId);
            
            if (displayId == -1) {
                throw new LuaException("Failed to create display - check resource limits or max displays per block");
            }
            
            DirectGPUMod.log("Display " + displayId + " created by block at " + pos);
            return displayId;
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            DirectGPUMod.error("createDisplay error: " + e.getMessage());
            throw new LuaException("Failed to create display: " + e.getMessage());
        }
    }

    public final int createDisplayWithScale(int x, int y, int z, String facing, int widthInBlocks, int heightInBlocks, double scale) throws LuaException {
        return createDisplayWithScaleInternal(x, y, z, facing, widthInBlocks, heightInBlocks, scale, false);
    }

    /**
     * The scale is rounded to one decimal and clamped to 0.1..4, and the multiplier is its
     * ceiling. For example, 2 blocks wide at scale 1.26 becomes scale 1.3, pixel width round(2 *
     * PIXELS_PER_BLOCK_WIDTH * 1.3) and multiplier 2; a scale of 0.04 rounds to 0 and is lifted to
     * 0.1.
     */
    private int createDisplayWithScaleInternal(int x, int y, int z, String facing, int widthInBlocks, int heightInBlocks, double scale, boolean allowWiredRemote) throws LuaException {
        if (!DirectGPUFacing.isValidFacing(facing)) {
            throw new LuaException("Invalid facing. Must be: north, south, east, west, up, down, or cc:<front>:<right>:<down>");
        }
        if (scale <= 0) {
            throw new LuaException("Scale must be positive");
        }
        scale = Math.max(0.1, Math.min(4.0, Math.round(scale * 10.0) / 10.0));
        int finalPixelWidth = Math.max(1, (int)Math.round(widthInBlocks * DirectGPUDisplay.PIXELS_PER_BLOCK_WIDTH * scale));
        int finalPixelHeight = Math.max(1, (int)Math.round(heightInBlocks * DirectGPUDisplay.PIXELS_PER_BLOCK_HEIGHT * scale));
        int resolutionMultiplier = Math.max(1, (int)Math.ceil(scale));

        // Same distance rule as the resolution path: reachable monitors and wired targets skip the
        // 32-block sphere.
        if (!allowWiredRemote && !isReachableMonitorTarget(x, y, z, facing, widthInBlocks, heightInBlocks)) {
            validateDisplayRadius(x, y, z);
        }

        int displayId = DirectGPUBlockScopedManager.createDisplayWithPixelSize(
            pos, world, x, y, z, facing, widthInBlocks, heightInBlocks,
            finalPixelWidth, finalPixelHeight, resolutionMultiplier, computerId);
        if (displayId == -1) {
            throw new LuaException("Failed to create display - check resource limits or max displays per block");
        }
        return displayId;
    }

    @LuaFunction
    public final boolean removeDisplay(int displayId) throws LuaException {
        // The GUI and map flags are computed before removal, because they compare against fields
        // that are reset only after the manager confirms the display was removed.
        try {
            boolean removedGui = displayId == this.guiDisplayId;
            boolean removedMap = displayId == this.mapDisplayId;

            // Stop GIF using global ID
            int globalId = getGlobalDisplayId(displayId);
            // Any GIF animation is stopped on clients before the display disappears. An unknown id
            // has already failed in getGlobalDisplayId by this point.
            LoadGIFPacket.sendStopGIF(globalId);

            // Remove scoped display
            boolean removed = DirectGPUBlockScopedManager.removeDisplay(pos, world, displayId);
            if (!removed) {
                throw new LuaException("Display " + displayId + " not found or not owned by this GPU block");
            }

            // Removing the GUI display clears both GUI registries and tells every client to detach
            // it (-2, -1), then resyncs the computer's menu.
            if (removedGui) {
                this.guiDisplayId = -1;
                if (this.computerId >= 0) {
                    GUI_DISPLAY_REGISTRY.remove(computerId);
                    GUI_COMPUTER_POS_REGISTRY.remove(computerId);
                    DirectGPUNetwork.sendToAllPlayers(
                        new AttachComputerDisplayPacket(-2, -1, computerId)
                    );
                    DirectGPUMenuEvents.resyncComputer(computerId);
                }
            }
            if (removedMap) {
                this.mapDisplayId = -1;
                if (this.computerId >= 0) {
                    MAP_DISPLAY_REGISTRY.remove(computerId);
                }
            }
            // If the map reused the GUI display, both flags are true here, and the pocket state is
            // invalidated for both before the pocket broadcast.
            if (removedGui || removedMap) {
                DirectGPUPocketUpgrade.PocketGPUPeripheral
                    .invalidateSavedDisplays(computerId, removedGui, removedMap);
                broadcastPocketDisplayUpdate();
            }

            DirectGPUMod.log("Display " + displayId + " removed by Lua (block at " + pos + ")"
                + (removedGui || removedMap ? " [gui=" + removedGui + ", map=" + removedMap + "]" : ""));
            return true;
        } catch (Exception e) {
            // Every failure, including the Lua errors raised above, is rethrown with the "Failed
            // to remove display" prefix.
            throw new LuaException("Failed to remove display: " + e.getMessage());
        }
    }

    @LuaFunction
    public final List<Integer> listDisplays() {
        return DirectGPUBlockScopedManager.listDisplays(pos, world);
    }

    @LuaFunction
    public final Map<String, Object> getDisplayInfo(int displayId) throws LuaException {
        // Returns the geometry: width and height in blocks, plus the pixel size and multiplier
        // that the display object reports.
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
        if (display == null) {
            throw new LuaException("Display " + displayId + " does not exist or is not owned by this GPU block");
        }

        Map<String, Object> info = new HashMap<>();
        info.put("id", display.id);
        info.put("x", display.x);
        info.put("y", display.y);
        info.put("z", display.z);
        info.put("facing", display.facing);
        info.put("width", display.width);
        info.put("height", display.height);
        info.put("pixelWidth", display.getPixelWidth());
        info.put("pixelHeight", display.getPixelHeight());
        info.put("resolutionMultiplier", display.resolutionMultiplier);

        return info;
    }

    @LuaFunction
    public final void clearAllDisplays() {
        // GUI and map displays go through removeDisplay so their registries, pocket state and
        // clients are updated. Other displays only get their GIF stopped. A failure on one display
        // is skipped, and the final call removes whatever remains.
        List<Integer> displays = DirectGPUBlockScopedManager.listDisplays(pos, world);
        for (Integer displayId : displays) {
            // Stop GIF using global ID
            try {
                if (displayId == this.guiDisplayId || displayId == this.mapDisplayId) {
                    removeDisplay(displayId); // also forgets the gui/map display and tells the clients
                    continue;
                }
                int globalId = getGlobalDisplayId(displayId);
                LoadGIFPacket.sendStopGIF(globalId);
            } catch (Exception e) {
                // Ignore failures for individual displays
            }
        }
        DirectGPUBlockScopedManager.removeAllDisplays(pos, world);
    }

    @LuaFunction
    public final void stopGIF(int displayId) throws LuaException {
        // Besides stopping the animation, this opens the one-second window in which updateDisplay
        // does not push the server buffer.
        try {
            // Get global display ID and send stop packet
            int globalId = getGlobalDisplayId(displayId);
            LoadGIFPacket.sendStopGIF(globalId);
            suppressNextPixelSyncForJPEG(globalId);
        } catch (Exception e) {
            throw new LuaException("Failed to stop GIF: " + e.getMessage());
        }
    }

    @LuaFunction
    public final Map<String, Object> getResourceStats() {
        // Returns the scoped manager's statistics map; it is not limited to this block.
        return DirectGPUBlockScopedManager.getResourceStats();
    }

    // === Pixel Operations (Scoped to Block) ===

    @LuaFunction
    public final void setPixel(int displayId, int x, int y, int r, int g, int b) throws LuaException {
        // Each drawing call here changes only the display object this block owns. updateDisplay is
        // the call in this class that sends the accumulated delta to clients.
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
        if (display == null) {
            throw new LuaException("Display " + displayId + " does not exist or is not owned by this GPU block");
        }
        display.setPixel(x, y, r, g, b);
    }

    @LuaFunction
    public final List<Integer> getPixel(int displayId, int x, int y) throws LuaException {
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
        if (display == null) {
            throw new LuaException("Display " + displayId + " does not exist or is not owned by this GPU block");
        }
        // Only the first three channels of the display's pixel array are returned, as a Lua list
        // {r, g, b}.
        int[] pixel = display.getPixel(x, y);
        List<Integer> result = new ArrayList<>();
        result.add(pixel[0]);
        result.add(pixel[1]);
        result.add(pixel[2]);
        return result;
    }

    @LuaFunction
    public final void clear(int displayId, int r, int g, int b) throws LuaException {
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
        if (display == null) {
            throw new LuaException("Display " + displayId + " does not exist or is not owned by this GPU block");
        }
        display.clear(r, g, b);
    }

    @LuaFunction
    public final void fillRect(int displayId, int x, int y, int w, int h, int r, int g, int b) throws LuaException {
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
        if (display == null) {
            throw new LuaException("Display " + displayId + " does not exist or is not owned by this GPU block");
        }
        display.fillRect(x, y, w, h, r, g, b);
    }

    @LuaFunction
    public final void drawLine(int displayId, int x1, int y1, int x2, int y2, int r, int g, int b) throws LuaException {
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
        if (display == null) {
            throw new LuaException("Display " + displayId + " does not exist or is not owned by this GPU block");
        }
        display.drawLine(x1, y1, x2, y2, r, g, b);
    }

    @LuaFunction
    public final void drawPolylines(int displayId, Object pointsObj, int r, int g, int b) throws LuaException {
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
        if (display == null) {
            throw new LuaException("Display " + displayId + " does not exist or is not owned by this GPU block");
        }
        
        // Lua tables arrive as maps with numeric keys. Keys 1..size are read as Double first and
        // then as Integer; missing keys are skipped. Nested point tables become lists of their
        // array values, so {{0,0},{10,5}} becomes [[0.0,0.0],[10.0,5.0]].
        if (!(pointsObj instanceof Map)) {
            throw new LuaException("Points must be a table");
        }
        @SuppressWarnings("unchecked")
        Map<?, ?> pointsMap = (Map<?, ?>) pointsObj;
        List<Object> pointsList = new ArrayList<>();
        for (int i = 1; i <= pointsMap.size(); i++) {
            Object point = pointsMap.get((double) i);
            if (point == null) point = pointsMap.get(i);
            if (point != null) {
                if (point instanceof Map) {
                    List<Object> pointList = new ArrayList<>();
                    @SuppressWarnings("unchecked")
                    Map<?, ?> pointMap = (Map<?, ?>) point;
                    for (int j = 1; j <= pointMap.size(); j++) {
                        Object v = pointMap.get((double) j);
                        if (v == null) v = pointMap.get(j);
                        if (v != null) pointList.add(v);
                    }
                    pointsList.add(pointList);
                } else {
                    pointsList.add(point);
                }
            }
        }
        // The count is taken after conversion, so a table with holes can fall below two points
        // even if it has more entries.
        if (pointsList.size() < 2) throw new LuaException("drawPolylines requires at least 2 points");
        display.drawPolylines(pointsList, r, g, b);
    }

    @LuaFunction
    public final void drawPolygon(int displayId, Object pointsObj, int r, int g, int b) throws LuaException {
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
        if (display == null) {
            throw new LuaException("Display " + displayId + " does not exist or is not owned by this GPU block");
        }
        
        // Same table conversion as drawPolylines, but a polygon needs at least three points once
        // holes are dropped.
        if (!(pointsObj instanceof Map)) {
            throw new LuaException("Points must be a table");
        }
        @SuppressWarnings("unchecked")
        Map<?, ?> pointsMap = (Map<?, ?>) pointsObj;
        List<Object> pointsList = new ArrayList<>();
        for (int i = 1; i <= pointsMap.size(); i++) {
            Object point = pointsMap.get((double) i);
            if (point == null) point = pointsMap.get(i);
            if (point != null) {
                if (point instanceof Map) {
                    List<Object> pointList = new ArrayList<>();
                    @SuppressWarnings("unchecked")
                    Map<?, ?> pointMap = (Map<?, ?>) point;
                    for (int j = 1; j <= pointMap.size(); j++) {
                        Object v = pointMap.get((double) j);
                        if (v == null) v = pointMap.get(j);
                        if (v != null) pointList.add(v);
                    }
                    pointsList.add(pointList);
                } else {
                    pointsList.add(point);
                }
            }
        }
        if (pointsList.size() < 3) throw new LuaException("drawPolygon requires at least 3 points");
        display.drawPolygon(pointsList, r, g, b);
    }

    @LuaFunction
    public final void drawCircle(int displayId, int cx, int cy, int radius, int r, int g, int b, boolean filled) throws LuaException {
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
        if (display == null) {
            throw new LuaException("Display " + displayId + " does not exist or is not owned by this GPU block");
        }
        // The filled flag is passed straight to the display, which chooses between outline and
        // fill.
        display.drawCircle(cx, cy, radius, r, g, b, filled);
    }

    @LuaFunction
    public final void drawEllipse(int displayId, int cx, int cy, int rx, int ry, int r, int g, int b, boolean filled) throws LuaException {
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
        if (display == null) {
            throw new LuaException("Display " + displayId + " does not exist or is not owned by this GPU block");
        }
        display.drawEllipse(cx, cy, rx, ry, r, g, b, filled);
    }

    @LuaFunction
    public final void fillEllipse(int displayId, int cx, int cy, int rx, int ry, int r, int g, int b) throws LuaException {
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
        if (display == null) {
            throw new LuaException("Display " + displayId + " does not exist or is not owned by this GPU block");
        }
        // Shortcut for drawEllipse with filled forced to true.
        display.drawEllipse(cx, cy, rx, ry, r, g, b, true);
    }

    @LuaFunction
    public final void updateDisplay(int displayId) throws LuaException {
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
        if (display == null) {
            throw new LuaException("Display " + displayId + " does not exist or is not owned by this GPU block");
        }
        int globalId = getGlobalDisplayId(displayId);
        // During the window opened by a GIF load or stopGIF, the call returns silently without
        // sending anything. Afterwards the display sends its delta update.
        if (shouldSuppressPixelSyncForJPEG(globalId)) {
            return;
        }
        display.sendDeltaUpdate();
    }

    @LuaFunction
    public final Map<String, Object> drawText(int displayId, String text, int x, int y, int r, int g, int b, 
                                             String fontName, int fontSize, String style) throws LuaException {
        try {
            DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
            if (display == null) {
                throw new LuaException("Display " + displayId + " does not exist or is not owned by this GPU block");
            }
            // The font renderer draws into the display and returns a map that is handed back to
            // Lua as is.
            return DirectGPUFontRenderer.drawText(display, text, x, y, r, g, b, fontName, fontSize, style);
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            throw new LuaException("Failed to draw text: " + e.getMessage());
        }
    }
    
    @LuaFunction
    public final Map<String, Object> measureText(String text, String fontName, int fontSize, String style) throws LuaException {
        try {
            // Needs no display: only text, font, size and style go to the renderer.
            return DirectGPUFontRenderer.measureText(text, fontName, fontSize, style);
        } catch (Exception e) {
            throw new LuaException("Failed to measure text: " + e.getMessage());
        }
    }
    
    @LuaFunction
    public final Map<String, Object> drawTextWithBg(int displayId, String text, int x, int y, 
                                                    int fgR, int fgG, int fgB, int bgR, int bgG, int bgB, 
                                                    int padding, String fontName, int fontSize, String style) throws LuaException {
        try {
            DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
            if (display == null) {
                throw new LuaException("Display " + displayId + " does not exist or is not owned by this GPU block");
            }
            // Passes the foreground and background colours and the padding to the font renderer,
            // which fills the background and draws the text.
            return DirectGPUFontRenderer.drawTextWithBg(display, text, x, y, fgR, fgG, fgB, bgR, bgG, bgB, padding, fontName, fontSize, style);
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            throw new LuaException("Failed to draw text with background: " + e.getMessage());
        }
    }
    
    @LuaFunction
    public final Map<String, Object> drawTextWrapped(int displayId, String text, int x, int y, int maxWidth, 
                                                     int r, int g, int b, int lineSpacing, String fontName, int fontSize, String style) throws LuaException {
        try {
            DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
            if (display == null) {
                throw new LuaException("Display " + displayId + " does not exist or is not owned by this GPU block");
            }
            // maxWidth and lineSpacing control the wrapping inside the font renderer; its result
            // map goes back to Lua.
            return DirectGPUFontRenderer.drawTextWrapped(display, text, x, y, maxWidth, r, g, b, lineSpacing, fontName, fontSize, style);
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            throw new LuaException("Failed to draw wrapped text: " + e.getMessage());
        }
    }
    
    @LuaFunction
    public final String[] getAvailableFonts() {
        return DirectGPUFontRenderer.getAvailableFonts();
    }
    
    @LuaFunction
    public final void clearFontCache() {
        DirectGPUFontRenderer.clearCache();
    }

    @LuaFunction
    public final void loadJPEGRegion(int displayId, String jpegBinaryData, int x, int y, int w, int h) throws LuaException {
        // Validation runs before the try block, so a nil string counts as 0 bytes and fails as
        // "data is empty", before getBytes could throw.
        validateStreamImage(jpegBinaryData == null ? 0L : jpegBinaryData.length(), w, h, "JPEG");
        try {
            // Lua strings carry raw bytes; ISO-8859-1 maps each char back to one byte.
            byte[] jpegData = jpegBinaryData.getBytes("ISO-8859-1");
            int globalId = getGlobalDisplayId(displayId);

            // The token ties the client acknowledgement to this call. The server-side decode runs
            // between sending and waiting, overlapping with client work.
            long ackToken = ImageLoadAckRegistry.newToken();
            // Send to GPU backend
            LoadJPEGPacket.sendJPEG(globalId, jpegData, x, y, w, h, ackToken);

            // Keep the server-side mirror buffer in sync.
            applyDecodedImageToServerBuffer(displayId, jpegData, x, y, w, h);

            settleAfterImageLoad(ackToken);
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            throw new LuaException("Failed to load JPEG: " + e.getMessage());
        }
    }

    /**
     * Decodes image data in-process and applies it to the DirectGPU display's
     * server-side buffer. Does NOT send any network packets.
     */
    private void applyDecodedImageToServerBuffer(int displayId, byte[] imageData, int x, int y, int w, int h) {
        try {
            DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
            if (display == null) return;
            // The image is decoded and scaled to exactly w x h, and only the "pixels" bytes are
            // written into the region. A null result or missing pixels leaves the buffer
            // unchanged.
            Map<String, Object> decoded = DirectGPUImageDecoder.decodeAndScaleImage(imageData, w, h);
            byte[] rgb = decoded == null ? null : (byte[]) decoded.get("pixels");
            if (rgb != null) {
                display.applyDecodedRegionSilently(rgb, x, y, w, h);
            }
        } catch (Exception e) {
            // Non-fatal: only the server-side buffer is left stale.
        }
    }

    @LuaFunction
    public final void loadJPEGRegionBytes(int displayId, String base64JpegData, int x, int y, int w, int h) throws LuaException {
        try {
            // Decode Base64 to bytes
            byte[] jpegData = Base64.getDecoder().decode(base64JpegData);
            validateStreamImage(jpegData.length, w, h, "JPEG");
            int globalId = getGlobalDisplayId(displayId);

            long ackToken = ImageLoadAckRegistry.newToken();
            // Send to GPU backend
            LoadJPEGPacket.sendJPEG(globalId, jpegData, x, y, w, h, ackToken);

            // Keep the server-side mirror buffer in sync.
            applyDecodedImageToServerBuffer(displayId, jpegData, x, y, w, h);

            settleAfterImageLoad(ackToken);
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            throw new LuaException("Failed to load JPEG: " + e.getMessage());
        }
    }
    
    @LuaFunction
    public final void loadJPEGFullscreen(int displayId, String base64JpegData) throws LuaException {
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
        if (display == null) throw new LuaException("Display not found");
        // The fullscreen form expects Base64 and covers the whole pixel area, from (0,0) to the
        // display's pixel size.
        loadJPEGRegionBytes(displayId, base64JpegData, 0, 0, display.getPixelWidth(), display.getPixelHeight());
    }

    /**
     * Checks run in order: dimensions, then an empty payload, then the byte cap, then the pixel
     * cap. The product is computed in long so that, for example, 70000x70000 does not overflow int
     * and slip under the limit.
     */
    private static void validateStreamImage(long bytes, int w, int h, String type) throws LuaException {
        if (w <= 0 || h <= 0) {
            throw new LuaException("Width and height must be positive");
        }
        if (bytes <= 0) {
            throw new LuaException(type + " data is empty");
        }
        if (bytes > MAX_STREAM_IMAGE_BYTES) {
            throw new LuaException(type + " exceeds max stream size of 128MB");
        }
        if ((long) w * h > MAX_STREAM_PIXELS) {
            throw new LuaException(type + " target resolution too large");
        }
    }
    
    @LuaFunction
    public final Map<String, Object> getRecommendedJPEGSettings(int targetWidth, int targetHeight) {
        Map<String, Object> settings = new HashMap<>();

        // Recommend quality based on resolution
        int quality;
        // Quality steps down with the pixel count: 1000x600 (600,000) gets 60, 640x480 (307,200)
        // gets 75, and 320x240 (76,800) gets 85.
        if (targetWidth * targetHeight > 500000) {
            quality = 60; // Lower quality for large images
        } else if (targetWidth * targetHeight > 200000) {
            quality = 75; // Medium quality
        } else {
            quality = 85; // High quality for small images
        }
        settings.put("quality", quality);

        // Recommended max packet size (100KB)
        settings.put("maxSize", 100000);

        settings.put("pixels", targetWidth * targetHeight);

        return settings;
    }
    
    @LuaFunction
    public final void clearJPEGCache() {
        DirectGPUMod.log("JPEG cache clear requested");
    }
    
    // Currently returns the data unchanged
    private byte[] optimizeJPEG(byte[] originalData, int targetW, int targetH) {
        return originalData;
    }
    
    @LuaFunction
    public final void preloadJPEGSequence(int displayId, Map<?, ?> jpegSequence) throws LuaException {
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
        if (display == null) throw new LuaException("Display not found");
        DirectGPUMod.log("Preloading JPEG sequence with " + jpegSequence.size() + " frames");
        throw new LuaException("JPEG sequence preloading not yet implemented");
    }
    
    @LuaFunction
    public final java.util.Map<String, Object> getJPEGNetworkStats() {
        java.util.Map<String, Object> stats = new java.util.HashMap<>();
        stats.put("totalBytesSent", 0L);
        stats.put("totalPacketsSent", 0);
        stats.put("cachedImages", 0);
        stats.put("averagePacketSize", 0);
        return stats;
    }

    // === Image Decoding Methods ===

    @LuaFunction
    public final Map<String, Object> decodeJPEG(String base64JpegData) throws LuaException {
        // Malformed Base64 and decoder failures alike are logged and reported as "Failed to decode
        // JPEG".
        try {
            byte[] jpegData = java.util.Base64.getDecoder().decode(base64JpegData);
            return DirectGPUImageDecoder.decodeJPEG(jpegData);
        } catch (Exception e) {
            DirectGPUMod.error("decodeJPEG error: " + e.getMessage());
            throw new LuaException("Failed to decode JPEG: " + e.getMessage());
        }
    }

    @LuaFunction
    public final Map<String, Object> decodeAndScaleJPEG(String base64JpegData, int targetWidth, int targetHeight)
            throws LuaException {
        try {
            byte[] jpegData = java.util.Base64.getDecoder().decode(base64JpegData);
            // Scaling to the target size happens inside DirectGPUImageDecoder, and its result map
            // goes back to Lua.
            return DirectGPUImageDecoder.decodeAndScaleJPEG(jpegData, targetWidth, targetHeight);
        } catch (Exception e) {
            DirectGPUMod.error("decodeAndScaleJPEG error: " + e.getMessage());
            throw new LuaException("Failed to decode and scale JPEG: " + e.getMessage());
        }
    }

    @LuaFunction
    public final Map<String, Object> getJPEGDimensions(String base64JpegData) throws LuaException {
        try {
            byte[] jpegData = java.util.Base64.getDecoder().decode(base64JpegData);
            // Only the dimension map comes back; no display is involved.
            return DirectGPUImageDecoder.getJPEGDimensions(jpegData);
        } catch (Exception e) {
            throw new LuaException("Failed to get JPEG dimensions: " + e.getMessage());
        }
    }

    @LuaFunction
    public final void loadPNGRegion(int displayId, String pngBinaryData, int x, int y, int w, int h) throws LuaException {
        // Same pipeline as loadJPEGRegion. The PNG bytes travel in the same LoadJPEGPacket, and
        // the server-side decode goes through the same decodeAndScaleImage call.
        validateStreamImage(pngBinaryData == null ? 0 : pngBinaryData.length(), w, h, "PNG");
        try {
            byte[] pngData = pngBinaryData.getBytes("ISO-8859-1");
            int globalId = getGlobalDisplayId(displayId);
            long ackToken = ImageLoadAckRegistry.newToken();
            LoadJPEGPacket.sendJPEG(globalId, pngData, x, y, w, h, ackToken);
            applyDecodedImageToServerBuffer(displayId, pngData, x, y, w, h);
            settleAfterImageLoad(ackToken);
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            throw new LuaException("Failed to load PNG: " + e.getMessage());
        }
    }

    @LuaFunction
    public final void loadPNGRegionBytes(int displayId, String base64PngData, int x, int y, int w, int h) throws LuaException {
        try {
            // Base64 variant: size limits apply to the decoded bytes, as in loadJPEGRegionBytes.
            byte[] pngData = java.util.Base64.getDecoder().decode(base64PngData);
            validateStreamImage(pngData.length, w, h, "PNG");
            int globalId = getGlobalDisplayId(displayId);
            long ackToken = ImageLoadAckRegistry.newToken();
            LoadJPEGPacket.sendJPEG(globalId, pngData, x, y, w, h, ackToken);
            applyDecodedImageToServerBuffer(displayId, pngData, x, y, w, h);
            settleAfterImageLoad(ackToken);
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            throw new LuaException("Failed to load PNG: " + e.getMessage());
        }
    }

    @LuaFunction
    public final void loadPNGFullscreen(int displayId, String base64PngData) throws LuaException {
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
        if (display == null) {
            throw new LuaException("Display not found");
        }
        // Fullscreen PNG goes through the Base64 region loader with the display's full pixel size.
        this.loadPNGRegionBytes(displayId, base64PngData, 0, 0, display.getPixelWidth(), display.getPixelHeight());
    }

    @LuaFunction
    public final Map<String, Object> decodePNG(String base64PngData) throws LuaException {
        try {
            // Same Base64 and error handling as decodeJPEG, using the PNG decoder.
            byte[] pngData = java.util.Base64.getDecoder().decode(base64PngData);
            return DirectGPUImageDecoder.decodePNG(pngData);
        } catch (Exception e) {
            DirectGPUMod.error("decodePNG error: " + e.getMessage());
            throw new LuaException("Failed to decode PNG: " + e.getMessage());
        }
    }

    @LuaFunction
    public final Map<String, Object> decodeAndScalePNG(String base64PngData, int targetWidth, int targetHeight)
            throws LuaException {
        try {
            byte[] pngData = java.util.Base64.getDecoder().decode(base64PngData);
            // The PNG bytes are scaled by DirectGPUImageDecoder and returned as a map.
            return DirectGPUImageDecoder.decodeAndScalePNG(pngData, targetWidth, targetHeight);
        } catch (Exception e) {
            DirectGPUMod.error("decodeAndScalePNG error: " + e.getMessage());
            throw new LuaException("Failed to decode and scale PNG: " + e.getMessage());
        }
    }

    @LuaFunction
    public final Map<String, Object> getPNGDimensions(String base64PngData) throws LuaException {
        try {
            // The header dimensions are read by DirectGPUImageDecoder.getPNGDimensions.
            byte[] pngData = java.util.Base64.getDecoder().decode(base64PngData);
            return DirectGPUImageDecoder.getPNGDimensions(pngData);
        } catch (Exception e) {
            throw new LuaException("Failed to get PNG dimensions: " + e.getMessage());
        }
    }

    /**
     * loadImageRegionBytes(displayId, base64Image, x, y, w, h)
     *
     * Accepts JPEG or PNG (format auto-detected from magic bytes).
     *
     * Pipeline:
     * 1. Dispatch the original bytes to clients, which decode and render them.
     * 2. Also decode on the server into the display's pixel buffer
     * so the screen looks correct when no clients are connected.
     *
     * @param displayId display ID
     * @param base64Image base64-encoded JPEG or PNG
     * @param x X offset on display
     * @param y Y offset on display
     * @param w target width in screen pixels
     * @param h target height in screen pixels
     */
    @LuaFunction
    public final void loadImageRegionBytes(int displayId, String base64Image, int x, int y, int w, int h) throws LuaException {
        if (w <= 0 || h <= 0) {
            throw new LuaException("Width and height must be positive");
        }
        try {
            byte[] imageData = java.util.Base64.getDecoder().decode(base64Image);

            // Detect format from magic bytes
            String format = DirectGPUImageDecoder.detectFormat(imageData);
            DirectGPUMod.log("loadImageRegionBytes: detected format = " + format + " (" + imageData.length + " bytes)");

            if (!format.equals("jpeg") && !format.equals("png")) {
                throw new LuaException("Unsupported image format '" + format + "' — only JPEG and PNG are supported");
            }

            // ── 1. Send raw compressed bytes to clients ────────────────
            int globalId = getGlobalDisplayId(displayId);
            DirectGPUMod.log("Sending JPEG/PNG/IMAGE to display (local:" + displayId + " global:" + globalId + ")");
            long ackToken = ImageLoadAckRegistry.newToken();
            LoadJPEGPacket.sendJPEG(globalId, imageData, x, y, w, h, ackToken);

            // ── 2. Also decode on the server so the display has correct pixels ────
            DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
            // Unlike applyDecodedImageToServerBuffer, this path writes with drawPixelBuffer, marks
            // the display dirty and calls flushUpdates(true). A null decode result lands in the
            // inner catch and is only logged.
            if (display != null) {
                try {
                    Map<String, Object> result = DirectGPUImageDecoder.decodeAndScaleImage(imageData, w, h);
                    byte[] pixels = (byte[]) result.get("pixels");
                    display.drawPixelBuffer(pixels, x, y, w, h);
                    display.markDirty();
                    display.flushUpdates(true);
                    DirectGPUMod.log(format.toUpperCase() + " decoded and rendered on server + sent to clients");
                } catch (Exception e) {
                    // Non-fatal: clients will render it themselves
                    DirectGPUMod.error("Server-side image decode failed: " + e.getMessage());
                }
            }
            settleAfterImageLoad(ackToken);
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            throw new LuaException("Failed to load image: " + e.getMessage());
        }
    }

    /**
     * loadImageFullscreen(displayId, base64Image)
     *
     * Convenience wrapper — stretches the image to fill the entire display.
     */
    @LuaFunction
    public final void loadImageFullscreen(int displayId, String base64Image) throws LuaException {
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
        if (display == null) {
            throw new LuaException("Display not found");
        }
        // Fills the display's full pixel size through loadImageRegionBytes, so the JPEG/PNG check
        // applies here as well.
        this.loadImageRegionBytes(displayId, base64Image, 0, 0,
                display.getPixelWidth(), display.getPixelHeight());
    }

    @LuaFunction
    public final Map<String, Object> decodeImage(String base64ImageData) throws LuaException {
        try {
            // Decoding is format-agnostic; DirectGPUImageDecoder.decodeImage chooses how to read
            // the bytes.
            byte[] imageData = java.util.Base64.getDecoder().decode(base64ImageData);
            return DirectGPUImageDecoder.decodeImage(imageData);
        } catch (Exception e) {
            DirectGPUMod.error("decodeImage error: " + e.getMessage());
            throw new LuaException("Failed to decode image: " + e.getMessage());
        }
    }

    @LuaFunction
    public final Map<String, Object> decodeAndScaleImage(String base64ImageData, int targetWidth, int targetHeight)
            throws LuaException {
        try {
            byte[] imageData = java.util.Base64.getDecoder().decode(base64ImageData);
            // The decoded image is scaled to targetWidth x targetHeight by DirectGPUImageDecoder.
            return DirectGPUImageDecoder.decodeAndScaleImage(imageData, targetWidth, targetHeight);
        } catch (Exception e) {
            DirectGPUMod.error("decodeAndScaleImage error: " + e.getMessage());
            throw new LuaException("Failed to decode and scale image: " + e.getMessage());
        }
    }

    @LuaFunction
    public final Map<String, Object> getImageDimensions(String base64ImageData) throws LuaException {
        try {
            byte[] imageData = java.util.Base64.getDecoder().decode(base64ImageData);
            // Returns the dimension map that DirectGPUImageDecoder.getImageDimensions reads from
            // the bytes.
            return DirectGPUImageDecoder.getImageDimensions(imageData);
        } catch (Exception e) {
            throw new LuaException("Failed to get image dimensions: " + e.getMessage());
        }
    }

    @LuaFunction
    public final String detectImageFormat(String base64ImageData) throws LuaException {
        try {
            byte[] imageData = java.util.Base64.getDecoder().decode(base64ImageData);
            // Returns the same format string that loadImageRegionBytes checks against "jpeg" and
            // "png".
            return DirectGPUImageDecoder.detectFormat(imageData);
        } catch (Exception e) {
            throw new LuaException("Failed to detect image format: " + e.getMessage());
        }
    }

    @LuaFunction
    public final Map<String, Object> compressWithDict(String base64Data) throws LuaException {
        try {
            // Input is Base64; the dictionary's result map is returned unchanged.
            byte[] data = java.util.Base64.getDecoder().decode(base64Data);
            return DirectGPUDictionary.compressWithDict(data);
        } catch (Exception e) {
            throw new LuaException("Failed to compress with dictionary: " + e.getMessage());
        }
    }

    @LuaFunction
    public final String decompressFromDict(Map<?, ?> hashMap) throws LuaException {
        try {
            // Keys 1..size are read as Double, the form Lua numbers take. A missing entry becomes
            // hash 0, and a non-numeric value raises a cast error that is wrapped. {12, 34}
            // becomes [12, 34], and the decompressed bytes are returned as Base64.
            long[] hashes = new long[hashMap.size()];
            for (int i = 0; i < hashes.length; i++) {
                Number value = (Number) hashMap.get((double) (i + 1));
                hashes[i] = value != null ? value.longValue() : 0;
            }
            byte[] result = DirectGPUDictionary.decompressFromDict(hashes);
            return java.util.Base64.getEncoder().encodeToString(result);
        } catch (Exception e) {
            throw new LuaException("Failed to decompress from dictionary: " + e.getMessage());
        }
    }

    @LuaFunction
    public final boolean hasChunk(long hash) {
        // Reports whether DirectGPUDictionary holds a chunk under this hash.
        return DirectGPUDictionary.hasChunk(hash);
    }

    @LuaFunction
    public final String getChunk(long hash) throws LuaException {
        // A missing chunk is an error naming the hash; a found chunk is returned as Base64.
        byte[] chunk = DirectGPUDictionary.getChunk(hash);
        if (chunk == null) {
            throw new LuaException("Chunk not found: " + hash);
        }
        return java.util.Base64.getEncoder().encodeToString(chunk);
    }

    @LuaFunction
    public final Map<String, Object> getDictionaryStats() {
        // Statistics map from DirectGPUDictionary, returned without changes.
        return DirectGPUDictionary.getStats();
    }

    @LuaFunction
    public final void clearDictionary() {
        DirectGPUDictionary.clear();
    }

    @LuaFunction
    public final Map<String, Object> pollEvent(int displayId) throws LuaException {
        // Events are read from the display this block owns; the map returned is whatever
        // pollMouseEvent yields.
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
        if (display == null) {
            throw new LuaException("No display with ID " + displayId + " exists");
        }
        return display.pollMouseEvent();
    }

    @LuaFunction
    public final boolean hasEvents(int displayId) throws LuaException {
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
        if (display == null) {
            throw new LuaException("No display with ID " + displayId + " exists");
        }
        // Queries the display's mouse-event queue without removing anything.
        return display.hasMouseEvents();
    }

    @LuaFunction
    public final void clearEvents(int displayId) throws LuaException {
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
        if (display == null) {
            throw new LuaException("No display with ID " + displayId + " exists");
        }
        // Empties that display's mouse-event queue.
        display.clearMouseEvents();
    }

    // ===== 3D CAMERA METHODS =====

    @LuaFunction
    public final Map<String, Object> setupCamera(int displayId, double fov, double near, double far)
        throws LuaException {
        // The "not found" Lua error thrown inside is also caught by catch Exception, so Lua sees
        // "Failed to setup camera: Display N not found".
        try {
            int globalDisplayId = DirectGPUBlockScopedManager.getGlobalId(pos, world, displayId);
            if (globalDisplayId == -1) {
                throw new LuaException("Display " + displayId + " not found");
            }
            return DirectGPU3DRenderer.setupCamera(globalDisplayId, fov, near, far);
        } catch (Exception e) {
            throw new LuaException("Failed to setup camera: " + e.getMessage());
        }
    }

    @LuaFunction
    public final void setCameraPosition(int displayId, double x, double y, double z) throws LuaException {
        try {
            // Camera state is keyed by the global id inside DirectGPU3DRenderer; the same id check
            // and wrapping apply as in setupCamera.
            int globalDisplayId = DirectGPUBlockScopedManager.getGlobalId(pos, world, displayId);
            if (globalDisplayId == -1) {
                throw new LuaException("Display " + displayId + " not found");
            }
            DirectGPU3DRenderer.setCameraPosition(globalDisplayId, x, y, z);
        } catch (Exception e) {
            throw new LuaException("Failed to set camera position: " + e.getMessage());
        }
    }

    @LuaFunction
    public final void setCameraRotation(int displayId, double pitch, double yaw, double roll) throws LuaException {
        try {
            // pitch, yaw and roll are forwarded unchanged; DirectGPU3DRenderer decides their
            // units.
            int globalDisplayId = DirectGPUBlockScopedManager.getGlobalId(pos, world, displayId);
            if (globalDisplayId == -1) {
                throw new LuaException("Display " + displayId + " not found");
            }
            DirectGPU3DRenderer.setCameraRotation(globalDisplayId, pitch, yaw, roll);
        } catch (Exception e) {
            throw new LuaException("Failed to set camera rotation: " + e.getMessage());
        }
    }

    @LuaFunction
    public final void lookAt(int displayId, double targetX, double targetY, double targetZ) throws LuaException {
        try {
            // Points the display's camera at the target coordinates.
            int globalDisplayId = DirectGPUBlockScopedManager.getGlobalId(pos, world, displayId);
            if (globalDisplayId == -1) {
                throw new LuaException("Display " + displayId + " not found");
            }
            DirectGPU3DRenderer.lookAt(globalDisplayId, targetX, targetY, targetZ);
        } catch (Exception e) {
            throw new LuaException("Failed to set lookAt: " + e.getMessage());
        }
    }

    @LuaFunction
    public final Map<String, Object> getCameraInfo(int displayId) throws LuaException {
        try {
            // Returns the renderer's camera map for this display.
            int globalDisplayId = DirectGPUBlockScopedManager.getGlobalId(pos, world, displayId);
            if (globalDisplayId == -1) {
                throw new LuaException("Display " + displayId + " not found");
            }
            return DirectGPU3DRenderer.getCameraInfo(globalDisplayId);
        } catch (Exception e) {
            throw new LuaException("Failed to get camera info: " + e.getMessage());
        }
    }

    @LuaFunction
    public final void clearZBuffer(int displayId) throws LuaException {
        // No try block here: the "not found" error reaches Lua without a prefix.
        int globalDisplayId = DirectGPUBlockScopedManager.getGlobalId(pos, world, displayId);
        if (globalDisplayId == -1) {
            throw new LuaException("Display " + displayId + " not found");
        }
        DirectGPU3DRenderer.clearZBuffer(globalDisplayId);
    }

    // ===== 3D CUBE DRAWING =====

    @LuaFunction
    public final void drawCube(int displayId, double x, double y, double z, double size, double rotX, double rotY, 
        double rotZ, int r, int g, int b) throws LuaException {
        try {
            // The position, size, Euler rotation and colour are forwarded to DirectGPU3DRenderer
            // for this display.
            int globalDisplayId = DirectGPUBlockScopedManager.getGlobalId(pos, world, displayId);
            if (globalDisplayId == -1) {
                throw new LuaException("Display " + displayId + " not found");
            }
            DirectGPU3DRenderer.drawCube(globalDisplayId, x, y, z, size, rotX, rotY, rotZ, r, g, b);
        } catch (Exception e) {
            throw new LuaException("Failed to draw cube: " + e.getMessage());
        }
    }

    @LuaFunction
    public final void drawSphere(int displayId, double x, double y, double z, double radius, int segments, int r, int g, int b, Object textureNameObj) throws LuaException {
        try {
            // A texture name is only used when the last argument is a string; anything else, such
            // as nil, passes null.
            String textureName = textureNameObj instanceof String ? (String) textureNameObj : null;
            DirectGPU3DRenderer.drawSphere(getGlobalDisplayId(displayId), x, y, z, radius, segments, r, g, b, textureName);
        } catch (Exception e) {
            throw new LuaException("Failed to draw sphere: " + e.getMessage());
        }
    }

    @LuaFunction
    public final void drawPyramid(int displayId, double x, double y, double z, double size, double rotX, double rotY, double rotZ,
        int r, int g, int b) throws LuaException {
        try {
            // Same validation and wrapping as drawCube, with the pyramid primitive.
            int globalDisplayId = DirectGPUBlockScopedManager.getGlobalId(pos, world, displayId);
            if (globalDisplayId == -1) {
                throw new LuaException("Display " + displayId + " not found");
            }
            DirectGPU3DRenderer.drawPyramid(globalDisplayId, x, y, z, size, rotX, rotY, rotZ, r, g, b);
        } catch (Exception e) {
            throw new LuaException("Failed to draw pyramid: " + e.getMessage());
        }
    }

    @LuaFunction
    public final void clear3D(int displayId) throws LuaException {
        // Unwrapped like clearZBuffer: an unknown display raises a plain "not found" error.
        int globalDisplayId = DirectGPUBlockScopedManager.getGlobalId(pos, world, displayId);
        if (globalDisplayId == -1) {
            throw new LuaException("Display " + displayId + " not found");
        }
        DirectGPU3DRenderer.clear3D(globalDisplayId);
    }

    // ===== 3D MODEL METHODS =====

    @LuaFunction
    public final int load3DModel(String objData) throws LuaException {
        try {
            // Models are not tied to a display. The renderer returns an id that draw3DModel and
            // draw3DModelTextured take.
            return DirectGPU3DRenderer.loadModel(objData);
        } catch (Exception e) {
            throw new LuaException("Failed to load 3D model: " + e.getMessage());
        }
    }

    @LuaFunction
    public final int load3DModelFromBytes(String base64ObjData) throws LuaException {
        try {
            // The Base64 payload is decoded as UTF-8 text and then parsed like load3DModel.
            byte[] objData = java.util.Base64.getDecoder().decode(base64ObjData);
            String objString = new String(objData, "UTF-8");
            return DirectGPU3DRenderer.loadModel(objString);
        } catch (Exception e) {
            throw new LuaException("Failed to load 3D model: " + e.getMessage());
        }
    }

    /**
     * Parsed optional rotation. When present is false the caller uses the Euler-only renderer
     * overload. absent() carries the identity quaternion (0, 0, 0, 1).
     */
    private static class QuaternionArgs {
        final boolean present;
        final double x, y, z, w;

        QuaternionArgs(boolean present, double x, double y, double z, double w) {
            this.present = present;
            this.x = x;
            this.y = y;
            this.z = z;
            this.w = w;
        }

        static QuaternionArgs absent() {
            return new QuaternionArgs(false, 0, 0, 0, 1);
        }
    }

    private static QuaternionArgs parseOptionalQuaternion(IArguments args, int startIndex, String methodName)
        throws LuaException {
        // The number of trailing arguments decides the form: 0 means none, 1 must be a table, 4
        // are the components, and 2, 3 or 5 or more are rejected. For example, draw3DModel with 13
        // arguments has one extra, which must be a quaternion table.
        int extra = args.count() - startIndex;
        if (extra <= 0) {
            return QuaternionArgs.absent();
        }

        if (extra == 1) {
            Object value = args.get(startIndex);
            if (value instanceof Map<?, ?> table) {
                return parseQuaternionTable(table, methodName);
            }
            throw new LuaException(methodName + ": optional quaternion must be qx, qy, qz, qw or a quaternion table");
        }

        if (extra == 4) {
            return makeQuaternionArgs(
                args.getDouble(startIndex),
                args.getDouble(startIndex + 1),
                args.getDouble(startIndex + 2),
                args.getDouble(startIndex + 3),
                methodName
            );
        }

        throw new LuaException(methodName + ": expected no quaternion, a single quaternion table, or four quaternion components qx, qy, qz, qw");
    }

    private static QuaternionArgs parseQuaternionTable(Map<?, ?> table, String methodName) throws LuaException {
        // The vector part may sit under "v", "vector" or "imaginary". Without it, x, y and z come
        // from the top level by name or from indices 1-3. So {0,0,0,1} and {v={0,0,1}, a=0} are
        // both accepted.
        Object vectorValue = getField(table, "v", "vector", "imaginary");

        Double x, y, z;
        if (vectorValue instanceof Map<?, ?> vectorTable) {
            x = getNumberField(vectorTable, 1, "x", "qx");
            y = getNumberField(vectorTable, 2, "y", "qy");
            z = getNumberField(vectorTable, 3, "z", "qz");
        } else {
            x = getNumberField(table, 1, "x", "qx");
            y = getNumberField(table, 2, "y", "qy");
            z = getNumberField(table, 3, "z", "qz");
        }

        // w is always read from the outer table: "w", "qw", "a" or "real", or index 4 as a
        // fallback.
        Double w = getNumberField(table, 4, "w", "qw", "a", "real");
        if (x == null || y == null || z == null || w == null) {
            throw new LuaException(methodName + ": quaternion table must be either {x,y,z,w} or Advanced Math style {v={x,y,z}, a=w}");
        }
        return makeQuaternionArgs(x, y, z, w, methodName);
    }

    private static QuaternionArgs makeQuaternionArgs(double x, double y, double z, double w, String methodName)
        throws LuaException {
        // Components are checked for finiteness. A squared length below 1e-18, meaning a length
        // below 1e-9, is rejected. The quaternion is not normalized here.
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z) || !Double.isFinite(w)) {
            throw new LuaException(methodName + ": quaternion components must be finite numbers");
        }
        double lengthSquared = x * x + y * y + z * z + w * w;
        if (lengthSquared < 1.0e-18) {
            throw new LuaException(methodName + ": quaternion must not be zero-length");
        }
        return new QuaternionArgs(true, x, y, z, w);
    }

    /**
     * Returns the value of the first listed name that exists as a key, even when that value is nil
     * on the Lua side.
     */
    private static Object getField(Map<?, ?> table, String... names) {
        for (String name : names) {
            if (table.containsKey(name)) {
                return table.get(name);
            }
        }
        return null;
    }

    /**
     * Named keys win, but only when they hold a Number. The entry scan then matches any numeric
     * key within 1e-9 of the index, so Double 2.0 and Integer 2 both match index 2.
     */
    private static Double getNumberField(Map<?, ?> table, int numericIndex, String... names) {
        for (String name : names) {
            Object value = table.get(name);
            if (value instanceof Number number) {
                return number.doubleValue();
            }
        }

        for (Map.Entry<?, ?> entry : table.entrySet()) {
            Object key = entry.getKey();
            if (key instanceof Number numberKey && Math.abs(numberKey.doubleValue() - numericIndex) < 1.0e-9) {
                Object value = entry.getValue();
                if (value instanceof Number numberValue) {
                    return numberValue.doubleValue();
                }
            }
        }

        return null;
    }

    @LuaFunction
    public final void draw3DModel(IArguments args) throws LuaException {
        String methodName = "draw3DModel";
        // The first 12 arguments are required. The quaternion is parsed outside the try block, so
        // its errors keep their own message; renderer errors get the "Failed to draw 3D model"
        // prefix.
        if (args.count() < 12) {
            throw new LuaException(methodName + ": expected at least 12 arguments");
        }

        int displayId = args.getInt(0);
        int modelId = args.getInt(1);
        double x = args.getDouble(2);
        double y = args.getDouble(3);
        double z = args.getDouble(4);
        double rotX = args.getDouble(5);
        double rotY = args.getDouble(6);
        double rotZ = args.getDouble(7);
        double scale = args.getDouble(8);
        int r = args.getInt(9);
        int g = args.getInt(10);
        int b = args.getInt(11);

        QuaternionArgs quaternion = parseOptionalQuaternion(args, 12, methodName);

        try {
            if (quaternion.present) {
                DirectGPU3DRenderer.drawModel(
                    getGlobalDisplayId(displayId),
                    modelId,
                    x, y, z,
                    rotX, rotY, rotZ,
                    scale,
                    r, g, b,
                    quaternion.x, quaternion.y, quaternion.z, quaternion.w
                );
            } else {
                DirectGPU3DRenderer.drawModel(
                    getGlobalDisplayId(displayId),
                    modelId,
                    x, y, z,
                    rotX, rotY, rotZ,
                    scale,
                    r, g, b
                );
            }
        } catch (Exception e) {
            throw new LuaException("Failed to draw 3D model: " + e.getMessage());
        }
    }

    @LuaFunction
    public final boolean unload3DModel(int modelId) {
        // Returns the renderer's result as a boolean for Lua.
        return DirectGPU3DRenderer.unloadModel(modelId);
    }

    @LuaFunction
    public final Map<String, Object> get3DModelInfo(int modelId) throws LuaException {
        // A null map from the renderer becomes a Lua error naming the model.
        Map<String, Object> info = DirectGPU3DRenderer.getModelInfo(modelId);
        if (info == null) {
            throw new LuaException("Model " + modelId + " not found");
        }
        return info;
    }

    @LuaFunction
    public final void clearAll3DModels() {
        // Forwards to DirectGPU3DRenderer.clearAllModels; models are not scoped to this block.
        DirectGPU3DRenderer.clearAllModels();
    }

    // ==================== Monitor Detection ====================
    private static class MonitorCandidate {
        /**
         * Pairs a surface with its distance from this block, so candidates can be sorted nearest
         * first.
         */
        final MonitorInfo info;
        final double distance;

        MonitorCandidate(MonitorInfo info, double distance) {
            this.info = info;
            this.distance = distance;
        }
    }

    @LuaFunction
    public final Map<String, Object> getWorldInfo() throws LuaException {
        try {
            if (world == null) throw new LuaException("World not available");

            HashMap<String, Object> info = new HashMap<>();
            
            // Time information
            long worldTime = world.getDayTime();
            // Day time is the world tick modulo 24000, and the clock is shifted by 6 hours. Tick 0
            // shows 06:00, 13500 shows 19:30 and 18000 shows 00:00. Day is any value below 12000.
            long dayTime = worldTime % 24000;
            
            info.put("worldTime", worldTime);
            info.put("dayTime", dayTime);
            info.put("isDay", dayTime < 12000);
            info.put("isNight", dayTime >= 12000);
            
            // Calculate time of day (HH:MM)
            int hours = (int)((dayTime / 1000 + 6) % 24);
            // The remaining ticks of the hour scale to minutes: 500 ticks gives 30 minutes.
            int minutes = (int)((dayTime % 1000) * 60 / 1000);
            info.put("timeOfDay", String.format("%02d:%02d", hours, minutes));
            
            // Weather information
            info.put("isRaining", world.isRaining());
            info.put("isThundering", world.isThundering());
            info.put("rainLevel", world.getRainLevel(1.0f));
            info.put("thunderLevel", world.getThunderLevel(1.0f));
            
            // Moon phase (0-7, where 0 is full moon)
            info.put("moonPhase", world.getMoonPhase());
            String[] moonPhases = {"Full Moon", "Waning Gibbous", "Last Quarter", "Waning Crescent", 
                                  "New Moon", "Waxing Crescent", "First Quarter", "Waxing Gibbous"};
            // The phase from the world (0-7) indexes the name table directly, with 0 being "Full
            // Moon".
            info.put("moonPhaseName", moonPhases[world.getMoonPhase()]);
            
            // Dimension info
            String dimensionKey = world.dimension().location().toString();
            info.put("dimension", dimensionKey);
            // The dimension id is compared against the three vanilla ids, so modded dimensions
            // report false for all three flags.
            info.put("isOverworld", dimensionKey.equals("minecraft:overworld"));
            info.put("isNether", dimensionKey.equals("minecraft:the_nether"));
            info.put("isEnd", dimensionKey.equals("minecraft:the_end"));
            
            // Difficulty
            info.put("difficulty", world.getDifficulty().toString().toLowerCase());
            info.put("difficultyLocked", world.getLevelData().isDifficultyLocked());
            
            // Game rules
            info.put("doDaylightCycle", world.getGameRules().getBoolean(GameRules.RULE_DAYLIGHT));
            info.put("doWeatherCycle", world.getGameRules().getBoolean(GameRules.RULE_WEATHER_CYCLE));
            info.put("doMobSpawning", world.getGameRules().getBoolean(GameRules.RULE_DOMOBSPAWNING));
            
            return info;
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            throw new LuaException("Failed to get world info: " + e.getMessage());
        }
    }
    
    @LuaFunction
    public final Map<String, Object> getWeather() throws LuaException {
        try {
            if (world == null) throw new LuaException("World not available");

            HashMap<String, Object> weather = new HashMap<>();
            
            weather.put("isRaining", world.isRaining());
            weather.put("isThundering", world.isThundering());
            weather.put("rainLevel", world.getRainLevel(1.0f));
            weather.put("thunderLevel", world.getThunderLevel(1.0f));
            
            // Simple weather state string
            String state = "clear";
            // Thunder takes priority over rain when both are reported, so the state string holds a
            // single word.
            if (world.isThundering()) {
                state = "thundering";
            } else if (world.isRaining()) {
                state = "raining";
            }
            weather.put("state", state);
            
            return weather;
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            throw new LuaException("Failed to get weather: " + e.getMessage());
        }
    }
    
    @LuaFunction
    public final Map<String, Object> getTimeInfo() throws LuaException {
        try {
            if (world == null) throw new LuaException("World not available");

            HashMap<String, Object> timeInfo = new HashMap<>();
            
            long worldTime = world.getDayTime();
            long dayTime = worldTime % 24000;
            // dayCount is whole 24000-tick days. World time 50000 gives day 2 with dayTime 2000,
            // which displays as 08:00.
            long dayCount = worldTime / 24000;
            
            timeInfo.put("worldTime", worldTime);
            timeInfo.put("dayTime", dayTime);
            timeInfo.put("dayCount", dayCount);
            timeInfo.put("isDay", dayTime < 12000);
            timeInfo.put("isNight", dayTime >= 12000);
            
            // Time of day calculation
            int hours = (int)((dayTime / 1000 + 6) % 24);
            int minutes = (int)((dayTime % 1000) * 60 / 1000);
            timeInfo.put("hours", hours);
            timeInfo.put("minutes", minutes);
            timeInfo.put("timeString", String.format("%02d:%02d", hours, minutes));
            
            return timeInfo;
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            throw new LuaException("Failed to get time info: " + e.getMessage());
        }
    }
    
    /**
     * Get moon phase information.
     * 
     * @return Moon phase details lua[[local moon = gpu.getMoonInfo()
     * print("Moon phase: " .. moon.phaseName)
     * if moon.phase == 0 then
     *   print("It's a full moon!")
     * end]]lua
     */
    @LuaFunction
    public final Map<String, Object> getMoonInfo() throws LuaException {
        try {
            if (world == null) throw new LuaException("World not available");

            HashMap<String, Object> moonInfo = new HashMap<>();
            
            int moonPhase = world.getMoonPhase();
            moonInfo.put("phase", moonPhase);
            
            String[] moonPhaseNames = {
                "Full Moon", "Waning Gibbous", "Last Quarter", "Waning Crescent",
                "New Moon", "Waxing Crescent", "First Quarter", "Waxing Gibbous"
            };
            moonInfo.put("phaseName", moonPhaseNames[moonPhase]);
            
            // Calculate moon brightness (approximate)
            float brightness = 0.25f + (moonPhase == 0 ? 0.75f : 0.0f);
            moonInfo.put("brightness", brightness);
            
            return moonInfo;
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            throw new LuaException("Failed to get moon info: " + e.getMessage());
        }
    }
    
    /**
     * Get current dimension information.
     * 
     * @return Current dimension ID
     * 
     * @cc.example lua[[local dimension = gpu.getDimension()
     * print("Current dimension: " .. dimension)
     * -- Returns: "minecraft:overworld", "minecraft:the_nether", or "minecraft:the_end"]]lua
     */
    @LuaFunction
    public final String getDimension() throws LuaException {
        try {
            if (world == null) throw new LuaException("World not available");
            // The same id string that getWorldInfo reports as "dimension".
            return world.dimension().location().toString();
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            throw new LuaException("Failed to get dimension: " + e.getMessage());
        }
    }
    
    /**
     * Get biome information at a position.
     * 
     * @param x X coordinate
     * @param y Y coordinate
     * @param z Z coordinate
     * @return Biome information
     * 
     * @cc.example lua[[local biome = gpu.getBiomeAt(100, 64, 200)
     * print("Biome: " .. biome.name)
     * print("Temperature: " .. biome.temperature)
     * print("Has rainfall: " .. tostring(biome.hasPrecipitation))]]lua
     */
    @LuaFunction
    public final Map<String, Object> getBiomeAt(int x, int y, int z) throws LuaException {
        try {
            if (world == null) throw new LuaException("World not available");

            BlockPos blockPos = new BlockPos(x, y, z);
            Biome biome = world.getBiome(blockPos).value();
            
            HashMap<String, Object> biomeInfo = new HashMap<>();
            
            // Registry name of the biome
            ResourceLocation biomeKey = 
                world.registryAccess().registryOrThrow(Registries.BIOME)
                .getKey(biome);
            if (biomeKey != null) {
                biomeInfo.put("name", biomeKey.toString());
            } else {
                biomeInfo.put("name", "unknown");
            }
            
            biomeInfo.put("temperature", biome.getBaseTemperature());
            biomeInfo.put("hasPrecipitation", biome.hasPrecipitation());
            
            // Precipitation type only when the biome has precipitation
            if (biome.hasPrecipitation()) {
                // For biomes with precipitation, the type comes from getPrecipitationAt at this
                // exact position as a lowercased enum name; otherwise it is "none".
                biomeInfo.put("precipitationType", biome.getPrecipitationAt(blockPos).toString().toLowerCase());
            } else {
                biomeInfo.put("precipitationType", "none");
            }
            
            return biomeInfo;
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            throw new LuaException("Failed to get biome info: " + e.getMessage());
        }
    }
    
    /**
     * Set calibration mode for triangle coordinate calibration.
     * 
     * @param enabled True to enable calibration mode
     * @param divisor Calibration divisor (must be greater than 0)
     * @param subtract Calibration subtract value
     * 
     * @cc.example lua[[gpu.setCalibrationMode(true, 1.5, 0)
     * gpu.drawTriangle(id, 0, 0, 64, 0, 32, 64, "white")
     * 
     * -- Adjust triangle positions based on visual feedback
     * gpu.setCalibrationMode(false, 1.5, 0)]]lua
     */
    @LuaFunction
    public final void setCalibrationMode(boolean enabled, double divisor, double subtract) throws LuaException {
        // A non-positive divisor is rejected before the renderer's calibration state is changed.
        if (divisor <= 0) throw new LuaException("Divisor must be greater than 0");
        DirectGPURenderer.setCalibrationMode(enabled, divisor, subtract);
    }
    
    /**
     * Get current calibration values.
     * 
     * @return Current calibration settings
     * 
     * @cc.example lua[[local cal = gpu.getCalibrationValues()
     * print("Calibration enabled: " .. tostring(cal.enabled))
     * print("Divisor: " .. cal.divisor)
     * print("Subtract: " .. cal.subtract)]]lua
     */
    @LuaFunction
    public final Map<String, Object> getCalibrationValues() {
        double[] values = DirectGPURenderer.getCalibrationValues();
        Map<String, Object> result = new HashMap<>();
        // The array order is enabled flag, divisor, subtract. The flag is read as true when the
        // value is positive.
        result.put("enabled", values[0] > 0);
        result.put("divisor", values[1]);
        result.put("subtract", values[2]);
        return result;
    }
    
    /**
     * Auto-detect a monitor.
     * If a peripheral name is supplied, DirectGPU uses that exact Computer Craft
     * peripheral instead of guessing by nearest block; otherwise the nearest
     * monitor block within 16 blocks is used.
     * 
     * @param args Optional arguments: [monitorPeripheralName]
     * @return For a peripheral name: three values x, y, z.
     *         Without a peripheral name: x, y, z, width, height, facing and distance in a map.
     * 
     * @cc.example lua[[local x, y, z = gpu.autoDetectMonitor("monitor_0")
     * print("Monitor at:", x, y, z)
     * 
     * -- Or get the full info table of the nearest monitor
     * local info = gpu.autoDetectMonitor()
     * print("Found monitor at:", info.x, info.y, info.z)]]lua
     */
    @LuaFunction
    public final MethodResult autoDetectMonitor(IArguments args) throws LuaException {
        // An empty first string counts as no name. A named lookup returns three values x, y, z;
        // the nearest-monitor search returns a single table that includes the distance.
        if (args.count() > 0 && !args.getString(0).isEmpty()) {
            MonitorInfo namedInfo = detectNamedMonitor(args.getString(0));
            if (namedInfo != null) {
                lastDetectedMonitorInfo = namedInfo;
                return MethodResult.of(namedInfo.x, namedInfo.y, namedInfo.z);
            }
            throw new LuaException("Monitor peripheral not found: " + args.getString(0) + ". Available monitors: " + availableMonitorNames());
        }
        // The unnamed path only scans blocks within 16 and does not consult the computer's
        // peripherals.
        MonitorInfo direct = detectNearestPhysicalMonitorInfo(AUTO_DETECT_MONITOR_RADIUS_BLOCKS);
        if (direct != null) {
            lastDetectedMonitorInfo = direct;
            return MethodResult.of(monitorInfoToMap(direct, 1, monitorDistance(direct)));
        }
        throw new LuaException("No monitor found within 16 blocks");
    }
    
    @LuaFunction
    public final Map<String, Object> autoDetectMonitorInfo(IArguments args) throws LuaException {
        MonitorInfo info;
        // Same resolution as autoDetectMonitor, but the result is always a table, with index 1 and
        // the distance.
        if (args.count() > 0 && !args.getString(0).isEmpty()) {
            info = detectNamedMonitor(args.getString(0));
            if (info == null) {
                throw new LuaException("Monitor peripheral not found: " + args.getString(0) + ". Available monitors: " + availableMonitorNames());
            }
        } else {
            info = detectNearestPhysicalMonitorInfo(AUTO_DETECT_MONITOR_RADIUS_BLOCKS);
            if (info == null) {
                throw new LuaException("No monitor found within 16 blocks");
            }
        }
        lastDetectedMonitorInfo = info;
        return monitorInfoToMap(info, 1, monitorDistance(info));
    }
    
    /**
     * Auto-detect multiple monitors and return their properties.
     * 
     * @param args Optional maximum number of monitors to detect (default: 4)
     * @return Table of detected monitors with their properties
     * 
     * @cc.example lua[[local monitors = gpu.autoDetectMonitors(4)
     * print("Found " .. monitors.count .. " monitors")
     * 
     * for i, mon in ipairs(monitors.monitors) do
     *   print(string.format("Monitor %d: %dx%d at (%d,%d,%d) facing %s", 
     *     i, mon.width, mon.height, mon.x, mon.y, mon.z, mon.facing))
     * end]]lua
     */
    @LuaFunction
    public final Map<String, Object> autoDetectMonitors(IArguments args) throws LuaException {
        // Defaults to 4; autoDetectMonitorsInternal clamps the count to 1..4.
        int maxCount = args.optInt(0, 4);
        return autoDetectMonitorsInternal(maxCount);
    }

    /**
     * Key 1 of the sorted result is the closest surface. get(1) matches because the map is keyed
     * by boxed Integer values.
     */
    private MonitorInfo detectNearestMonitorInfo(int maxCount) throws LuaException {
        Map<String, Object> all = autoDetectMonitorsInternal(maxCount);
        Map<?, ?> monitors = (Map<?, ?>) all.get("monitors");
        if (monitors == null || monitors.isEmpty()) return null;

        Map<String, Object> first = (Map<String, Object>) monitors.get(1);
        if (first == null) return null;

        return monitorInfoFromMap(first);
    }

    /**
     * Tests every position inside a sphere; radius 16 visits 33^3 = 35,937 offsets before the
     * sphere filter. Each block of one surface resolves to the same origin, size and facing key,
     * so the surface is measured once. Ties keep the first one found.
     */
    private MonitorInfo detectNearestPhysicalMonitorInfo(int radius) {
        MonitorInfo nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        Set<String> seen = new HashSet<>();
        int cappedRadius = Math.max(1, radius);
        for (int dx = -cappedRadius; dx <= cappedRadius; dx++) {
            for (int dy = -cappedRadius; dy <= cappedRadius; dy++) {
                for (int dz = -cappedRadius; dz <= cappedRadius; dz++) {
                    if (dx * dx + dy * dy + dz * dz > cappedRadius * cappedRadius) continue;

                    BlockPos checkPos = pos.offset(dx, dy, dz);
                    if (!isMonitorBlock(checkPos)) continue;

                    MonitorInfo info = detectMonitorSize(checkPos);
                    if (info.width <= 0 || info.height <= 0) continue;

                    String key = info.x + ":" + info.y + ":" + info.z + ":" + info.width + ":" + info.height + ":" + info.facing;
                    if (!seen.add(key)) continue;

                    // Distance is measured to the surface origin, not to the block that was hit,
                    // so a large monitor counts as near or far according to its origin corner.
                    double distance = monitorDistance(info);
                    if (nearest == null || distance < nearestDistance) {
                        nearest = info;
                        nearestDistance = distance;
                    }
                }
            }
        }
        return nearest;
    }

    private MonitorInfo detectSingleMonitorInfo(int maxCount) throws LuaException {
        Map<String, Object> all = autoDetectMonitorsInternal(maxCount);
        Map<?, ?> monitors = (Map<?, ?>) all.get("monitors");
        int count = all.get("count") instanceof Number number ? number.intValue() : (monitors == null ? 0 : monitors.size());
        if (monitors == null || monitors.isEmpty() || count <= 0) {
            throw new LuaException("No monitor found within 32 blocks");
        }
        if (count > 1) {
            throw new LuaException("Multiple monitors found: " + availableMonitorNames()
                + ". Use exact side/name, for example gpu.autoDetectMonitor(\"top\") or gpu.autoDetectMonitor(\"monitor_0\")");
        }

        Map<String, Object> first = (Map<String, Object>) monitors.get(1);
        if (first == null) throw new LuaException("No monitor found within 32 blocks");

        return monitorInfoFromMap(first);
    }

    /**
     * Inverse of monitorInfoToMap: the name and networkReachable survive the round trip. A missing
     * coordinate key would throw when the value is unboxed.
     */
    private MonitorInfo monitorInfoFromMap(Map<String, Object> map) {
        return new MonitorInfo(
            ((Number) map.get("x")).intValue(),
            ((Number) map.get("y")).intValue(),
            ((Number) map.get("z")).intValue(),
            ((Number) map.get("width")).intValue(),
            ((Number) map.get("height")).intValue(),
            (String) map.get("facing"),
            map.containsKey("name") ? String.valueOf(map.get("name")) : null,
            Boolean.TRUE.equals(map.get("networkReachable"))
        );
    }

    /**
     * A non-empty string first argument selects a named monitor; otherwise the nearest of up to
     * four surfaces is used, with wired peripherals and scanned blocks merged. The choice is
     * stored as lastDetectedMonitorInfo.
     */
    private MonitorInfo resolveCreateMonitor(IArguments args) throws LuaException {
        if (args.count() > 0 && args.get(0) instanceof String name && !name.isEmpty()) {
            MonitorInfo named = detectNamedMonitor(name);
            if (named == null) {
                throw new LuaException("Monitor peripheral not found: " + name + ". Available monitors: " + availableMonitorNames());
            }
            lastDetectedMonitorInfo = named;
            return named;
        }

        MonitorInfo detected = detectNearestMonitorInfo(4);
        if (detected == null) {
            throw new LuaException("No monitor found within 32 blocks");
        }
        lastDetectedMonitorInfo = detected;
        return detected;
    }

    /**
     * Facing is compared case-insensitively, and String.valueOf lets two null facings compare as
     * equal.
     */
    private boolean sameMonitorGeometry(MonitorInfo a, MonitorInfo b) {
        return a != null && b != null
            && a.x == b.x
            && a.y == b.y
            && a.z == b.z
            && a.width == b.width
            && a.height == b.height
            && String.valueOf(a.facing).equalsIgnoreCase(String.valueOf(b.facing));
    }

    /**
     * Same comparison as sameMonitorGeometry, but against a live display's origin, block size and
     * facing.
     */
    private boolean displayMatchesMonitor(DirectGPUDisplay display, MonitorInfo info) {
        return display != null && info != null
            && display.x == info.x
            && display.y == info.y
            && display.z == info.z
            && display.width == info.width
            && display.height == info.height
            && String.valueOf(display.facing).equalsIgnoreCase(String.valueOf(info.facing));
    }

    /**
     * The display is re-read by id, so only a display that still sits on this surface is removed.
     * Failures are logged and do not stop the caller.
     */
    private void removeDisplayIfMatchesMonitor(int localId, MonitorInfo info) {
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, localId);
        if (!displayMatchesMonitor(display, info)) return;
        try {
            removeDisplay(localId);
        } catch (LuaException e) {
            DirectGPUMod.warn("Failed removing stale auto-detected display " + localId + ": " + e.getMessage());
        }
    }

    /**
     * Pixel width implied by a block width and multiplier: 3 blocks at 2x gives 3 *
     * PIXELS_PER_BLOCK_WIDTH * 2.
     */
    private int expectedPixelWidth(int width, int resolutionMultiplier) {
        return width * DirectGPUDisplay.PIXELS_PER_BLOCK_WIDTH * resolutionMultiplier;
    }

    private int expectedPixelHeight(int height, int resolutionMultiplier) {
        return height * DirectGPUDisplay.PIXELS_PER_BLOCK_HEIGHT * resolutionMultiplier;
    }

    /**
     * A display on the same surface with matching multiplier and pixel size is reused. One on the
     * same surface with a different size, such as an earlier 1x display when 2x is requested, is
     * removed and the scan continues.
     */
    private Integer findMatchingAutoDisplay(MonitorInfo info, int resolutionMultiplier) {
        int expectedW = expectedPixelWidth(info.width, resolutionMultiplier);
        int expectedH = expectedPixelHeight(info.height, resolutionMultiplier);
        for (Integer localId : DirectGPUBlockScopedManager.listDisplays(pos, world)) {
            DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, localId);
            if (!displayMatchesMonitor(display, info)) continue;
            if (display.resolutionMultiplier == resolutionMultiplier
                && display.getPixelWidth() == expectedW
                && display.getPixelHeight() == expectedH) {
                return localId;
            }
            removeDisplayIfMatchesMonitor(localId, info);
        }
        return null;
    }

    private int createOrReuseAutoDisplay(MonitorInfo previousInfo, MonitorInfo detectedInfo, int resolutionMultiplier) throws LuaException {
        // When the monitor changed since the last detection, displays on the old surface are
        // removed first. The id list is copied because removal happens while iterating.
        if (previousInfo != null && !sameMonitorGeometry(previousInfo, detectedInfo)) {
            for (Integer localId : new ArrayList<>(DirectGPUBlockScopedManager.listDisplays(pos, world))) {
                removeDisplayIfMatchesMonitor(localId, previousInfo);
            }
        }

        Integer existing = findMatchingAutoDisplay(detectedInfo, resolutionMultiplier);
        if (existing != null) return existing;

        // No reusable display was found, so a new one is created; the monitor's reachability
        // decides whether the radius check is skipped.
        return createDisplayWithResolutionInternal(
            detectedInfo.x,
            detectedInfo.y,
            detectedInfo.z,
            detectedInfo.facing,
            detectedInfo.width,
            detectedInfo.height,
            resolutionMultiplier,
            detectedInfo.networkReachable
        );
    }

    /**
     * True when a monitor peripheral of the attached computer, or a monitor beside one of its six
     * sides, has exactly this origin, size and facing. Any exception yields false, so the radius
     * check still applies.
     */
    private boolean isReachableMonitorTarget(int x, int y, int z, String facing, int width, int height) {
        try {
            IComputerAccess computer = attachedComputer.get();
            if (computer == null) return false;

            for (Map.Entry<String, IPeripheral> entry : computer.getAvailablePeripherals().entrySet()) {
                IPeripheral peripheral = entry.getValue();
                if (peripheral == null || peripheral.getType() == null || !peripheral.getType().toLowerCase().contains("monitor")) {
                    continue;
                }

                MonitorInfo info = monitorInfoFromPeripheral(entry.getKey(), peripheral);
                if (monitorMatches(info, x, y, z, facing, width, height)) {
                    return true;
                }
            }

            // Side lookups run with logging off, because most sides have no monitor and each would
            // otherwise log a warning.
            for (String side : new String[] {"bottom", "top", "back", "front", "right", "left"}) {
                MonitorInfo info = monitorInfoFromComputerSide(side, false);
                if (monitorMatches(info, x, y, z, facing, width, height)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            DirectGPUMod.warn("Reachable monitor target check failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Unlike sameMonitorGeometry, facing is compared case-sensitively with equals against the
     * stored string.
     */
    private boolean monitorMatches(MonitorInfo info, int x, int y, int z, String facing, int width, int height) {
        return info != null
            && info.x == x
            && info.y == y
            && info.z == z
            && info.width == width
            && info.height == height
            && info.facing.equals(facing);
    }

    /**
     * Lookup order: exact key, case-insensitive key, getAvailablePeripheral, a computer side name,
     * then a type match where "monitor" or the exact type matches every monitor peripheral. One
     * type match is returned; several raise an error; none gives null.
     */
    private MonitorInfo detectNamedMonitor(String requestedName) throws LuaException {
        try {
            IComputerAccess computer = attachedComputer.get();
            if (computer == null || requestedName == null) return null;

            String wanted = requestedName.trim();
            if (wanted.isEmpty()) return null;

            var peripherals = computer.getAvailablePeripherals();
            if (peripherals.containsKey(wanted)) {
                return monitorInfoFromExactPeripheralName(wanted, peripherals.get(wanted));
            }

            for (var entry : peripherals.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(wanted)) {
                    return monitorInfoFromExactPeripheralName(entry.getKey(), entry.getValue());
                }
            }

            IPeripheral fallbackPeripheral = computer.getAvailablePeripheral(wanted);
            if (fallbackPeripheral != null) {
                return monitorInfoFromExactPeripheralName(wanted, fallbackPeripheral);
            }

            if (isComputerSideName(wanted)) {
                MonitorInfo sideInfo = monitorInfoFromComputerSide(wanted);
                if (sideInfo != null) return sideInfo;
            }

            List<MonitorCandidate> typeMatches = new ArrayList<>();
            for (var entry : peripherals.entrySet()) {
                IPeripheral peripheral = entry.getValue();
                if (peripheral == null || peripheral.getType() == null) continue;

                String type = peripheral.getType();
                boolean requestedMonitorType = wanted.equalsIgnoreCase("monitor") || wanted.equalsIgnoreCase(type);
                if (!requestedMonitorType) continue;

                MonitorInfo info = monitorInfoFromPeripheral(entry.getKey(), peripheral);
                if (info != null) {
                    typeMatches.add(new MonitorCandidate(info, monitorDistance(info)));
                }
            }

            if (typeMatches.size() == 1) {
                return typeMatches.get(0).info;
            }
            if (typeMatches.size() > 1) {
                throw new LuaException("Multiple monitor peripherals found for '" + wanted + "': " + availableMonitorNames()
                    + ". Use exact side/name like gpu.autoDetectMonitor(\"top\")");
            }
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            DirectGPUMod.warn("Named monitor detection failed for " + requestedName + ": " + e.getMessage());
        }
        return null;
    }

    /**
     * A peripheral of another type raises an error listing the available monitors, rather than
     * returning null. For side names, a failed position read falls back to the block beside the
     * computer.
     */
    private MonitorInfo monitorInfoFromExactPeripheralName(String name, IPeripheral peripheral) throws LuaException {
        if (peripheral == null) return null;

        String type = peripheral.getType();
        if (type == null || !type.toLowerCase().contains("monitor")) {
            throw new LuaException("Peripheral '" + name + "' is " + (type == null ? "unknown" : type)
                + ", not a monitor. Available monitors: " + availableMonitorNames());
        }

        MonitorInfo info = monitorInfoFromPeripheral(name, peripheral);
        if (info == null && isComputerSideName(name)) {
            info = monitorInfoFromComputerSide(name);
        }
        if (info == null) {
            throw new LuaException("Peripheral '" + name + "' is a monitor, but DirectGPU could not read its block position");
        }
        return info;
    }

    /**
     * Trimmed and case-insensitive, so " Top " counts as a side.
     */
    private boolean isComputerSideName(String name) {
        if (name == null) return false;
        String side = name.trim().toLowerCase(java.util.Locale.ROOT);
        return side.equals("bottom") || side.equals("top") || side.equals("back") ||
               side.equals("front") || side.equals("right") || side.equals("left");
    }

    private MonitorInfo monitorInfoFromComputerSide(String sideName) {
        return monitorInfoFromComputerSide(sideName, true);
    }

    /**
     * Resolves the computer's block, turns the side into a world direction and requires a monitor
     * on the adjacent block. The whole surface is then measured from there; the side name becomes
     * the peripheral name and the entry is marked reachable.
     */
    private MonitorInfo monitorInfoFromComputerSide(String sideName, boolean logFailures) {
        try {
            BlockPos computerPos = getAttachedComputerBlockPos();
            if (computerPos == null) {
                if (logFailures) DirectGPUMod.warn("Could not resolve attached computer position for side monitor '" + sideName + "'");
                return null;
            }

            Direction direction = computerSideToWorldDirection(sideName, computerPos);
            if (direction == null) return null;

            BlockPos monitorPos = computerPos.relative(direction);
            if (!isMonitorBlock(monitorPos)) {
                if (logFailures) DirectGPUMod.warn("Side '" + sideName + "' resolved to " + monitorPos + " but that block is not a CC monitor");
                return null;
            }

            MonitorInfo info = detectMonitorSize(monitorPos);
            return new MonitorInfo(info.x, info.y, info.z, info.width, info.height, info.facing, sideName, true);
        } catch (Exception e) {
            if (logFailures) DirectGPUMod.warn("Computer side monitor detection failed for " + sideName + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Fallbacks in order: the computer object itself as coordinates, a public getPosition method,
     * the ServerComputer registry, a block-entity scan around this block, and finally a reflective
     * search of the computer object's fields.
     */
    private BlockPos getAttachedComputerBlockPos() {
        try {
            IComputerAccess computer = attachedComputer.get();
            if (computer == null) return null;

            BlockPos direct = blockPosFromObject(computer);
            if (direct != null) return direct;

            try {
                java.lang.reflect.Method method = computer.getClass().getMethod("getPosition");
                if (method.getParameterCount() == 0) {
                    method.setAccessible(true);
                    BlockPos pos = blockPosFromObject(method.invoke(computer));
                    if (pos != null) return pos;
                }
            } catch (Exception ignored) {
            }

            BlockPos registryPos = serverComputerBlockPosById();
            if (registryPos != null) return registryPos;

            BlockPos scanned = scanAttachedComputerBlockPosById();
            if (scanned != null) return scanned;

            return findPeripheralBlockPos(computer);
        } catch (Exception e) {
            DirectGPUMod.warn("Attached computer position lookup failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Looks the computer up through CC:Tweaked's ServerContext registry by reflection. A registry
     * entry must match the ID and, when it reports a Level, this exact world. A missing class
     * returns null quietly so the scan fallback runs.
     */
    private BlockPos serverComputerBlockPosById() {
        int targetId = computerId;
        try {
            IComputerAccess computer = attachedComputer.get();
            if (targetId < 0 && computer != null) targetId = computer.getID();
        } catch (Exception ignored) {
        }
        if (targetId < 0) return null;

        try {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server == null) return null;

            Class<?> serverContextClass = Class.forName("dan200.computercraft.shared.computer.core.ServerContext");
            java.lang.reflect.Method getContext = serverContextClass.getMethod("get", MinecraftServer.class);
            Object context = getContext.invoke(null, server);
            if (context == null) return null;

            java.lang.reflect.Method registryMethod = serverContextClass.getMethod("registry");
            Object registry = registryMethod.invoke(context);
            if (registry == null) return null;

            java.lang.reflect.Method getComputers = registry.getClass().getMethod("getComputers");
            Object computersObject = getComputers.invoke(registry);
            if (!(computersObject instanceof Iterable<?>)) return null;

            for (Object serverComputer : (Iterable<?>) computersObject) {
                if (serverComputer == null) continue;

                Object idObject = invokeNoArgDeep(serverComputer, "getID");
                if (!(idObject instanceof Number) || ((Number) idObject).intValue() != targetId) continue;

                Object levelObject = invokeNoArgDeep(serverComputer, "getLevel");
                if (levelObject instanceof Level && levelObject != world) continue;

                Object posObject = invokeNoArgDeep(serverComputer, "getPosition");
                BlockPos computerPos = blockPosFromObject(posObject);
                if (computerPos != null) {
                    DirectGPUMod.log("Resolved attached computer " + targetId + " at " + computerPos + " from CC:Tweaked ServerComputer registry");
                    return computerPos;
                }
            }
        } catch (ClassNotFoundException e) {
            // ServerContext is not available; the caller falls back to the block-entity scan.
            return null;
        } catch (Exception e) {
            DirectGPUMod.warn("CC:Tweaked ServerComputer registry lookup failed for computer " + targetId + ": " + e.getMessage());
        }

        return null;
    }

    /**
     * Checks a cube of radius 33, which is 67^3 = 300,763 block positions, for a block entity
     * reporting the target ID. The first hit in loop order wins, not the nearest one.
     */
    private BlockPos scanAttachedComputerBlockPosById() {
        int targetId = computerId;
        try {
            IComputerAccess computer = attachedComputer.get();
            if (targetId < 0 && computer != null) targetId = computer.getID();
        } catch (Exception ignored) {
        }
        if (targetId < 0) return null;

        int radius = 33;
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    BlockPos checkPos = pos.offset(dx, dy, dz);
                    try {
                        BlockEntity be = world.getBlockEntity(checkPos);
                        if (be == null) continue;
                        Integer id = computerIdFromBlockEntity(be);
                        if (id == null || id != targetId) continue;
                        DirectGPUMod.log("Resolved attached computer " + targetId + " at " + checkPos + " by block-entity scan");
                        return checkPos;
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return null;
    }

    private Integer computerIdFromBlockEntity(BlockEntity be) {
        if (be == null) return null;

        // A direct getComputerID is tried first, then the ID of the block entity's server
        // computer.
        Object id = invokeNoArgDeep(be, "getComputerID");
        if (id instanceof Number) return ((Number) id).intValue();

        Object serverComputer = invokeNoArgDeep(be, "getServerComputer");
        if (serverComputer != null) {
            Object serverId = invokeNoArgDeep(serverComputer, "getID");
            if (serverId instanceof Number) return ((Number) serverId).intValue();
        }

        return null;
    }

    /**
     * Walks declared methods up the class hierarchy, so non-public methods are found too. The
     * first class declaring a zero-argument method with that name wins. A null result means either
     * no such method or a method that returned null.
     */
    private Object invokeNoArgDeep(Object root, String methodName) {
        if (root == null) return null;
        for (Class<?> scan = root.getClass(); scan != null && scan != Object.class; scan = scan.getSuperclass()) {
            try {
                java.lang.reflect.Method method = scan.getDeclaredMethod(methodName);
                if (method.getParameterCount() != 0) continue;
                method.setAccessible(true);
                return method.invoke(root);
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Duck typing: any object with public numeric getX/getY/getZ works. Coordinates are floored,
     * so (10.7, 64.0, -3.2) becomes (10, 64, -4).
     */
    private BlockPos blockPosFromObject(Object value) {
        if (value == null) return null;
        if (value instanceof BlockPos) return (BlockPos) value;

        try {
            Class<?> cls = value.getClass();
            java.lang.reflect.Method getX = cls.getMethod("getX");
            java.lang.reflect.Method getY = cls.getMethod("getY");
            java.lang.reflect.Method getZ = cls.getMethod("getZ");
            Object x = getX.invoke(value);
            Object y = getY.invoke(value);
            Object z = getZ.invoke(value);
            if (!(x instanceof Number) || !(y instanceof Number) || !(z instanceof Number)) return null;
            return new BlockPos((int) Math.floor(((Number) x).doubleValue()),
                    (int) Math.floor(((Number) y).doubleValue()),
                    (int) Math.floor(((Number) z).doubleValue()));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Front comes from the computer's horizontal facing and defaults to north. With front north:
     * back is south, left (counter-clockwise) is west and right (clockwise) is east. Top and
     * bottom are fixed to up and down.
     */
    private Direction computerSideToWorldDirection(String sideName, BlockPos computerPos) {
        if (sideName == null) return null;
        String side = sideName.trim().toLowerCase(java.util.Locale.ROOT);
        Direction front = Direction.NORTH;
        try {
            BlockState state = world.getBlockState(computerPos);
            if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
                front = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
            }
        } catch (Exception ignored) {
        }

        return switch (side) {
            case "top" -> Direction.UP;
            case "bottom" -> Direction.DOWN;
            case "front" -> front;
            case "back" -> front.getOpposite();
            case "left" -> front.getCounterClockWise();
            case "right" -> front.getClockWise();
            default -> null;
        };
    }

    /**
     * Takes the position from the peripheral's target, or else from the reflective search. If that
     * is missing or not a monitor block, a single monitor surface within 32 blocks is used
     * instead; several surfaces give null.
     */
    private MonitorInfo monitorInfoFromPeripheral(String name, IPeripheral peripheral) {
        try {
            if (peripheral == null || peripheral.getType() == null || !peripheral.getType().toLowerCase().contains("monitor")) {
                return null;
            }

            BlockPos monitorPos = blockPosFromPeripheralTarget(peripheral);
            if (monitorPos == null) {
                monitorPos = findPeripheralBlockPos(peripheral);
            }
            if (monitorPos == null || !isMonitorBlock(monitorPos)) {
                if (monitorPos != null) DirectGPUMod.warn("Peripheral '" + name + "' exposed non-monitor block position " + monitorPos + "; falling back to physical monitor scan");
                MonitorInfo unique = findUniquePhysicalMonitorInRadius();
                if (unique == null) return null;
                return new MonitorInfo(unique.x, unique.y, unique.z, unique.width, unique.height, unique.facing, name, true);
            }

            MonitorInfo info = detectMonitorSize(monitorPos);
            return new MonitorInfo(info.x, info.y, info.z, info.width, info.height, info.facing, name, true);
        } catch (Exception e) {
            DirectGPUMod.warn("Monitor peripheral inspect failed for " + name + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Monitor block entities, other block entities and bare positions are recognised as targets;
     * anything else yields null.
     */
    private BlockPos blockPosFromPeripheralTarget(IPeripheral peripheral) {
        try {
            Object target = peripheral.getTarget();
            if (target instanceof MonitorBlockEntity) return ((MonitorBlockEntity) target).getBlockPos();
            if (target instanceof BlockEntity) return ((BlockEntity) target).getBlockPos();
            if (target instanceof BlockPos) return (BlockPos) target;
        } catch (Exception e) {
            DirectGPUMod.warn("Peripheral target lookup failed: " + e.getMessage());
        }
        return null;
    }

    /**
     * Sphere of radius 32 (1024 = 32²), deduplicated by surface. A second distinct surface returns
     * null immediately, so only an unambiguous neighbourhood yields a result.
     */
    private MonitorInfo findUniquePhysicalMonitorInRadius() {
        MonitorInfo only = null;
        Set<String> seen = new HashSet<>();
        for (int dx = -32; dx <= 32; dx++) {
            for (int dy = -32; dy <= 32; dy++) {
                for (int dz = -32; dz <= 32; dz++) {
                    if (dx*dx + dy*dy + dz*dz > 1024) continue;
                    BlockPos checkPos = pos.offset(dx, dy, dz);
                    if (!isMonitorBlock(checkPos)) continue;
                    MonitorInfo info = detectMonitorSize(checkPos);
                    String key = info.x + ":" + info.y + ":" + info.z + ":" + info.width + ":" + info.height + ":" + info.facing;
                    if (!seen.add(key)) continue;
                    if (only != null) return null;
                    only = info;
                }
            }
        }
        return only;
    }

    /**
     * Starts the reflective walk with an identity-based visited set, so cyclic object graphs end
     * and equal-but-distinct objects are still visited.
     */
    private BlockPos findPeripheralBlockPos(Object root) {
        return findPeripheralBlockPos(root, Collections.newSetFromMap(new IdentityHashMap<>()), 0);
    }

    /**
     * Depth is limited to 5. Common getter names are tried first, then every non-trivial field up
     * the hierarchy, skipping primitives, enums, strings, classes and java.lang/java.util types.
     * The first position found wins.
     */
    private BlockPos findPeripheralBlockPos(Object root, Set<Object> seen, int depth) {
        if (root == null || depth > 5 || seen.contains(root)) return null;
        seen.add(root);

        if (root instanceof BlockEntity) return ((BlockEntity) root).getBlockPos();
        if (root instanceof BlockPos) return (BlockPos) root;

        Class<?> cls = root.getClass();
        for (String methodName : new String[]{"getTarget", "getBlockEntity", "getTile", "getTileEntity", "getPosition", "getPos", "getBlockPos"}) {
            try {
                java.lang.reflect.Method method = cls.getMethod(methodName);
                if (method.getParameterCount() != 0) continue;
                method.setAccessible(true);
                Object value = method.invoke(root);
                BlockPos found = findPeripheralBlockPos(value, seen, depth + 1);
                if (found != null) return found;
            } catch (Exception ignored) {
            }
        }

        for (Class<?> scan = cls; scan != null && scan != Object.class; scan = scan.getSuperclass()) {
            for (Field field : scan.getDeclaredFields()) {
                try {
                    Class<?> type = field.getType();
                    if (type.isPrimitive() || type.isEnum() || type == String.class || type == Class.class) continue;
                    if (type.getName().startsWith("java.lang") || type.getName().startsWith("java.util")) continue;
                    field.setAccessible(true);
                    Object value = field.get(root);
                    BlockPos found = findPeripheralBlockPos(value, seen, depth + 1);
                    if (found != null) return found;
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Builds a "name (type)" list of monitor peripherals for error messages. It returns "none"
     * when there are none or no computer, and "unknown" on failure.
     */
    private String availableMonitorNames() {
        try {
            IComputerAccess computer = attachedComputer.get();
            if (computer == null) return "none";
            List<String> names = new ArrayList<>();
            for (Map.Entry<String, IPeripheral> entry : computer.getAvailablePeripherals().entrySet()) {
                IPeripheral peripheral = entry.getValue();
                if (peripheral != null && peripheral.getType() != null && peripheral.getType().toLowerCase().contains("monitor")) {
                    names.add(entry.getKey() + " (" + peripheral.getType() + ")");
                }
            }
            return names.isEmpty() ? "none" : String.join(", ", names);
        } catch (Exception ignored) {
            return "unknown";
        }
    }

    /**
     * Euclidean distance from this block to the surface origin: an offset of (3, 4, 0) gives 5.0.
     */
    private double monitorDistance(MonitorInfo info) {
        return Math.sqrt(Math.pow(info.x - pos.getX(), 2) +
                        Math.pow(info.y - pos.getY(), 2) +
                        Math.pow(info.z - pos.getZ(), 2));
    }

    private Map<String, Object> autoDetectMonitorsInternal(int maxCount) throws LuaException {
        // Wired monitor peripherals are gathered first through detectNamedMonitor and are marked
        // reachable; a 32-block sphere scan follows. Because the geometry key is deduplicated, a
        // wired monitor that is also nearby keeps its reachable entry.
        int capped = Math.max(1, Math.min(4, maxCount));
        try {
            List<MonitorCandidate> found = new ArrayList<>();
            Set<String> seen = new HashSet<>();

            IComputerAccess computer = attachedComputer.get();
            if (computer != null) {
                for (Map.Entry<String, IPeripheral> entry : computer.getAvailablePeripherals().entrySet()) {
                    IPeripheral peripheral = entry.getValue();
                    if (peripheral == null || peripheral.getType() == null || !peripheral.getType().toLowerCase().contains("monitor")) continue;
                    MonitorInfo named = detectNamedMonitor(entry.getKey());
                    if (named == null) continue;
                    String key = named.x + ":" + named.y + ":" + named.z + ":" + named.width + ":" + named.height + ":" + named.facing;
                    if (!seen.add(key)) continue;
                    found.add(new MonitorCandidate(named, monitorDistance(named)));
                }
            }

            for (int dx = -32; dx <= 32; dx++) {
                for (int dy = -32; dy <= 32; dy++) {
                    for (int dz = -32; dz <= 32; dz++) {
                        if (dx*dx + dy*dy + dz*dz > 1024) continue;
                        BlockPos checkPos = pos.offset(dx, dy, dz);
                        if (isMonitorBlock(checkPos)) {
                            MonitorInfo info = detectMonitorSize(checkPos);
                            if (info.width > 0 && info.height > 0) {
                                String key = info.x + ":" + info.y + ":" + info.z + ":" + info.width + ":" + info.height + ":" + info.facing;
                                if (!seen.add(key)) continue;
                                found.add(new MonitorCandidate(info, monitorDistance(info)));
                            }
                        }
                    }
                }
            }

            // The sort is stable, so on equal distance the peripheral entries gathered first stay
            // ahead. The result map is 1-based, and only the first 1..4 entries are kept.
            found.sort(Comparator.comparingDouble(a -> a.distance));
            Map<Integer, Object> monitors = new HashMap<>();
            int count = Math.min(capped, found.size());
            for (int i = 0; i < count; i++) {
                monitors.put(i + 1, monitorInfoToMap(found.get(i).info, i + 1, found.get(i).distance));
            }

            Map<String, Object> result = new HashMap<>();
            result.put("found", count > 0);
            result.put("count", count);
            result.put("monitors", monitors);
            return result;
        } catch (Exception e) {
            DirectGPUMod.error("Monitor detection failed: " + e.getMessage());
            Map<String, Object> result = new HashMap<>();
            result.put("found", false);
            result.put("count", 0);
            result.put("monitors", new HashMap<>());
            return result;
        }
    }

    @LuaFunction
    public final Map<Integer, Object> autoDetectAndCreateDisplays(IArguments args) throws LuaException {
        int maxCount = args.optInt(0, 4);
        // The second argument is a multiplier from 1 to 4 that applies to every display created
        // here.
        int resolutionMultiplier = args.optInt(1, 1);
        if (resolutionMultiplier < 1 || resolutionMultiplier > 4) {
            throw new LuaException("resolutionMultiplier must be 1-4");
        }

        Map<String, Object> detected = autoDetectMonitorsInternal(maxCount);
        @SuppressWarnings("unchecked")
        Map<Object, Object> monitors = (Map<Object, Object>) detected.get("monitors");
        if (monitors == null || monitors.isEmpty()) {
            throw new LuaException("No monitors found within 32 blocks");
        }

        Map<Integer, Object> ids = new HashMap<>();
        // Up to four displays are created in distance order, and index to local id is returned. If
        // creation fails midway, the displays already created stay in place and the error
        // propagates.
        for (int i = 1; i <= monitors.size() && i <= 4; i++) {
            @SuppressWarnings("unchecked")
            Map<String, Object> m = (Map<String, Object>) monitors.get(i);
            if (m == null) continue;
            boolean allowWiredRemote = Boolean.TRUE.equals(m.get("networkReachable"));
            int displayId = createDisplayWithResolutionInternal(
                ((Number) m.get("x")).intValue(),
                ((Number) m.get("y")).intValue(),
                ((Number) m.get("z")).intValue(),
                (String) m.get("facing"),
                ((Number) m.get("width")).intValue(),
                ((Number) m.get("height")).intValue(),
                resolutionMultiplier,
                allowWiredRemote
            );
            ids.put(i, displayId);
        }
        return ids;
    }

    @LuaFunction
    public final Map<Integer, Object> mirrorDisplay(int sourceDisplayId, Map<?, ?> targetDisplayIds) throws LuaException {
        // The source must resolve to a global id and exist locally. Targets are taken from the
        // table's values in map order; non-numbers are skipped and an unknown target id raises an
        // error.
        int sourceGlobalId = getGlobalDisplayId(sourceDisplayId);
        DirectGPUDisplay source = DirectGPUBlockScopedManager.getDisplay(pos, world, sourceDisplayId);
        if (source == null) {
            throw new LuaException("Source display " + sourceDisplayId + " not found");
        }

        Map<Integer, Object> mirrored = new HashMap<>();
        int out = 1;
        for (Object value : targetDisplayIds.values()) {
            if (!(value instanceof Number)) continue;
            int targetLocalId = ((Number) value).intValue();
            int targetGlobalId = getGlobalDisplayId(targetLocalId);
            DirectGPUDisplay target = DirectGPUBlockScopedManager.getDisplay(pos, world, targetLocalId);
            if (target == null) continue;

            // One mirror packet per target is sent to every player; the returned 1-based list
            // holds the local ids that were mirrored.
            DirectGPUNetwork.sendToAllPlayers(
                new MirrorDisplayPacket(sourceGlobalId, targetGlobalId)
            );
            mirrored.put(out++, targetLocalId);
        }
        return mirrored;
    }

    /**
     * "name" is only present for monitors found through a peripheral or a side, which
     * monitorInfoFromMap relies on.
     */
    private Map<String, Object> monitorInfoToMap(MonitorInfo info, int index, double distance) {
        Map<String, Object> result = new HashMap<>();
        result.put("found", true);
        result.put("index", index);
        result.put("x", info.x);
        result.put("y", info.y);
        result.put("z", info.z);
        result.put("width", info.width);
        result.put("height", info.height);
        result.put("facing", info.facing);
        result.put("distance", distance);
        result.put("networkReachable", info.networkReachable);
        if (info.peripheralName != null) result.put("name", info.peripheralName);
        return result;
    }


    @LuaFunction
    public final int autoDetectAndCreateDisplay(IArguments args) throws LuaException {
        try {
            // Arguments are an optional name followed by an optional multiplier, so both
            // ("monitor_0", 2) and (2) work. Detection runs after the multiplier is validated.
            boolean hasName = args.count() > 0 && args.get(0) instanceof String;
            int resolutionMultiplier = args.count() > (hasName ? 1 : 0) ? args.getInt(hasName ? 1 : 0) : 1;
            if (resolutionMultiplier < 1 || resolutionMultiplier > 4) {
                throw new LuaException("resolutionMultiplier must be 1-4");
            }
            // The previous detection is captured before resolveCreateMonitor overwrites it, so the
            // old surface's displays can be removed if the monitor changed.
            MonitorInfo previousInfo = lastDetectedMonitorInfo;
            MonitorInfo detectedInfo = resolveCreateMonitor(args);
            return createOrReuseAutoDisplay(previousInfo, detectedInfo, resolutionMultiplier);
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            DirectGPUMod.error("Auto-detect and create failed: " + e.getMessage());
            throw new LuaException("Failed to auto-detect and create display: " + e.getMessage());
        }
    }
    
    /**
     * Auto-detect connected monitors and create a display with custom scale
     * Usage: display = gpu.autoDetectAndCreateDisplayScaled(0.5)
     */
    @LuaFunction
    public final int autoDetectAndCreateDisplayScaled(IArguments args) throws LuaException {
        try {
            boolean hasName = args.count() > 0 && args.get(0) instanceof String;
            // The scale is the argument after the optional name and defaults to 1.0. This form
            // creates a new display on every call rather than reusing a matching one.
            double scale = args.count() > (hasName ? 1 : 0) ? args.getDouble(hasName ? 1 : 0) : 1.0;
            MonitorInfo detectedInfo = resolveCreateMonitor(args);
            return createDisplayWithScaleInternal(detectedInfo.x, detectedInfo.y, detectedInfo.z, detectedInfo.facing, detectedInfo.width, detectedInfo.height, scale, detectedInfo.networkReachable);
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            DirectGPUMod.error("Auto-detect and create scaled failed: " + e.getMessage());
            throw new LuaException("Failed to auto-detect and create scaled display: " + e.getMessage());
        }
    }
    
    /**
     * Auto-detect monitors and create display with resolution multiplier
     * Usage: display = gpu.autoDetectAndCreateDisplayWithResolution(2)
     */
    @LuaFunction
    public final int autoDetectAndCreateDisplayWithResolution(IArguments args) throws LuaException {
        try {
            boolean hasName = args.count() > 0 && args.get(0) instanceof String;
            // Same flow as autoDetectAndCreateDisplay, including reuse of a matching display, with
            // an extra log line.
            int resolutionMultiplier = args.count() > (hasName ? 1 : 0) ? args.getInt(hasName ? 1 : 0) : 1;
            if (resolutionMultiplier < 1 || resolutionMultiplier > 4) {
                throw new LuaException("resolutionMultiplier must be 1-4");
            }
            MonitorInfo previousInfo = lastDetectedMonitorInfo;
            MonitorInfo detectedInfo = resolveCreateMonitor(args);
            DirectGPUMod.log("Auto-creating display with " + resolutionMultiplier + "x resolution multiplier");
            return createOrReuseAutoDisplay(previousInfo, detectedInfo, resolutionMultiplier);
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            DirectGPUMod.error("Auto-detect and create failed: " + e.getMessage());
            throw new LuaException("Failed to auto-detect and create display: " + e.getMessage());
        }
    }
    
    /**
     * Detect connected monitor size from CC:Tweaked monitors
     * Searches for adjacent monitor blocks and returns their combined bounds
     */
    private MonitorInfo detectMonitorSize(BlockPos start) {
        // Orientation comes from the monitor block entity when present, otherwise from the FACING
        // and ORIENTATION block states, otherwise from a plain horizontal facing. Size comes from
        // scanMonitorBounds, with a straight-line scan as the last resort.
        DirectGPUMod.log("=== CC:TWEAKED MONITOR ORIENTATION DETECTION ===");
        DirectGPUMod.log("Starting from: " + start);

        BlockEntity startEntity = world.getBlockEntity(start);
        Direction front = Direction.NORTH;
        Direction right = Direction.WEST;
        Direction down = Direction.UP;
        int width = 1;
        int height = 1;
        int xIndex = 0;
        int yIndex = 0;

        try {
            if (startEntity instanceof MonitorBlockEntity monitor) {
                front = monitor.getFront();
                right = monitor.getRight();
                down = monitor.getDown();
                // The block entity reports its surface size and this block's index within it; the
                // size is clamped to 1..16 per axis.
                width = Math.max(1, Math.min(16, monitor.getWidth()));
                height = Math.max(1, Math.min(16, monitor.getHeight()));
                xIndex = monitor.getXIndex();
                yIndex = monitor.getYIndex();
            } else {
                BlockState state = world.getBlockState(start);
                if (state.hasProperty(MonitorBlock.FACING) && state.hasProperty(MonitorBlock.ORIENTATION)) {
                    Direction direction = state.getValue(MonitorBlock.FACING);
                    Direction orientation = state.getValue(MonitorBlock.ORIENTATION);
                    // Block-state mapping: orientation NORTH gives front = FACING and down = UP;
                    // DOWN gives front = DOWN and down = FACING; any other orientation gives front
                    // = that orientation and down = opposite of FACING. Right is always FACING
                    // rotated counter-clockwise.
                    front = orientation == Direction.NORTH ? direction : orientation;
                    right = direction.getCounterClockWise();
                    down = orientation == Direction.NORTH ? Direction.UP : orientation == Direction.DOWN ? direction : direction.getOpposite();
                } else if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
                    Direction direction = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
                    front = direction;
                    right = direction.getCounterClockWise();
                    down = Direction.UP;
                }
            }
        } catch (Exception e) {
            DirectGPUMod.warn("Could not read CC monitor orientation directly, falling back to legacy wall facing: " + e.getMessage());
            try {
                BlockState state = world.getBlockState(start);
                if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
                    Direction direction = state.getValue(BlockStateProperties.HORIZONTAL_FACING);
                    front = direction;
                    right = direction.getCounterClockWise();
                    down = Direction.UP;
                }
            } catch (Exception ignored) {}
        }

        MonitorBounds bounds = scanMonitorBounds(start, front, right, down);
        // Steps back xIndex blocks against right and yIndex blocks against down, so a block at
        // index (2, 1) finds the surface corner two across and one up.
        BlockPos origin = start.relative(right, -xIndex).relative(down, -yIndex);
        if (bounds != null) {
            // With a block entity, its own indices fix the origin and the scan only supplies the
            // size; without one, the scan's origin is used.
            origin = startEntity instanceof MonitorBlockEntity ? origin : bounds.origin;
            width = Math.max(1, Math.min(16, bounds.width));
            height = Math.max(1, Math.min(16, bounds.height));
        } else if (width <= 1 && height <= 1) {
            int scanWidth = 0;
            // Only reached when the scan failed and the block entity reported no size. It counts
            // compatible blocks from the origin along right and down, up to 16 each.
            while (scanWidth < 16 && isCompatibleMonitorBlock(origin.relative(right, scanWidth), front, right, down)) {
                scanWidth++;
            }
            int scanHeight = 0;
            while (scanHeight < 16 && isCompatibleMonitorBlock(origin.relative(down, scanHeight), front, right, down)) {
                scanHeight++;
            }
            width = Math.max(1, scanWidth);
            height = Math.max(1, scanHeight);
        }

        String facingStr = DirectGPUFacing.cc(front, right, down);
        DirectGPUMod.log("CC monitor origin: " + origin + " | size=" + width + "x" + height + " | front=" + front.getName() + " | right=" + right.getName() + " | down=" + down.getName() + " | facing=" + facingStr);
        DirectGPUMod.log("=== DETECTION COMPLETE ===");

        return new MonitorInfo(origin.getX(), origin.getY(), origin.getZ(), width, height, facingStr);
    }

    /**
     * Breadth-first search over the surface grid, with the start block at (0, 0), right as +x and
     * down as +y. At most 256 compatible blocks are accepted, and neighbours are limited to 16
     * steps from the start on either axis.
     */
    private MonitorBounds scanMonitorBounds(BlockPos start, Direction front, Direction right, Direction down) {
        try {
            ArrayDeque<MonitorScanNode> queue = new ArrayDeque<>();
            Set<BlockPos> seen = new HashSet<>();
            Map<BlockPos, MonitorScanNode> nodes = new HashMap<>();

            queue.add(new MonitorScanNode(start, 0, 0));
            seen.add(start);

            int minX = 0;
            int maxX = 0;
            int minY = 0;
            int maxY = 0;
            int count = 0;
            // Incompatible blocks are dequeued but not counted. The seen set stops any block from
            // being queued twice.
            while (!queue.isEmpty() && count < 256) {
                MonitorScanNode node = queue.removeFirst();
                if (!isCompatibleMonitorBlock(node.pos, front, right, down)) {
                    continue;
                }

                nodes.put(node.pos, node);
                count++;
                minX = Math.min(minX, node.x);
                maxX = Math.max(maxX, node.x);
                minY = Math.min(minY, node.y);
                maxY = Math.max(maxY, node.y);

                MonitorScanNode[] next = new MonitorScanNode[] {
                    new MonitorScanNode(node.pos.relative(right), node.x + 1, node.y),
                    new MonitorScanNode(node.pos.relative(right.getOpposite()), node.x - 1, node.y),
                    new MonitorScanNode(node.pos.relative(down), node.x, node.y + 1),
                    new MonitorScanNode(node.pos.relative(down.getOpposite()), node.x, node.y - 1)
                };
                for (MonitorScanNode n : next) {
                    if (Math.abs(n.x) <= 16 && Math.abs(n.y) <= 16 && seen.add(n.pos)) {
                        queue.add(n);
                    }
                }
            }

            if (nodes.isEmpty()) {
                return null;
            }

            int width = maxX - minX + 1;
            int height = maxY - minY + 1;
            if (width <= 0 || height <= 0 || width > 16 || height > 16) {
                return null;
            }

            // The surface must be a full rectangle: for example, 5 blocks spread over a 3x2 box
            // fails and returns null.
            if (nodes.size() != width * height) {
                return null;
            }

            // minX and minY are zero or negative, so the origin moves against right and down. A
            // start at grid (2, 1) of a 3x2 surface gives an origin two blocks against right and
            // one against down.
            BlockPos origin = start.relative(right, minX).relative(down, minY);
            return new MonitorBounds(origin, width, height);
        } catch (Exception e) {
            DirectGPUMod.warn("Monitor bounds scan failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * A block position plus its grid coordinates relative to the scan's start block.
     */
    private static class MonitorScanNode {
        final BlockPos pos;
        final int x;
        final int y;

        MonitorScanNode(BlockPos pos, int x, int y) {
            this.pos = pos;
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Result of a successful rectangular scan: the corner block and the size in blocks.
     */
    private static class MonitorBounds {
        final BlockPos origin;
        final int width;
        final int height;

        MonitorBounds(BlockPos origin, int width, int height) {
            this.origin = origin;
            this.width = width;
            this.height = height;
        }
    }
    
    /**
     * Check if a monitor block belongs to the same CC:Tweaked multi-block surface.
     */
    private boolean isCompatibleMonitorBlock(BlockPos checkPos, Direction front, Direction right, Direction down) {
        // Compatible means a monitor with the same front, right and down. Monitors without a block
        // entity and without the orientation states, or ones whose checks throw, are accepted.
        if (!isMonitorBlock(checkPos)) {
            return false;
        }

        try {
            BlockEntity entity = world.getBlockEntity(checkPos);
            if (entity instanceof MonitorBlockEntity monitor) {
                return monitor.getFront() == front && monitor.getRight() == right && monitor.getDown() == down;
            }

            BlockState state = world.getBlockState(checkPos);
            if (!state.hasProperty(MonitorBlock.FACING) || !state.hasProperty(MonitorBlock.ORIENTATION)) {
                return true;
            }

            Direction direction = state.getValue(MonitorBlock.FACING);
            Direction orientation = state.getValue(MonitorBlock.ORIENTATION);
            Direction otherFront = orientation == Direction.NORTH ? direction : orientation;
            Direction otherRight = direction.getCounterClockWise();
            Direction otherDown = orientation == Direction.NORTH ? Direction.UP : orientation == Direction.DOWN ? direction : direction.getOpposite();
            return otherFront == front && otherRight == right && otherDown == down;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Check if block at position is a CC:Tweaked monitor
     */
    private boolean isMonitorBlock(BlockPos pos) {
        try {
            BlockState state = world.getBlockState(pos);
            // Matches by registry id text: it must contain "monitor" plus either "computercraft"
            // or "cc:". The parameter shadows the pos field, so the position tested here is the
            // argument.
            String name = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
            return name.contains("monitor") && (name.contains("computercraft") || name.contains("cc:"));
        } catch (Exception e) {
            return false;
        }
    }
    

    
    // ===== Texture Management Methods =====
    
    /**
     * Load texture from raw pixel data
     * @param width Texture width in pixels
     * @param height Texture height in pixels
     * @param base64PixelData Base64-encoded RGB pixel data (3 bytes per pixel)
     * @return Texture ID
     */
    @LuaFunction
    public final int loadTexture(int width, int height, String base64PixelData) throws LuaException {
        try {
            // Base64 pixel bytes go straight to the renderer with the given size; the byte count
            // is not compared with width*height*3 here.
            byte[] pixelData = Base64.getDecoder().decode(base64PixelData);
            return DirectGPU3DRenderer.loadTexture(width, height, pixelData);
        } catch (Exception e) {
            throw new LuaException("Failed to load texture: " + e.getMessage());
        }
    }
    
    /**
     * Load texture from table with 'width', 'height' and 'pixels' keys
     * @param imageData Table containing 'width', 'height' and a byte array 'pixels'
     * @return Texture ID
     */
    @LuaFunction
    public final int loadTextureFromImage(Map<?, ?> imageData) throws LuaException {
        try {
            Object widthObj = imageData.get("width");
            Object heightObj = imageData.get("height");
            Object pixelsObj = imageData.get("pixels");
            
            if (widthObj == null || heightObj == null || pixelsObj == null) {
                throw new LuaException("Image data must contain 'width', 'height', and 'pixels'");
            }
            
            int width = ((Number) widthObj).intValue();
            int height = ((Number) heightObj).intValue();
            
            // A Lua string is turned into bytes with ISO-8859-1, one byte per character, so binary
            // strings from Lua work. Non-numeric width or height fails the cast and is wrapped.
            if (pixelsObj instanceof String s) pixelsObj = s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
            if (!(pixelsObj instanceof byte[] pixelData)) {
                throw new LuaException("Pixels must be byte array");
            }
            
            return DirectGPU3DRenderer.loadTexture(width, height, pixelData);
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            throw new LuaException("Failed to load texture from image: " + e.getMessage());
        }
    }

    @LuaFunction
    public final int loadTextureImage(String base64ImageData) throws LuaException {
        try {
            byte[] imageData = Base64.getDecoder().decode(base64ImageData);
            BufferedImage image;
            try (ImageInputStream input = ImageIO.createImageInputStream(new ByteArrayInputStream(imageData))) {
                if (input == null) {
                    throw new LuaException("Unsupported image data");
                }
                // The first ImageIO reader that recognises the bytes is used. Its header
                // dimensions pass rgbByteCount before read(0), so invalid or overflowing sizes
                // fail before any pixel data is decoded.
                Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
                if (!readers.hasNext()) {
                    throw new LuaException("Unsupported image data");
                }
                ImageReader reader = readers.next();
                try {
                    reader.setInput(input, true, true);
                    rgbByteCount(reader.getWidth(0), reader.getHeight(0));
                    image = reader.read(0);
                } finally {
                    reader.dispose();
                }
            }
            if (image == null) {
                throw new LuaException("Unsupported image data");
            }

            int width = image.getWidth();
            int height = image.getHeight();
            byte[] pixelData = new byte[rgbByteCount(width, height)];
            int out = 0;
            // Pixels are repacked row by row as RGB bytes and alpha is dropped: 0x80FF8040 becomes
            // FF, 80, 40.
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int argb = image.getRGB(x, y);
                    pixelData[out++] = (byte) ((argb >> 16) & 0xFF);
                    pixelData[out++] = (byte) ((argb >> 8) & 0xFF);
                    pixelData[out++] = (byte) (argb & 0xFF);
                }
            }

            return DirectGPU3DRenderer.loadTexture(width, height, pixelData);
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            throw new LuaException("Failed to load texture image: " + e.getMessage());
        }
    }

    /**
     * Overflow-checked width*height*3. 1000x1000 gives 3,000,000, while 30000x30000 needs 2.7
     * billion, exceeds int and is rejected.
     */
    private static int rgbByteCount(int width, int height) throws LuaException {
        if (width <= 0 || height <= 0) {
            throw new LuaException("Invalid image dimensions: " + width + "x" + height);
        }
        try {
            return Math.multiplyExact(Math.multiplyExact(width, height), 3);
        } catch (ArithmeticException e) {
            throw new LuaException("Image dimensions too large: " + width + "x" + height);
        }
    }

    /**
     * Alias for loadTextureImage.
     */
    @LuaFunction
    public final int loadTextureImageBytes(String base64ImageData) throws LuaException {
        // Same decoding path as loadTextureImage; ImageIO picks the reader from the bytes.
        return loadTextureImage(base64ImageData);
    }

    @LuaFunction
    public final int loadJPGTexture(String base64ImageData) throws LuaException {
        // Uses loadTextureImage's ImageIO path; the JPG in the name does not restrict the accepted
        // formats.
        return loadTextureImage(base64ImageData);
    }

    @LuaFunction
    public final int loadPNGTexture(String base64ImageData) throws LuaException {
        // Uses loadTextureImage's ImageIO path; the PNG in the name does not restrict the accepted
        // formats.
        return loadTextureImage(base64ImageData);
    }
    
    /**
     * Unload texture from GPU memory
     * @param textureId Texture ID
     * @return true if texture was unloaded
     */
    @LuaFunction
    public final boolean unloadTexture(int textureId) {
        // Returns the renderer's result for this texture id.
        return DirectGPU3DRenderer.unloadTexture(textureId);
    }
    
    /**
     * Get texture information
     * @param textureId Texture ID
     * @return Table with texture information
     */
    @LuaFunction
    public final Map<String, Object> getTextureInfo(int textureId) throws LuaException {
        // A null map from the renderer becomes a Lua error naming the texture.
        Map<String, Object> info = DirectGPU3DRenderer.getTextureInfo(textureId);
        if (info == null) {
            throw new LuaException("Texture " + textureId + " not found");
        }
        return info;
    }
    
    // ===== Lighting Methods =====
    
    /**
     * Add a directional light to the scene
     * Simulates light from a distant source (like the sun)
     * @param displayId Display ID
     * @param dirX Direction X
     * @param dirY Direction Y
     * @param dirZ Direction Z
     * @param r Red color (0-255)
     * @param g Green color (0-255)
     * @param b Blue color (0-255)
     * @param intensity Light intensity
     */
    @LuaFunction
    public final void addDirectionalLight(int displayId, double dirX, double dirY, double dirZ,
                                          int r, int g, int b, double intensity) throws LuaException {
        try {
            // The light is added to the display's scene under its global id; an unknown display
            // ends up as "Failed to add light".
            DirectGPU3DRenderer.addDirectionalLight(getGlobalDisplayId(displayId), dirX, dirY, dirZ, r, g, b, intensity);
        } catch (Exception e) {
            throw new LuaException("Failed to add light: " + e.getMessage());
        }
    }
    
    /**
     * Clear all lights from the scene
     * @param displayId Display ID
     */
    @LuaFunction
    public final void clearLights(int displayId) throws LuaException {
        // Without a try block, an unknown display id reaches Lua as the plain "not found" error.
        DirectGPU3DRenderer.clearLights(getGlobalDisplayId(displayId));
    }
    
    // ===== Advanced 3D Methods =====
    
    /**
     * Draw a textured 3D model at specified position with rotation and scale.
     * Arguments: displayId, modelId, x, y, z, rotX, rotY, rotZ, scale, textureId,
     * optionally followed by a rotation quaternion.
     */
    @LuaFunction
    public final void draw3DModelTextured(IArguments args) throws LuaException {
        String methodName = "draw3DModelTextured";
        // Ten fixed arguments end with the texture id. An optional quaternion follows under the
        // same rules as draw3DModel, parsed before the try block.
        if (args.count() < 10) {
            throw new LuaException(methodName + ": expected at least 10 arguments");
        }

        int displayId = args.getInt(0);
        int modelId = args.getInt(1);
        double x = args.getDouble(2);
        double y = args.getDouble(3);
        double z = args.getDouble(4);
        double rotX = args.getDouble(5);
        double rotY = args.getDouble(6);
        double rotZ = args.getDouble(7);
        double scale = args.getDouble(8);
        int textureId = args.getInt(9);
        QuaternionArgs quaternion = parseOptionalQuaternion(args, 10, methodName);

        try {
            if (quaternion.present) {
                DirectGPU3DRenderer.drawModelTextured(getGlobalDisplayId(displayId), modelId,
                    x, y, z, rotX, rotY, rotZ, scale, textureId,
                    quaternion.x, quaternion.y, quaternion.z, quaternion.w);
            } else {
                DirectGPU3DRenderer.drawModelTextured(getGlobalDisplayId(displayId), modelId,
                    x, y, z, rotX, rotY, rotZ, scale, textureId);
            }
        } catch (Exception e) {
            throw new LuaException("Failed to draw textured model: " + e.getMessage());
        }
    }
    
    @LuaFunction
    public final void drawBezierCurve(int displayId, Object pointsObj, int r, int g, int b, Object segmentsObj)
            throws LuaException {
        try {
            DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
            if (display == null) throw new LuaException("Display " + displayId + " does not exist or is not owned by this GPU block");

            List<Object> points = new ArrayList<>();
            // Only a table fills the point list, reading keys 1..size as Double and then Integer.
            // Any other value passes an empty list to the vector renderer.
            if (pointsObj instanceof Map<?, ?> pointsMap) {
                for (int i = 1; i <= pointsMap.size(); i++) {
                    Object val = pointsMap.get((double) i);
                    if (val == null) val = pointsMap.get(i);
                    if (val != null) points.add(val);
                }
            }

            int segments = 50;
            // Segments default to 50 when the argument is nil. A non-number raises a cast error
            // that is wrapped.
            if (segmentsObj != null) segments = ((Number) segmentsObj).intValue();

            DirectGPUVectorRenderer.drawBezierCurve(display, points, r, g, b, segments);
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            throw new LuaException("Failed to draw bezier curve: " + e.getMessage());
        }
    }
    
    /**
     * Draw an SVG path on a display
     * @param displayId Display ID
     * @param pathData SVG path data string (e.g., "M 10 10 L 50 50 Z")
     * @param x Offset X
     * @param y Offset Y
     * @param scale Scale factor
     * @param r Red (0-255)
     * @param g Green (0-255)
     * @param b Blue (0-255)
     */
    @LuaFunction
    public final void drawSVGPath(int displayId, String pathData, int x, int y, double scale,
                                  int r, int g, int b) throws LuaException {
        try {
            DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
            if (display == null) throw new LuaException("Display " + displayId + " does not exist or is not owned by this GPU block");
            // The path string is handed to DirectGPUVectorRenderer with the offset, scale and
            // colour.
            DirectGPUVectorRenderer.drawSVGPath(display, pathData, x, y, scale, r, g, b);
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            throw new LuaException("Failed to draw SVG path: " + e.getMessage());
        }
    }
    
    /**
     * Draw a rounded rectangle
     * @param displayId Display ID
     * @param x X position
     * @param y Y position
     * @param w Width
     * @param h Height
     * @param radius Corner radius
     * @param r Red (0-255)
     * @param g Green (0-255)
     * @param b Blue (0-255)
     * @param filled If true, fill the rectangle
     */
    @LuaFunction
    public final void drawRoundedRect(int displayId, int x, int y, int w, int h, int radius,
                                      int r, int g, int b, boolean filled) throws LuaException {
        try {
            DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
            // The Lua error for a missing display is also caught below and gets the "Failed to
            // draw rounded rectangle" prefix.
            if (display == null) throw new LuaException("Display " + displayId + " does not exist or is not owned by this GPU block");
            DirectGPUVectorRenderer.drawRoundedRect(display, x, y, w, h, radius, r, g, b, filled);
        } catch (Exception e) {
            throw new LuaException("Failed to draw rounded rectangle: " + e.getMessage());
        }
    }
    
    /**
     * Draw a star shape
     * @param displayId Display ID
     * @param cx Center X
     * @param cy Center Y
     * @param points Number of points
     * @param outerRadius Outer radius
     * @param innerRadius Inner radius
     * @param r Red (0-255)
     * @param g Green (0-255)
     * @param b Blue (0-255)
     * @param filled If true, fill the star
     */
    @LuaFunction
    public final void drawStar(int displayId, int cx, int cy, int points, int outerRadius, int innerRadius,
                               int r, int g, int b, boolean filled) throws LuaException {
        try {
            DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
            if (display == null) throw new LuaException("Display " + displayId + " does not exist or is not owned by this GPU block");
            // Wrapped like drawRoundedRect, so a missing display also reaches Lua with the "Failed
            // to draw star" prefix.
            DirectGPUVectorRenderer.drawStar(display, cx, cy, points, outerRadius, innerRadius, r, g, b, filled);
        } catch (Exception e) {
            throw new LuaException("Failed to draw star: " + e.getMessage());
        }
    }
    
    /**
     * Set camera target (point to look at)
     * @param displayId Display ID
     * @param x Target X
     * @param y Target Y
     * @param z Target Z
     */
    @LuaFunction
    public final void setCameraTarget(int displayId, double x, double y, double z) throws LuaException {
        try {
            // The target is set on the display's camera through its global id.
            DirectGPU3DRenderer.setCameraTarget(getGlobalDisplayId(displayId), x, y, z);
        } catch (Exception e) {
            throw new LuaException("Failed to set camera target: " + e.getMessage());
        }
    }
    
    /**
     * Add ambient light to the scene
     * @param displayId Display ID
     * @param r Red (0-255)
     * @param g Green (0-255)
     * @param b Blue (0-255)
     * @param intensity Intensity
     */
    @LuaFunction
    public final void addAmbientLight(int displayId, int r, int g, int b, double intensity) throws LuaException {
        try {
            // Ambient light is added to this display's 3D scene through its global id.
            DirectGPU3DRenderer.addAmbientLight(getGlobalDisplayId(displayId), r, g, b, intensity);
        } catch (Exception e) {
            throw new LuaException("Failed to add ambient light: " + e.getMessage());
        }
    }
    
    /**
     * Enable or disable backface culling
     * @param displayId Display ID
     * @param enabled If true, cull back faces
     */
    @LuaFunction
    public final void setBackfaceCulling(int displayId, boolean enabled) throws LuaException {
        try {
            // The culling flag is stored by DirectGPU3DRenderer per global display id.
            DirectGPU3DRenderer.setBackfaceCulling(getGlobalDisplayId(displayId), enabled);
        } catch (Exception e) {
            throw new LuaException("Failed to set backface culling: " + e.getMessage());
        }
    }

    @LuaFunction
    public final void setPhongShading(int displayId, boolean enabled) throws LuaException {
        try {
            // The shading flag is stored by DirectGPU3DRenderer per global display id.
            int globalId = getGlobalDisplayId(displayId);
            DirectGPU3DRenderer.setPhongShading(globalId, enabled);
        } catch (Exception e) {
            throw new LuaException("Failed to set phong shading: " + e.getMessage());
        }
    }

    // === METABALL SYSTEM ===

    @LuaFunction
    public final int createMetaballSystem(int displayId) {
        // The system is bound to the display's global id, taken directly from getGlobalId, which
        // is -1 for an unknown local id. Later calls address it only by the returned system id.
        return DirectGPUMetaballs.createSystem(DirectGPUBlockScopedManager.getGlobalId(pos, world, displayId));
    }

    @LuaFunction
    public final int addMetaball(int systemId, double x, double y, double radius, double strength) {
        // The following metaball calls forward by system id alone, without checking display
        // ownership.
        return DirectGPUMetaballs.addMetaball(systemId, x, y, radius, strength);
    }

    @LuaFunction
    public final void setMetaballVelocity(int systemId, int ballId, double vx, double vy) {
        DirectGPUMetaballs.setMetaballVelocity(systemId, ballId, vx, vy);
    }

    @LuaFunction
    public final void setMetaballColor(int systemId, int ballId, int r, int g, int b) {
        DirectGPUMetaballs.setMetaballColor(systemId, ballId, r, g, b);
    }

    @LuaFunction
    public final void setMetaballPhysics(int systemId, boolean enabled, double gravity, double drag) {
        DirectGPUMetaballs.setPhysics(systemId, enabled, gravity, drag);
    }

    @LuaFunction
    public final void updateMetaballs(int systemId, double deltaTime) {
        DirectGPUMetaballs.update(systemId, deltaTime);
    }

    @LuaFunction
    public final void renderMetaballs(int systemId, double threshold, int renderMode) throws LuaException {
        try {
            // Rendering errors are wrapped, unlike the other metaball calls, which return the
            // library's result directly.
            DirectGPUMetaballs.render(systemId, threshold, renderMode);
        } catch (Exception e) {
            throw new LuaException("Failed to render metaballs: " + e.getMessage());
        }
    }

    @LuaFunction
    public final void clearMetaballs(int systemId) {
        DirectGPUMetaballs.clear(systemId);
    }

    @LuaFunction
    public final void removeMetaballSystem(int systemId) {
        DirectGPUMetaballs.removeSystem(systemId);
    }

    @LuaFunction
    public final int getMetaballCount(int systemId) {
        return DirectGPUMetaballs.getMetaballCount(systemId);
    }

    @LuaFunction
    public final Map<String, Object> getMetaballInfo(int systemId, int ballId) throws LuaException {
        // A null map from DirectGPUMetaballs becomes a Lua error.
        Map<String, Object> info = DirectGPUMetaballs.getMetaballInfo(systemId, ballId);
        if (info == null) {
            throw new LuaException("Metaball not found");
        }
        return info;
    }

    @LuaFunction
    public final void loadGIFRegion(int displayId, String gifBinaryData, int x, int y, int w, int h) throws LuaException {
        // GIFs are not decoded on the server. After sending, the one-second sync window keeps
        // updateDisplay from overwriting the animation, and the call then waits for the
        // acknowledgement.
        validateStreamImage(gifBinaryData == null ? 0 : gifBinaryData.length(), w, h, "GIF");
        try {
            // Raw GIF bytes arrive as an ISO-8859-1 string
            byte[] gifData = gifBinaryData.getBytes("ISO-8859-1");

            int globalId = getGlobalDisplayId(displayId);

            long ackToken = ImageLoadAckRegistry.newToken();
            LoadGIFPacket.sendGIF(globalId, gifData, x, y, w, h, ackToken);
            suppressNextPixelSyncForJPEG(globalId);
            settleAfterImageLoad(ackToken);
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            throw new LuaException("Failed to load GIF: " + e.getMessage());
        }
    }

    @LuaFunction
    public final void loadGIFRegionBytes(int displayId, String base64GifData, int x, int y, int w, int h) throws LuaException {
        try {
            // Despite the name, gifBytesFromString also accepts raw GIF bytes; the size checks
            // apply to the resulting bytes.
            byte[] gifData = gifBytesFromString(base64GifData);
            validateStreamImage(gifData.length, w, h, "GIF");

            int globalId = getGlobalDisplayId(displayId);

            long ackToken = ImageLoadAckRegistry.newToken();
            LoadGIFPacket.sendGIF(globalId, gifData, x, y, w, h, ackToken);
            suppressNextPixelSyncForJPEG(globalId);
            settleAfterImageLoad(ackToken);
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            throw new LuaException("Failed to load GIF: " + e.getMessage());
        }
    }

    @LuaFunction
    public final void loadGIFFullscreen(int displayId, String gifDataString) throws LuaException {
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
        if (display == null) throw new LuaException("Display not found");

        try {
            byte[] gifData = gifBytesFromString(gifDataString);
            // The full pixel area is checked against the stream limits before anything is sent.
            validateStreamImage(gifData.length, display.getPixelWidth(), display.getPixelHeight(), "GIF");

            int globalId = getGlobalDisplayId(displayId);

            long ackToken = ImageLoadAckRegistry.newToken();
            LoadGIFPacket.sendGIF(globalId, gifData, 0, 0, display.getPixelWidth(), display.getPixelHeight(), ackToken);
            suppressNextPixelSyncForJPEG(globalId);
            settleAfterImageLoad(ackToken);
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            throw new LuaException("Failed to load GIF: " + e.getMessage());
        }
    }

    @LuaFunction
    public final void loadGIFFrame(int displayId, String gifDataString, int frameIndex, int x, int y, int w, int h) throws LuaException {
        // Negative frame indices are rejected before decoding. The index travels in the packet,
        // and which frame is shown is left to clients.
        if (frameIndex < 0) {
            throw new LuaException("Frame index must be non-negative");
        }

        try {
            byte[] gifData = gifBytesFromString(gifDataString);
            validateStreamImage(gifData.length, w, h, "GIF");

            int globalId = getGlobalDisplayId(displayId);

            long ackToken = ImageLoadAckRegistry.newToken();
            LoadGIFPacket.sendGIF(globalId, gifData, x, y, w, h, frameIndex, ackToken);
            suppressNextPixelSyncForJPEG(globalId);
            settleAfterImageLoad(ackToken);
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            throw new LuaException("Failed to load GIF frame: " + e.getMessage());
        }
    }

    // Accepts either raw GIF bytes (ISO-8859-1 string) or Base64; the "GIF" header decides which
    private static byte[] gifBytesFromString(String data) throws Exception {
        // Order: a raw string starting "GIF" with at least 6 bytes is used as is. Otherwise a
        // Base64 decode is tried, and its result is used if it starts "GIF". If neither has the
        // header, the raw bytes win whenever the decode is non-empty and raw has 6 or more bytes.
        // Invalid Base64 also falls back to raw.
        if (data == null || data.isEmpty()) {
            throw new IllegalArgumentException("Empty GIF data");
        }
        byte[] raw = data.getBytes("ISO-8859-1");
        if (raw.length >= 6 && raw[0] == 'G' && raw[1] == 'I' && raw[2] == 'F') {
            return raw;
        }
        try {
            byte[] decoded = Base64.getDecoder().decode(data);
            if (decoded.length >= 6 && decoded[0] == 'G' && decoded[1] == 'I' && decoded[2] == 'F') {
                return decoded;
            }
            if (decoded.length > 0 && raw.length >= 6) {
                return raw;
            }
            return decoded;
        } catch (IllegalArgumentException e) {
            return raw;
        }
    }

    /**
     * Decode Base64 GIF data into a Lua table.
     * @param base64GifData Base64 encoded GIF data
     */
    @LuaFunction
    public final Map<String, Object> decodeGIF(String base64GifData) throws LuaException {
        try {
            // Only the 128 MiB cap on the encoded bytes applies before the full decode into a Lua
            // table.
            byte[] gifData = Base64.getDecoder().decode(base64GifData);
            if (gifData.length > 128 * 1024 * 1024) {
                throw new LuaException("GIF too large for Lua table decode; use loadGIFRegion/loadGIFFullscreen");
            }
            return DirectGPUImageDecoder.decodeGIF(gifData);
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            DirectGPUMod.error("decodeGIF error: " + e.getMessage());
            throw new LuaException("Failed to decode GIF: " + e.getMessage());
        }
    }

    /**
     * Decode GIF and return scaled frames for a target width/height.
     */
    @LuaFunction
    public final Map<String, Object> decodeAndScaleGIF(
        String base64GifData,
        int targetWidth,
        int targetHeight
    ) throws LuaException {
        try {
            byte[] gifData = Base64.getDecoder().decode(base64GifData);
            validateStreamImage(gifData.length, targetWidth, targetHeight, "GIF");

            // Stricter than the stream limits: at most 20 MiB of input and 33,554,432 bytes per
            // scaled RGB frame. 3000x3000 (27,000,000) passes; 4000x3000 (36,000,000) is rejected.
            final long maxDecodedBytes = 32L * 1024L * 1024L;
            final long decodedFrameBytes = (long) targetWidth * (long) targetHeight * 3L;
            if (gifData.length > 20 * 1024 * 1024 || decodedFrameBytes > maxDecodedBytes) {
                throw new LuaException("GIF too large for Lua table decode; use loadGIFRegion/loadGIFFullscreen");
            }

            return DirectGPUImageDecoder.decodeAndScaleGIF(gifData, targetWidth, targetHeight);
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            DirectGPUMod.error("decodeAndScaleGIF error: " + e.getMessage());
            throw new LuaException("Failed to decode and scale GIF: " + e.getMessage());
        }
    }

    /**
     * Get GIF dimensions
     */
    @LuaFunction
    public final Map<String, Object> getGIFDimensions(String base64GifData) throws LuaException {
        try {
            // Only the GIF's dimensions are read; no frames are returned.
            byte[] gifData = Base64.getDecoder().decode(base64GifData);
            return DirectGPUImageDecoder.getGIFDimensions(gifData);
        } catch (Exception e) {
            throw new LuaException("Failed to get GIF dimensions: " + e.getMessage());
        }
    }

    @LuaFunction
    public final Map<String, Object> getGIFFrameInfo(String base64GifData) throws LuaException {
        try {
            byte[] gifData = Base64.getDecoder().decode(base64GifData);
            // The frame metadata is read by DirectGPUGIFInfoReader, with the same 128 MiB cap as
            // decodeGIF.
            if (gifData.length > 128 * 1024 * 1024) {
                throw new LuaException("GIF exceeds max metadata scan size");
            }
            return DirectGPUGIFInfoReader.read(gifData);
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            throw new LuaException("Failed to get GIF frame info: " + e.getMessage());
        }
    }

    @LuaFunction
    public final void setRotation(int displayId, double pitch, double yaw) throws LuaException {
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
        if (display == null) {
            throw new LuaException("No display with ID " + displayId + " exists");
        }
        // Pitch is clamped to -90..90 and yaw wrapped into 0..360: -90 becomes 270 and 450 becomes
        // 90. The display object is updated before the packet goes out.
        float pitchF = (float) Math.max(-90.0, Math.min(90.0, pitch));
        float yawF = (float) (yaw % 360.0);
        if (yawF < 0) yawF += 360.0f;

        display.setRotation(pitchF, yawF);
        int globalId = DirectGPUBlockScopedManager.getGlobalId(pos, world, displayId);
        if (globalId != -1) {
            SetRotationPacket packet = new SetRotationPacket(globalId, pitchF, yawF);
            DirectGPUNetwork.sendToAllPlayers(packet);
            DirectGPUMod.log("Set rotation for display " + displayId + " (global:" + globalId + ") to pitch=" + pitchF + ", yaw=" + yawF);
        }
    }

    @LuaFunction
    public final Map<String, Object> getRotation(int displayId) throws LuaException {
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
        if (display == null) {
            throw new LuaException("No display with ID " + displayId + " exists");
        }

        Map<String, Object> result = new HashMap<>();
        // Values are read from the display object, which holds them as setRotation normalized
        // them.
        result.put("pitch", display.getPitch());
        result.put("yaw", display.getYaw());
        return result;
    }

    @LuaFunction
    public final void moveDisplay(int displayId, double targetX, double targetY, double targetZ, IArguments args) throws LuaException {
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
        if (display == null) {
            throw new LuaException("No display with ID " + displayId + " exists");
        }

        // An explicit fifth argument is the duration, from 1 to 1200 ticks. Otherwise the
        // straight-line distance picks 4, 5 or 6 ticks: a move from (0, 64, 0) to (3, 64, 4) is
        // exactly 5 blocks and takes 5.
        int durationTicks = 5;
        try {
            if (args != null && args.count() > 4) {
                durationTicks = args.getInt(4);
                if (durationTicks < 1) throw new LuaException("Duration must be at least 1 tick");
                if (durationTicks > 1200) throw new LuaException("Duration cannot exceed 1200 ticks (60 seconds)");
            } else {
                // Auto duration based on distance (shorter moves get fewer ticks)
                double dx = targetX - display.x;
                double dy = targetY - display.y;
                double dz = targetZ - display.z;
                double distance = Math.sqrt(dx*dx + dy*dy + dz*dz);

                if (distance < 5.0) {
                    durationTicks = 4;
                } else if (distance < 20.0) {
                    durationTicks = 5;
                } else {
                    durationTicks = 6;
                }
            }
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            // Ignore, keep the current duration
        }

        int globalId = DirectGPUBlockScopedManager.getGlobalId(pos, world, displayId);
        if (globalId != -1) {
            // Targets are truncated toward zero, so -2.7 sends -2. Only a packet is sent; the
            // server-side display coordinates stay as they were.
            MoveDisplayPacket packet = new MoveDisplayPacket(
                globalId,
                (int) targetX,
                (int) targetY,
                (int) targetZ,
                durationTicks
            );
            DirectGPUNetwork.sendToAllPlayers(packet);
            DirectGPUMod.log("Started smooth movement for display " + displayId + " (global:" + globalId + ") to (" + targetX + "," + targetY + "," + targetZ + ") over " + durationTicks + " ticks" + (args != null && args.count() > 4 ? "" : " (auto)"));
        }
    }

    @LuaFunction
    public final void setDisplayPosition(int displayId, double x, double y, double z) throws LuaException {
        // Passing null arguments always selects the distance-based duration.
        moveDisplay(displayId, x, y, z, null);
    }

    @LuaFunction
    public final void stopDisplayMovement(int displayId) throws LuaException {
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
        if (display == null) {
            throw new LuaException("No display with ID " + displayId + " exists");
        }
        int globalId = DirectGPUBlockScopedManager.getGlobalId(pos, world, displayId);
        if (globalId != -1) {
            // Sends a one-tick move to the display's coordinates as the server knows them.
            MoveDisplayPacket packet = new MoveDisplayPacket(
                globalId,
                display.x,
                display.y,
                display.z,
                1
            );
            DirectGPUNetwork.sendToAllPlayers(packet);
            DirectGPUMod.log("Stopped movement for display " + displayId);
        }
    }

    @LuaFunction
    public final Map<String, Object> getDisplayPosition(int displayId) throws LuaException {
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
        if (display == null) {
            throw new LuaException("No display with ID " + displayId + " exists");
        }

        // Coordinates are the server-side values. "isMoving" is set to false by this method in
        // every case.
        Map<String, Object> result = new HashMap<>();
        result.put("x", display.x);
        result.put("y", display.y);
        result.put("z", display.z);
        result.put("isMoving", false);
        return result;
    }

    @LuaFunction
    public final void enableDeltaMode(int displayId) throws LuaException {
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, displayId);
        if (display == null) {
            throw new LuaException("Display " + displayId + " does not exist");
        }
        // Turns on delta updates for the display object this block owns.
        display.enableDeltaUpdates();
    }

    @LuaFunction
    public final void setOpacity(int displayId, double opacity) throws LuaException {
        try {
            int globalId = getGlobalDisplayId(displayId);
            // The alpha is stored under the global id, then both the draw and background alphas
            // are broadcast together.
            displayTransparency.put(globalId, normalizeOpacity(opacity));
            sendTransparencyUpdate(displayId);
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            throw new LuaException("Failed to set opacity: " + e.getMessage());
        }
    }

    @LuaFunction
    public final void setBackgroundOpacity(int displayId, double opacity) throws LuaException {
        try {
            int globalId = getGlobalDisplayId(displayId);
            // Same as setOpacity for the background alpha; the stored draw alpha, or 255, goes
            // along in the same packet.
            backgroundTransparency.put(globalId, normalizeOpacity(opacity));
            sendTransparencyUpdate(displayId);
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            throw new LuaException("Failed to set background opacity: " + e.getMessage());
        }
    }

    /**
     * Get display alpha for rendering (0-255)
     */
    public static int getDisplayAlpha(int globalId) {
        // Unknown displays report 255, fully opaque.
        return displayTransparency.getOrDefault(globalId, 255);
    }

    /**
     * Get background alpha for rendering (0-255)
     */
    public static int getBackgroundAlpha(int globalId) {
        // Unknown displays report 255, fully opaque.
        return backgroundTransparency.getOrDefault(globalId, 255);
    }

    /**
     * Clear all transparency settings for a display
     */
    public static void clearTransparencyState(int globalId) {
        // Only the stored state is removed; no packet tells clients about it.
        displayTransparency.remove(globalId);
        backgroundTransparency.remove(globalId);
    }

    /**
     * Clear all transparency settings
     */
    public static void clearAllTransparencyState() {
        // Clears both maps for every display at once, again without any packet.
        displayTransparency.clear();
        backgroundTransparency.clear();
    }

    /**
     * Check if a display has any alpha blending needed
     */
    public static boolean needsAlpha(int globalId) {
        // True if either alpha is below 255.
        return getDisplayAlpha(globalId) < 255 || getBackgroundAlpha(globalId) < 255;
    }

    // ===================== JPEG CAPTURE =====================
    /** getDisplayFrameJpeg(displayId, quality) → Base64 JPEG. */
    @LuaFunction
    public final String getDisplayFrameJpeg(int displayId, Optional<Integer> quality) throws LuaException {
        try {
            // Reads the client-side display from DirectGPUClientManager by global id, so it only
            // finds one where client and server share this JVM. The error message points at that
            // case.
            int globalId = getGlobalDisplayId(displayId);
            com.norvavel.directgpu.render.DirectGPUDisplay display = DirectGPUClientManager.getDisplay(globalId);
            if (display == null) throw new LuaException("Display " + displayId + " (global " + globalId + ") not found on client - is this singleplayer?");
            int q = quality.orElse(50);
            int w = display.getPixelWidth(), h = display.getPixelHeight();
            // Display pixel buffer is RGB888, 3 bytes/pixel
            byte[] pixels = display.getPixelsCopy();
            if (pixels == null || pixels.length == 0) throw new LuaException("Display pixel buffer is empty");
            // Build BufferedImage from RGB pixel buffer
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            // Buffer offset is (row * width + column) * 3: pixel (2, 1) on a 4-pixel-wide display
            // starts at byte 18.
            for (int py = 0; py < h; py++) {
                for (int px = 0; px < w; px++) {
                    int idx = (py * w + px) * 3;
                    int r = pixels[idx] & 0xFF;
                    int g = pixels[idx + 1] & 0xFF;
                    int b = pixels[idx + 2] & 0xFF;
                    img.setRGB(px, py, (r << 16) | (g << 8) | b);
                }
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The first JPEG writer ImageIO offers is used, with explicit compression; the default
            // quality 50 maps to 0.5.
            ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
            ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(q / 100.0f);
            ImageOutputStream ios = ImageIO.createImageOutputStream(baos);
            writer.setOutput(ios);
            writer.write(null, new IIOImage(img, null, null), param);
            writer.dispose();
            ios.close();
            byte[] jpegBytes = baos.toByteArray();
            return Base64.getEncoder().encodeToString(jpegBytes);
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            throw new LuaException("getDisplayFrameJpeg failed: " + e.getMessage());
        }
    }

    /** Return a CC terminal redirect for the given display. */
    @LuaFunction
    public final MethodResult termRedirect(int displayId) throws LuaException {
        // Called only to validate the id, so an unknown display fails now instead of inside the
        // redirect object.
        getGlobalDisplayId(displayId);
        return MethodResult.of(new DirectGPUTermRedirect(pos, world, displayId));
    }

    /**
     * Renders a terminal frame by sending its text, foreground and background lines to all players.
     *
     * Arguments: displayId, textLines, fgLines, bgLines, an optional palette table, cols, rows,
     * then optional cursor position and blink flag.
     */
    @LuaFunction
    public final MethodResult termRender(IArguments args) throws LuaException {
        try {
            int localDisplayId = args.getInt(0);
            int globalDisplayId = getGlobalDisplayId(localDisplayId);
            Object linesObj = args.get(1);
            Object fgObj = args.get(2);
            Object bgObj = args.get(3);
            int base = 4;
            // A table or list as the fifth argument is taken as a palette and shifts the later
            // arguments by one. For (id, lines, fg, bg, 51, 19) the number 51 is not a table, so
            // cols=51 and rows=19. The palette itself is not sent.
            Object maybePalette = args.count() > 4 ? args.get(4) : null;
            if (maybePalette instanceof Map || maybePalette instanceof List) {
                base = 5;
            }
            int cols = args.getInt(base);
            int rows = args.getInt(base + 1);
            int cursorX = args.count() > base + 2 ? args.getInt(base + 2) : 1;
            int cursorY = args.count() > base + 3 ? args.getInt(base + 3) : 1;
            boolean blink = args.count() > base + 4 && args.getBoolean(base + 4);

            // Size limits: both dimensions must be positive, with at most 300 columns and 200
            // rows.
            if (cols <= 0 || rows <= 0) throw new LuaException("termRender: cols/rows must be positive");
            if (cols > 300 || rows > 200) throw new LuaException("termRender: terminal too large");

            // Missing rows default to spaces for text, '0' for foreground and 'f' for background.
            // Every row is padded or cut to exactly cols characters.
            String[] lines = tableToStringArray(linesObj, rows, repeat(' ', cols), cols);
            String[] fg = tableToStringArray(fgObj, rows, repeat('0', cols), cols);
            String[] bg = tableToStringArray(bgObj, rows, repeat('f', cols), cols);

            DirectGPUNetwork.sendToAllPlayers(new TerminalStatePacket(
                globalDisplayId,
                cols,
                rows,
                lines,
                fg,
                bg,
                cursorX,
                cursorY,
                blink
            ));
            return MethodResult.of(true);
        } catch (LuaException e) {
            throw e;
        } catch (Exception e) {
            throw new LuaException("termRender failed: " + e.getMessage());
        }
    }

    /**
     * Each row is looked up at index i+1 first, then i, so both 1-based and 0-based tables work.
     * The padding character is the first character of the default row.
     */
    private static String[] tableToStringArray(Object value, int rows, String def, int len) {
        String[] out = new String[rows];
        for (int i = 0; i < rows; i++) {
            Object row = tableGet(value, i + 1);
            if (row == null) row = tableGet(value, i);
            out[i] = pad(row == null ? def : String.valueOf(row), len, def.length() > 0 ? def.charAt(0) : ' ');
        }
        return out;
    }

    /**
     * Lists try 1-based and then 0-based positions. Maps try Integer, then Double, then String
     * keys, to cover the forms the index may take.
     */
    private static Object tableGet(Object table, int index) {
        if (table instanceof List<?> list) {
            if (index >= 1 && index <= list.size()) return list.get(index - 1);
            if (index >= 0 && index < list.size()) return list.get(index);
            return null;
        }
        if (table instanceof Map<?, ?> map) {
            Object value = map.get(index);
            if (value == null) value = map.get((double) index);
            if (value == null) value = map.get(String.valueOf(index));
            return value;
        }
        return null;
    }

    /**
     * Returns "" for zero or negative counts.
     */
    private static String repeat(char c, int n) {
        if (n <= 0) return "";
        StringBuilder out = new StringBuilder(n);
        for (int i = 0; i < n; i++) out.append(c);
        return out.toString();
    }

    /**
     * Longer strings are cut and shorter ones padded: "ab" with length 4 and ' ' becomes "ab  ". A
     * null string is treated as empty.
     */
    private static String pad(String s, int len, char fill) {
        if (s == null) s = "";
        if (s.length() == len) return s;
        if (s.length() > len) return s.substring(0, len);
        StringBuilder out = new StringBuilder(len);
        out.append(s);
        while (out.length() < len) out.append(fill);
        return out.toString();
    }

}
