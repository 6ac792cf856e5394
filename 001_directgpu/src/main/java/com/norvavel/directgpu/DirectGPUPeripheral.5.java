package com.norvavel.directgpu;
import com.norvavel.directgpu.network.DirectGPUNetwork;
import com.norvavel.directgpu.network.MirrorDisplayPacket;

import dan200.computercraft.api.lua.IArguments;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.peripheral.IComputerAccess;
import dan200.computercraft.api.peripheral.IDynamicPeripheral;
import dan200.computercraft.api.peripheral.IPeripheral;
import dan200.computercraft.shared.peripheral.monitor.MonitorBlockEntity;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Peripheral implementation for GPU control
 */
public class DirectGPUPeripheral implements IDynamicPeripheral {
    private final BlockPos pos;
    private final Level world;
    private int computerId = -1;

    private final AtomicReference<IComputerAccess> attachedComputer = new AtomicReference<>(null);

    private static class MonitorInfo {
        final int x, y, z;
        final int width, height;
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

    private boolean isComputerSideName(String name) {
        if (name == null) return false;
        String side = name.trim().toLowerCase(java.util.Locale.ROOT);
        return side.equals("bottom") || side.equals("top") || side.equals("back") ||
               side.equals("front") || side.equals("right") || side.equals("left");
    }

    private MonitorInfo monitorInfoFromComputerSide(String sideName) {
        return monitorInfoFromComputerSide(sideName, true);
    }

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

            BlockPos deep = findPeripheralBlockPos(computer);
            if (deep != null) return deep;
            return null;
        } catch (Exception e) {
            DirectGPUMod.warn("Attached computer position lookup failed: " + e.getMessage());
            return null;
        }
    }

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
                if (levelObject instanceof Level && (Level) levelObject != world) continue;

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

        Object id = invokeNoArgDeep(be, "getComputerID");
        if (id instanceof Number) return ((Number) id).intValue();

        Object serverComputer = invokeNoArgDeep(be, "getServerComputer");
        if (serverComputer != null) {
            Object serverId = invokeNoArgDeep(serverComputer, "getID");
            if (serverId instanceof Number) return ((Number) serverId).intValue();
        }

        return null;
    }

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

    private BlockPos findPeripheralBlockPos(Object root) {
        return findPeripheralBlockPos(root, Collections.newSetFromMap(new IdentityHashMap<>()), 0);
    }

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

    private double monitorDistance(MonitorInfo info) {
        return Math.sqrt(Math.pow(info.x - pos.getX(), 2) +
                        Math.pow(info.y - pos.getY(), 2) +
                        Math.pow(info.z - pos.getZ(), 2));
    }

    private Map<String, Object> autoDetectMonitorsInternal(int maxCount) throws LuaException {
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

            DirectGPUNetwork.sendToAllPlayers(
                new MirrorDisplayPacket(sourceGlobalId, targetGlobalId)
            );
            mirrored.put(out++, targetLocalId);
        }
        return mirrored;
    }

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

    private static class MonitorCandidate {
        final MonitorInfo info;
        final double distance;

        MonitorCandidate(MonitorInfo info, double distance) {
            this.info = info;
            this.distance = distance;
        }
    }
}
