package com.norvavel.directgpu;

import dan200.computercraft.api.lua.IArguments;
import dan200.computercraft.api.lua.LuaException;
import dan200.computercraft.api.lua.LuaFunction;
import dan200.computercraft.api.lua.MethodResult;
import dan200.computercraft.api.peripheral.IComputerAccess;
import dan200.computercraft.api.peripheral.IDynamicPeripheral;
import dan200.computercraft.api.peripheral.IPeripheral;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;

public class DirectGPUPeripheral implements IDynamicPeripheral {
    private final BlockPos pos;
    private final Level world;
    private MonitorInfo lastDetectedMonitorInfo = null;

    private final AtomicReference<IComputerAccess> attachedComputer = new AtomicReference<>(null);

    // ==================== Monitor Detection ====================
    private static class MonitorCandidate {
        final MonitorInfo info;
        final double distance;

        MonitorCandidate(MonitorInfo info, double distance) {
            this.info = info;
            this.distance = distance;
        }
    }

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

    @LuaFunction
    public final Map<String, Object> getWorldInfo() throws LuaException {
        try {
            if (world == null) throw new LuaException("World not available");

            HashMap<String, Object> info = new HashMap<>();
            
            // Time information
            long worldTime = world.getDayTime();
            long dayTime = worldTime % 24000;
            
            info.put("worldTime", worldTime);
            info.put("dayTime", dayTime);
            info.put("isDay", dayTime < 12000);
            info.put("isNight", dayTime >= 12000);
            
            // Calculate time of day (HH:MM)
            int hours = (int)((dayTime / 1000 + 6) % 24);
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
            info.put("moonPhaseName", moonPhases[world.getMoonPhase()]);
            
            // Dimension info
            String dimensionKey = world.dimension().location().toString();
            info.put("dimension", dimensionKey);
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
        if (args.count() > 0 && !args.getString(0).isEmpty()) {
            MonitorInfo namedInfo = detectNamedMonitor(args.getString(0));
            if (namedInfo != null) {
                lastDetectedMonitorInfo = namedInfo;
                return MethodResult.of(namedInfo.x, namedInfo.y, namedInfo.z);
            }
            throw new LuaException("Monitor peripheral not found: " + args.getString(0) + ". Available monitors: " + availableMonitorNames());
        }
        MonitorInfo direct = detectNearestPhysicalMonitorInfo(16);
        if (direct != null) {
            lastDetectedMonitorInfo = direct;
            return MethodResult.of(monitorInfoToMap(direct, 1, monitorDistance(direct)));
        }
        throw new LuaException("No monitor found within 16 blocks");
    }
    
    @LuaFunction
    public final Map<String, Object> autoDetectMonitorInfo(IArguments args) throws LuaException {
        MonitorInfo info;
        if (args.count() > 0 && !args.getString(0).isEmpty()) {
            info = detectNamedMonitor(args.getString(0));
            if (info == null) {
                throw new LuaException("Monitor peripheral not found: " + args.getString(0) + ". Available monitors: " + availableMonitorNames());
            }
        } else {
            info = detectNearestPhysicalMonitorInfo(16);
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
        int maxCount = args.optInt(0, 4);
        return autoDetectMonitorsInternal(maxCount);
    }

    private MonitorInfo detectNearestMonitorInfo(int maxCount) throws LuaException {
        Map<String, Object> all = autoDetectMonitorsInternal(maxCount);
        Map<?, ?> monitors = (Map<?, ?>) all.get("monitors");
        if (monitors == null || monitors.isEmpty()) return null;

        Map<String, Object> first = (Map<String, Object>) monitors.get(1);
        if (first == null) return null;

        return monitorInfoFromMap(first);
    }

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

    private boolean sameMonitorGeometry(MonitorInfo a, MonitorInfo b) {
        return a != null && b != null
            && a.x == b.x
            && a.y == b.y
            && a.z == b.z
            && a.width == b.width
            && a.height == b.height
            && String.valueOf(a.facing).equalsIgnoreCase(String.valueOf(b.facing));
    }

    private boolean displayMatchesMonitor(DirectGPUDisplay display, MonitorInfo info) {
        return display != null && info != null
            && display.x == info.x
            && display.y == info.y
            && display.z == info.z
            && display.width == info.width
            && display.height == info.height
            && String.valueOf(display.facing).equalsIgnoreCase(String.valueOf(info.facing));
    }

    private void removeDisplayIfMatchesMonitor(int localId, MonitorInfo info) {
        DirectGPUDisplay display = DirectGPUBlockScopedManager.getDisplay(pos, world, localId);
        if (!displayMatchesMonitor(display, info)) return;
        try {
            removeDisplay(localId);
        } catch (LuaException e) {
            DirectGPUMod.warn("Failed removing stale auto-detected display " + localId + ": " + e.getMessage());
        }
    }

    private int expectedPixelWidth(int width, int resolutionMultiplier) {
        return width * 164 * resolutionMultiplier;
    }

    private int expectedPixelHeight(int height, int resolutionMultiplier) {
        return height * 164 * resolutionMultiplier;
    }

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
        if (previousInfo != null && !sameMonitorGeometry(previousInfo, detectedInfo)) {
            for (Integer localId : new ArrayList<>(DirectGPUBlockScopedManager.listDisplays(pos, world))) {
                removeDisplayIfMatchesMonitor(localId, previousInfo);
            }
        }

        Integer existing = findMatchingAutoDisplay(detectedInfo, resolutionMultiplier);
        if (existing != null) return existing;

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

    private boolean monitorMatches(MonitorInfo info, int x, int y, int z, String facing, int width, int height) {
        return info != null
            && info.x == x
            && info.y == y
            && info.z == z
            && info.width == width
            && info.height == height
            && info.facing.equals(facing);
    }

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
}
